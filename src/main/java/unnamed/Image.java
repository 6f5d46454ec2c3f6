package unnamed;

import android.graphics.BitmapFactory;

/** Image decoded from the bytes of a PNG or JPEG file (a picture the server sends). */
public class Image extends GameImage {
	public Image(byte[] data) {
		super(BitmapFactory.decodeByteArray(data, 0, data.length));
	}
}
