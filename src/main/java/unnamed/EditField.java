package unnamed;

/** Text input widget: shows its text and opens the native text-entry form when shown. */
public class EditField extends Widget {
	protected String title;
	protected int maxLength;
	protected int inputType;

	/** The title of the text-entry form. */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/** Input constraint of the text-entry form (6 = numbers). */
	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	/** Opens the native text-entry form for this field. */
	public void show() {
		throw new UnsupportedOperationException("pending: ui");
	}
}
