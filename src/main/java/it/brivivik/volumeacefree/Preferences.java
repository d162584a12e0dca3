/*
 * Settings screen that loads its options from an XML resource and reacts to every stored change
 * through one shared-preference listener. That listener retitles the two bar-style lists, toggles
 * the notification-icon option, may show a one-time lock notice and applies the
 * notification-volume link. The lock service is started or stopped, and the three widget classes
 * are told to redraw, only when the screen pauses. The listener is registered in onCreate and
 * removed in onDestroy.
 */
package it.brivivik.volumeacefree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class Preferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Assigned in onCreate and read by every other method, so none of them may run before
	 * onCreate.
	 */
	private SharedPreferences preferences;
	// set after the first lock preference change; the notice can only appear before that
	private boolean initialized = false;

	/**
	 * Starts LockServicePro in the foreground when any of the three switches is on and stops it
	 * when all are off, but only once a lock switch has changed in this activity; otherwise the
	 * service is left as it is. The VOLUME_CHANGED broadcast is sent every time.
	 */
	private void updateLockService() {
		boolean lock_ring = preferences.getBoolean("lock_ring", false);
		boolean lock_media = preferences.getBoolean("lock_media", false);
		boolean keepwidget_udp = preferences.getBoolean("keep_widget_updated",
				false);
		if (initialized) {
			if ((!lock_ring) && (!lock_media) && (!keepwidget_udp)) {
				stopService(new Intent(Preferences.this, LockServicePro.class));
			} else
				ContextCompat.startForegroundService(
						Preferences.this, new Intent(Preferences.this,
								LockServicePro.class));
		}
		// One intent is retargeted with setClass before each send, so each broadcast goes
		// explicitly to a single widget class.
		Intent uIntent = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
		uIntent.setClass(this, bWidget.class);
		this.sendBroadcast(uIntent);
		uIntent.setClass(this, mWidget.class);
		this.sendBroadcast(uIntent);
		uIntent.setClass(this, sWidget.class);
		this.sendBroadcast(uIntent);
	}

	/**
	 * Clears the stored ad consent, then relaunches VolumeAceFree in a new, cleared task and
	 * finishes this screen, so the app starts over with consent reset.
	 */
	private void restartApp() {
		new AdConsent(this).resetConsent();
		Intent mStartActivity = new Intent(getApplicationContext(),
				VolumeAceFree.class);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mStartActivity);
		finish();
	}

	/**
	 * The checkbox writes lock_dontshowalert with apply as soon as it is toggled, so the choice is
	 * kept even if the dialog is dismissed without pressing OK. OK only closes the dialog.
	 */
	public void showLockNotice() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_VolumeAceDialog);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.lock_noticetitle);
		builder.setMessage(R.string.lock_noticetext);

		CheckBox cb = new CheckBox(this);
		cb.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		cb.setGravity(Gravity.CENTER);
		cb.setText(R.string.common_dontshowagain);
		cb.setId(1);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.addView(cb);

		builder.setView(ll);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					preferences.edit().putBoolean("lock_dontshowalert", true)
							.apply();
				else
					preferences.edit().putBoolean("lock_dontshowalert", false)
							.apply();
			}
		});

		builder.setPositiveButton(R.string.common_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.show();
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the preference manager means the listener watches the same store the
		// XML-bound preferences write to.
		addPreferencesFromResource(R.xml.preferences);
		preferences = getPreferenceManager().getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);

		// Registration alone fires nothing until a value changes, so the listener is called
		// directly to title both style lists from their saved values.
		onSharedPreferenceChanged(preferences, "bigbars_style");
		onSharedPreferenceChanged(preferences, "bars_style");

		// From API 14 on, the n_link category is removed, so that option exists only on older
		// releases.
		if (Build.VERSION.SDK_INT >= 14) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("set_nLink");
			getPreferenceScreen().removePreference(cat);
		}

		// Above API 25 the notification-icon option is removed. At or below it, the option starts
		// disabled while all three switches are off, which is the same rule the listener applies
		// later.
		if (Build.VERSION.SDK_INT > 25)
			((PreferenceCategory) findPreference("set_lock"))
					.removePreference(findPreference("lock_notifIcon"));
		else {
			if ((!preferences.getBoolean("lock_ring", false))
					&& (!preferences.getBoolean("lock_media", false))
					&& (!preferences.getBoolean("keep_widget_updated", false)))
				findPreference("lock_notifIcon").setEnabled(false);
		}

		AdConsent adc = new AdConsent(Preferences.this);

		// The reset category is shown only when consent is required. Its click restarts the app,
		// and returning true marks the click as handled.
		if (!adc.isConsentRequired()) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("reset_consent");
			getPreferenceScreen().removePreference(cat);
		} else {
			Preference resetAdPcy = (Preference) findPreference("adsReset");
			resetAdPcy
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							restartApp();
							return true;
						}
					});
		}
	}

	@Override
	protected void onPause() {
		// Deferring the service update to pause means several toggles lead to a single start or
		// stop.
		updateLockService();
		super.onPause();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		switch(key){
		case "bigbars_style":
			ListPreference prefstyle = (ListPreference) getPreferenceManager().findPreference(key);
			TypedArray stylename = getResources().obtainTypedArray(
					R.array.ThemeStylesName);
			String value= sharedPreferences.getString(key, "0");
			// The saved value is an index into ThemeStylesName; for example "2" selects the third
			// name, giving a title like "<main bars title> : <name>". A non-numeric value throws
			// NumberFormatException.
			int styleresid = Integer.parseInt(value != null ? value : "0");
			String title = getString(R.string.pref_title_mainbars) + " : "
					+ stylename.getString(styleresid);
			if (prefstyle != null) {
				prefstyle.setTitle(title);
			}
			// Releases the typed array obtained just above; it is needed only to build the title.
			stylename.recycle();
			break;
		case "bars_style":
			prefstyle = (ListPreference) getPreferenceManager().findPreference(key);
			stylename = getResources().obtainTypedArray(
					R.array.ThemeStylesName);
			value= sharedPreferences.getString(key, "0");
			styleresid = Integer.parseInt(value != null ? value : "0");
			title = getString(R.string.pref_title_widgetbars) + " : "
					+ stylename.getString(styleresid);
			if (prefstyle != null) {
				prefstyle.setTitle(title);
			}
			stylename.recycle();
			break;
		case "lock_ring":
		case "lock_media":
		case "keep_widget_updated":
			if (Build.VERSION.SDK_INT <= 25) {
				if ((!sharedPreferences.getBoolean("lock_ring", false))
						&& (!sharedPreferences.getBoolean("lock_media", false))
						&& (!sharedPreferences.getBoolean("keep_widget_updated", false)))
					findPreference("lock_notifIcon").setEnabled(false);
				else
					findPreference("lock_notifIcon").setEnabled(true);
			}
			// The notice appears only on the first lock change in this activity, only when the
			// changed switch was turned on, only if not suppressed and only while the activity is
			// not finishing. Setting initialized also lets updateLockService control the service.
			if (!initialized) {
				if (!preferences.getBoolean("lock_dontshowalert", false)) {
					if (sharedPreferences.getBoolean(key, false) && !isFinishing()) {
						showLockNotice();
					}
				}
			}
			initialized = true;
			break;
		case "lock_notifIcon":
			// Sends a new start only if the service's isRunning flag is set, so toggling the icon
			// never starts a stopped service.
			if (LockServicePro.isRunning)
				ContextCompat.startForegroundService(Preferences.this, new Intent(
						Preferences.this, LockServicePro.class));
			break;
		case "n_link":
			// Enabling rewrites the ring volume with its current value, copies it to the
			// notification stream with no UI flags, and sets the system setting to 1. Disabling
			// only sets it to 0 and leaves the volumes alone.
			if (preferences.getBoolean(key, false)) {
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int volume = audio.getStreamVolume(AudioManager.STREAM_RING);
				audio.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
				audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume,0);
				Settings.System.putInt(getContentResolver(),
						"notifications_use_ring_volume", 1);
			} else
				Settings.System.putInt(getContentResolver(),
						"notifications_use_ring_volume", 0);
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so no change callbacks reach this activity
		// after it is destroyed.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
