/*
 * Shows six horizontal volume bars for the ring, notification, music, alarm,
 * voice-call-or-Bluetooth and system streams. The user changes them by touch, D-pad or volume
 * keys, and three buttons switch the ringer between silent, normal and vibrate. onCreate reads
 * each stream's maximum and computes the row geometry, buildMainLayout places the buttons on the
 * custom view, and onResume loads tone titles and bitmaps before pulling live levels through
 * refreshVolumeState. handleTouch and drawBars share the barTops and barOrder geometry, so a
 * touched row and a painted row always map to the same stream slot. Every level change goes
 * through setBarVolume. The current state can be saved as a named profile, and updateProfileLabel
 * stars the name when the live levels no longer match it.
 */
package it.brivivik.volumeacefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import lib.display.scale.DisplayScale;

public class VolumeAceFree extends Activity {
	/**
	 * Shows the current profile name, the same name prefixed with "*" when live levels differ from
	 * it, or the add-profile text when no profile is current.
	 */
	private Button profileButton;
	private AudioManager audioManager;
	private DisplayScale metrics;

	private AdHelper adHelper;

	/**
	 * Hosts every button added in buildMainLayout and is invalidated after each level or row
	 * change so drawBars repaints.
	 */
	private VAView volumeView;
	/**
	 * Maps each screen row to a stream slot in the per-stream arrays. Only element 4 is ever
	 * changed, toggling between 4 (voice call) and 6 (Bluetooth); the other rows show the slot
	 * with their own index.
	 */
	private final int[] barOrder = {0,1,2,3,4,5};
	/**
	 * barLabels, maxVolumes, currentVolumes and streamTypes are parallel arrays indexed by stream
	 * slot 0–6. Slot 6 is only on screen when barOrder[4] points to it.
	 */
	private String [] barLabels = new String[7];
	/**
	 * Top edges of rows 0–7 in pixels. Rows 0–5 hold bars, the row 6 top positions the mode
	 * buttons and knob, and row 7 is passed to the view's attach.
	 */
	private float[] barTops = new float[8];
	private int[] maxVolumes = new int[7];
	private int[] currentVolumes = new int[7];
	private int[] streamTypes = new int[7];

	/**
	 * Track length in unscaled units; every use multiplies it by metrics.scale.
	 */
	private float barLength;
	private float barLeft;
	/**
	 * Stream slot, not row, that the keys and a drag act on.
	 */
	private int selectedBar;
	private boolean dragging = false;
	private Paint barPaint = new Paint();
	private Paint textPaint = new Paint();
	/**
	 * Shared by every loadScaledBitmap call. onResume turns off density scaling here so resources
	 * decode at their stored pixel size before being scaled explicitly.
	 */
	public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	private int buttonSize;
	/**
	 * Drawable id taken from btn_theme at the chosen style index; marks whichever mode or vibrate
	 * button is active.
	 */
	private int activeBackground;
	private float buttonSizeDp;

	/**
	 * Cached ringer mode, refreshed by refreshVolumeState and written by setRingerMode; the button
	 * highlights and setBarVolume's mode rules read it.
	 */
	private int ringerMode;
	/**
	 * Compared with AudioManager.MODE_RINGTONE to choose which stream fills slot 1, and written
	 * into the profile string.
	 */
	private int streamMode;

	/**
	 * Index 0 is vibrate-when-ringing and index 1 is notification vibrate; each button toggles its
	 * entry between 0 and 1.
	 */
	private int[] vibrateSettings = new int[2];

	private ImageButton saveProfileButton;
	private ImageButton silentButton;
	private ImageButton normalButton;
	private ImageButton vibrateButton;
	private ImageButton ringVibrateButton;
	private ImageButton notifVibrateButton;
	private ProfileStore profiles;
	private String ringtoneName;
	private String notificationName;
	private String alarmName;
	private String silentLabel;
	/**
	 * Gates both playPreview and stopPreview, and is persisted as sounds_on in onStop.
	 */
	private boolean soundsOn;
	/**
	 * When true, the music bar previews the ringtone on the music stream; otherwise the music bar
	 * plays nothing.
	 */
	private boolean ringToMusic;
	/**
	 * One player is reused for every preview: it is reset before each use and released in
	 * onDestroy.
	 */
	private MediaPlayer player = new MediaPlayer();
	private Handler handler = new Handler();
	/**
	 * Posted on handler to end a non-looping preview one second after it starts.
	 */
	private Runnable stopRunnable;
	private AnimationSet showMenuAnimation;
	private AnimationSet hideMenuAnimation;
	/**
	 * When SCO is on, refreshVolumeState forces row 4 to show the Bluetooth slot.
	 */
	private boolean bluetoothScoOn = false;
	private Bitmap barBitmap;
	private Bitmap handleBitmap;
	private Bitmap dividerBitmap;

	/**
	 * Consumes every key by returning true, so volume keys change the selected bar here and the
	 * system does not apply them itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Enter is swallowed without any action.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		else {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					this.finish();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// Up and down cycle the selection through slots 0–5 with wraparound, for
					// example moving up from 0 lands on 5.
					if (selectedBar > 0) {
						selectedBar--;						
					} else {
						selectedBar = 5;
					}
					volumeView.invalidate();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (selectedBar < 5) {
						selectedBar++;
					} else {
						selectedBar = 0;
					}
					volumeView.invalidate();
					break;
				// Menu shows miniMenu and animates it in. Hiding runs the hide animation, whose
				// end listener sets miniMenu to GONE, so visibility stays VISIBLE until the fade
				// ends.
				case KeyEvent.KEYCODE_MENU:
					LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
					if (ml.getVisibility() != View.VISIBLE) {
						ml.setVisibility(View.VISIBLE);
						ml = (LinearLayout) findViewById(R.id.menucontainer);
						ml.startAnimation(showMenuAnimation);
					} else {
						ml = (LinearLayout) findViewById(R.id.menucontainer);
						ml.startAnimation(hideMenuAnimation);
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_VOLUME_UP:
					// setBarVolume ignores a level outside 0..max, so at a maximum of 7 a step to
					// 8 changes nothing, but the preview still plays.
					setBarVolume(selectedBar, currentVolumes[selectedBar]+1);
					playPreview(streamTypes[selectedBar], false);
					updateProfileLabel();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					setBarVolume(selectedBar, currentVolumes[selectedBar]-1);
					playPreview(streamTypes[selectedBar], false);
					updateProfileLabel();
					break;
			}
		}
		return true;
	}

	/**
	 * Only Menu key-ups reach the default handling; every other key-up is consumed to match
	 * onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyUp(keyCode, msg);
		}
		return true;
	}

	/**
	 * Registered in onResume for the app's VOLUME_CHANGED action and unregistered in onStop; it
	 * rereads every level and rechecks the profile label.
	 */
	public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshVolumeState();
			updateProfileLabel();
		}
	};

	/**
	 * Needs metrics, barTops, buttonSize and volumeView from onCreate, since each position is
	 * derived from them. It places stream icons left of rows 0–5, mode buttons above the row 6
	 * top, vibrate toggles right of rows 0 and 1, the rotate button right of row 4 and the knob
	 * switch at the bottom right.
	 */
	private void buildMainLayout() {
		// Emulator builds, whose fingerprint contains "generic", count as having a vibrator so the
		// vibrate controls still appear there.
		boolean hasVibrator = Build.FINGERPRINT.contains("generic") || ((Vibrator)getSystemService(VIBRATOR_SERVICE)).hasVibrator();
		// Unscaled size of the normal and vibrate buttons; it is multiplied by metrics.scale when
		// applied.
		int width = 70;
		int height = 60;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		profileButton = (Button)findViewById(R.id.profilebutton);
		profileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_w_profiles, 0, 0, 0);
		// Placeholder until updateProfileLabel runs from onResume.
		profileButton.setText("-");
		profileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfiles();
			}
		});

		saveProfileButton = (ImageButton) findViewById(R.id.profilesave);
		saveProfileButton.setImageResource(R.drawable.save_on);
		// Hidden until updateProfileLabel finds that the live levels differ from the current
		// profile.
		saveProfileButton.setVisibility(View.GONE);	
		saveProfileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpdateProfileDialog();
			}
		});

		ImageButton btn = (ImageButton) findViewById(R.id.audibleFlag);
		btn.setImageResource(R.drawable.ico_w_note_on);
		btn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = "";
				ImageButton btn = (ImageButton) v;
				int r = 0;
				// Flips soundsOn and its icon; the new value is saved to preferences in onStop.
				if (!soundsOn) {
					btn.setImageResource(R.drawable.ico_w_note_on);
					soundsOn = true;
					msg = getString(R.string.toast_feedback_on);
					r = R.drawable.ico_note_on;
				} else {
					btn.setImageResource(R.drawable.ico_w_note_off);
					soundsOn = false;
					msg = getString(R.string.toast_feedback_off);
					r = R.drawable.ico_note_off;
				}
				showToast(msg, Toast.LENGTH_SHORT, r);
			}
		});

		btn = (ImageButton) findViewById(R.id.openmenu);
		btn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
				if (ml.getVisibility() == View.VISIBLE) {
					ml = (LinearLayout) findViewById(R.id.menucontainer);
					ml.startAnimation(hideMenuAnimation);
				} else {
					ml.setVisibility(View.VISIBLE);
					ml = (LinearLayout) findViewById(R.id.menucontainer);
					ml.startAnimation(showMenuAnimation);
				}
			}
		});

		ImageButton ringtoneButton = new ImageButton(this);
		btn = ringtoneButton;
		btn.setId(1);
		btn.setBackgroundResource(R.drawable.btn_black);
		btn.setImageResource(R.drawable.ico_w_ringer);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(RingtoneManager.TYPE_RINGTONE, getString(R.string.tonepicker_ringtone));
			}
		});
		// Each stream icon is aligned with its bar's top, nine scaled units from the left, and is
		// buttonSize square.
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[0];
		params.leftMargin = (int)(9 * metrics.scale);
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		ImageButton notificationButton = new ImageButton(this);
		btn = notificationButton;
		btn.setId(2);
		btn.setBackgroundResource(R.drawable.btn_black);
		btn.setImageResource(R.drawable.ico_w_notification);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(RingtoneManager.TYPE_NOTIFICATION, getString(R.string.tonepicker_notification));
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[1];
		params.leftMargin = (int)(9 * metrics.scale);
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		ImageButton musicButton = new ImageButton(this);
		btn = musicButton;
		// The music, voice and system icons get no click listener; they only label their rows.
		btn.setBackgroundResource(R.drawable.np_blank);
		btn.setImageResource(R.drawable.ico_w_music);
		btn.setScaleType(ScaleType.FIT_CENTER);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[2];
		params.leftMargin = (int)(9 * metrics.scale);
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		ImageButton alarmButton = new ImageButton(this);
		btn = alarmButton;
		btn.setId(3);
		btn.setBackgroundResource(R.drawable.btn_black);
		btn.setImageResource(R.drawable.ico_w_alarm);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRingtone(RingtoneManager.TYPE_ALARM, getString(R.string.tonepicker_alarm));
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[3];
		params.leftMargin = (int)(9 * metrics.scale);
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		ImageButton voiceButton = new ImageButton(this);
		btn = voiceButton;
		// Id 6 lets the rotate button find this icon with findViewById and swap it between phone
		// and Bluetooth.
		btn.setId(6);
		btn.setBackgroundResource(R.drawable.np_blank);
		// The icon follows barOrder[4] as it stands at build time; the rotate listener changes it
		// later.
		btn.setImageResource(barOrder[4] == 6 ? R.drawable.ico_w_bt : R.drawable.ico_w_phone);
		btn.setScaleType(ScaleType.FIT_CENTER);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[4];
		params.leftMargin = (int)(9 * metrics.scale);
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		ImageButton systemButton = new ImageButton(this);
		btn = systemButton;
		btn.setBackgroundResource(R.drawable.np_blank);
		btn.setImageResource(R.drawable.ico_w_system);
		btn.setScaleType(ScaleType.FIT_CENTER);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[5];
		params.leftMargin = (int)(9 * metrics.scale);
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		silentButton = new ImageButton(this);
		btn=silentButton;
		// Starts with the active background only if the cached ringerMode is silent;
		// updateModeButtons keeps the three mode buttons in step afterwards.
		btn.setBackgroundResource(ringerMode == AudioManager.RINGER_MODE_SILENT ? activeBackground : R.drawable.np_bl_normal);
		btn.setImageResource(R.drawable.silent);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
					setRingerMode(AudioManager.RINGER_MODE_SILENT);
					updateProfileLabel();
				}
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Mode buttons sit twelve vertical-scaled units above the row 6 top. The silent button is
		// left out on Lollipop.
		params.topMargin = (int)(barTops[6] - (12 * metrics.verticalScale));
		params.leftMargin = (int)(metrics.centerX - (130 * metrics.scale));
		params.width = (int)(70 * metrics.scale);
		params.height = (int)(60 * metrics.scale);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
			volumeView.addView(btn, params);
		}

		normalButton = new ImageButton(this);
		btn=normalButton;
		btn.setBackgroundResource(ringerMode == AudioManager.RINGER_MODE_NORMAL ? activeBackground : R.drawable.np_bl_normal);
		btn.setImageResource(R.drawable.normal);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
					setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					updateProfileLabel();
				}

			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(barTops[6] - (12 * metrics.verticalScale));
		// Offsets from centerX in scaled units: with a vibrator and not Lollipop, silent −130,
		// normal −40, vibrate +50; without a vibrator, normal moves to +50. On Lollipop, where
		// silent is absent, normal sits at −85 and vibrate at +5.
		if (hasVibrator && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
			params.leftMargin = (int)(metrics.centerX - (40 * metrics.scale));
		}
		else {
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
				params.leftMargin = (int)(metrics.centerX + (50 * metrics.scale));
			} else {
				params.leftMargin = (int)(metrics.centerX - (85 * metrics.scale));
			}
		}
		params.width = (int)(width * metrics.scale);
		params.height = (int)(height * metrics.scale);
		volumeView.addView(btn, params);

		vibrateButton = new ImageButton(this);
		btn=vibrateButton;
		btn.setBackgroundResource(ringerMode == AudioManager.RINGER_MODE_VIBRATE ? activeBackground : R.drawable.np_bl_normal);
		btn.setImageResource(R.drawable.vibration);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
					setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					// Gives a short buzz as feedback once vibrate mode is set.
					vibrate2(36);
					updateProfileLabel();
				}
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(barTops[6] - (12 * metrics.verticalScale));
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			params.leftMargin = (int)(metrics.centerX + (5 * metrics.scale));
		} else {
			params.leftMargin = (int)(metrics.centerX + (50 * metrics.scale));
		}
		params.width = (int)(width * metrics.scale);
		params.height = (int)(height * metrics.scale);
		if (hasVibrator) { volumeView.addView(btn, params);	}

		ringVibrateButton = new ImageButton(this);
		btn=ringVibrateButton;
		// backgroundForVibrate shows the toggle as inactive whenever the ringer is silent,
		// whatever the stored setting.
		btn.setBackgroundResource(backgroundForVibrate(vibrateSettings[0]));
		btn.setImageResource(R.drawable.vibration);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0 → 1 → 0. Before Jelly Bean it writes through AudioManager; later
				// versions write the vibrate_when_ringing system setting. refreshVolumeState then
				// rereads the value that actually took effect.
				vibrateSettings[0]++;
				if (vibrateSettings[0] > 1) { vibrateSettings[0] = 0; }
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateSettings[0]);
				} else  {
					android.provider.Settings.System.putInt(getContentResolver(), "vibrate_when_ringing", vibrateSettings[0]);
				}
				refreshVolumeState();
				updateProfileLabel();
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.topMargin = (int)barTops[0];
		params.leftMargin = (int)(metrics.screenWidth - (61 * metrics.scale));
		params.height = params.width = buttonSize;
		// The ring vibrate toggle is left out on Marshmallow, and the notification toggle appears
		// only below Nougat.
		if (hasVibrator && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
			volumeView.addView(btn, params);
		}

		notifVibrateButton = new ImageButton(this);
		btn=notifVibrateButton;
		btn.setBackgroundResource(backgroundForVibrate(vibrateSettings[1]));
		btn.setImageResource(R.drawable.vibration);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrateSettings[1]++;
				if (vibrateSettings[1] > 1) { vibrateSettings[1] = 0; }
				// Unlike the ring toggle, this one always uses AudioManager.setVibrateSetting,
				// whatever the SDK level.
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateSettings[1]);
				refreshVolumeState();
				updateProfileLabel();
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[1];
		params.leftMargin = (int)(metrics.screenWidth - (61 * metrics.scale));
		params.height = params.width = buttonSize;
		if (hasVibrator && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			volumeView.addView(btn, params);
		}

		// Switches the fifth bar between the voice call and the Bluetooth stream
		ImageButton rotateViewsButton = new ImageButton(this);
		btn = rotateViewsButton;
		btn.setBackgroundResource(R.drawable.btn_black);
		btn.setImageResource(R.drawable.ic_rotate);
		btn.setScaleType(ScaleType.FIT_CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton v6 = (ImageButton)findViewById(6);
				// drawBars and handleTouch both read barOrder[4], so after invalidate row 4 shows
				// the other stream's label, level and maximum.
				if (barOrder[4] == 6) {
					barOrder[4] = 4;
					v6.setImageResource(R.drawable.ico_w_phone);
				} else {
					barOrder[4] = 6;
					v6.setImageResource(R.drawable.ico_w_bt);
				}
				volumeView.invalidate();
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)barTops[4];
		params.leftMargin = (int)(metrics.screenWidth - (61 * metrics.scale));
		params.height = params.width = buttonSize;
		volumeView.addView(btn, params);

		ImageView knobView = new ImageView(this);
		knobView.setScaleType(ScaleType.CENTER);
		
		knobView.setImageResource(R.drawable.ico_w_knobview);
		knobView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Storing layoutView 1 makes onCreate send later launches straight to
				// MainKnobActivity.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VolumeAceFree.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("layoutView", 1);
				editor.apply();
				Intent startIntent = new Intent(VolumeAceFree.this, MainKnobActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startIntent);
				VolumeAceFree.this.finish();
				return;
			}
		});
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The knob switch sits sixteen vertical-scaled units above the row 6 top, 80 scaled units
		// from the right edge, and is 70 scaled units square.
		params.topMargin = (int)(barTops[6] - (16 * metrics.verticalScale));
		params.leftMargin = (int)(metrics.screenWidth - (80 * metrics.scale));
		params.width = (int)(70 * metrics.scale);
		params.height = (int)(70 * metrics.scale);
		volumeView.addView(knobView, params);
	}

	/**
	 * Returns activeBackground only when the ringer is not silent and the setting is 1. For
	 * example, vibrate mode with 1 is active, while silent mode with 1 shows the normal
	 * background.
	 */
	private int backgroundForVibrate(int i) {
		if (ringerMode==AudioManager.RINGER_MODE_SILENT) {
			return R.drawable.np_bl_normal;
		} else {
			if (i == 1) {
				return activeBackground;
			} else {
				return R.drawable.np_bl_normal;
			}
		}
	}

	/**
	 * After the mode change, refreshVolumeState rereads every level, so the bars show whatever the
	 * system reports once the new mode applies.
	 */
	private void setRingerMode(int mode) {
		audioManager.setRingerMode(mode);
		ringerMode = mode;
		refreshVolumeState();
	}

	/**
	 * Highlights only the button that matches ringerMode. In silent mode both vibrate toggles stop
	 * taking clicks; an unlisted mode value leaves all buttons as they were.
	 */
	private void updateModeButtons() {
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			silentButton.setBackgroundResource(activeBackground);
			normalButton.setBackgroundResource(R.drawable.np_bl_normal);
			vibrateButton.setBackgroundResource(R.drawable.np_bl_normal);
			ringVibrateButton.setClickable(false);
			notifVibrateButton.setClickable(false);
			break;

		case AudioManager.RINGER_MODE_NORMAL:
			silentButton.setBackgroundResource(R.drawable.np_bl_normal);
			normalButton.setBackgroundResource(activeBackground);
			vibrateButton.setBackgroundResource(R.drawable.np_bl_normal);
			ringVibrateButton.setClickable(true);
			notifVibrateButton.setClickable(true);
			break;

		case AudioManager.RINGER_MODE_VIBRATE:
			silentButton.setBackgroundResource(R.drawable.np_bl_normal);
			normalButton.setBackgroundResource(R.drawable.np_bl_normal);
			vibrateButton.setBackgroundResource(activeBackground);
			ringVibrateButton.setClickable(true);
			notifVibrateButton.setClickable(true);
			break;
		}
	}

	/**
	 * Pulls every cached value from the system: ringer mode, both vibrate settings, all seven
	 * levels and the SCO state. It touches buttons created in buildMainLayout, so it can only run
	 * after that.
	 */
	private void refreshVolumeState() {
		ringerMode = audioManager.getRingerMode();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			vibrateSettings[0] = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			vibrateSettings[1] = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			notifVibrateButton.setBackgroundResource(backgroundForVibrate(vibrateSettings[1]));
		} else  {
			// If the setting does not exist yet, vibrate-when-ringing counts as off.
			try {
				vibrateSettings[0] = android.provider.Settings.System.getInt(this.getContentResolver(), "vibrate_when_ringing");
			} catch (Settings.SettingNotFoundException e) {
				vibrateSettings[0] = 0;
			}
			vibrateSettings[1] = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		}
		ringVibrateButton.setBackgroundResource(backgroundForVibrate(vibrateSettings[0]));
		notifVibrateButton.setBackgroundResource(backgroundForVibrate(vibrateSettings[1]));
		currentVolumes[0] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// Slot 1 reads the ring stream while streamMode is MODE_RINGTONE, and the notification
		// stream otherwise.
		if (streamMode == AudioManager.MODE_RINGTONE) {
			currentVolumes[1] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		} else {
			currentVolumes[1] = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		}
		currentVolumes[2] = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// From Android P, alarm and voice call have a nonzero minimum, so levels are stored
		// relative to it. For example, minimum 1 and volume 5 gives a bar level of 4, and
		// setBarVolume adds the minimum back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			currentVolumes[3] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM) - audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
			currentVolumes[4] = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
		} else {
			currentVolumes[3] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			currentVolumes[4] = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		}
		currentVolumes[5] = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// 6 is the Bluetooth SCO stream
		currentVolumes[6] = audioManager.getStreamVolume(6);
		updateModeButtons();
		bluetoothScoOn = audioManager.isBluetoothScoOn();
		// Only switches row 4 to Bluetooth; SCO turning off does not switch it back here.
		if (bluetoothScoOn) {
			barOrder[4] = 6;
		}
		volumeView.invalidate();
	}

	/**
	 * The order is fixed: the layout redirect and permission guard can end the activity first,
	 * then the stream tables, geometry, content view, animations and buttons are set up, each
	 * depending on the one before.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		SharedPreferences prefs = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int viewValue = prefs.getInt("layoutView", 0);
		// A stored layoutView of 1, set by the knob button, sends the user to MainKnobActivity
		// instead.
		if (viewValue == 1) {
			startActivity(new Intent(VolumeAceFree.this, MainKnobActivity.class));
			this.finish();
			return;
		}

		// A true result from the guard ends this activity before any audio or view setup takes
		// place.
		if (StartupGuard.checkPermissions(this, 2, true)) {
			finish();
			return;
		}

		stopRunnable = new Runnable() {
			@Override
			public void run() {
				stopPreview();
			}
		};
		profiles = new ProfileStore(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		barLabels[0] = getString(R.string.volume_ringer);
		streamTypes[0] = AudioManager.STREAM_RING;
		maxVolumes[0] = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		barLabels[1] = getString(R.string.volume_notification);
		streamTypes[1] = AudioManager.STREAM_NOTIFICATION;
		maxVolumes[1] = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		barLabels[2] = getString(R.string.volume_music);
		streamTypes[2] = AudioManager.STREAM_MUSIC;
		maxVolumes[2] = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		barLabels[3] = getString(R.string.volume_alarm);
		streamTypes[3] = AudioManager.STREAM_ALARM;
		maxVolumes[3] = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		barLabels[4] = getString(R.string.volume_voice);
		streamTypes[4] = AudioManager.STREAM_VOICE_CALL;
		maxVolumes[4] = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		barLabels[5] = getString(R.string.volume_system);
		streamTypes[5] = AudioManager.STREAM_SYSTEM;
		maxVolumes[5] = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		barLabels[6] = "Bluetooth";
		// 6 is the Bluetooth SCO stream
		streamTypes[6] = 6;
		maxVolumes[6] = audioManager.getStreamMaxVolume(6);
		// Maximums become ranges above the minimum, for example maximum 7 and minimum 1 gives 6
		// steps, matching the relative levels in refreshVolumeState.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			maxVolumes[3] = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) - audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
			maxVolumes[4] = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL);
		}

		metrics = new DisplayScale(this);
		buttonSizeDp = 52 * metrics.scale;
		buttonSize = (int) buttonSizeDp;
		barLeft = 80 * metrics.scale;
		barLength = 318f;
		// Rows start 92 scaled units down and are 86 vertical-scaled units apart. With both scales
		// at 1 the tops are 92, 178, 264 and so on, up to 694 for index 7.
		for (int i=0; i<8; i++) { barTops[i] = (92 * metrics.scale) + (i*86 * metrics.verticalScale); }
		barPaint.setColor(0xff000000);
		// Opaque black at alpha 200, drawn over the unfilled part of each track.
		barPaint.setAlpha(200);
		textPaint.setAntiAlias(true);
		setContentView(R.layout.main_activity_free);
		volumeView = (VAView) findViewById(R.id.mainlayout);
		// Hands this activity and the integer row 7 top to the view.
		volumeView.attach(this, (int)barTops[7]);

		showMenuAnimation = new AnimationSet(true);
		// Type 1 is Animation.RELATIVE_TO_SELF, so the menu grows from a pivot at 80% of its width
		// along its top edge while it fades in.
		Animation a = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.8f, 1, 0.0f);
		a.setDuration(250);
		showMenuAnimation.addAnimation(a);

		a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(250);
		showMenuAnimation.addAnimation(a);

		showMenuAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
		// Fill-after keeps the end state. The hide set's end listener sets miniMenu to GONE, which
		// is what the toggle code tests.
		showMenuAnimation.setFillAfter(true);

		hideMenuAnimation = new AnimationSet(true);
		a = new AlphaAnimation(1.0f, 0.0f);
		a.setDuration(250);
		hideMenuAnimation.addAnimation(a);

		hideMenuAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
		hideMenuAnimation.setFillAfter(true);
		hideMenuAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
				ml.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});

		LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
		// A tap on miniMenu itself hides it, but only while it is visible.
		ml.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
				if (ml.getVisibility() == View.VISIBLE) {
					ml = (LinearLayout) findViewById(R.id.menucontainer);
					ml.startAnimation(hideMenuAnimation);
				}
			}
		});
		buildMainLayout();
		// Ring is the stream for any volume key not consumed here; handleTouch later switches this
		// to the last dragged stream.
		setVolumeControlStream(AudioManager.STREAM_RING);
		// A stored end time above 10000 reopens TimedActivity with request 111, and
		// onActivityResult may then finish this activity.
		if (prefs.getLong("timedProfileEnd", 0) > 10000) {
			startActivityForResult(new Intent(this, TimedActivity.class), 111);
		}
		// Created last, so the lifecycle methods null-check it: onCreate can return before
		// reaching this line.
		adHelper = new AdHelper(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", true);
	}

	@Override
	protected void onDestroy() {
		if (adHelper != null) {
			adHelper.destroy();
		}
		// After release the player cannot be reused, which is why this happens only on destroy.
		player.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adHelper != null) {
			adHelper.pause();
		}
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for example to a dialog or the tone picker, stops any looping drag
		// preview.
		if (!hasFocus) {
			stopPreview();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adHelper != null) {
			adHelper.resume();
		}
		// Pauses LockServicePro's volume check while this screen is shown; onStop resumes it.
		if (LockServicePro.isRunning) {
			LockServicePro.volumeCheckPaused = true;
		}
		silentLabel = getString(R.string.ringtone_silent);
		// Each title lookup has its own try, so one failure leaves only that name as it was, or as
		// "" via the null checks below; an empty name makes playPreview skip that tone.
		try {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			if (uri != null) {
				ringtoneName = RingtoneManager.getRingtone(this, uri).getTitle(this);
			} else {
				ringtoneName = silentLabel;
			}
		} catch (Exception e) {}
		try {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
			if (uri != null) {
				notificationName = RingtoneManager.getRingtone(this, uri).getTitle(this);
			} else {
				notificationName = silentLabel;
			}
		} catch (Exception e) {}
		try {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
			if (uri != null) {
				alarmName = RingtoneManager.getRingtone(this, uri).getTitle(this);
			} else {
				alarmName = silentLabel;
			}
		} catch (Exception e) {}
		if (ringtoneName == null) { ringtoneName = ""; }
		if (notificationName == null) { notificationName = ""; }
		if (alarmName == null) { alarmName = ""; }
		profiles = new ProfileStore(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		ImageButton btn = (ImageButton) findViewById(R.id.audibleFlag);
		// While music is playing, feedback sounds and ringtone-on-music are forced off and the
		// toggle is hidden, which also stops onStop from saving that forced value.
		if (audioManager.isMusicActive()) {
			soundsOn = false;
			ringToMusic = false;
			btn.setVisibility(View.GONE);
		} else {
			soundsOn = prefs.getBoolean("sounds_on", true);
			if (soundsOn) {
				ringToMusic = prefs.getBoolean("ring_to_music", false);
				btn.setImageResource(R.drawable.ico_w_note_on);
			} else {
				ringToMusic = false;
				btn.setImageResource(R.drawable.ico_w_note_off);
			}
			btn.setVisibility(View.VISIBLE);
		}
		Resources resources = getResources();
		// The bigbars_style preference is stored as a numeric string; its index selects both the
		// bar bitmap from BigBars_theme and activeBackground from btn_theme.
		int sel = Integer.parseInt(prefs.getString("bigbars_style", "1"));
		decodeOptions.inScaled = false;
		decodeOptions.inDensity = 0;
		TypedArray barStyles = resources.obtainTypedArray(R.array.BigBars_theme);
		// Sizes are unscaled: bar 342×52, handle 52×52, divider 480×2, each scaled by
		// loadScaledBitmap.
		barBitmap = loadScaledBitmap(resources, barStyles.getResourceId(sel, 0), decodeOptions, 342, 52);
		barStyles.recycle();
		handleBitmap = loadScaledBitmap(resources, R.drawable.handle, decodeOptions, 52, 52);
		dividerBitmap = loadScaledBitmap(resources, R.drawable.divider, decodeOptions, 480, 2);

		TypedArray buttonStyles = resources.obtainTypedArray(R.array.btn_theme);
		activeBackground = buttonStyles.getResourceId(sel, 0);
		// Runs after activeBackground is set, because the button backgrounds it applies depend on
		// that value.
		refreshVolumeState();
		updateProfileLabel();
		registerReceiver(this.volumeReceiver, new IntentFilter("it.brivivik.volumeacefree.VOLUME_CHANGED"));
		buttonStyles.recycle();
	}

	@Override
	protected void onStop() {
		// The sound toggle is saved only when it is shown, since onResume forced it off and hid it
		// when music was playing.
		if (findViewById(R.id.audibleFlag).getVisibility() == View.VISIBLE) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("sounds_on", soundsOn);
			editor.apply();
		}
		super.onStop();
		// Unregistering is wrapped in a try that swallows any exception.
		if (this.volumeReceiver != null) {
			try {
				unregisterReceiver(this.volumeReceiver);
			} catch (Exception r) {}
		}
		// Hands the current ring and music levels and the ringer mode to LockServicePro's static
		// fields, then lets its check run again.
		if (LockServicePro.isRunning) {
			LockServicePro.ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			LockServicePro.musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			LockServicePro.savedRingerMode = audioManager.getRingerMode();
			LockServicePro.volumeCheckPaused = false;
		}
		// One intent is retargeted in turn at each of the three widget classes and broadcast to
		// each explicitly.
		Intent intent = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
		intent.setClass(this, bWidget.class);
		sendBroadcast(intent);
		intent.setClass(this, mWidget.class);
		sendBroadcast(intent);
		intent.setClass(this, sWidget.class);
		sendBroadcast(intent);
	}

	/**
	 * Profile names are capped at 12 characters and run through a separator filter; OK passes the
	 * trimmed text to saveNewProfile, which does the remaining checks.
	 */
	private void showAddProfileDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.prof_add));
		alert.setMessage(getString(R.string.prof_request_name));
		final EditText input = new EditText(this);
		alert.setView(input);
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(12);
		// Profile names may not contain the separators used in the stored profile string
		filters[1] = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Deletions, where end equals start, are always accepted. For insertions the whole
				// resulting text is tested, so pasting "Home;Work" is dropped entirely by
				// returning empty text of the same kind, while returning null accepts the edit as
				// typed.
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
					if (!resultingTxt.matches ("[^,;\n\r]*")) {
						if( source instanceof Spanned) {
							return new SpannableString("");
						} else {
							return "";
						}
					}
				}
				return null;
			} };
		input.setLines(1);
		input.setFilters(filters);
		alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = input.getText().toString();
				saveNewProfile(newName.trim());
			}
		});
		alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}


	/**
	 * OK overwrites the current profile with the live levels and tone URIs and reads the profile
	 * name again at that moment.
	 */
	private void showUpdateProfileDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String name = profiles.getCurrentProfile();
		alert.setTitle(R.string.alert_update_title);
		alert.setMessage(getString(R.string.alert_update_text, name ));
		alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveProfileButton.setVisibility(View.GONE);
				String nName = profiles.getCurrentProfile();
				profiles.updateProfile(nName, buildProfileString(), buildRingtoneUris());
				profileButton.setText(nName);
				showToast(getString(R.string.prof_updated, nName), Toast.LENGTH_SHORT, R.drawable.ico_save);
			} });
		alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	/**
	 * Scales unscaled dimensions by metrics.scale with a floor of one pixel. For example, at scale
	 * 1.5 a 342×52 bar becomes 513×78, and a dimension that truncates to 0 becomes 1.
	 */
	public Bitmap loadScaledBitmap(Resources res, int resource, BitmapFactory.Options options, int width, int height) {
		int newWidth = (int) (width*metrics.scale);
		newWidth = newWidth < 1 ? 1 : newWidth;
		int newHeight = (int) (height*metrics.scale);
		newHeight = newHeight < 1 ? 1 : newHeight;
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, resource, options), newWidth, newHeight, true);
	}

	/**
	 * Rejects a name that is blank after trimming, one already in the profile list, or the literal
	 * "- None -". Otherwise it reloads the list, adds the profile, makes it current and hides the
	 * save button.
	 */
	public void saveNewProfile(String name) {
		if (name.trim().length() > 0) {
			if ((profiles.profiles.contains(name.trim()) || name.equals("- None -"))) {
				showToast(getString(R.string.prof_name_exists), Toast.LENGTH_SHORT, android.R.drawable.ic_dialog_alert);
			} else {
				name = name.trim();
				profiles.loadProfileList();
				profiles.addProfile(name, buildProfileString(), buildRingtoneUris());
				saveProfileButton.setVisibility(View.GONE);
				profileButton.setText(name);
				profiles.setCurrentProfile(name);
				showToast(getString(R.string.prof_added, name), Toast.LENGTH_SHORT, R.drawable.ico_w_profiles);
			}
		} else {
			showToast(getString(R.string.prof_name_empty), Toast.LENGTH_SHORT, android.R.drawable.ic_dialog_alert);
		}
	}

	/**
	 * Plays the default tone of the bar's stream on that stream. It returns silently when feedback
	 * is off, when the tone name is the silent label or empty, or for voice call, system and
	 * Bluetooth; any player exception is swallowed.
	 */
	private void playPreview(int stream, boolean loop) {
		if (!soundsOn) { return; }
		try {
			// reset returns the shared player to its idle state, which MediaPlayer requires before
			// a new data source can be set.
			player.reset();
			switch (stream) {
			case AudioManager.STREAM_RING:
				if (ringtoneName.equals(silentLabel)) { return; }
				if (ringtoneName.equals("")) { return; }
				player.setAudioStreamType(AudioManager.STREAM_RING);
				player.setDataSource(this, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
				break;
			case AudioManager.STREAM_NOTIFICATION:
				if (notificationName.equals(silentLabel)) { return; }
				if (notificationName.equals("")) { return; }
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				player.setDataSource(this, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
				break;
			case AudioManager.STREAM_MUSIC:
				// The music bar borrows the ringtone, and only when ringToMusic is set.
				if (!ringToMusic) { return; }
				if (ringtoneName.equals(silentLabel)) { return; }
				if (ringtoneName.equals("")) { return; }
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(this, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
				break;
			case AudioManager.STREAM_ALARM:
				if (alarmName.equals(silentLabel)) { return; }
				if (alarmName.equals("")) { return; }
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setDataSource(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM));
				break;
			default:
				return;
			}
			player.prepare();
			player.setLooping(loop);
			player.start();
			if (!loop) {
				// Only one-shot key previews are stopped on a timer; looping drag previews stop on
				// touch up or focus loss.
				schedulePreviewStop(1000L);
			}
		} catch (Exception e) { }
	}

	/**
	 * Removing the pending stop first means each new preview restarts the one-second window
	 * instead of an earlier stop cutting it short.
	 */
	private void schedulePreviewStop(long delay) {
		handler.removeCallbacks(stopRunnable);
		handler.postDelayed(stopRunnable, delay);
	}

	/**
	 * The label has three outcomes: a name that matches, a starred name with the save button
	 * shown, or the add-profile text with the save button hidden.
	 */
	public void updateProfileLabel() {
		if (profiles == null) { profiles = new ProfileStore(this); }
		String name = profiles.getCurrentProfile();
		if (!name.equals("")) {
			if (profiles.matchesCurrentVolumes(name)) {
				profileButton.setText(name);
			} else {
				// Current settings differ from the stored profile
				profileButton.setText("*" + name);
				saveProfileButton.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			profileButton.setText(getString(R.string.prof_add));
		}
		saveProfileButton.setVisibility(View.GONE);
	}

	/**
	 * Any exception from the vibrator service is swallowed, so the mode change still goes through.
	 */
	private void vibrate2(int duration) {
		try {
			((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(36);
		} catch (Exception ex) {}
	}

	private void stopPreview() {
		if (!soundsOn) { return; }
		try {
			if (player.isPlaying()) { player.stop(); }
		} catch (Exception e) { }
	}

	/**
	 * On touch down, a y inside a row's band from barTops[i] to barTops[i] + buttonSize selects
	 * slot barOrder[i] and snaps x to the nearest step. Moves change the level only when the step
	 * differs, and touch up ends the drag and rechecks the profile label.
	 */
	public void handleTouch(int x, int y, int eventMove) {
		float stepSize;
		float stepPos;
		if (eventMove == MotionEvent.ACTION_DOWN) {
			for (int i=0; i<6; i++) {
				if ((y>barTops[i]) && (y<barTops[i]+buttonSize)) {
					selectedBar = barOrder[i];
					dragging = true;
					playPreview(streamTypes[i], true);
					break;
				}
			}
			if (dragging) {
				// Each step sits at barLeft + barLength/max·i, and a touch counts within half a
				// step of it. For example, at scale 1 with max 7, level 3 lies at about 216.3 and
				// covers x from 193.6 to 239.0.
				stepSize = (barLength / maxVolumes[selectedBar]/2) * metrics.scale;
				for (int i=0;i<=maxVolumes[selectedBar];i++) {
					stepPos = barLeft + (barLength / maxVolumes[selectedBar]*i * metrics.scale);
					if ((x>stepPos-stepSize) && (x<stepPos+stepSize)) {
						setBarVolume(selectedBar, i);
						break;
					}
				}
			}
		} else if (eventMove == MotionEvent.ACTION_UP) {
			if (dragging) {
				dragging = false;
				// The hardware volume stream becomes the stream just dragged.
				setVolumeControlStream(streamTypes[selectedBar]);
				stopPreview();
			}
			updateProfileLabel();
		} else if (eventMove == MotionEvent.ACTION_MOVE) {
			if (dragging) {
				stepSize = (barLength / maxVolumes[selectedBar]/2) * metrics.scale;
				for (int i=0;i<=maxVolumes[selectedBar];i++) {
					stepPos = barLeft + (barLength / maxVolumes[selectedBar]*i * metrics.scale);
					if ((x>stepPos-stepSize) && (x<stepPos+stepSize)) {
						if (currentVolumes[selectedBar] != i) {
							setBarVolume(selectedBar, i);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * For each row it draws the track bitmap, covers the unfilled part with barPaint, then draws
	 * the handle, divider, label and "level/max". For example, at scale 1 with max 15 and level 5,
	 * w is 103, the dark rectangle runs from 183 to 400 and the handle starts at 163.
	 */
	public void drawBars(Canvas c) {
		textPaint.setColor(0xFFFFFFFF);
		for (int i=0;i<6; i++) {
			int selVol = barOrder[i];
			int selLevel = currentVolumes[selVol];
			float w = 309f / maxVolumes[selVol] * selLevel;
			c.drawBitmap(barBitmap, 69 * metrics.scale, barTops[i], null);

			c.drawRect((int) (w * metrics.scale) + (80 * metrics.scale), barTops[i]+(11*metrics.scale), (400 * metrics.scale), barTops[i]+(40 * metrics.scale), barPaint);
			c.drawBitmap(handleBitmap, (int) (w * metrics.scale) + (60 * metrics.scale), barTops[i], null);
			c.drawBitmap(dividerBitmap, 0, barTops[i]-5+(60 * metrics.verticalScale), null);
			float labelY = barTops[i]-(5 * metrics.verticalScale);
			textPaint.setTextSize(17 * metrics.scale);
			textPaint.setTextAlign(Paint.Align.LEFT);
			c.drawText(barLabels[selVol], barLeft, labelY, textPaint);
			textPaint.setTextSize(15 * metrics.scale);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			c.drawText(selLevel + "/" + maxVolumes[selVol], 400 * metrics.scale, labelY, textPaint);
		}
		// Tone titles are centred above rows 0, 1 and 3, using the text size of 15 left over from
		// the loop.
		textPaint.setColor(0xFFcccccc);
		textPaint.setTextAlign(Paint.Align.CENTER);
		c.drawText(ringtoneName, metrics.centerX, barTops[0]-(5 * metrics.verticalScale), textPaint);
		c.drawText(notificationName, metrics.centerX, barTops[1]-(5 * metrics.verticalScale), textPaint);
		c.drawText(alarmName, metrics.centerX, barTops[3]-(5 * metrics.verticalScale), textPaint);
	}


	/**
	 * Levels outside 0..max are ignored. The write uses flags 0, so no system volume panel
	 * appears.
	 */
	private void setBarVolume(int bar, int level) {
		if ((level >= 0) && (level <= maxVolumes[bar])) {
			currentVolumes[bar] = level;
			// Alarm and voice call bars are shown relative to their minimum volume
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (bar == 3 || bar == 4)) {
				audioManager.setStreamVolume(streamTypes[bar], currentVolumes[bar] + audioManager.getStreamMinVolume(streamTypes[bar]), 0);
			} else {
				audioManager.setStreamVolume(streamTypes[bar], currentVolumes[bar], 0);
			}
			// If the ring, notification and system levels sum above zero while the ringer is not
			// normal, ring is raised to at least 1 and the mode becomes normal. For example,
			// dragging notification to 3 in silent mode turns the ringer back on.
			if ((currentVolumes[0] + currentVolumes[1] + currentVolumes[5]) > 0) {
				if (ringerMode != AudioManager.RINGER_MODE_NORMAL) { 
					if (currentVolumes[0] < 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
					}
					setRingerMode(AudioManager.RINGER_MODE_NORMAL); 
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// From Ice Cream Sandwich on, ring at 0 in normal mode switches to vibrate if
				// vibrate-when-ringing is 1, and to silent otherwise.
				if ((currentVolumes[0]==0) && (ringerMode == AudioManager.RINGER_MODE_NORMAL)) {
					if (vibrateSettings[0] == 1) {
						setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					} else {
						setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
				}
			}
			// Reread because the mode changes above, and the system itself, can move the ring,
			// notification and system levels together.
			currentVolumes[0] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			currentVolumes[1] = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			currentVolumes[5] = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			volumeView.invalidate();
		}
	}


	private void openProfiles() {
		// With no profiles, tapping the label opens the add dialog. Otherwise ProfileActivity
		// opens with request 222, and its closeParent extra can finish this activity.
		if (profiles.profiles.size() < 1) {
			showAddProfileDialog();
		} else {
			startActivityForResult(new Intent(this, ProfileActivity.class), 222);		
		}
	}

	/**
	 * Each menu start method hides miniMenu at once, without the hide animation.
	 */
	public void startAddprofile(View view) {
		showAddProfileDialog();
		LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
		ml.setVisibility(View.GONE);
	}

	public void startScheduler(View view) {
		// The scheduler needs at least one profile; startTimer below needs at least two.
		if (profiles.profiles.size()==0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.Scheduler);
			alert.setIcon(R.drawable.ico_w_scheduler);
			alert.setMessage(R.string.prof_empty);
			alert.setPositiveButton(R.string.common_ok, null);
			alert.show();
		} else {
			startActivity(new Intent(this, SchedulerActivity.class));
		}
		LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
		ml.setVisibility(View.GONE);
	}

	public void startTimer(View view) {
		if (profiles.profiles.size() < 2) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.timed_title);
			alert.setIcon(R.drawable.ico_w_timed);
			alert.setMessage(R.string.prof_warning);
			alert.setPositiveButton(R.string.common_ok, null);
			alert.show();
		} else {
			startActivityForResult(new Intent(this, TimedActivity.class), 111);
		}
		LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
		ml.setVisibility(View.GONE);
	}

	public void startPreferences(View view) {
		startActivity(new Intent(this, Preferences.class));
		LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
		ml.setVisibility(View.GONE);
	}

	public void startPrivacyScreen(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/policy/policy_en.html")));
		LinearLayout ml = (LinearLayout) findViewById(R.id.miniMenu);
		ml.setVisibility(View.GONE);
	}

	/**
	 * Layout is "0;", the seven levels each followed by a comma, then ring vibrate, notification
	 * vibrate, streamMode, the live ringer mode and ",0,0;0;". For example:
	 * "0;5,5,10,6,4,7,8,1,0,0,2,0,0;0;". Alarm and voice levels are relative to the minimum from
	 * Android P on.
	 */
	public String buildProfileString() {
		StringBuilder temp = new StringBuilder();
		temp.append("0;");
		for (int i=0; i<7; i++) {
			temp.append(currentVolumes[i]);
			temp.append(",");
		}
		temp.append(vibrateSettings[0]);
		temp.append(",");
		temp.append(vibrateSettings[1]);
		temp.append(",");
		temp.append(streamMode);
		temp.append(",");
		temp.append(audioManager.getRingerMode());
		temp.append(",0,0;0;");
		return temp.toString();
	}

	/**
	 * Joins the ringtone, notification and alarm default URIs with ">". A null URI throws on
	 * toString and is recorded as empty, so a silent notification gives "A>>C".
	 */
	public String buildRingtoneUris() {
		StringBuilder temp = new StringBuilder();
		Uri uri = null;
		try {
			uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			temp.append(uri.toString());
			temp.append(">");
		} catch (Exception e) {
			temp.append("");
			temp.append(">");
		}
		try {
			uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
			temp.append(uri.toString());
			temp.append(">");
		} catch (Exception e) {
			temp.append("");
			temp.append(">");
		}
		try {
			uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
			temp.append(uri.toString());
		} catch (Exception e) {
			temp.append("");
		}
		return temp.toString();
	}

	/**
	 * The request code equals the ringtone type, so onActivityResult routes picker results by
	 * RingtoneManager type alongside codes 111 and 222. The picker offers a silent entry and no
	 * default entry.
	 */
	public void pickRingtone(int ringtonePickerType, String title) {
		Intent ringtoneIntent=new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
		ringtoneIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true );
		ringtoneIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false );
		try {
			ringtoneIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(this, ringtonePickerType));
		} catch (Exception e) {
			ringtoneIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "");
		}
		ringtoneIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, ringtonePickerType);
		startActivityForResult(ringtoneIntent, ringtonePickerType);
	}

	public void showToast(String text, int duration, int iconId) {
		LayoutInflater inflater = getLayoutInflater();
		// Builds a toast from the custom layout with the given icon and text.
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(iconId);
		TextView tv = (TextView) layout.findViewById(R.id.text);
		tv.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public void onActivityResult(int type, int resultCode, Intent data) {
		// A picker result without a picked URI, as when silent is chosen, stores an empty Uri as
		// the default. Titles are reloaded by the onResume that follows.
		if (resultCode != RESULT_CANCELED && data != null) {
			Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
			if (uri == null) { uri = Uri.parse(""); }
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
				updateProfileLabel();
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
				updateProfileLabel();
				break;
			case RingtoneManager.TYPE_ALARM:
				RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
				updateProfileLabel();
				break;
			// Any non-cancelled TimedActivity result with data finishes this activity; a cancelled
			// one finishes it only if closeParent is true.
			case 111:
				this.finish();
				break;
			case 222:
				if (data.getExtras().getBoolean("closeParent")) {
					this.finish();
				}
				break;
			}

		} else if (type == 111) {
			if (data != null && data.getBooleanExtra("closeParent", false)) {
				this.finish();
			}
		}
		super.onActivityResult(type, resultCode, data);
	}
}
