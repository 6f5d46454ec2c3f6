package unnamed;

/** Toggle (check) widget: isChecked/setSelected of Widget hold its state. */
public class CheckBox extends BattleWidget {
	/** A tap turns the box on or off, then runs its command. */
	public void tap() {
		setSelected(!selected);
		activate();
	}

	public boolean isTappable() {
		return enabled;
	}

	/** A square (ticked when checked) before the text. */
	protected void drawSelf(Painter g) {
		int s = LINE - 2 * PAD - 4;
		g.setColor(0xF0F0F0);
		g.drawRect(PAD, (height - s) / 2, s, s);
		if (selected) {
			g.setColor(0x40E040);
			g.fillRect(PAD + 3, (height - s) / 2 + 3, s - 5, s - 5);
		}
		if (getText() != null) {
			g.setColor(0xFFFFFF);
			g.drawString(getText(), 2 * PAD + s, (height - g.getFont().getHeight()) / 2);
		}
	}
}
