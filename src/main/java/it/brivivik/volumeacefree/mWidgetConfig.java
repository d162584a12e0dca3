/*
 * Configuration screen for a newly placed widget: it previews bar themes, lets the user choose the
 * meters-only layout, which needs a tap action picked in a dialog, or the standard layout, and
 * stores the choice per widget id. The static helpers keep "layout_<id>" and "action_<id>" in a
 * separate preferences file that mWidget reads on every redraw. The activity result stays
 * cancelled until finishWithLayout saves, redraws, stores the theme and broadcasts to mWidget.
 */
package it.brivivik.volumeacefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class mWidgetConfig extends Activity {

	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private int selectedChoice, themeIndex;
	/**
	 * Maps preview slot i to the index passed to BarsRenderer.getVolumeLevel; slot 0 shows index
	 * 2, slot 4 shows index 0.
	 */
	private int[] barOrder = new int[] { 2, 5, 3, 4, 0, 1 };
	private int[] barIds = new int[] { R.id.bar00, R.id.bar01, R.id.bar02,
			R.id.bar03, R.id.bar04, R.id.bar05 };
	private int[] volumeBarIds = new int[] { R.id.barv0, R.id.barv1, R.id.barv2, R.id.barv3,
			R.id.barv4, R.id.barv5 };
	private int pendingLayout;

	/**
	 * A missing key returns the -1 sentinel, so a widget with no saved configuration renders with
	 * the standard layout.
	 */
	static int getWidgetLayout(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(
				"it.brivivik.volumeacefree.mWidget", 0);
		int layout = prefs.getInt("layout_" + appWidgetId, -1);
		if (layout != -1) {
			return layout;
		}
		return R.layout.m_setmode;
	}

	/**
	 * Without a saved action this returns 0, which updateWidget sends to its default branch,
	 * opening the main activity.
	 */
	static int getWidgetAction(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(
				"it.brivivik.volumeacefree.mWidget", 0);
		int choice = prefs.getInt("action_" + appWidgetId, -1);
		if (choice != -1) {
			return choice;
		}
		return 0;

	}

	static void clearWidgetPrefs(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"it.brivivik.volumeacefree.mWidget", 0).edit();
		prefs.remove("layout_" + appWidgetId);
		prefs.remove("action_" + appWidgetId);
		prefs.apply();

	}

	static void saveWidgetPrefs(Context context, int appWidgetId, int layout,
			int selectedChoice) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"it.brivivik.volumeacefree.mWidget", 0).edit();
		prefs.putInt("layout_" + appWidgetId, layout);
		prefs.putInt("action_" + appWidgetId, selectedChoice);
		prefs.apply();

	}

	private void loadTheme() {

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		TypedArray arrOThemes = getResources()
				.obtainTypedArray(R.array.arrOThemes);
		// Wraps the index at both ends: with four themes, stepping forward from 3 gives 4, which
		// becomes 0, and stepping back from 0 gives -1, which becomes 3.
		if (themeIndex >= arrOThemes.length())
			themeIndex = 0;
		if (themeIndex < 0)
			themeIndex = arrOThemes.length() - 1;
		// The horizontal and vertical theme arrays and ThemeStylesName are all indexed with the
		// same themeIndex, so each needs at least as many entries as arrOThemes.
		TypedArray bitmaps = getResources().obtainTypedArray(
				arrOThemes.getResourceId(themeIndex, 0));
		TypedArray arrVThemes = getResources()
				.obtainTypedArray(R.array.arrVThemes);
		TypedArray barImages = getResources().obtainTypedArray(
				arrVThemes.getResourceId(themeIndex, 0));

		BarsRenderer barsRenderer = new BarsRenderer(mWidgetConfig.this);
		for (int i = 0; i < volumeBarIds.length; i++) {
			ImageView bar = (ImageView) findViewById(barIds[i]);
			// The volume level is used directly as an index into the chosen theme's image arrays,
			// so each theme needs an image for every level getVolumeLevel can return.
			int level = barsRenderer.getVolumeLevel(barOrder[i]);
			bar.setImageResource(bitmaps.getResourceId(level, 0));

			ImageView vbar = (ImageView) findViewById(volumeBarIds[i]);
			vbar.setImageResource(barImages.getResourceId(level, 0));

		}
		bitmaps.recycle();
		barImages.recycle();
		arrVThemes.recycle();
		arrOThemes.recycle();
		String[] names = getResources().getStringArray(R.array.ThemeStylesName);
		TextView txt = (TextView) findViewById(R.id.textViewTheme);
		txt.setText(names[themeIndex]);

	}

	public void finishWithLayout(int widgetTemplate) {

		// The settings are saved before the redraw so that later updateAll passes use the same
		// layout and action. bars_style is written only after updateWidget, so that first redraw
		// still uses the old theme; the closing broadcast makes onReceive redraw every instance
		// with the new one.
		saveWidgetPrefs(mWidgetConfig.this, appWidgetId, widgetTemplate,
				selectedChoice);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		mWidget.updateWidget(mWidgetConfig.this, appWidgetManager, appWidgetId,
				widgetTemplate, selectedChoice);

		SharedPreferences.Editor editor = getSharedPreferences(
				"it.brivivik.volumeacefree.mWidget", 0).edit();
		editor.putInt("style_" + appWidgetId, themeIndex);
		editor.apply();
		SharedPreferences.Editor editor2 = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor2.putString("bars_style", "" + themeIndex);
		editor2.apply();

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Returning OK with the widget id tells the host to keep the widget.
		setResult(Activity.RESULT_OK, resultValue);

		Intent intent = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
		intent.setClass(mWidgetConfig.this, mWidget.class);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Cancelled is set first, so backing out or finishing early leaves the host to discard the
		// widget being placed.
		setResult(RESULT_CANCELED);
		
		if ( StartupGuard.checkPermissions(this, 4, true) ) finish();

		setContentView(R.layout.m_widget_config);
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Starts the preview on the globally saved bar theme, index 1 when none is stored.
		themeIndex = Integer.parseInt(sharedPrefs.getString("bars_style", "1"));
		loadTheme();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// The tap-action list starts with item 0 checked. selectedChoice changes only when the
			// user taps an item, so pressing OK right away stores 0.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.common_action)
					.setSingleChoiceItems(R.array.w_vol_only_options, 0,
							new ChoiceClickListener())
					.setPositiveButton(R.string.common_ok, new OkClickListener())
					.setNegativeButton(R.string.common_cancel,
							new CancelClickListener()).create();

		}
		return null;

	}

	public class OkClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finishWithLayout(pendingLayout);
		}
	}

	public class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}

	public class ChoiceClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The list index becomes the stored action: 1 opens the profile screen, 2 sends the
			// next-profile broadcast, and any other index opens the main app.
			selectedChoice = which;

		}
	}

	public void setLayoutOne(View view) {
		// The meters-only layout needs a tap action, so the layout is held in pendingLayout until
		// OK is pressed in the dialog.
		pendingLayout = R.layout.m_meters_only;
		showDialog(0);
	}

	public void setLayoutTwo(View view) {
		// Saves at once; the stored selectedChoice has no effect on the standard layout.
		finishWithLayout(R.layout.m_setmode);
	}

	public void setNext(View view) {
		// Lets the index run past either end; loadTheme wraps it back into range.
		themeIndex++;
		loadTheme();
	}

	public void setPrev(View view) {
		themeIndex--;
		loadTheme();
	}

}
