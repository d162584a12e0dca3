/*
 * Handles scheduler start and end alarms plus boot and timezone broadcasts, holding a partial wake
 * lock for the whole call. A start alarm applies the entry's profile, and an end alarm restores
 * the profile saved before it. When headphone, dock or timed-profile state is set in preferences,
 * the profile is not applied; it is recorded in preferences through the private applyProfile.
 * Boot, timezone and null intents recompute the alarms. Vibration runs at the end only if none of
 * those states are set and the user enabled it.
 */
package it.brivivik.volumeacefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class SchedulerReceiver extends BroadcastReceiver{

	/**
	 * The profile is recorded under two preference keys rather than applied. If a timed profile
	 * end is stored, the timed notification is first shown with that end, the original timer
	 * profile and the new name.
	 */
	private void applyProfile(Context ctx,SharedPreferences prefs,String name) {
		long timedProfileEnd=prefs.getLong("timedProfileEnd", 0);
		if(timedProfileEnd>0) {
			long profileEnd=prefs.getLong("timedProfileEnd", 0);
			String profileOriginal=prefs.getString("timerProfile", "");
			if(profileEnd>0) {
				TimedProfileManager pmgr = new TimedProfileManager();
				pmgr.showTimedNotification(ctx, profileEnd, profileOriginal, name);
			}
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("SchedulerToSet", name);
		edit.putString("timerPtoRestore", name);
		edit.commit();
	}

	@Override
	public void onReceive(Context ctx, Intent intn) {
		// When this check returns true the broadcast is ignored before any wake lock is taken.
		if(StartupGuard.checkPermissions(ctx, 5, false)) { return; }
		PowerManager pwm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// The finally block releases the lock on every path, including the early returns inside
		// try.
		PowerManager.WakeLock lock = pwm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
		lock.acquire();
		try {
			if (intn == null) {
				ProfileScheduler sch = new ProfileScheduler(ctx);
				sch.reschedule(true);
				sch.scheduleNearest();
				return;
			}
			String alarm = intn.getAction();
			int suppressVibr = 0;
			Bundle parms = intn.getExtras();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			int timedEnd0 = prefs.getInt("HPState", 0);
			int timedEnd1 = prefs.getInt("DockState", 0);
			long timedEnd2 = prefs.getLong("timedProfileEnd", 0);
			// If any of the three states is set, suppressVibr is 1. It both defers profile changes
			// to applyProfile and skips vibration.
			if (timedEnd0 > 0 || timedEnd1 > 0 || timedEnd2 > 0) {
				suppressVibr = 1;
			}
			if (alarm.equals("it.brivivik.volumeacefree.SCHEDULER_START")) {
				if (parms != null) {
					ProfileStore prm = new ProfileStore(ctx);
					String current = prm.getCurrentProfile();
					String targetProfile = parms.getString("ProfileName");
					int noEnd = parms.getInt("NoEnd");
					if (targetProfile != null) {
						ProfileScheduler sch = new ProfileScheduler(ctx);						
						// For an entry with an end time, the current profile is saved first so the
						// end alarm can restore it. A start-only entry is applied and then
						// reschedules.
						if (noEnd == 0) {
							if(suppressVibr==1) {
								applyProfile(ctx, prefs, targetProfile);
							} else {
								prm.saveTempProfile(current);
								prm.applyProfile(targetProfile);
							}
							sch.cancelStartAlarm();
						} else {
							if(suppressVibr==1) {
								applyProfile(ctx, prefs, targetProfile);
							} else {
								prm.applyProfile(targetProfile);
							}
							sch.reschedule(true);
						}
					}
				}
			} else if (alarm.equals("it.brivivik.volumeacefree.SCHEDULER_END")) {
				// Normally this restores the saved profile; with a suppressing state it records an
				// empty name instead.
				if (suppressVibr == 0) {
					ProfileStore prm = new ProfileStore(ctx);
					prm.restoreTempProfile();
				} else {
					applyProfile(ctx, prefs, "");
				}
				ProfileScheduler sch = new ProfileScheduler(ctx);
				sch.cancelEndAlarm();
				sch.reschedule(false);
			} else if ("android.intent.action.BOOT_COMPLETED".equals(alarm)) {
				ProfileScheduler sch = new ProfileScheduler(ctx);
				sch.reschedule(true);
				sch.scheduleNearest();
			} else if ("android.intent.action.TIMEZONE_CHANGED".equals(alarm)) {	
				ProfileScheduler sch = new ProfileScheduler(ctx);
				int size = sch.entries.size();
				if (size > 0) {
					sch.unpack();
					// a single entry without an end time needs no rescheduling
					boolean rescheduleSet=true;
					if (size == 1) {
						if (sch.noEnd[0] == 1) {
							rescheduleSet=false;
						}
					}
					if (rescheduleSet==true) {
						sch.reschedule(true);
						sch.scheduleNearest();
					}
				}
			}
			if (suppressVibr == 0) {
				boolean vibon = prefs.getBoolean("scheduler_vibrate", false);
				if (vibon) {
					Vibrator vbr = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrator pattern: wait 0 ms, then 50 ms on, 150 off, 50 on, 250 off, 70 on;
					// -1 plays it once.
					long[] pattern = new long[] { 0, 50, 150, 50, 250, 70 };
					vbr.vibrate(pattern, -1);
				}
			}
		} finally { lock.release(); }
	}
}
