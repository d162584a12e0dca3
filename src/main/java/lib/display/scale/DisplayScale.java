package lib.display.scale;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of an Activity and the factors that turn the main screens' design units (a 480 x
 * 800 layout) into pixels: scale across, unit and verticalScale down.
 */
public class DisplayScale {
	public final int width;
	public final int height;
	public final int screenWidth;
	public final float centerX;
	public final float scale;
	public final float unit;
	public final float verticalScale;

	public DisplayScale(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// screenWidth always equals width, and verticalScale always equals unit.
		screenWidth = width;
		centerX = width / 2f;
		// For example, a 1080 x 1920 screen gives a scale of 2.25 and a unit of 2.4.
		scale = width / 480f;
		unit = height / 800f;
		verticalScale = unit;
	}
}
