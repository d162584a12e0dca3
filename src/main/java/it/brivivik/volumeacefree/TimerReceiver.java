/*
 * Starts and ends timed profile switches without any screen. onReceive holds a partial wake lock,
 * restores the saved profile on RESTORE_PROFILE or after a boot with a stored end time, and then
 * handles TIMED_STOP and TIMED_START. scheduleTimedProfile repeats TimedActivity's choice of
 * profile using the stored default duration and profile, and it writes the same preference keys,
 * so both paths share one timer state.
 */
package it.brivivik.volumeacefree;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimerReceiver extends BroadcastReceiver {

	private long roundToMinute(long millis) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(millis);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
	}
	
	public void scheduleTimedProfile(Context context) {
		// start the default timed profile with the stored duration
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
	    int minutes = settings.getInt("timerDefValue",60);
	    String profDefault = settings.getString("timerDefProfile", "");
	    
	    // With the default of 60 minutes the end is now plus 3600000 ms with the seconds cleared.
	    // Values written by TimedActivity stay within 5999, which keeps the int product in range.
	    long endMillis = roundToMinute(System.currentTimeMillis()+minutes*60000);
	    
	    ProfileStore profileManager = new ProfileStore(context);
	    String profileToRestore = profileManager.getCurrentProfile();
	    ArrayList<String> profileList = profileManager.getProfiles();
	    profileList.remove(profileToRestore);
		String[] profiles = profileList.toArray(new String[profileList.size()]);
		
		// With no profile other than the active one there is nothing to switch to.
		if (profiles.length == 0)
			return;
		String profileName= profiles[0];
		if ( !profDefault.equals("")) {
			for(int i=0; i< profiles.length;++i)
				if (profiles[i].equals(profDefault)){
		    		profileName=profiles[i];
		    		break;
		    	}
		}
		else {
			if (profiles.length > 0 && profileToRestore.equals(profiles[0]) && profiles.length > 1)
				profileName= profiles[1];
		}
		
    	// The active profile is saved before the switch, and the restore path falls back to it
    	// when no profile name is stored.
    	profileManager.saveTempProfile(profileToRestore);
    	profileManager.applyProfile(profileName);		
    	
    	editor.putString("timerProfile", profileName);
    	editor.putString("timerPtoRestore", profileToRestore);
		editor.putLong("timedProfileEnd", endMillis);
		editor.apply();
		
		TimedProfileManager timerAlarms = new TimedProfileManager();
		timerAlarms.scheduleTimerRestore(context, endMillis);
	    timerAlarms.showTimedNotification(context, endMillis, profileName, profileToRestore);
	}
	
	public void cancelTimedProfile(Context context) {
		Intent intent = new Intent();
		intent.putExtra("closeParent", false);
		TimedProfileManager timerAlarms = new TimedProfileManager();
		timerAlarms.cancelTimedProfile(context);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Returns before taking the wake lock whenever StartupGuard.checkPermissions reports true.
		if (StartupGuard.checkPermissions(context, 5, false))
    		return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        // The finally block releases the lock on every path, including exceptions thrown by the
        // profile calls.
        wl.acquire();
	    try {
			if (intent != null) {
				String action= intent.getAction();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				// After a reboot any scheduled alarm is gone, so the old profile of a running timer
				// is restored straight away rather than waiting for the end time.
				if (action.equals("it.brivivik.volumeace.RESTORE_PROFILE") || (action.equals("android.intent.action.BOOT_COMPLETED")
						&& settings.getLong("timedProfileEnd", 0) > 0)) {
					SharedPreferences.Editor editor = settings.edit();
					ProfileStore profileManager = new ProfileStore(context);
					String profileToRestore = settings.getString("timerPtoRestore",null);
					// A stored name is applied directly. Only when the key is missing does the
					// temporary profile saved at the start come back.
					if (profileToRestore!=null)
						profileManager.applyProfile(profileToRestore);
					else profileManager.restoreTempProfile();
					
					NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(12);
				    // Setting the end to zero marks the timer as finished for TimedActivity, which
				    // treats values of 10000 or less as no timer.
				    editor.putLong("timedProfileEnd", 0L);		
				    editor.putString("timerProfile", "");
				    editor.putString("timerPtoRestore", "");
				    editor.commit();
					
				}
				// These checks run after the restore block rather than instead of it. TIMED_STOP
				// passes the cancellation to TimedProfileManager, and TIMED_START starts the
				// default timer at once.
				if (action.equals("it.brivivik.volumeacefree.TIMED_STOP")) 
			    	cancelTimedProfile(context);
			    else if (action.equals("it.brivivik.volumeacefree.TIMED_START"))
			    	scheduleTimedProfile(context);
			}
        } finally {
            wl.release();
        }
	}
	
}
