/*
 * Covers the three home-screen widget kinds and their configuration screens through Robolectric's
 * app-widget host. A widget is created with a layout and its views are fetched again after each
 * update. Updates are driven by the app's volume-changed action, sent straight to the widget's
 * class. Setup captures music at maximum and ring at 0 as Home and marks it current, so a later
 * change to music shows on the profile label. Each kind keeps per-widget settings that deleting
 * the widget must clear, and the small widget also moves settings from an older file into a shared
 * one.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final AudioManager audio = Device.audio();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(Device.app());
    /**
     * The shadow host creates widgets and returns their current views.
     */
    private final ShadowAppWidgetManager host = shadowOf(manager);

    @Before
    public void phone() {
        Device.phone();
        // Views are rebuilt on each update, so getViewFor reflects a layout or background an
        // update swaps.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        // Music at maximum and ring at 0 before the capture, so the first bars show one full
        // stream and one empty.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ProfileStore store = new ProfileStore(Device.app());
        store.addProfile("Home", store.captureVolumes(), store.captureTones());
        store.setCurrentProfile("Home");
    }

    /**
     * Idles so the receiver has run before a view is read.
     */
    private static void broadcast(Intent intent) {
        Device.app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static Intent volumeChanged(Class<?> widget) {
        return new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED").setClass(Device.app(), widget);
    }

    /**
     * The resource id the image's drawable was made from, so bars and icons compare by resource.
     */
    private static int image(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * The intent a launcher sends to configure the widget with this id.
     */
    private static Intent configIntent(int widgetId) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    @Test
    public void barsWidgetShowsTheVolumesProfileAndRingerAndCyclesTheRinger() {
        int id = host.createWidget(bWidget.class, R.layout.b_setmode);
        View widget = host.getViewFor(id);
        assertEquals(R.drawable.vbar_1_7, image(widget, R.id.barv2));
        assertEquals(R.drawable.vbar_1_0, image(widget, R.id.barv0));
        assertEquals("Home", text(widget, R.id.Profiles));
        assertEquals(R.drawable.normal, image(widget, R.id.b_setMode));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Once music drops to 0 it no longer matches Home, and the label gains an asterisk.
        broadcast(volumeChanged(bWidget.class));
        widget = host.getViewFor(id);
        assertEquals("*Home", text(widget, R.id.Profiles));

        // In normal mode, a tap on the mode button switches the ringer to silent.
        widget.findViewById(R.id.b_setMode).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(R.drawable.silent, image(host.getViewFor(id), R.id.b_setMode));

        // With lock_ring set, the mode button shows a lock and a tap opens the preferences screen
        // instead of changing the mode.
        Device.prefs().edit().putBoolean("lock_ring", true).commit();
        broadcast(volumeChanged(bWidget.class));
        assertEquals(R.drawable.ico_lock, image(host.getViewFor(id), R.id.b_setMode));
        host.getViewFor(id).findViewById(R.id.b_setMode).performClick();
        assertEquals(Preferences.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void barsWidgetConfigFinishesWithTheWidgetAndDeletingClearsItsSettings() {
        int id = host.createWidget(bWidget.class, R.layout.b_setmode);
        // Only create runs: the bars config answers OK with the widget id and finishes at once.
        Activity config = Robolectric.buildActivity(bWidgetConfig.class, configIntent(id)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());

        // Stores settings for the widget so the delete has something to remove.
        bWidgetConfig.savePrefs(Device.app(), id, 1, 2);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(Device.app(), bWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(Device.app().getSharedPreferences("it.brivivik.volumeacefree.bWidget", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void meterConfigPreviewsThemesAndStoresMetersOnlyWithAnAction() {
        int id = host.createWidget(mWidget.class, R.layout.m_setmode);
        mWidgetConfig config = Robolectric.buildActivity(mWidgetConfig.class, configIntent(id)).setup().get();
        // The theme preview starts on Ice and setNext steps to Amber, with a horizontal bar
        // preview.
        assertEquals("Ice", text(config.findViewById(android.R.id.content), R.id.textViewTheme));
        config.setNext(null);
        assertEquals("Amber", text(config.findViewById(android.R.id.content), R.id.textViewTheme));
        assertEquals(R.drawable.hbar_0_7, image(config.findViewById(android.R.id.content), R.id.bar02));

        // Item 2 of the layout dialog picks meters only; it is stored with action 2 and bars style
        // "0", and the config answers OK.
        config.setLayoutOne(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.layout.m_meters_only, mWidgetConfig.getWidgetLayout(Device.app(), id));
        assertEquals(2, mWidgetConfig.getWidgetAction(Device.app(), id));
        assertEquals("0", Device.prefs().getString("bars_style", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        View widget = host.getViewFor(id);
        assertEquals(R.drawable.vbar_0_7, image(widget, R.id.barv2));
        // A tap with this action leaves the profile and the music volume as they were.
        widget.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void transparentSettingSwapsTheMeterLayoutAndDeletingAMeterClearsItsSettings() {
        int id = host.createWidget(mWidget.class, R.layout.m_setmode);
        int deleted = host.createWidget(mWidget.class, R.layout.m_setmode);
        // Settings for the second widget, which its delete must clear.
        mWidgetConfig.saveWidgetPrefs(Device.app(), deleted, R.layout.m_meters_only, 1);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(Device.app(), mWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted));
        assertTrue(Device.app().getSharedPreferences("it.brivivik.volumeacefree.mWidget", Context.MODE_PRIVATE).getAll().isEmpty());
        // Until bg_trans is set the background color is not 0; after it and an update the color is
        // 0.
        assertFalse(((ColorDrawable) host.getViewFor(id).getBackground()).getColor() == 0);
        Device.prefs().edit().putBoolean("bg_trans", true).commit();
        broadcast(volumeChanged(mWidget.class));
        assertEquals(0, ((ColorDrawable) host.getViewFor(id).getBackground()).getColor());
        // The profile label is still drawn on the swapped layout.
        assertEquals("Home", text(host.getViewFor(id), R.id.Profiles));
    }

    @Test
    public void smallTimerWidgetStartsAndStopsTheDefaultTimedProfile() {
        ProfileStore store = new ProfileStore(Device.app());
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Work is captured with ring 5; Home holds ring 0 and is applied next.
        store.addProfile("Work", store.captureVolumes(), store.captureTones());
        store.applyProfile("Home");
        // Default timer: Work for 90 minutes, which the widget shows as 1h 30m.
        Device.prefs().edit().putString("timerDefProfile", "Work").putInt("timerDefValue", 90).commit();
        int id = host.createWidget(sWidget.class, R.layout.ws_loading);
        sWidgetConfig config = Robolectric.buildActivity(sWidgetConfig.class, configIntent(id)).setup().get();
        // Each layout button reads differently.
        java.util.Set<String> labels = new java.util.HashSet<>();
        // The predicate records each button label and is true only for one already seen; the set
        // must end up holding eight labels.
        Device.find(config.findViewById(android.R.id.content), view -> view instanceof Button
                && !labels.add(((Button) view).getText().toString()));
        assertEquals(8, labels.size());
        config.setLayoutTimed(null);
        ShadowLooper.idleMainLooper();
        // The timed layout is stored as 6 under layout_ plus the id in the shared Widgets file.
        assertEquals(6, Device.app().getSharedPreferences("it.brivivik.volumeacefree.Widgets", 0).getInt("layout_" + id, 0));
        View widget = host.getViewFor(id);
        assertEquals("Work", text(widget, R.id.timedTText));
        assertEquals("1h 30m", text(widget, R.id.timedBText));
        // A tap starts the default timed profile.
        widget.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Work", new ProfileStore(Device.app()).getCurrentProfile());
        broadcast(volumeChanged(sWidget.class));
        // After an update the lower text offers cancel, and a second tap ends the timer, bringing
        // Home back.
        assertEquals(Device.app().getString(R.string.common_cancel), text(host.getViewFor(id), R.id.timedBText));
        host.getViewFor(id).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
    }

    @Test
    public void smallWidgetMigratesOldSettingsOnceAndDeletingClearsThem() {
        int id = host.createWidget(sWidget.class, R.layout.ws_loading);
        // As the older version left them: the layout id itself, in a file of its own.
        SharedPreferences widgets = Device.app().getSharedPreferences("it.brivivik.volumeacefree.Widgets", 0);
        // Clears the shared file so only the old file holds settings for this widget; the old file
        // keeps the layout resource id itself, not the number the shared file uses.
        widgets.edit().clear().commit();
        SharedPreferences old = Device.app().getSharedPreferences("it.brivivik.volumeacefree.sWidget", 0);
        old.edit().putInt("layout_" + id, R.layout.ws_text).putInt("action_" + id, 1).commit();
        // An update moves them: ws_text becomes 2, the action stays 1, and the old file is
        // emptied.
        broadcast(volumeChanged(sWidget.class));
        assertEquals(2, widgets.getInt("layout_" + id, 0));
        assertEquals(1, widgets.getInt("action_" + id, 0));
        assertTrue(old.getAll().isEmpty());
        assertEquals("Home", text(host.getViewFor(id), R.id.miniWText));

        // Writing an old layout again and updating leaves the stored 2, so the move does not run a
        // second time.
        old.edit().putInt("layout_" + id, R.layout.ws_timer).commit();
        broadcast(volumeChanged(sWidget.class));
        assertEquals(2, widgets.getInt("layout_" + id, 0));

        // Deleting the widget removes both of its keys from the shared file.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(Device.app(), sWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(widgets.contains("layout_" + id));
        assertFalse(widgets.contains("action_" + id));
    }
}
