/*
 * Draws each placed instance of the small widget from its stored layout index and click action.
 * onReceive first runs a one-time move of old per-widget entries. It then drops the two keys of a
 * deleted widget and ignores enable, disable and options broadcasts. Any other broadcast redraws
 * either the ids carried by an update or every instance of this provider. Each update method
 * inflates its layout from the plain or transparent array according to bg_trans, fills the
 * RemoteViews and pushes them through AppWidgetManager, and the bars and text styles share
 * setClickIntent for the tap on s_openWidget.
 */
package it.brivivik.volumeacefree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget whose look is picked per instance by an index stored under "layout_<id>" and
 * "action_<id>" in the "it.brivivik.volumeacefree.Widgets" preferences. The index points into
 * R.array.smallWidgets and R.array.smallWidgets_Trans, so both arrays must keep the same order.
 */
public class sWidget extends AppWidgetProvider {

	@Override
	public void onReceive(final Context ctx, final Intent intent) {
		final SharedPreferences widgetPref = ctx.getSharedPreferences("it.brivivik.volumeacefree.Widgets",
				Context.MODE_PRIVATE);

		// One-time migration. Older entries in the "it.brivivik.volumeacefree.sWidget"
		// preferences held a layout resource id, and each is turned into its index in
		// smallWidgets. The flag is set even when no widgets exist, so this block runs at most
		// once.
		if (!widgetPref.getBoolean("isUpdatedSW", false)) {
			// Only instances of this provider are looked up, so the migration touches just their
			// entries.
			int[] appWidgetIds = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, sWidget.class));

			if (appWidgetIds != null && appWidgetIds.length > 0) {
				final SharedPreferences sWidgetPref = ctx.getSharedPreferences("it.brivivik.volumeacefree.sWidget",
						Context.MODE_PRIVATE);

				final Editor widgetSharedPref = sWidgetPref.edit();
				final Editor widgetPlaceHolder = widgetPref.edit();
				TypedArray sWidgets = ctx.getResources().obtainTypedArray(R.array.smallWidgets);

				for (int h : appWidgetIds) {
					int layoutSW = sWidgetPref.getInt("layout_" + h, R.layout.w_loading);
					int actionSW = sWidgetPref.getInt("action_" + h, 0);

					// Linear search for the old resource id: if it equals the array's third entry,
					// k is 2, and 2 is stored as the new layout index; an id matching no entry
					// writes nothing for that instance.
					for (int k = 0; k < sWidgets.length(); k++) {
						if (layoutSW == sWidgets.getResourceId(k, -1)) {
							widgetPlaceHolder.putInt("layout_" + h, k);
							widgetPlaceHolder.putInt("action_" + h, actionSW);
							widgetSharedPref.remove("layout_");
							widgetSharedPref.remove("action_");
						}
					}
				}

				// The new values are applied before the old file is cleared, so the old file is
				// emptied as a whole.
				widgetPlaceHolder.apply();
				widgetSharedPref.clear();
				widgetSharedPref.apply();
				sWidgets.recycle();
			}
			widgetPref.edit().putBoolean("isUpdatedSW", true).apply();
		}

		final String action = intent.getAction();

		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			final Bundle extras = intent.getExtras();
			// A deletion removes only this instance's keys, and commit writes them before the
			// receiver returns.
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				// Gestire solo qui rimozione Preferenze
				SharedPreferences tmp = ctx.getSharedPreferences("it.brivivik.volumeacefree.Widgets",
						Context.MODE_PRIVATE);
				Editor prefEditor = tmp.edit();
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				prefEditor.remove("layout_" + appWidgetId);
				prefEditor.remove("action_" + appWidgetId);
				prefEditor.commit();
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
				|| AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
			// No action ignore system calls
		} else {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			// Starts empty so that an update broadcast without extras redraws nothing.
			int[] appWidgetIds = {};

			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				}
			} else {
				// Any other action, such as the VOLUME_CHANGED broadcast sent by the config
				// screen, refreshes every instance of this provider.
				ComponentName thisWidget = new ComponentName(ctx, sWidget.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			}

			if (appWidgetIds != null && appWidgetIds.length > 0)
				for (int z = 0; z < appWidgetIds.length; z++) {
					final int appWidgetId = appWidgetIds[z];
					final int layout = widgetPref.getInt("layout_" + appWidgetIds[z], R.layout.ws_loading);
					final int action2 = widgetPref.getInt("action_" + appWidgetIds[z], 0);

					// Dispatch on the stored array index: 1 draws bars, 2 the profile name with
					// bars, 3 to 5 the profile and ringer mode, and 6 the timer; any other value
					// leaves the instance as it is.
					switch (layout) {
					case 1:
						updateBarsWidget(ctx, appWidgetManager, appWidgetId, layout, action2);
						break;
					case 2:
						updateTextWidget(ctx, appWidgetManager, appWidgetId, layout, action2);
						break;
					case 3:
					case 4:
					case 5:
						updateProfileWidget(ctx, appWidgetManager, appWidgetId, layout, action2);
						break;
					case 6:
						updateTimerWidget(ctx, appWidgetManager, appWidgetId, layout, action2);

						break;
					default:
						break;
					}
				}
		}
	}

	// Widget Style

	private void updateBarsWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout, int action) {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// bars_style is kept as a string and parsed here. It picks the icon set from arrOThemes,
		// the same index the config screen saves.
		final int style = Integer.parseInt(settings.getString("bars_style", "0"));
		final TypedArray widgets;
		if (settings.getBoolean("bg_trans", false))
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets_Trans);
		else
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets);

		// The stored index picks the layout; if that slot holds no resource, ws_loading is
		// inflated instead.
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgets.getResourceId(layout,
				R.layout.ws_loading));
		widgets.recycle();

		setClickIntent(context, remoteViews, action);

			// Disegno Barre
		
		// Abbiamo le icone o il padding, andiamolo a pescare
		TypedArray oStyles = context.getResources().obtainTypedArray(R.array.arrOThemes);
		// Each theme entry is itself an array of drawables indexed by volume level, so a level of
		// 3 shows that theme's fourth icon.
		TypedArray barsIcon = context.getResources().obtainTypedArray(oStyles.getResourceId(style, 0));
		BarsRenderer bR = new BarsRenderer(context);

		// Bars bar10 to bar15 show ring, notification, music, alarm, voice call and system in that
		// order, matching the config preview.
		remoteViews.setImageViewResource(R.id.bar10, barsIcon.getResourceId(bR.getVolumeLevel(AudioManager.STREAM_RING), 0));
		remoteViews.setImageViewResource(R.id.bar11, barsIcon.getResourceId(bR.getVolumeLevel(AudioManager.STREAM_NOTIFICATION), 0));
		remoteViews.setImageViewResource(R.id.bar12, barsIcon.getResourceId(bR.getVolumeLevel(AudioManager.STREAM_MUSIC), 0));
		remoteViews.setImageViewResource(R.id.bar13, barsIcon.getResourceId(bR.getVolumeLevel(AudioManager.STREAM_ALARM), 0));
		remoteViews.setImageViewResource(R.id.bar14, barsIcon.getResourceId(bR.getVolumeLevel(AudioManager.STREAM_VOICE_CALL), 0));
		remoteViews.setImageViewResource(R.id.bar15, barsIcon.getResourceId(bR.getVolumeLevel(AudioManager.STREAM_SYSTEM), 0));

		// Le array vengono recuperate in lazy, modo, devono essere flushate a mano
		oStyles.recycle();
		barsIcon.recycle();
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	private void updateTextWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout, int action) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		final int style = Integer.parseInt(settings.getString("bars_style", "0"));

		final TypedArray widgets;
		if (settings.getBoolean("bg_trans", false))
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets_Trans);
		else
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets);

		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgets.getResourceId(layout,
				R.layout.ws_loading));
		widgets.recycle();

		setClickIntent(context, remoteViews, action);

		final ProfileStore profileStore = new ProfileStore(context);
		final String profileName = profileStore.getCurrentProfile();

		// An empty current profile name shows the fixed label Volumes instead.
		remoteViews.setTextViewText(R.id.miniWText, (profileName.equals("")) ? "Volumes" : profileName);

		// Disegno Barre
		BarsRenderer bR = new BarsRenderer(context);
		// Here BarsRenderer sets the bar icons from the style index, while updateBarsWidget sets
		// them itself.
		bR.setBarsTheme(remoteViews, style);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	private void updateTimerWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout, int action) {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		final TypedArray widgets;
		if (settings.getBoolean("bg_trans", false))
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets_Trans);
		else
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets);

		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgets.getResourceId(layout,
				R.layout.ws_loading));
		widgets.recycle();

		final String timedProfile = settings.getString("timerDefProfile", "");
		final PendingIntent pendingIntent;
		final Intent actionIntent;

		// An empty timerDefProfile means no timer profile is set, so a tap opens TimedActivity to
		// configure one and both text lines are blanked.
		if (timedProfile.equals("")) {
			// Apro configurazione
			actionIntent = new Intent(context, TimedActivity.class);
			actionIntent.setAction("Timed");
			pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, 0);
			remoteViews.setTextViewText(R.id.timedTText, "");
			remoteViews.setTextViewText(R.id.timedBText, "");

			final long endTimeProfile = settings.getLong("timedProfileEnd", 0);

			// Any stored end time above 10000 is taken as a running timer and switches the icon to
			// the stop version.
			if (endTimeProfile > 10000) {
				// Ho un TImer attivo
				remoteViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_stoptimed);
			} else
				remoteViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_timed);
		} else {

			final int timedValue = settings.getInt("timerDefValue", 60);
			// Configurato, apro attivazione diretta
			actionIntent = new Intent(context, TimerReceiver.class);
			String ttimerValue = "";
			final long endTimeProfile = settings.getLong("timedProfileEnd", 0);
			// With a timer running, a tap sends TIMED_STOP and the lower text shows the cancel
			// string; otherwise a tap sends TIMED_START.
			if (endTimeProfile > 10000) {
				// Ho un TImer attivo
				actionIntent.setAction("it.brivivik.volumeacefree.TIMED_STOP");
				remoteViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_stoptimed);
				ttimerValue = context.getString(R.string.common_cancel);
			} else {
				actionIntent.setAction("it.brivivik.volumeacefree.TIMED_START");
				remoteViews.setImageViewResource(R.id.timedIco, R.drawable.ico_w_timed);
				// Shows the default length, with minutes padded to two digits: 45 gives "45 min",
				// 60 gives "1h 00m", and 125 gives 2 hours and 5 minutes, "2h 05m".
				ttimerValue = ((timedValue < 60) ? (timedValue + " min") : ((timedValue / 60) + "h " + (((timedValue % 60) < 10) ? "0"
						: "") + (timedValue % 60) + "m"));
			}
			remoteViews.setTextViewText(R.id.timedBText, ttimerValue);
			pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, 0);
			remoteViews.setTextViewText(R.id.timedTText, timedProfile);
		}
		// The PendingIntent from either branch covers the whole widget.
		remoteViews.setOnClickPendingIntent(R.id.s_openWidget, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	private void updateProfileWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout, int action) {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		final TypedArray widgets;
		if (settings.getBoolean("bg_trans", false))
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets_Trans);
		else
			widgets = context.getResources().obtainTypedArray(R.array.smallWidgets);

		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgets.getResourceId(layout,
				R.layout.ws_loading));
		widgets.recycle();

		// The whole widget opens the main activity. Profiles and s_setMode get their own intents
		// below, and the stored action is not used in this style.
		final Intent actionIntent = new Intent(context, VolumeAceFree.class);
		remoteViews.setOnClickPendingIntent(R.id.s_openWidget, PendingIntent.getActivity(context, 0, actionIntent, 0));

		final ProfileStore profileStore = new ProfileStore(context);
		final String profileName = profileStore.getCurrentProfile();

		final PendingIntent pendingIntent;

		// A leading asterisk marks that the live volumes no longer match the saved profile; with
		// no current profile the text is three dashes.
		if (profileName.length() > 0) {
			if (profileStore.matchesCurrentVolumes(profileName))
				remoteViews.setTextViewText(R.id.Profiles, profileName);
			else
				remoteViews.setTextViewText(R.id.Profiles, "*" + profileName);
		} else {
			remoteViews.setTextViewText(R.id.Profiles, "- - -");
		}
		final Intent actionIntent2 = new Intent(context, ProfileActivity.class);
		actionIntent2.setAction("fromWidget");
		actionIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, 0, actionIntent2, 0);
		remoteViews.setOnClickPendingIntent(R.id.Profiles, pendingIntent);

		// With lock_ring on, the mode button shows a lock and opens the preferences instead of
		// changing the mode.
		if (settings.getBoolean("lock_ring", false)) {
			// Mutati e basta lock icon
			final Intent actionIntent3 = new Intent(context, Preferences.class);
			actionIntent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			remoteViews.setOnClickPendingIntent(R.id.s_setMode, PendingIntent.getActivity(context, 0, actionIntent3, 0));
			remoteViews.setImageViewResource(R.id.s_setMode, R.drawable.ico_lock);
		} else {
			// Otherwise the icon follows the current ringer mode, with unknown modes shown as
			// normal, and a tap sends CICLE_MODE to MyReceiver.
			switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_NORMAL:
			default:
				remoteViews.setImageViewResource(R.id.s_setMode, R.drawable.normal);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				remoteViews.setImageViewResource(R.id.s_setMode, R.drawable.vibration);
				break;
			case AudioManager.RINGER_MODE_SILENT:
				remoteViews.setImageViewResource(R.id.s_setMode, R.drawable.silent);
				break;
			}
			final Intent actionIntent3 = new Intent();
			actionIntent3.setAction("it.brivivik.volumeacefree.CICLE_MODE");
			actionIntent3.setClass(context, MyReceiver.class);
			remoteViews.setOnClickPendingIntent(R.id.s_setMode, PendingIntent.getBroadcast(context, 0, actionIntent3, 0));
		}
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Turns the stored action index into the tap target for s_openWidget. 0 and unknown values
	 * open the main activity, 1 opens ProfileActivity with the fromWidget action and CLEAR_TOP,
	 * and 2 broadcasts NEXT_PROFILE to MyReceiver.
	 */
	private void setClickIntent(Context context, RemoteViews remoteViews, int action) {
		Intent actionIntent;
		PendingIntent pendingIntent;

		switch (action) {
		// Apro VAF
		default:
		case 0:
			actionIntent = new Intent(context, VolumeAceFree.class);
			pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, 0);
			break;
		// Apro ProfilesM
		case 1:
			actionIntent = new Intent(context, ProfileActivity.class);
			actionIntent.setAction("fromWidget");
			actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, 0);
			break;
		// Eseguo next profile
		case 2:
			actionIntent = new Intent();
			actionIntent.setAction("it.brivivik.volumeacefree.NEXT_PROFILE");
			actionIntent.setClass(context, MyReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, 0);
			break;
		}
		remoteViews.setOnClickPendingIntent(R.id.s_openWidget, pendingIntent);
	}
}
