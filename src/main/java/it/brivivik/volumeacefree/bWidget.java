/*
 * Home-screen widget that shows the volume bars, a ringer-mode icon and the current profile name.
 * Its tap targets open the app, open the profile screen, and either cycle the ringer mode or, when
 * the ringer is locked, open the preferences. Every broadcast rebuilds all instances through
 * updateWidget, which reads the display options from default shared preferences and pushes a new
 * RemoteViews.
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

public class bWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widget : appWidgetIds)
			bWidgetConfig.clearPrefs(context, widget);

		super.onDeleted(context, appWidgetIds);
	}
	
    @Override
    public void onDisabled(Context context) {
    	 ComponentName thisWidget = new ComponentName(context, bWidget.class);
         PackageManager pm = context.getPackageManager();
         pm.setComponentEnabledSetting(thisWidget, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onEnabled(Context context) {
    	ComponentName thisWidget = new ComponentName(context, bWidget.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(thisWidget, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
	
	/**
	 * Any broadcast, whatever its action, refreshes every instance of this widget. That is why
	 * TimedActivity sends VOLUME_CHANGED here directly. A deleted instance first has its settings
	 * cleared.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the deletion action goes through AppWidgetProvider's dispatch, which calls
		// onDeleted. Every other action skips it and goes straight to the refresh below.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction()))
			super.onReceive(context, intent);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName bw = new ComponentName(context, bWidget.class);
		// All placed instances are refreshed, not only the ids named in the intent.
		int[] ids = manager.getAppWidgetIds(bw);
		for (int id : ids)
			updateWidget(context, manager, id);
	}
	
	private static void updateRingerIcon(Context context, RemoteViews views) {
	    AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    // Any mode other than vibrate or silent shows the normal icon.
	    switch (audiomanager.getRingerMode()) {
	    case AudioManager.RINGER_MODE_VIBRATE:
	        views.setImageViewResource(R.id.b_setMode, R.drawable.vibration);
	        break;
	    case AudioManager.RINGER_MODE_SILENT:
	    	views.setImageViewResource(R.id.b_setMode, R.drawable.silent);
	        break;
	    case AudioManager.RINGER_MODE_NORMAL:
	    default:
	        views.setImageViewResource(R.id.b_setMode, R.drawable.normal);
	        break;
	    }
	}
	 
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, 
			int appWidgetId) {		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);		
		int layout=sharedPreferences.getBoolean("bg_trans", false) ? R.layout.b_setmode_t : R.layout.b_setmode;
		RemoteViews views = new RemoteViews(context.getPackageName(),layout);
    	
		// bars_style is stored as a string with a default of 1 and parsed to the theme number; a
		// non-numeric value throws NumberFormatException here.
		int barsTheme = Integer.parseInt((sharedPreferences.getString("bars_style", "1")));		
		new BarsRenderer(context).setVerticalBarsTheme(views, barsTheme);

		updateRingerIcon(context, views);

		ProfileStore profs = new ProfileStore(context);
    	String currentProfile =profs.getCurrentProfile();   
    	// An asterisk before the name shows that the current volumes no longer match the stored
    	// profile, and with no current profile the label reads - - -.
    	if (currentProfile.length()>0)
    		if ( profs.matchesCurrentVolumes(currentProfile))
    			views.setTextViewText(R.id.Profiles, currentProfile);
    		else    		
    			views.setTextViewText(R.id.Profiles, "*" + currentProfile);
    	else
    		views.setTextViewText(R.id.Profiles, "- - -");				
		
    	// intent opening VolumeaceFree
        Intent openIntent = new Intent(context, VolumeAceFree.class);
        // The pending intents share request code 0 but target different components, so Android
        // keeps them apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
        views.setOnClickPendingIntent(R.id.openWidget,pendingIntent);
        
    	// get ringer icon and intent to open app preferences if locked
    	if (sharedPreferences.getBoolean("lock_ring", false)){
    		// intent opening preferences
            Intent prefsIntent = new Intent(context, Preferences.class);
            prefsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendPref = PendingIntent.getActivity(context, 0, prefsIntent, 0);
    		views.setOnClickPendingIntent(R.id.b_setMode, pendPref);
        	views.setImageViewResource(R.id.b_setMode, R.drawable.ico_lock);        		
    	}
    	else {
    		// Intent for communication with receiver for ringer mode change (cycle normal, vibrate, silent)
    		Intent newVolIntent = new Intent();
            newVolIntent.setAction("it.brivivik.volumeacefree.CICLE_MODE");
            newVolIntent.setClass(context, MyReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, newVolIntent, 0);
            views.setOnClickPendingIntent(R.id.b_setMode, pendingIntent);	            	    
    	}
      	// intent opening profile activity
    	Intent profileIntent = new Intent(context, ProfileActivity.class);
    	profileIntent.setAction("fromWidget");
  	    profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent = PendingIntent.getActivity(context, 0, profileIntent, 0);
        views.setOnClickPendingIntent(R.id.Profiles, pendingIntent);            
        // Replaces the whole widget content, so every view and click target must be set on this
        // RemoteViews before this call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
