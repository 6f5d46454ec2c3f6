package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.Hashtable;

/**
 * Static drawing helpers with MIDP anchors (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP,
 * 32 BOTTOM) and MIDP transforms (0 none, 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180, 4 MIRROR_ROT270,
 * 5 ROT90, 6 ROT270, 7 MIRROR_ROT90). Transformed images are cached.
 */
public final class Draw {
	private static final Hashtable transformed = new Hashtable();

	private Draw() {
	}

	/** Draws the whole image at (x, y) with the anchor. */
	public static void drawImage(Painter g, GameImage img, int transform, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		drawImage(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Draws the region (sx, sy, w, h) of the image, transformed, at (x, y) with the anchor (J2ME drawRegion). */
	public static void drawImage(Painter g, GameImage img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		Bitmap bitmap = img.bitmap;
		if (transform != 0) {
			bitmap = transform(img, sx, sy, w, h, transform);
			sx = 0;
			sy = 0;
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}
		g.drawBitmap(bitmap, sx, sy, w, h, anchorX(x, w, anchor), anchorY(y, h, anchor));
	}

	/**
	 * Draws the text at (x, y) with the anchor: first in the outline colour at the four 1-pixel
	 * offsets, then in the text colour. style is the font id of the callers (always 40).
	 */
	public static void drawText(Painter g, String s, int x, int y, int anchor, int outline, int color, int style) {
		if (s == null) {
			return;
		}
		Painter.Font font = g.getFont();
		int left = anchorX(x, font.stringWidth(s), anchor);
		int top = anchorY(y, font.getHeight(), anchor);
		int saved = g.getColor();
		if (outline != color) {
			g.setColor(outline);
			g.drawString(s, left - 1, top);
			g.drawString(s, left + 1, top);
			g.drawString(s, left, top - 1);
			g.drawString(s, left, top + 1);
		}
		g.setColor(color);
		g.drawString(s, left, top);
		g.setColor(saved);
	}

	/** Forgets the transformed images. */
	public static void clearCache() {
		transformed.clear();
	}

	static int anchorX(int x, int w, int anchor) {
		if ((anchor & 1) != 0) {
			return x - w / 2;
		}
		if ((anchor & 8) != 0) {
			return x - w;
		}
		return x;
	}

	static int anchorY(int y, int h, int anchor) {
		if ((anchor & 2) != 0) {
			return y - h / 2;
		}
		if ((anchor & 32) != 0) {
			return y - h;
		}
		return y;
	}

	private static Bitmap transform(GameImage img, int sx, int sy, int w, int h, int transform) {
		String key = System.identityHashCode(img) + ":" + sx + "," + sy + "," + w + "," + h + ":" + transform;
		Bitmap cached = (Bitmap) transformed.get(key);
		if (cached == null) {
			Matrix m = new Matrix();
			switch (transform) {
			case 1: m.setScale(1, -1); break;            // MIRROR_ROT180
			case 2: m.setScale(-1, 1); break;            // MIRROR
			case 3: m.setRotate(180); break;             // ROT180
			case 4: m.setScale(-1, 1); m.postRotate(270); break; // MIRROR_ROT270
			case 5: m.setRotate(90); break;              // ROT90
			case 6: m.setRotate(270); break;             // ROT270
			case 7: m.setScale(-1, 1); m.postRotate(90); break;  // MIRROR_ROT90
			default: throw new IllegalArgumentException("transform " + transform);
			}
			cached = Bitmap.createBitmap(img.bitmap, sx, sy, w, h, m, false);
			transformed.put(key, cached);
		}
		return cached;
	}
}
