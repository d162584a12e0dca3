/*
 * Posts and removes one ongoing notification under the fixed id 13, so cancel removes exactly what
 * show posted. show builds it on channel VA01, and tapping it opens Preferences.
 */
package it.brivivik.volumeacefree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * The ongoing notification of the older volume lock (LockService).
 */
class LockNotification {
	private static final int NOTIFICATION_ID = 13;

	void show(Context context) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, Preferences.class), 0);
		// The helper is constructed only for its side effects on channel VA01; no reference to it
		// is kept.
		new NotificationChannelHelper(context.getApplicationContext(), "VA01");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "VA01");
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.ic_vlock);
		builder.setContentTitle(context.getString(R.string.lock_volume));
		builder.setContentText(context.getString(R.string.app_name));
		builder.setWhen(System.currentTimeMillis());
		Notification notification = builder.build();
		// Assigning the field replaces whatever flags build() set, leaving only
		// FLAG_ONGOING_EVENT, which keeps the user from swiping the notification away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Uses the same id as show. Cancelling when nothing is shown does nothing.
	 */
	void cancel(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_ID);
	}
}
