/*
 * Registers a notification channel with the given id on API 26 and later, at low importance by
 * default, and wraps the base context. Earlier versions have no channels, so nothing happens
 * there.
 */
package it.brivivik.volumeacefree;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

class NotificationChannelHelper extends ContextWrapper {
    public NotificationChannelHelper(Context base, String id) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int channelImportance = NotificationManager.IMPORTANCE_LOW;
            if (id == "VA02") {
                channelImportance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel channel = new NotificationChannel(id, "Volume Ace", channelImportance);
            channel.setDescription("Volume Ace notification channel.");
            channel.setShowBadge(false);
            // Creating a channel whose id already exists leaves that channel's importance
            // unchanged.
            NotificationManager nm = (NotificationManager)base.getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
    }
}
