package it.brivivik.volumeacefree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Volume knob: the level runs from 0 to max over a 270 degree sweep, with 0 at the lower left
 * and max at the lower right. Turning it around its centre sets the level under the finger; a tap
 * in the centre asks for the tone picker.
 */
public class KnobView extends View {
	/**
	 * The sweep starts at 135 degrees, which is lower left, and ends at 405, which is 45 degrees,
	 * lower right. The 90 degree gap at the bottom maps to no level.
	 */
	private static final float SWEEP = 270f;
	private int level;
	/**
	 * Never below 1, because setVolume clamps it. This keeps the divisions by max in onDraw and
	 * levelAt from dividing by zero.
	 */
	private int max = 1;
	private int color = Color.CYAN;
	private boolean turning;
	private KnobChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public KnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVolume(int level, int max) {
		this.max = Math.max(max, 1);
		setLevel(level);
	}

	/**
	 * Clamped to 0..max. Nothing is redrawn here; the new level shows on the next draw.
	 */
	public void setLevel(int level) {
		this.level = Math.max(0, Math.min(max, level));
	}

	public void setColor(int color, int style) {
		this.color = color;
		invalidate();
	}

	public void setOnChangeListener(KnobChangeListener listener) {
		this.listener = listener;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = radius();
		float stroke = r / 8;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF202020);
		canvas.drawCircle(cx, cy, r - stroke, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		track.set(cx - r + stroke / 2, cy - r + stroke / 2, cx + r - stroke / 2, cy + r - stroke / 2);
		paint.setColor(Color.DKGRAY);
		canvas.drawArc(track, 135, SWEEP, false, paint);
		paint.setColor(color);
		// Canvas angles run clockwise with y pointing down. For example, level 5 of max 10 sweeps
		// 135 degrees and puts the pointer at 270, straight up.
		canvas.drawArc(track, 135, SWEEP * level / max, false, paint);
		double pointer = Math.toRadians(135 + SWEEP * level / max);
		canvas.drawLine(cx + (float) Math.cos(pointer) * r / 3, cy + (float) Math.sin(pointer) * r / 3,
				cx + (float) Math.cos(pointer) * (r - 2 * stroke), cy + (float) Math.sin(pointer) * (r - 2 * stroke), paint);
	}

	/**
	 * The level under a point, or -1 in the gap at the bottom of the sweep.
	 */
	private int levelAt(float x, float y) {
		// Degrees clockwise from the start of the sweep at the lower left.
		double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f)) - 135;
		// atan2 gives -180..180, so the angle starts in -315..45 and this loop brings it into
		// 0..360. A finger straight right gives -135, which becomes 225, or five sixths of max. A
		// finger straight down gives -45, which becomes 315: that is in the gap, so the result is
		// -1.
		while (angle < 0) {
			angle += 360;
		}
		if (angle > SWEEP) {
			return -1;
		}
		// Rounded to the nearest level, so each level owns the angles half a step either side of
		// it.
		return (int) Math.round(angle / SWEEP * max);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		boolean inCentre = Math.hypot(dx, dy) < radius() / 3;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press in the centre never turns the knob. The tone picker is asked for only when
			// the finger also lifts in the centre.
			turning = !inCentre;
			if (turning && listener != null) {
				listener.onPreviewRequested(level);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (turning) {
				int newLevel = levelAt(event.getX(), event.getY());
				// Positions in the gap and moves that keep the same level are dropped, so
				// onVolumeSet fires only when the level really changes.
				if (newLevel >= 0 && newLevel != level) {
					level = newLevel;
					if (listener != null) {
						listener.onVolumeSet(level);
					}
					invalidate();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				if (turning) {
					listener.onVolumeChanged(level);
				} else if (inCentre) {
					listener.onRingtoneRequested(true);
				}
			}
			turning = false;
			return true;
		// Cancel commits the level the same way lifting does, but it never opens the picker.
		case MotionEvent.ACTION_CANCEL:
			if (turning && listener != null) {
				listener.onVolumeChanged(level);
			}
			turning = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
}
