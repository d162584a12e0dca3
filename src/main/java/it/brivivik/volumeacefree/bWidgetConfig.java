/*
 * Configuration activity for a placed widget. It starts with a cancelled result, reads the widget
 * id from the launching intent, applies the b_setmode layout and reports success at once. A dialog
 * path also exists: a single-choice list stores the chosen action index, and OK saves the layout
 * and action under per-widget keys in a private preferences file, then returns the widget id.
 * savePrefs and clearPrefs are static and need only a context and the widget id.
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
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * @class bWidgetConfig
 * Widget configuration.
 */
public class bWidgetConfig extends Activity {
    /**
     * Stays 0 when the intent has no extras. 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so
     * that case reaches the finish call below.
     */
    int widgetId = 0;
    private int layout;
    /**
     * Index picked in the single-choice list; its default of 0 matches the list's initially
     * checked item.
     */
    private int action;

    /**
     * Saves layout and action index in shared preferences.
     * @param context Context.
     * @param widgetId Widget id.
     * @param layout Layout
     * @param action Action index.
     */
    static void savePrefs(Context context, int widgetId, int layout, int action) {
        // Keys carry the widget id, for example layout_42 and action_42, so each widget instance
        // has its own entries. apply writes them asynchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences("it.brivivik.volumeacefree.bWidget",
                MODE_PRIVATE)
                .edit();
        editor.putInt("layout_" + widgetId, layout);
        editor.putInt("action_" + widgetId, action);
        editor.apply();
    }

    /**
     * Removes layout and action index preferences.
     * @param context Context.
     * @param widgetId Widget id.
     */
    static void clearPrefs(Context context, int widgetId) {
        // Removes both keys for the id, matching the ones savePrefs writes.
        SharedPreferences.Editor editor = context.getSharedPreferences("it.brivivik.volumeacefree.bWidget",
                MODE_PRIVATE)
                .edit();
        editor.remove("layout_" + widgetId);
        editor.remove("action_" + widgetId);
        editor.apply();
    }

    /**
     * Saves the selection to shared preferences and finishes with the widget id as result.
     */
    public void applySelection(int layout) {
        final Context context = bWidgetConfig.this;
        savePrefs(context, widgetId, layout, action);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // If the activity ends before a success result is set, the host treats the placement as
        // cancelled.
        setResult(RESULT_CANCELED);

		if (StartupGuard.checkPermissions(this, 4, true))
			finish();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			this.finish();

        // Pushes the initial layout for this widget and marks the configuration successful.
        // bWidget.updateWidget is then called with the same manager and id.
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.b_setmode);
        awm.updateAppWidget(widgetId, views);
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, result);
		bWidget.updateWidget(this, awm, widgetId);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Only id 0 yields a dialog, the action chooser; any other id returns null.
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(bWidgetConfig.this)
			.setTitle(R.string.common_action)
			.setSingleChoiceItems(R.array.w_vol_only_options, 0, new ChoiceClickListener())
			.setPositiveButton(R.string.common_ok, new OkClickListener())
			.setNegativeButton(R.string.common_cancel, new CancelClickListener())
			.create();
			break;
		default:
			dialog = null;
		}
				
		return dialog;
	}
	
	public class ChoiceClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row index, kept until OK is pressed.
			action = which;
		}
	}
	
	public class OkClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Saves the current layout and action, then finishes with success.
			applySelection(layout);
		}
	}

	public class CancelClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
		}
	}
}
