package unnamed;

/**
 * Observer of a Controller's lifecycle, held by its Callback.
 */
public interface StateListener {
}
