package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ea.engine.core.RenderState;

/**
 * J2ME Graphics-style painter over an android.graphics.Canvas: colour 0xRRGGBB, cumulative
 * translate, intersecting clip, J2ME rectangle sizes (drawRect covers w+1 by h+1 pixels).
 */
public class Painter {
	public final Canvas canvas;
	private final Paint paint = new Paint();
	private final Font font = new Font(paint);
	private int color;
	private RenderState renderState;
	/** Canvas saves clipRect made. */
	private int clips;

	public Painter(Canvas canvas) {
		this.canvas = canvas;
		paint.setAntiAlias(true);
		paint.setTextSize(16);
		setColor(0);
	}

	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
	}

	public int getColor() {
		return color;
	}

	public Font getFont() {
		return font;
	}

	public void setRenderState(RenderState state) {
		renderState = state;
	}

	public void translate(int dx, int dy) {
		canvas.translate(dx, dy);
	}

	/** Intersects the clip, until unclip (a widget paints unclipped, as the engine's widgets set their own clip). */
	public void clipRect(int x, int y, int w, int h) {
		canvas.save();
		clips++;
		canvas.clipRect(x, y, x + w, y + h);
	}

	/** Lifts the clips clipRect set; the translation stays. */
	public void unclip() {
		if (clips > 0) {
			android.graphics.Matrix m = canvas.getMatrix();
			while (clips > 0) {
				canvas.restore();
				clips--;
			}
			canvas.setMatrix(m);
		}
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w + 1, y + 1, paint);
		canvas.drawRect(x, y + h, x + w + 1, y + h + 1, paint);
		canvas.drawRect(x, y, x + 1, y + h + 1, paint);
		canvas.drawRect(x + w, y, x + w + 1, y + h + 1, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
	}

	/** Draws the string with its top-left corner at (x, y) in the current colour. */
	public void drawString(String s, int x, int y) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(s, x, y - paint.ascent(), paint);
	}

	/** Draws the part (sx, sy, w, h) of the bitmap with its top-left corner at (x, y). */
	public void drawBitmap(Bitmap bitmap, int sx, int sy, int w, int h, int x, int y) {
		canvas.drawBitmap(bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(x, y, x + w, y + h), null);
	}

	/** Font metrics of the painter's text paint. */
	public static final class Font {
		private final Paint paint;

		Font(Paint paint) {
			this.paint = paint;
		}

		/** Line height in pixels. */
		public int getHeight() {
			return (int) Math.ceil(paint.descent() - paint.ascent());
		}

		public int stringWidth(String s) {
			return (int) Math.ceil(paint.measureText(s));
		}
	}
}
