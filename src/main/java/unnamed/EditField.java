package unnamed;

import com.ea.engine.core.EaMIDlet;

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
		final String current = getText() == null ? "" : getText();
		final String formTitle = title != null ? title : "";
		final int limit = maxLength > 0 ? maxLength : Math.max(64, current.length());
		final MenuItem ok = new MenuItem("OK", 4, 1);
		final MenuItem back = new MenuItem("Quay lại", 2, 1);
		final ScreenManager display = EaMIDlet.getInstance().getDisplay();
		final GameScreen form = new GameScreen(formTitle);
		final EditItem item = new EditItem(formTitle, current, limit, inputType);
		form.append(item);
		form.addCommand(ok);
		form.addCommand(back);
		form.setMenuListener(new GameScreen.MenuListener() {
			public void onMenuItemSelected(MenuItem chosen) {
				final String typed = chosen == ok ? item.getText() : null;
				display.setCurrent(EaMIDlet.getCanvas());
				if (typed != null) {
					Game.post(new Runnable() {
						public void run() {
							enter(typed);
						}
					});
				}
			}
		});
		display.setCurrent(form);
	}

	/** The text typed into the form comes back: the field takes it and runs its command. */
	public void enter(String typed) {
		setText(typed);
		activate();
	}

	/** A field bound to a data field ("@acct") writes the text there. */
	public void setText(String s) {
		if (text != null && text.startsWith("@") && findData() != null) {
			findData().put(text.substring(1), s);
		} else {
			super.setText(s);
		}
	}

	/** Options max (length), input (type) and title. */
	public void setOption(String name, String value) {
		super.setOption(name, value);
		if ("max".equals(name)) {
			maxLength = Integer.parseInt(value);
		} else if ("input".equals(name)) {
			inputType = Integer.parseInt(value);
		} else if ("title".equals(name)) {
			title = value;
		}
	}

	/** A tap opens the text-entry form. */
	public void tap() {
		if (enabled) {
			show();
		}
	}

	public boolean isTappable() {
		return true;
	}

	/** A box with the text (a password field shows stars). */
	protected void drawSelf(Painter g) {
		g.setColor(enabled ? 0xF0F0F0 : 0xB0B0B0);
		g.fillRect(0, 0, width, height);
		g.setColor(parent != null && parent.getFocused() == this ? 0xFFD040 : 0x607080);
		g.drawRect(0, 0, width - 1, height - 1);
		String s = getText();
		if (s != null) {
			if (inputType == 65536) {
				s = "********************".substring(0, Math.min(20, s.length()));
			}
			g.setColor(0x101010);
			g.drawString(s, PAD, (height - g.getFont().getHeight()) / 2);
		}
	}

	/** Puts a number: {@link #setText} of its digits. */
	public void setValue(int value) {
		setText(String.valueOf(value));
	}

	/** The number in the field: {@link #getText} parsed. */
	public int getValue() {
		return Integer.parseInt(getText());
	}
}
