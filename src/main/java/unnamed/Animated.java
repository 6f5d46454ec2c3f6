package unnamed;

/** Something the map scene paints each frame. */
public interface Animated {
	/** Paints into the painter, already translated to the object; true = the body is not drawn. */
	boolean paint(Painter g);
}
