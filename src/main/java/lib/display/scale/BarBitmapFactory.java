/*
 * Renders square ARGB bitmaps of a ring. createBar draws a dark grey full ring, then a
 * theme-colour arc from twelve o'clock clockwise over the clamped fraction; createHandle draws one
 * full coloured ring. Both use ringPaint for the stroke and ringBounds, which insets the oval by
 * half the stroke so the ring stays inside the bitmap. setColor only stores values, so it affects
 * bitmaps created afterwards.
 */
package lib.display.scale;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the knob screen's stream bars (a ring filled clockwise to a fraction) and the ringer
 * handle (a ring marking the selected mode) in the theme colour.
 */
public class BarBitmapFactory {
	private int color;
	private int style;

	public BarBitmapFactory(int color, int style) {
		setColor(color, style);
	}

	public void setColor(int color, int style) {
		this.color = color;
		this.style = style;
	}

	public Bitmap createBar(int size, float fraction) {
		size = Math.max(size, 1);
		float filled = Math.max(0f, Math.min(1f, fraction));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = ringPaint(size);
		RectF ring = ringBounds(size, paint);
		paint.setColor(Color.DKGRAY);
		canvas.drawArc(ring, 0, 360, false, paint);
		paint.setColor(color);
		// -90 degrees is twelve o'clock, so a fraction of 0.25 draws a 90 degree arc to three
		// o'clock.
		canvas.drawArc(ring, -90, 360 * filled, false, paint);
		return bitmap;
	}

	public Bitmap createHandle(int size) {
		size = Math.max(size, 1);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = ringPaint(size);
		paint.setColor(color);
		new Canvas(bitmap).drawArc(ringBounds(size, paint), 0, 360, false, paint);
		return bitmap;
	}

	private Paint ringPaint(int size) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// Size 120 gives a stroke of 10 for style 0 and about 13.3 otherwise; the floor of 2 takes
		// over at sizes up to 24 or 18.
		paint.setStrokeWidth(Math.max(2f, size / (style == 0 ? 12f : 9f)));
		return paint;
	}

	private RectF ringBounds(int size, Paint paint) {
		float inset = paint.getStrokeWidth() / 2;
		return new RectF(inset, inset, size - inset, size - inset);
	}
}
