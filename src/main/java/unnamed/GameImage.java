/*
 * Holds one Android bitmap and reports its size in pixels, which the layout and drawing code read.
 */
package unnamed;

import android.graphics.Bitmap;

/** An image: wraps an android.graphics.Bitmap. */
public class GameImage {
	public final Bitmap bitmap;

	public GameImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
