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
}
