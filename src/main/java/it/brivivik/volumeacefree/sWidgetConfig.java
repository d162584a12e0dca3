/*
 * Configuration screen shown when a small widget is placed: it previews each bar theme with the
 * device's current volume levels and lets the user step through the themes. A layout button either
 * saves at once or first asks for a tap action in a dialog, and that choice stays in actionIndex
 * until OK. Saving writes the instance's entries to the shared widget preferences and makes the
 * theme the global bars_style. It then returns RESULT_OK with the widget id and broadcasts to
 * sWidget so the instances redraw.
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
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class sWidgetConfig extends Activity {
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private int themeIndex;
	/**
	 * Stream constants for each preview bar: 2 ring, 5 notification, 3 music, 4 alarm, 0 voice
	 * call, 1 system, the same order the widget uses for bar10 to bar15.
	 */
	private int[] barOrder = { 2, 5, 3, 4, 0, 1 };
	private int[] bar0Ids = { R.id.bar00, R.id.bar01, R.id.bar02, R.id.bar03, R.id.bar04, R.id.bar05 };
	private int[] bar1Ids = { R.id.bar10, R.id.bar11, R.id.bar12, R.id.bar13, R.id.bar14, R.id.bar15 };

	private int actionIndex;
	private int pendingLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that leaving the screen early reports a cancelled configuration to the
		// widget host.
		setResult(RESULT_CANCELED);

        if (StartupGuard.checkPermissions(this, 4, true)) {
            finish();
        }

		setContentView(R.layout.s_widget_config);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Data pervenuta
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// Carico on le impostazioni o i default
		final SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Starts from the saved theme, with 1 as the default here.
		themeIndex = Integer.parseInt(defPref.getString("bars_style", "1"));

		applyTheme();
	}

	private void applyTheme() {
		BarsRenderer barsRenderer = new BarsRenderer(this);
		TypedArray oStyles = getResources().obtainTypedArray(R.array.arrOThemes);

		// Wrap the theme index around the available themes
		if (themeIndex >= oStyles.length())
			themeIndex = 0;
		// With four themes, stepping forward from 3 gives 0 and stepping back from 0 gives 3.
		if (themeIndex < 0)
			themeIndex = oStyles.length() - 1;

		TypedArray barsIcon = getResources().obtainTypedArray(oStyles.getResourceId(themeIndex, 0));
		// Both preview rows get the same icon for each stream.
		for (int i = 0; i < bar1Ids.length; i++) {
			ImageView imgBar = (ImageView) findViewById(bar0Ids[i]);
			int value = barsRenderer.getVolumeLevel(barOrder[i]);

			imgBar.setImageResource(barsIcon.getResourceId(value, 0));
			ImageView imgBar2 = (ImageView) findViewById(bar1Ids[i]);
			imgBar2.setImageResource(barsIcon.getResourceId(value, 0));
		}
		barsIcon.recycle();
		oStyles.recycle();

		final String[] themesStyleName = getResources().getStringArray(R.array.ThemeStylesName);
		TextView txtTheme = (TextView) findViewById(R.id.textViewTheme);
		// ThemeStylesName must follow the order of arrOThemes, since the same index reads both.
		txtTheme.setText(themesStyleName[themeIndex]);
	}

	public void setNext(View v) {
		themeIndex++;
		applyTheme();
	}

	public void setPrev(View v) {
		themeIndex--;
		applyTheme();
	}

	public void saveWidgetLayout(final int layout) {
		Editor widgetPref = getSharedPreferences("it.brivivik.volumeacefree.Widgets", Context.MODE_PRIVATE).edit();

		widgetPref.putInt("layout_" + appWidgetId, layout);
		widgetPref.putInt("action_" + appWidgetId, actionIndex);
		widgetPref.putInt("style_" + appWidgetId, themeIndex);
		widgetPref.apply();

		// The widget draws with the global bars_style, so the theme saved here becomes the one
		// every instance uses.
		Editor globalPref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		globalPref.putString("bars_style", themeIndex + "");
		globalPref.commit();
		// Ritorno Ok all'item 
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		// Aggiorno l'istanza
		Intent updateWidgets = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
		// The explicit VOLUME_CHANGED broadcast reaches the catch-all branch of sWidget, which
		// redraws every instance, including the new one.
		updateWidgets.setClass(this, sWidget.class);
		sendBroadcast(updateWidgets);

		finish();
	}

	/**
	 * Layouts 2 and 1, text and bars, use setClickIntent, so they first ask for a tap action; the
	 * other layouts save at once.
	 */
	public void setLayoutZero(View v) {
		pendingLayout = 2;

		showDialog(0);
	}

	public void setLayoutOne(View v) {
		pendingLayout = 1;

		showDialog(0);
	}

	public void setLayoutTwo(View v) {
		saveWidgetLayout(4);
	}

	public void setLayoutThree(View v) {
		saveWidgetLayout(5);
	}

	public void setLayoutFour(View v) {
		saveWidgetLayout(3);
	}

	public void setLayoutTimed(View v) {
		pendingLayout = 6;

		saveWidgetLayout(6);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.common_action);
			// Preselects item 0 to match the initial actionIndex, and the position picked becomes
			// the action value that setClickIntent reads.
			builder.setSingleChoiceItems(R.array.w_vol_only_options, 0, new ActionChoiceListener());
			builder.setPositiveButton(R.string.common_ok, new SaveClickListener());
			builder.setNegativeButton(R.string.common_cancel, new CancelClickListener());

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Cancel just closes the dialog and leaves the screen open for another choice.
	 */
	public class CancelClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {

		}
	}

	public class SaveClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			saveWidgetLayout(pendingLayout);
		}
	}

	public class ActionChoiceListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			actionIndex = item;
		}
	}
}
