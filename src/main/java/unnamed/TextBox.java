package unnamed;

/** GameController's name for the type of a rich-text box: TextBox2 is one. */
public interface TextBox {
	/** The text the box holds. */
	String getText();
}
