package unnamed;

/** Widget that shows one image. */
public class ImageWidget extends BattleWidget {
	protected GameImage image;

	public void setImage(GameImage image) {
		this.image = image;
	}

	/** Shows the image resource of that name (".cpng"); none if it does not exist. */
	public void setImagePath(String path) {
		AnimTemplate t = ImageLoader.instance.load(path);
		image = t == null ? null : t.getImage();
	}

	/** Option img: the image resource. */
	public void setOption(String name, String value) {
		super.setOption(name, value);
		if ("img".equals(name) && !value.startsWith("@")) {
			setImagePath(value);
		}
	}

	/** The image centred, then the text (a button's label) over it. */
	protected void drawSelf(Painter g) {
		GameImage shown = image != null ? image : boundImage();
		if (shown != null) {
			Draw.drawImage(g, shown, 0, width / 2, height / 2, 3);
		}
		if (getText() != null) {
			drawCentered(g, getText(), 0xFFFFFF);
		}
	}

	/** The image of option img=@field: the data field holds an image, a template or a resource name. */
	private GameImage boundImage() {
		String img = getOption("img");
		Object value = img != null && img.startsWith("@") ? lookup(img.substring(1)) : null;
		if (value instanceof String) {
			value = ImageLoader.instance.load((String) value);
		}
		if (value instanceof AnimTemplate) {
			value = ((AnimTemplate) value).getImage();
		}
		return value instanceof GameImage ? (GameImage) value : null;
	}

	/** As high as the image (or the h option). */
	public int preferredHeight(int w) {
		return getOption("h") == null && image != null ? image.getHeight() : super.preferredHeight(w);
	}
}
