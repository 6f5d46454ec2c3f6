package unnamed;

/** Text input widget: shows its text and opens the native text-entry form when shown. */
public class EditField extends BattleWidget {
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

	// Names other files call (same members)

	/** ClientCommandHandler's name for {@link #show}. */
	public void open() {
		show();
	}

	/** ClientCommandHandler's way to put a number: {@link #setText} of its digits. */
	public void setValue(int value) {
		setText(String.valueOf(value));
	}

	/** SkillFrame's way to read the number in the field: {@link #getText} parsed. */
	public int getValue() {
		return Integer.parseInt(getText());
	}

	/** GameController's name for {@link #setAction}. */
	public void setCallback(String action) {
		setAction(action);
	}
}
