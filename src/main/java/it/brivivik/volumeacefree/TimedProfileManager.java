/*
 * Handles a temporary profile with an end time: it arms an exact restore alarm and shows an
 * ongoing notification describing the profile, and cancelTimedProfile undoes both and restores a
 * profile. The static setAlarm chooses the most exact AlarmManager call the API level offers, and
 * ProfileScheduler uses it too. scheduleTimerRestore and cancelTimedProfile build the same
 * RESTORE_PROFILE intent, so the cancel finds the armed alarm. showTimedNotification and
 * cancelTimedProfile share NOTIFICATION_ID, so the cancel removes that notification. The
 * timedProfileEnd, timerProfile and timerPtoRestore keys in the default shared preferences are
 * reset by cancelTimedProfile.
 */
package it.brivivik.volumeacefree;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimedProfileManager {
	
	/**
	 * Used by both notify and cancel; the notification is removed only if both use the same id.
	 */
	private int NOTIFICATION_ID = 12;
	
	/**
	 * On API 23 and later setExactAndAllowWhileIdle can fire during idle, on API 19 to 22 setExact
	 * is used, and older levels fall back to set. RTC_WAKEUP wakes the device at wall-clock time
	 * targetTime.
	 */
	static void setAlarm(Context context, PendingIntent alarmIntent, long targetTime)
    {
        // Exact alarm, allowed to fire while idle where the platform supports it
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, alarmIntent);
        } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
            mgr.setExact(AlarmManager.RTC_WAKEUP, targetTime, alarmIntent);
        } else {
            mgr.set(AlarmManager.RTC_WAKEUP, targetTime, alarmIntent);
        }
    }
	
	/**
	 * Cancels the restore alarm, then applies the stored profile to restore when one is present,
	 * falling back to the temp profile when the key is absent. Finally it removes the notification
	 * and resets the timer preferences.
	 */
	public void cancelTimedProfile(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
        AlarmManager theTimer = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent timerIntent = new Intent(context, TimerReceiver.class);
        timerIntent.setAction("it.brivivik.volumeace.RESTORE_PROFILE");
        PendingIntent theAlarm = PendingIntent.getBroadcast(context, 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        theTimer.cancel(theAlarm);
        ProfileStore m = new ProfileStore(context);

        String ptoRestore = prefs.getString("timerPtoRestore",null);

        if (ptoRestore!=null)
            m.applyProfile(ptoRestore);
        else
            m.restoreTempProfile();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);

        editor.putLong("timedProfileEnd", 0); // Disable time restore
        editor.putString("timerProfile",""); // Disable the global override
        editor.putString("timerPtoRestore",""); // Disable the profile to restore
        editor.commit();
	}
	
	/**
	 * Builds the same intent as cancelTimedProfile, so arming again replaces the earlier restore
	 * alarm and a later cancel finds it; the API-level choice mirrors setAlarm.
	 */
	public void scheduleTimerRestore(Context context, long triggerTime)
	{
		// Set an alarm trigger to restore profile
		AlarmManager theTimer = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent timerIntent = new Intent(context, TimerReceiver.class);
		timerIntent.setAction("it.brivivik.volumeace.RESTORE_PROFILE");
		PendingIntent theAlarm = PendingIntent.getBroadcast(context, 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            theTimer.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, theAlarm);
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            theTimer.setExact(AlarmManager.RTC_WAKEUP, triggerTime, theAlarm);
        } else {
            theTimer.set(AlarmManager.RTC_WAKEUP, triggerTime, theAlarm);
        }
	}
	
	/**
	 * Shows "profiles : <profile>" with a subtext of the until-message and the end time, adding
	 * the date when the end is not today, and posts it as ongoing under NOTIFICATION_ID. Tapping
	 * it opens TimedActivity with the end time, profile and restore target as extras.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void showTimedNotification(Context context, long endTime, String theProfile, String toRestore)
	{
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat_t;
        // Follows the user's 12- or 24-hour setting, e.g. 14:05 versus 02:05 PM.
        if (DateFormat.is24HourFormat(context)) {
            dateFormat_t = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            dateFormat_t = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat_d = new SimpleDateFormat("(dd MMM yyyy)",Locale.getDefault());

        StringBuilder theSubtext = new StringBuilder();

        String theTitle = context.getString(R.string.timed_title);
        long curTime = System.currentTimeMillis();

        // Notification content
        String theText = context.getString(R.string.profiles)+ " : " +theProfile;
        theSubtext.append(context.getString(R.string.timed_lastuntil, toRestore)).append(" ").append(dateFormat_t.format(endTime));

        // Add date if it's not today
        if (!DateUtils.isToday(endTime))
            theSubtext.append(" ").append(dateFormat_d.format(endTime));

        String theSubject = theSubtext.toString();
        // Notification intents
        Intent notIntent = new Intent(context, TimedActivity.class);
        Bundle extras = new Bundle();
        extras.putLong("profileEnd",endTime);
        extras.putBoolean("onGoing",true);
        extras.putString("ntProfile",theProfile);
        extras.putString("toRestore",toRestore);
        notIntent.putExtras(extras);
        notIntent.setAction("Timer");

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so a
        // re-posted notification opens with the new end time.
        PendingIntent notPendingIntent = PendingIntent.getActivity(context, 0, notIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Constructed only for its side effect, with the same channel id the builder uses.
        new NotificationChannelHelper(context,"VA01");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"VA01");

        builder.setContentIntent(notPendingIntent);
        builder.setSmallIcon(R.drawable.ico_w_timed);
        builder.setTicker(theTitle);
        builder.setContentTitle(theText);
        builder.setContentText(theSubject);
        builder.setWhen(curTime);

        Notification mNotification = builder.build();

        // The assignment replaces the flags the builder set with FLAG_ONGOING_EVENT alone, so the
        // user cannot swipe the notification away.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Finally show notification 
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
}
