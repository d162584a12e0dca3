/*
 * Checks at startup whether the app still lacks a permission it relies on and, if so, can open
 * PermissionActivity and post a notification. checkPermissions runs its checks in a fixed order
 * and stops at the first one that is missing, so a single call gives at most one launch and one
 * notification. The start destination travels to PermissionActivity as the "class" extra;
 * destination 5 is the only one that also posts the notification.
 */
package it.brivivik.volumeacefree;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

class StartupGuard {

    // Returns true when a required permission is missing; start destination 5 also posts a notification.
    static boolean checkPermissions(Context context, int startDest, boolean doLaunch) {
        // From API 23 the order is storage read, then system-settings write access, then
        // notification policy access; the last check is skipped on API 23 itself.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (doLaunch) {
                        launchPermissionActivity(context, startDest);
                    }
                    if (startDest == 5) {
                        showPermissionNotification(context);
                    }
                    return true;
                }
            }
            if (!Settings.System.canWrite(context)) {
                if (doLaunch) {
                    launchPermissionActivity(context, startDest);
                }
                if (startDest == 5) {
                    showPermissionNotification(context);
                }
                return true;
            }
            if (Build.VERSION.SDK_INT != 23 && !((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
                if (doLaunch) {
                    launchPermissionActivity(context, startDest);
                }
                if (startDest == 5) {
                    showPermissionNotification(context);
                }
                return true;
            }
        } else {
            // Below API 23 only WRITE_SETTINGS is checked, through the ordinary permission check.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                if (doLaunch) {
                    launchPermissionActivity(context, startDest);
                }
                if (startDest == 5) {
                    showPermissionNotification(context);
                }
                return true;
            }
        }
        return false;
    }

    static void showPermissionNotification(Context context) {
        // A fixed id means a repeated post replaces the earlier notification instead of adding
        // another.
        int notificationId = 39;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, VolumeAceFree.class), 0);
        // A NotificationChannelHelper is made for channel "VA02" before the builder posts on that
        // channel.
        new NotificationChannelHelper(context.getApplicationContext(), "VA02");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "VA02");
        // Tapping opens the VolumeAceFree activity, and auto-cancel removes the notification after
        // the tap.
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        builder.setTicker(context.getString(R.string.title_activity_permission));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.title_activity_permission));
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    private static void launchPermissionActivity(Context context, int startDest) {
        // startDest is passed on unchanged as the "class" extra.
        context.startActivity(new Intent(context, PermissionActivity.class)
            .putExtra("class", startDest));
    }
}
