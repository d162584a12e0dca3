package it.brivivik.volumeacefree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.Predicate;

/** What a user grants on first run, and the launcher's start intent. */
final class Device {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Write-settings is an app op: allowed once granted in the settings screen. */
    static void grantWriteSettings() {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
    }

    /** As on a new install: the op falls back to the WRITE_SETTINGS permission, not granted. */
    static void denyWriteSettings() {
        setWriteSettings(AppOpsManager.MODE_DEFAULT);
    }

    private static void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), mode);
    }

    static void grantDnd() {
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    static void grantAll() {
        grantStorage();
        grantWriteSettings();
        grantDnd();
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** A touch event at (x, y) in the view's own coordinates. */
    static void touch(View view, int action, float x, float y) {
        // Down time and meta state are 0. The event goes straight to the view, so x and y are in
        // the view's own coordinates.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool and must not be used after this.
        event.recycle();
    }

    /** The first view in the tree that matches, or null. */
    static View find(View view, Predicate<View> match) {
        // Depth-first with the view itself checked first, so a matching parent wins over its
        // children.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view in the tree showing this drawable, or null. */
    static View withImage(View root, int drawable) {
        // Only an ImageView holding a BitmapDrawable with a bitmap can match. The resource id is
        // the one the drawable was loaded from.
        return find(root, view -> view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable);
    }

    /** Stores the live volumes, with this ring volume, as a profile, as the add dialog does. */
    static void storeProfile(String name, int ring) {
        audio().setStreamVolume(AudioManager.STREAM_RING, ring, 0);
        ProfileStore store = new ProfileStore(app());
        store.addProfile(name, store.captureVolumes(), store.captureTones());
    }

    /** Runs a view's animation to its end, as drawing frames would. */
    static void finishAnimation(View view) {
        // The view must have an animation set; null is not handled.
        Animation animation = view.getAnimation();
        Transformation transformation = new Transformation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first call starts the animation at now. The second, one full duration later, ends it
        // and runs its end listeners.
        animation.getTransformation(now, transformation);
        animation.getTransformation(now + animation.computeDurationHint(), transformation);
    }

    /** A long-press menu entry on a row of the list. */
    static void contextItem(ListActivity activity, int item, final int row) {
        // The row counts the list's child views, that is, the rows currently laid out, and it also
        // serves as the position and id in the menu info.
        final View rowView = activity.getListView().getChildAt(row);
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rowView, row, row);
            }
        });
    }

    /** The next activity started from the app, or null. */
    static Intent nextStarted() {
        // Each call takes one started activity off the queue.
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * A phone as the app meets it: from Android P on the alarm and call streams never go below 1,
     * and the user has granted what the app asks for on first run.
     */
    static void phone() {
        // Reads the shadow's private stream map by name, so this depends on the shadow's field
        // name.
        Map<Integer, Object> streams = ReflectionHelpers.getField(shadowOf(audio()), "streamStatus");
        for (int stream : new int[] {AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL}) {
            ReflectionHelpers.callInstanceMethod(streams.get(stream), "setMinVolume",
                    ReflectionHelpers.ClassParameter.from(int.class, 1));
            // A stream at 0 is raised to the new minimum of 1. One already above that is left as
            // it is.
            audio().setStreamVolume(stream, Math.max(1, audio().getStreamVolume(stream)), 0);
        }
        // The shadow keeps no Bluetooth call stream (6), which a phone has.
        streams.put(6, ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Device.class.getClassLoader(), ShadowAudioManager.class.getName() + "$AudioStream"),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 15), ReflectionHelpers.ClassParameter.from(int.class, 0)));
        // The grants come last, after the streams are set up.
        grantAll();
    }

    static Intent launcherIntent() {
        // Null when the package has no launcher activity.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }
}
