/*
 * Builds and refreshes the home-screen widget: any broadcast the provider receives ends in
 * updateAll, which reads each placed instance's stored layout and tap action through mWidgetConfig
 * and rebuilds its views in updateWidget. updateWidget swaps in a transparent layout variant when
 * "bg_trans" is set, wires tap targets to activities or to MyReceiver broadcasts, and draws volume
 * bars with BarsRenderer. The standard layout also gets the ringer-mode button and the current
 * profile name. Deleting an instance removes its stored settings.
 */
package it.brivivik.volumeacefree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Provider class to update the widget UI
 */

public class mWidget extends AppWidgetProvider {


	/**
	 * Chooses the ringer button image from the live ringer mode; normal mode, and any mode not
	 * listed, falls to the default icon.
	 */
	static void setRingerIcon(Context context, RemoteViews remoteView) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_VIBRATE:
			remoteView.setImageViewResource(R.id.m_setMode, R.drawable.vibration);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			remoteView.setImageViewResource(R.id.m_setMode, R.drawable.silent);
			break;
		default:
			remoteView.setImageViewResource(R.id.m_setMode, R.drawable.normal);
			break;
		}
	}
	
	static void updateWidget(Context context,final  AppWidgetManager appWidgetManager,
			int appWidgetId, int layoutId, int action) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Maps each opaque layout to its transparent twin, e.g. m_setmode becomes m_t_setmode; any
		// other layout id passes through unchanged.
		if (sharedPrefs.getBoolean("bg_trans", false)){
			switch (layoutId) {
			case R.layout.m_meters_only:
				layoutId = R.layout.m_t_meters_only;
				break;
			case R.layout.m_setmode:
				layoutId = R.layout.m_t_setmode;
				break;
			}
			
		}
		RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
				layoutId);
		

		Intent intent;
		PendingIntent pendingIntent = null;
		// Tested after the substitution, so both meters-only variants match. Action 1 opens
		// ProfileActivity, action 2 broadcasts NEXT_PROFILE to MyReceiver, and any other value,
		// including the stored default 0, opens the main activity. The standard layout ignores the
		// action.
		if (layoutId == R.layout.m_meters_only || layoutId == R.layout.m_t_meters_only) {
			switch (action) {
			case 1:
				intent = new Intent(context, ProfileActivity.class);
				intent.setAction("fromWidget");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						0);
				break;
			case 2:
				intent = new Intent();
				intent.setAction("it.brivivik.volumeacefree.NEXT_PROFILE");
				intent.setClass(context, MyReceiver.class);
				pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
						0);
				break;
			default:
				intent = new Intent(context, VolumeAceFree.class);
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						0);
				break;
			}
		} else {
			intent = new Intent(context, VolumeAceFree.class);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}
		mRemoteViews.setOnClickPendingIntent(R.id.m_openWidget, pendingIntent);

		// The theme index is stored as a string, which mWidgetConfig writes as "" + themeIndex, so
		// it must parse as an int or parseInt throws.
		int choosedTheme = Integer.parseInt(sharedPrefs.getString("bars_style",
				"1"));

		// A layout id outside these four cases gets only the whole-widget click handler set above.
		switch (layoutId) {
		case R.layout.m_meters_only: // vertical only layout
		case R.layout.m_t_meters_only: // vertical only layout
			BarsRenderer volumeLevels = new BarsRenderer(context);
			volumeLevels.setVerticalBarsTheme(mRemoteViews, choosedTheme);
			break;
		case R.layout.m_setmode: // standard layout
		case R.layout.m_t_setmode: // standard layout
			BarsRenderer volumeLevels2 = new BarsRenderer(context);
			volumeLevels2.setBarsTheme(mRemoteViews, choosedTheme);

			setRingerIcon(context, mRemoteViews);

			ProfileStore pMan = new ProfileStore(context);
			String cProfileName = pMan.getCurrentProfile();

			// A leading "*" marks a profile whose saved volumes no longer match the current ones;
			// an empty name shows "- - -".
			if (cProfileName.length() > 0) {
				if (!pMan.matchesCurrentVolumes(cProfileName))
					mRemoteViews.setTextViewText(R.id.Profiles, "*"
							+ cProfileName);
				else
					mRemoteViews.setTextViewText(R.id.Profiles, cProfileName);
			} else {
				mRemoteViews.setTextViewText(R.id.Profiles, "- - -");
			}
			// With the ring lock on, the lock icon overwrites the ringer image set by
			// setRingerIcon above, so this must run after that call, and tapping the button opens
			// Preferences instead of cycling the mode.
			if (sharedPrefs.getBoolean("lock_ring", false)) {
				Intent prefrences = new Intent(context, Preferences.class);
				prefrences.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mRemoteViews.setOnClickPendingIntent(R.id.m_setMode,
						PendingIntent.getActivity(context, 0, prefrences, 0));
				mRemoteViews.setImageViewResource(R.id.m_setMode,
						R.drawable.ico_lock);
			} else {
				Intent cicleMode = new Intent();
				cicleMode.setAction("it.brivivik.volumeacefree.CICLE_MODE");
				cicleMode.setClass(context, MyReceiver.class);
				mRemoteViews.setOnClickPendingIntent(R.id.m_setMode,
						PendingIntent.getBroadcast(context, 0, cicleMode, 0));
			}
			Intent loadProfile = new Intent(context, ProfileActivity.class);
			loadProfile.setAction("fromWidget");
			loadProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mRemoteViews.setOnClickPendingIntent(R.id.Profiles,
					PendingIntent.getActivity(context, 0, loadProfile, 0));
			break;
		}


		// Replaces the instance's views with the fully built set; nothing from an earlier update
		// is kept.
		appWidgetManager.updateAppWidget(appWidgetId, mRemoteViews);

	}
	
	static void updateAll(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context,
				mWidget.class);
		
		
		// Covers every instance of this provider; an empty array makes the loop a no-op.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int appWidgetId : appWidgetIds) {
			int layout = mWidgetConfig.getWidgetLayout(context,appWidgetId);
			int choice = mWidgetConfig.getWidgetAction(context, appWidgetId);
			mWidget.updateWidget(context,appWidgetManager,appWidgetId,layout,choice);
		}
	}


	@Override
	public void onEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(
				new ComponentName(context, mWidget.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDisabled(Context context) {

		ComponentName widgetProvider = new ComponentName(context,
				mWidget.class);
		
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(widgetProvider,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Drops the stored layout and action of each removed instance, so a later lookup for that
		// id falls back to the defaults.
		for (int appWidgetId : appWidgetIds) {
			mWidgetConfig.clearWidgetPrefs(context,appWidgetId);
		}

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Perform this loop procedure for each Widget that belongs to this
		// provider
		for (int appWidgetId : appWidgetIds) {

			// Same per-instance lookup as updateAll, but only for the ids passed in.
			int layout = mWidgetConfig.getWidgetLayout(context,appWidgetId);
			int choice = mWidgetConfig.getWidgetAction(context,appWidgetId);
			mWidget.updateWidget(context,appWidgetManager,appWidgetId,layout,choice);
			
		}
	}

	/**
	 * Redraws all instances on every intent, including update and enable broadcasts; only the
	 * delete broadcast also goes to the base dispatch, so onDeleted clears the widget's settings.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction()))
			super.onReceive(context, intent);
		mWidget.updateAll(context);
	}

}
