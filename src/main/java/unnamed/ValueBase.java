package unnamed;

/**
 * Base of FlaggedValue.
 */
public abstract class ValueBase {
}
