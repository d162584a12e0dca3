/*
 * Shows a rotary knob that sets the volume of one selected audio stream. Around it sit an arc of
 * bar icons for each enabled stream, ringer-mode buttons, a tone picker and a mini menu. onCreate
 * reads preferences, builds the bar factory, wires the knob listener and calls setupMenuButtons,
 * which places the stream icons through layoutStreamIcons. onResume reloads tone titles and
 * sound-feedback flags, reselects the stream and registers a volume-changed receiver; onStop
 * unregisters it and notifies the widgets. On API 28+ alarm and voice call use a scale one step
 * shorter, and selectStream, updateStreamIcon, normalizedVolume, onVolumeSet and
 * buildVolumeSettings all apply that shift. Profiles go through ProfileStore, and
 * refreshProfileButton marks the button when the live volumes differ from the active profile.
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
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import lib.display.scale.BarBitmapFactory;
import lib.display.scale.DisplayScale;

public class MainKnobActivity extends Activity {
	private Button profileButton;
	private ImageButton profileSaveButton;
	/**
	 * One player is reused for every preview: playStreamSound resets it before each use and
	 * onDestroy releases it.
	 */
	private MediaPlayer player = new MediaPlayer();
	private KnobView knobView = null;
	private int barColor;
	/**
	 * Holds an AudioManager stream number (0..6), which also indexes streamIcons, streamNames,
	 * streamIconRes and ringtoneTitles.
	 */
	private int currentStream = 0;
	private ProfileStore profileStore;
	private AnimationSet menuShowAnim;
	private AnimationSet menuHideAnim;
	private Animation scaleInAnim;
	private AudioManager audioManager;
	private boolean soundsOn;
	private boolean ringToMusic;
	/**
	 * Indexed by stream number, not arc position; onCreate fills it.
	 */
	private String[] streamNames = new String[7];
	/**
	 * Maps arc and config-dialog position to stream number, so position 0 shows stream 2 and
	 * position 4 shows stream 0.
	 */
	private int[] streamOrder = { 2, 5, 3, 4, 0, 6, 1 };
	/**
	 * Indexed by position, parallel to streamOrder, not by stream number. onCreate replaces it
	 * from the "streamActive" preference. The config dialog receives this same array, so the
	 * user's ticks land here directly.
	 */
	private boolean[] streamActive = {
		true,
		true,
		true,
		true,
		true,
		false,
		false
	};
	/**
	 * Indexed by stream number; an entry stays null until layoutStreamIcons first creates it. The
	 * small glyph drawn over each bar is a separate view whose view id is the stream number.
	 */
	private ImageView[] streamIcons = new ImageView[7];
	/**
	 * Indexed by AudioManager ringer mode (silent 0, vibrate 1, normal 2). Only the entry for the
	 * current mode carries the handle bitmap.
	 */
	private ImageView[] ringerIcons = new ImageView[3];
	/**
	 * Indexed by stream number, so entry 2 is the ringer glyph and entry 6 the Bluetooth glyph.
	 */
	private int[] streamIconRes = {
		R.drawable.ico_w_phone,
		R.drawable.ico_w_system,
		R.drawable.ico_w_ringer,
		R.drawable.ico_w_music,
		R.drawable.ico_w_alarm,
		R.drawable.ico_w_notification,
		R.drawable.ico_w_bt
	};
	private ImageView centerIcon;
	private Bitmap ringerBitmap;
	private RelativeLayout knobLayout;
	/**
	 * The last mode passed to updateRingerIcons; the knob listener compares it with
	 * RINGER_MODE_NORMAL.
	 */
	private int ringerMode;
	private BarBitmapFactory barBitmapFactory;
	private DisplayScale displayScale;
	private int barSize;
	private int activeCount = 0;
	/**
	 * Indexed by stream number. onResume fills only ring, alarm and notification. An empty title
	 * or silentLabel makes playStreamSound skip the preview.
	 */
	private String[] ringtoneTitles = new String[]{
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};
	private String silentLabel;

	/**
	 * Counts true entries; the field default above gives 5.
	 */
	private int countActive(boolean[] data) {
		int count = 0;
		for (boolean anData : data) {
			if (anData) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Previews the default tone of a stream (2 ring, 3 music, 4 alarm, 5 notification) and does
	 * nothing for other streams, when feedback is off, or when the tone title is empty or silent.
	 * With continuous set it loops until stopPlaybackSound; otherwise it stops after one second.
	 * Any exception from the player is swallowed, so a bad data source only means no sound.
	 */
	private void playStreamSound(int soundStream, boolean continuous) {
		if (!soundsOn) {
			return;
		}
		try {
			// reset returns the player to its idle state, the only state in which
			// setAudioStreamType and setDataSource may be called again.
			player.reset();

			switch (soundStream) {
				case 2:
					if (ringtoneTitles[2].equals(silentLabel) || ringtoneTitles[2].equals("")) {
						return;
					}
					player.setAudioStreamType(AudioManager.STREAM_RING);
					player.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
					break;
				case 3:
					// The music preview plays the default ringtone on the music stream, and only
					// when the ring_to_music preference was on at resume.
					if (!ringToMusic) {
						return;
					} if (ringtoneTitles[2].equals(silentLabel) || ringtoneTitles[2].equals("")) {
						return;
					}
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
					break;
				case 4:
					if (ringtoneTitles[4].equals(silentLabel) || ringtoneTitles[4].equals("")) {
						return;
					}
					player.setAudioStreamType(AudioManager.STREAM_ALARM);
					player.setDataSource(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM));
					break;
				case 5:
					if (ringtoneTitles[5].equals(silentLabel) || ringtoneTitles[5].equals("")) {
						return;
					}
					player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					player.setDataSource(this, Settings.System.DEFAULT_NOTIFICATION_URI);
					break;
				default:
					return;
			}
			player.setLooping(continuous);
			player.prepare();
			player.start();
			// A short preview gets a delayed stop; scheduleStop first drops any pending stop, so
			// rapid previews each get a full second.
			if (!continuous) {
				scheduleStop(1000);
			}
		} catch (Exception e) {
		}
	}

	private Runnable stopPlaybackTask = new Runnable() {public void run() {stopPlaybackSound();}};

	/**
	 * onCreate replaces this with a fresh Handler, and scheduleStop uses whichever instance the
	 * field holds.
	 */
	private Handler handler = new Handler();

	/**
	 * Builds three animations: scaleInAnim grows a view from its centre in 250 ms; menuShowAnim
	 * scales from a pivot at 80% width and the top edge while fading in; menuHideAnim fades out.
	 * It must run before setupMenuButtons, because the stream icons start scaleInAnim and the menu
	 * handlers use the other two. It also lets a tap on the mini menu backdrop start the hide
	 * animation.
	 */
	private void initAnimations() {
		scaleInAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleInAnim.setDuration(250);
		scaleInAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

		ScaleAnimation s = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0f);
		s.setDuration(250);
		menuShowAnim = new AnimationSet(true);
		menuShowAnim.addAnimation(s);

		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(250);
		menuShowAnim.addAnimation(a);

		menuShowAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
		// fillAfter keeps the last frame, so the shown menu stays opaque and the hidden one stays
		// transparent until the view goes GONE.
		menuShowAnim.setFillAfter(true);

		menuHideAnim = new AnimationSet(true);
		a = new AlphaAnimation(1, 0);
		a.setDuration(250);
		menuHideAnim.addAnimation(a);
		menuHideAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
		menuHideAnim.setFillAfter(true);
		// miniMenu becomes GONE only when the fade ends. The back key and menu toggles test that
		// visibility, so during the fade the menu still counts as open.
		menuHideAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				LinearLayout miniMenu = (LinearLayout) findViewById(R.id.miniMenu);
				miniMenu.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}
		});
		LinearLayout miniMenu = (LinearLayout) findViewById(R.id.miniMenu);
		miniMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LinearLayout miniMenu = (LinearLayout) findViewById(R.id.miniMenu);
				// Visibility is checked on miniMenu, but the animation runs on its menucontainer
				// child.
				if (miniMenu.getVisibility() == View.VISIBLE) {
					miniMenu = (LinearLayout) findViewById(R.id.menucontainer);
					miniMenu.startAnimation(menuHideAnim);
				}
			}
		});
	}

	private void scheduleStop(long ms) {
		handler.removeCallbacks(stopPlaybackTask);
		handler.postDelayed(stopPlaybackTask, ms);
	}

	/**
	 * Makes a stream current: it updates the header icon, name and tone title, puts the glow on
	 * that stream's arc icon, and sets the knob range. It does not clear the previous glow; the
	 * icon click handler does that first. On API 28+ alarm and voice call, both level and max drop
	 * by one, so alarm 5 of 7 shows as 4 of 6.
	 */
	private void selectStream(int streamIndex) {
		currentStream = streamIndex;
		int resid = streamIconRes[streamIndex];
		ImageView streamIcon = (ImageView) findViewById(R.id.streamIcon);
		streamIcon.setImageResource(resid);
		TextView textStreamName = (TextView) findViewById(R.id.streamName);
		textStreamName.setText(streamNames[currentStream]);
		TextView textTone = (TextView) findViewById(R.id.textViewTone);

		textTone.setText(ringtoneTitles[currentStream]);
		textTone.setSelected(true);
		if (streamIcons[streamIndex] != null) {
			streamIcons[streamIndex].setBackgroundResource(R.drawable.glow_white_dot);
		}
		if (Build.VERSION.SDK_INT >= 28 && (currentStream == AudioManager.STREAM_ALARM || currentStream == AudioManager.STREAM_VOICE_CALL)) {
			knobView.setVolume(audioManager.getStreamVolume(currentStream) - 1, audioManager.getStreamMaxVolume(currentStream) - 1);
		} else {
			knobView.setVolume(audioManager.getStreamVolume(currentStream), audioManager.getStreamMaxVolume(currentStream));
		}
		knobView.invalidate();
	}

	/**
	 * Asks for a new profile name. The filters cap it at 12 characters and refuse any edit that
	 * would leave a comma, semicolon, CR or LF in the text; commas and semicolons are the
	 * separators buildVolumeSettings writes. OK passes the trimmed name to saveProfile, which
	 * handles empty and duplicate names.
	 */
	private void showAddProfileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prof_add));
		builder.setMessage(getString(R.string.prof_request_name));
		final EditText input = new EditText(this);
		builder.setView(input);

		InputFilter[] filters = new InputFilter[2];

		filters[0] = new InputFilter.LengthFilter(12);
		filters[1] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence sequence, int start, int end, Spanned dest, int dstart, int dend) {
				// Builds the text the edit would produce. If that text fails the pattern, the
				// whole insertion is dropped by returning an empty replacement, so pasting "a,b"
				// inserts nothing. A null return accepts the edit unchanged. Pure deletions (end
				// == start) never reach the check.
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) + sequence.subSequence(start, end) + destTxt.substring(dend);
					if (!resultingTxt.matches("[^,;\n\r]*")) {
						// The empty replacement stays a Spanned when the source is one, as the
						// InputFilter contract expects.
						if (sequence instanceof Spanned) {
							return new SpannableString("");
						} else {
							return "";
						}
					}
				}
				return null;
			}
		};
		input.setLines(1);
		input.setFilters(filters);
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString();
				saveProfile(name.trim());
			}
		});
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		builder.show();
	}

	/**
	 * Runs after a hardware volume key: it redraws the bar of that stream and moves the knob
	 * level, and does nothing when the icon was never created. For example, alarm raised to 6 of 7
	 * on API 28+ becomes 5, and the bar gets 5 / 6.
	 */
	private void updateStreamIcon(int stream) {
		if (streamIcons[stream] != null) {
			int streamVolume = audioManager.getStreamVolume(stream);
			// From API 28 alarm and voice call are shown one step down, as selectStream shows them,
			// so the volume is shifted here and normalizedVolume gets a shift of 0.
			if (Build.VERSION.SDK_INT >= 28 && (stream == AudioManager.STREAM_ALARM || stream == AudioManager.STREAM_VOICE_CALL)) {
				streamVolume--;
			}
			streamIcons[stream].setImageBitmap(barBitmapFactory.createBar(barSize, normalizedVolume(streamVolume, stream, 0)));
			knobView.setLevel(streamVolume);
			knobView.invalidate();
		}
	}

	/**
	 * Records the mode and puts the handle bitmap only on ringerIcons[mode], clearing the other
	 * two. All three views must exist, and setupMenuButtons creates them even when it does not add
	 * them to the layout. A mode outside 0..2 clears every handle.
	 */
	private void updateRingerIcons(int newRingerMode, boolean playAnim) {
		ringerMode = newRingerMode;
		for (int i = 0; i < 3; i++) {
			if (newRingerMode == i) {
				ringerIcons[i].setImageBitmap(ringerBitmap);
				if (playAnim) {
					ringerIcons[i].startAnimation(scaleInAnim);
				}
			} else {
				ringerIcons[i].setImageBitmap(null);
			}
		}
	}

	/**
	 * Redraws the bar of each active stream whose icon exists, from the raw system volume (shift
	 * -1, see normalizedVolume), and puts the glow back on the current stream. Inactive and
	 * not-yet-created icons are left alone.
	 */
	private void refreshStreamIcons() {
		for (int i = 0; i < streamActive.length; i++) {
			if (streamActive[i]) {
				int j = streamOrder[i];
				if (streamIcons[j] != null) {
					streamIcons[j].setImageBitmap(barBitmapFactory.createBar(barSize, normalizedVolume(audioManager.getStreamVolume(j), j, -1)));
					if (j == currentStream) {
						streamIcons[j].setBackgroundResource(R.drawable.glow_white_dot);
					}
				}
			}
		}
		knobView.invalidate();
	}

	/**
	 * Places the active stream icons evenly on an arc of radius 220 scale above the knob centre,
	 * in streamOrder order. On first use of a stream it creates the bar view and the glyph view,
	 * wires the click handler and plays scaleInAnim; later calls only move or show them. Inactive
	 * icons are hidden but kept. If the current stream is no longer active, the first active
	 * stream becomes current, or ring when none is active.
	 */
	private void layoutStreamIcons() {
		int icons = countActive(streamActive);
		activeCount = icons;
		boolean dropCurrent = true;
		int first = -1;
		float cx = displayScale.width / 2;
		float cy = (displayScale.height - (60 * displayScale.unit)) / 2;
		double radius = 220 * displayScale.scale;
		// Spacing in degrees grows as fewer streams are shown: 7 active give 20°, 5 give 24°, 1
		// gives 32°.
		int perIcon = 22 + (6 - activeCount) * 2;
		double perIconRad = perIcon * (3.14159265359 / 180);
		// Active stream icons are spread on an arc centred above the knob
		double startAngle = (3.14159265359 - perIconRad * (activeCount - 1)) * 0.5 + 3.14159265359;
		// With 5 active: spacing 24°, span 96°, start (180 − 96) / 2 + 180 = 222°, so the icons
		// sit at 222°, 246°, 270°, 294° and 318°. Screen y grows downward, so 270° (sin = −1) is
		// straight above the centre.
		double angle;
		int progressive = 0;
		for (int i = 0; i < streamActive.length; i++) {
			int j = streamOrder[i];
			if (streamActive[i]) {
				// Remembers the first active stream as the fallback selection when the current one
				// is dropped.
				if (first == -1) {
					first = j;
				}
				if (currentStream == j) {
					dropCurrent = false;
				}
				angle = startAngle + perIconRad * progressive;
				if (streamIcons[j] != null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The left offset is half the view width (35 of the 70-scale bar, 15 of the
					// 30-scale glyph), which centres each view horizontally on its arc point.
					params.topMargin = (int) (cy + radius * Math.sin(angle) - (51 * displayScale.unit));
					params.leftMargin = (int) (cx + radius * Math.cos(angle) - (35 * displayScale.scale));
					params.width = barSize;
					params.height = barSize;
					streamIcons[j].setLayoutParams(params);
					streamIcons[j].setVisibility(View.VISIBLE);

					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = (int) (cy + radius * Math.sin(angle) - (31 * displayScale.unit));
					params.leftMargin = (int) (cx + radius * Math.cos(angle) - (15 * displayScale.scale));
					params.width = (int) (30 * displayScale.scale);
					params.height = (int) (30 * displayScale.scale);
					// The glyph was given the stream number as its view id on creation, so
					// findViewById(j) returns it.
					ImageView img = (ImageView) findViewById(j);
					img.setLayoutParams(params);
					img.setVisibility(View.VISIBLE);
				} else {
					streamIcons[j] = new ImageView(this);
					streamIcons[j].setImageBitmap(barBitmapFactory.createBar(barSize, normalizedVolume(audioManager.getStreamVolume(j), j, -1)));
					streamIcons[j].setScaleType(ImageView.ScaleType.FIT_XY);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = (int) (cy + radius * Math.sin(angle) - (51 * displayScale.unit));
					params.leftMargin = (int) (cx + radius * Math.cos(angle) - (35 * displayScale.scale));
					params.width = barSize;
					params.height = barSize;
					// The tag carries the stream number, so the click handler knows which stream
					// was tapped.
					streamIcons[j].setTag(j);

					streamIcons[j].setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Clears the glow on the old stream before selectStream puts it on the
							// new one.
							if (streamIcons[currentStream] != null) {
								streamIcons[currentStream].setBackgroundResource(0);
							}
							selectStream((Integer) (v.getTag()));
							// The centre tone-picker icon is shown only for ring, alarm and
							// notification, the only streams pickRingtone handles.
							if (currentStream == AudioManager.STREAM_RING || currentStream == AudioManager.STREAM_ALARM || currentStream == AudioManager.STREAM_NOTIFICATION) {
								if (centerIcon.getVisibility() != View.VISIBLE) {
									centerIcon.setVisibility(View.VISIBLE);
								}
							} else {
								centerIcon.setVisibility(View.GONE);
							}
						}
					});
					// Each bar is added before its glyph with the same arc point, so the glyph
					// draws on top of it.
					knobLayout.addView(streamIcons[j], params);
					streamIcons[j].startAnimation(scaleInAnim);
					ImageView img = new ImageView(this);
					img.setId(j);
					img.setImageResource(streamIconRes[j]);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = (int) (cy + radius * Math.sin(angle) - (31 * displayScale.unit));
					params.leftMargin = (int) (cx + radius * Math.cos(angle) - (15 * displayScale.scale));
					params.width = (int) (30 * displayScale.scale);
					params.height = (int) (30 * displayScale.scale);
					knobLayout.addView(img, params);
					img.startAnimation(scaleInAnim);
				}
				progressive++;
			} else {
				if (streamIcons[j] != null) {
					streamIcons[j].setVisibility(View.GONE);
					ImageView img = (ImageView) findViewById(j);
					img.setVisibility(View.GONE);
				}
			}
		}
		// dropCurrent stays true when no active position maps to currentStream. For example,
		// unticking music while music is selected makes the first active stream in order current.
		if (dropCurrent) {
			selectStream(first == -1 ? AudioManager.STREAM_RING : first);
		}

	}

	/**
	 * With no profiles, this goes straight to the add dialog. Otherwise it opens ProfileActivity
	 * with request code 222, whose result can close this activity.
	 */
	private void openProfiles() {
		if (profileStore.profiles.size() < 1) {
			showAddProfileDialog();
		} else {
			startActivityForResult(new Intent(MainKnobActivity.this, ProfileActivity.class), 222);
		}
	}

	/**
	 * On OK, overwrites the current profile with the live volumes and default tones, hides the
	 * save button and clears the "*" mark from the button text.
	 */
	private void showUpdateProfileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String profileName = profileStore.getCurrentProfile();
		builder.setTitle(R.string.alert_update_title);
		builder.setMessage(getString(R.string.alert_update_text, profileName));
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				profileSaveButton.setVisibility(View.GONE);
				String name = profileStore.getCurrentProfile();
				profileStore.updateProfile(name, buildVolumeSettings(), buildRingtoneSettings());
				profileButton.setText(name);
				showToast(getString(R.string.prof_updated,name), 0, R.drawable.ico_save);
			}
		});
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel
			}
		});
		builder.show();
	}

	/**
	 * Lays out the stream icons, then builds the config button, the settings button, the centre
	 * tone icon, the menu toggle, the profile and save buttons, the feedback toggle and three
	 * ringer buttons on an arc of radius 230 scale. It needs displayScale, knobLayout,
	 * audioManager, barBitmapFactory, ringerBitmap and the animations already set, as onCreate
	 * arranges.
	 */
	private void setupMenuButtons() {
		float cx = displayScale.width / 2;
		float cy = (displayScale.height - (60 * displayScale.unit)) / 2;
		layoutStreamIcons();
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (65 * displayScale.unit);
		params.leftMargin = (int) (displayScale.width - 85 * displayScale.scale);
		params.width = (int) (70 * displayScale.scale);
		params.height = (int) (70 * displayScale.scale);
		final ImageView configButton = new ImageView(this);

		configButton.setImageResource(R.drawable.ic_menu_view);
		configButton.setScaleType(ImageView.ScaleType.CENTER);
		configButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Labels are listed in arc order, so checkbox i matches streamActive[i].
				String[] streamNamesToConfig = new String[7];
				for (int i = 0; i < 7; i++) {
					streamNamesToConfig[i] = streamNames[streamOrder[i]];
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MainKnobActivity.this);
				builder.setMultiChoiceItems(streamNamesToConfig, streamActive, new StreamCheckListener()).setPositiveButton(R.string.common_ok, new StreamChoiceSaver()).create();
				builder.show();
			}
		});
		knobLayout.addView(configButton, params);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (590 * displayScale.unit);
		params.leftMargin = (int) (displayScale.width - 80 * displayScale.scale);
		params.width = (int) (70 * displayScale.scale);
		params.height = (int) (70 * displayScale.scale);
		ImageView mainSettingsButton = new ImageView(this);
		mainSettingsButton.setImageResource(R.drawable.main_settings);
		mainSettingsButton.setScaleType(ImageView.ScaleType.CENTER);
		mainSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Switching to the other layout stores layoutView 0, starts VolumeAceFree and
				// finishes this activity.
				SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(MainKnobActivity.this).edit();
				pref.putInt("layoutView", 0);
				pref.apply();
				Intent intent = new Intent(MainKnobActivity.this, VolumeAceFree.class);
				startActivity(intent);
				finish();
			}
		});
		knobLayout.addView(mainSettingsButton, params);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (cy + 90 * displayScale.unit);
		params.topMargin = (int) (440 * displayScale.unit);
		params.leftMargin = (int) (cx - 24 * displayScale.scale);
		params.width = (int) (48 * displayScale.scale);
		params.height = (int) (48 * displayScale.scale);
		// The centre icon opens the tone picker. Its visibility is toggled by the stream click
		// handler.
		centerIcon = new ImageView(MainKnobActivity.this);
		centerIcon.setImageResource(R.drawable.np_bigw);
		centerIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		centerIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickRingtone(currentStream);
			}
		});
		knobLayout.addView(centerIcon, params);
		// Opening sets miniMenu visible before animating its container in. Closing only starts the
		// fade; the fade's listener sets GONE.
		ImageButton openMenu = (ImageButton) findViewById(R.id.openmenu);
		openMenu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				LinearLayout miniMenu = (LinearLayout) findViewById(R.id.miniMenu);
				if (miniMenu.getVisibility() == View.VISIBLE) {
					miniMenu = (LinearLayout) findViewById(R.id.menucontainer);
					miniMenu.startAnimation(menuHideAnim);
				} else {
					miniMenu.setVisibility(View.VISIBLE);
					miniMenu = (LinearLayout) findViewById(R.id.menucontainer);
					miniMenu.startAnimation(menuShowAnim);
				}
			}
		});
		/*
		 * Profile button
		 */
		profileButton = (Button) findViewById(R.id.profilebutton);
		profileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_w_profiles, 0, 0, 0);
		// A placeholder until refreshProfileButton, run from onResume, sets the real label.
		profileButton.setText("-");
		profileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openProfiles();
			}
		});
		/*
		 * Save profile partial updated button
		 */
		profileSaveButton = (ImageButton) findViewById(R.id.profilesave);
		profileSaveButton.setImageResource(R.drawable.save_on);
		profileSaveButton.setVisibility(View.GONE);
		profileSaveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpdateProfileDialog();
			}
		});

		/*
		 * Touch feedback flag
		 */
		ImageButton audibleFlag = (ImageButton) findViewById(R.id.audibleFlag);
		audibleFlag.setImageResource(R.drawable.ico_w_note_on);
		audibleFlag.setOnClickListener(new OnClickListener() {
			// Toggles preview sounds for this session; onStop writes soundsOn to the sounds_on
			// preference.
			public void onClick(View v) {
				if (!soundsOn) {
					((ImageButton) v).setImageResource(R.drawable.ico_w_note_on);
					soundsOn = true;
					showToast(getString(R.string.toast_feedback_on), Toast.LENGTH_SHORT, R.drawable.ico_note_on);
				} else {
					((ImageButton) v).setImageResource(R.drawable.ico_w_note_off);
					soundsOn = false;
					showToast(getString(R.string.toast_feedback_off), Toast.LENGTH_SHORT, R.drawable.ico_note_off);
				}
			}
		});
		/*
		 * Ringer modes button
		 */
		double radius = 230 * displayScale.scale;
		boolean hasVibrator;
		// A build fingerprint containing "generic" counts as having a vibrator without asking the
		// vibrator service.
		if (Build.FINGERPRINT.contains("generic")) {
			hasVibrator = true;
		} else {
			hasVibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
		}
		// The buttons sit at angleSilent, angleSilent − 30 and angleSilent − 60 degrees, where 90°
		// is straight below the centre. With a vibrator: silent 120°, normal 90°, vibrate 60°.
		// Without one: silent 105°, normal 75°. On Lollipop with a vibrator, silent is not placed,
		// normal is at 105° and vibrate at 75°.
		int angleSilent;
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && hasVibrator) {
			angleSilent = 135;
		} else {
			angleSilent = hasVibrator ? 120 : 105;
		}

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (cy + radius * Math.sin(angleSilent * (3.14159265359 / 180)) - (61 * displayScale.unit));
		params.leftMargin = (int) (cx + radius * Math.cos(angleSilent * (3.14159265359 / 180)) - (45 * displayScale.scale));
		params.width = (int) (90 * displayScale.scale);
		params.height = (int) (90 * displayScale.scale);
		// ringerIcons[0] is created on every version so updateRingerIcons can index it, but it is
		// added and clickable only off Lollipop.
		ImageView buttonSilent = ringerIcons[0] = new ImageView(MainKnobActivity.this);
		buttonSilent.setScaleType(ImageView.ScaleType.CENTER);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
			buttonSilent.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					updateRingerIcons(AudioManager.RINGER_MODE_SILENT, true);
					refreshStreamIcons();
					refreshProfileButton();
				}
			});
			// The handle view is added before the glyph with the same params, so the glyph draws
			// over the handle.
			knobLayout.addView(ringerIcons[0], params);
			ImageView silent = new ImageView(this);
			silent.setImageResource(R.drawable.ico_w_silent);
			silent.setScaleType(ImageView.ScaleType.CENTER);
			knobLayout.addView(silent, params);
		}
		int angleNormal = angleSilent - 30;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (cy + radius * Math.sin(angleNormal * (3.14159265359 / 180)) - (61 * displayScale.unit));
		params.leftMargin = (int) (cx + radius * Math.cos(angleNormal * (3.14159265359 / 180)) - (45 * displayScale.scale));
		params.width = (int) (90 * displayScale.scale);
		params.height = (int) (90 * displayScale.scale);
		// Index 2 matches RINGER_MODE_NORMAL.
		ImageView buttonNormal = ringerIcons[2] = new ImageView(MainKnobActivity.this);
		buttonNormal.setScaleType(ImageView.ScaleType.CENTER);
		buttonNormal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				updateRingerIcons(AudioManager.RINGER_MODE_NORMAL, true);
				refreshStreamIcons();
				refreshProfileButton();
			}
		});
		knobLayout.addView(ringerIcons[2], params);
		ImageView normal = new ImageView(MainKnobActivity.this);
		normal.setImageResource(R.drawable.ico_w_normal);
		normal.setScaleType(ImageView.ScaleType.CENTER);
		knobLayout.addView(normal, params);

		int angleVibrate = angleNormal - 30;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (cy + radius * Math.sin(angleVibrate * (3.14159265359 / 180)) - (61 * displayScale.unit));
		params.leftMargin = (int) (cx + radius * Math.cos(angleVibrate * (3.14159265359 / 180)) - (45 * displayScale.scale));
		params.width = (int) (90 * displayScale.scale);
		params.height = (int) (90 * displayScale.scale);
		// Index 1 matches RINGER_MODE_VIBRATE. The view always exists, but it reaches the layout
		// only when a vibrator is present.
		ImageView buttonVibrate = ringerIcons[1] = new ImageView(MainKnobActivity.this);
		buttonVibrate.setScaleType(ImageView.ScaleType.CENTER);
		buttonVibrate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				updateRingerIcons(AudioManager.RINGER_MODE_VIBRATE, true);
				refreshStreamIcons();
				refreshProfileButton();
			}
		});
		if (hasVibrator) {
			knobLayout.addView(ringerIcons[1], params);
		}
		ImageView vibrate = new ImageView(this);
		vibrate.setImageResource(R.drawable.ico_w_vibrate);
		vibrate.setScaleType(ImageView.ScaleType.CENTER);
		if (hasVibrator) {
			knobLayout.addView(vibrate, params);
		}
		// Syncs the handle with the system ringer mode and draws the initial bars.
		updateRingerIcons(audioManager.getRingerMode(), true);
		refreshStreamIcons();
	}

	/**
	 * Does nothing on each tick; the dialog itself writes the tick into the streamActive array it
	 * was given.
	 */
	public class StreamCheckListener implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
		}
	}

	/**
	 * On OK, stores streamActive in arc order as comma-separated 1/0 flags, so
	 * {true,true,true,true,true,false,false} becomes "1,1,1,1,1,0,0", then re-lays the icons.
	 * Other buttons are ignored.
	 */
	public class StreamChoiceSaver implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(MainKnobActivity.this).edit();
					StringBuilder newPref = new StringBuilder();
					for (int i = 0; i < streamActive.length; i++) {
						if (i > 0) {
							newPref.append(",");
						}
						newPref.append(streamActive[i] ? "1" : "0");
					}
					pref.putString("streamActive", newPref.toString());
					pref.apply();
					layoutStreamIcons();
					break;
			}
		}
	}

	/**
	 * Builds the screen: scale, streams, saved visibility, bar colours, knob listener, ringer
	 * handle, animations and buttons, in that order. It then opens the timed-profile screen if a
	 * timed profile is still pending.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() only asks for the activity to close; the rest of onCreate still runs in this
		// call.
		if (StartupGuard.checkPermissions(this, 2, true)){
			finish();
		}
		displayScale = new DisplayScale(this);
		// Bars are square bitmaps of 70 scale pixels.
		barSize = (int) (70 * displayScale.scale);
		setContentView(R.layout.zknob_activity_free);
		knobLayout = (RelativeLayout) findViewById(R.id.knobViewMain);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		currentStream = AudioManager.STREAM_RING;
		streamNames[0] = getString(R.string.volume_voice);
		streamNames[1] = getString(R.string.volume_system);
		streamNames[2] = getString(R.string.volume_ringer);
		streamNames[3] = getString(R.string.volume_music);
		streamNames[4] = getString(R.string.volume_alarm);
		streamNames[5] = getString(R.string.volume_notification);
		streamNames[6] = "Bluetooth";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default "0" splits into one entry, fewer than 7, so the built-in set is used: by
		// streamOrder that shows ring, music, alarm and voice call. Otherwise each entry is parsed
		// as an integer, and any non-zero value counts as on.
		String[] streamsActiveStr = prefs.getString("streamActive","0").split(",");
		if (streamsActiveStr.length < 7) {
			streamActive = new boolean[]{
				true,
				false,
				true,
				true,
				true,
				false,
				false
			};
		} else {
			streamActive = new boolean[streamsActiveStr.length];
			for (int i = 0; i < streamsActiveStr.length; i++) {
				streamActive[i] = Integer.parseInt(streamsActiveStr[i]) != 0;
			}
		}
		// bigbars_style is stored as a string; it indexes the widget_colors_theme array, and
		// getColor falls back to 1 when that index holds no colour.
		int bigBarsStyle = Integer.parseInt(prefs.getString("bigbars_style", "1"));
		TypedArray resources = getResources().obtainTypedArray(R.array.widget_colors_theme);
		barColor = resources.getColor(bigBarsStyle, 1);
		resources.recycle();
		barBitmapFactory = new BarBitmapFactory(barColor, bigBarsStyle);
		knobView = ((KnobView) findViewById(R.id.knob1));
		if (knobView != null) {
			if (Build.VERSION.SDK_INT >= 28 && (currentStream == AudioManager.STREAM_ALARM || currentStream == AudioManager.STREAM_VOICE_CALL)) {
				knobView.setVolume(audioManager.getStreamVolume(currentStream), audioManager.getStreamMaxVolume(currentStream) - 1);
			} else {
				knobView.setVolume(audioManager.getStreamVolume(currentStream), audioManager.getStreamMaxVolume(currentStream));
			}
			knobView.setColor(barColor, bigBarsStyle);
			// onVolumeSet writes the knob value to the system and redraws the current bar. On API
			// 28+ alarm and call get one step added back, so knob 4 writes 5. onVolumeChanged
			// stops any preview and, for ring, notification or system, switches the ringer to
			// normal if it is not already normal. Long-press and preview requests open the tone
			// picker or loop the tone.
			knobView.setOnChangeListener(new KnobChangeListener() {
				public void onVolumeChanged(int volume) {
					stopPlaybackSound();
					if (currentStream == AudioManager.STREAM_RING || currentStream == AudioManager.STREAM_NOTIFICATION || currentStream == AudioManager.STREAM_SYSTEM) {
						if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							updateRingerIcons(AudioManager.RINGER_MODE_NORMAL, true);
						}
						refreshStreamIcons();
					}
					refreshProfileButton();
				}

				public void onRingtoneRequested(boolean shortPress) {
					pickRingtone(currentStream);
				}

				public void onPreviewRequested(int volume) {
					playStreamSound(currentStream, true);
				}

				public void onVolumeSet(int volume) {
					if (Build.VERSION.SDK_INT >= 28 && (currentStream == AudioManager.STREAM_ALARM || currentStream == AudioManager.STREAM_VOICE_CALL)) {
						audioManager.setStreamVolume(currentStream, volume + 1, 0);
					} else {
						audioManager.setStreamVolume(currentStream, volume, 0);
					}
					streamIcons[currentStream].setImageBitmap(barBitmapFactory.createBar(barSize, normalizedVolume(volume, currentStream, 0)));
				}
			});
		}
		// The ringer handle is 90 scale pixels, the size of the ringer buttons.
		ringerBitmap = barBitmapFactory.createHandle((int) (90 * displayScale.scale));
		initAnimations();
		setupMenuButtons();
		handler = new Handler();
		// A stored end time above 10 000 ms opens TimedActivity with code 111; onActivityResult
		// decides whether this activity then closes.
		long timeEnd = prefs.getLong("timedProfileEnd", 0);
		if (timeEnd > 10 * 1000) {
			Intent intent = new Intent(MainKnobActivity.this, TimedActivity.class);
			startActivityForResult(intent, 111);
		}
		adHelper = new AdHelper(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", true);

	}

	private AdHelper adHelper;

	/**
	 * The player is released here and must not be used after this.
	 */
	@Override
	protected void onDestroy() {
		if (adHelper != null) {
			adHelper.destroy();
		}
		player.release();
		super.onDestroy();
	}

	/**
	 * Volume keys and left/right pad adjust the current stream rather than the system default,
	 * with flags 0 so no system volume panel appears. Menu toggles the mini menu. Back hides the
	 * menu, or finishes when it is already gone. Every other key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LinearLayout miniMenu;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(currentStream, AudioManager.ADJUST_LOWER, 0);
				updateStreamIcon(currentStream);
				refreshProfileButton();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(currentStream, AudioManager.ADJUST_RAISE, 0);
				updateStreamIcon(currentStream);
				refreshProfileButton();
				return true;
			case KeyEvent.KEYCODE_MENU:
				miniMenu = (LinearLayout) findViewById(R.id.miniMenu);
				if (miniMenu.getVisibility() != View.VISIBLE) {
					miniMenu.setVisibility(View.VISIBLE);
					miniMenu = (LinearLayout) findViewById(R.id.menucontainer);
					miniMenu.startAnimation(menuShowAnim);
				} else {
					miniMenu = (LinearLayout) findViewById(R.id.menucontainer);
					miniMenu.startAnimation(menuHideAnim);
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				miniMenu = (LinearLayout) findViewById(R.id.miniMenu);
				// Back finishes only once the hide fade has set miniMenu GONE; pressing it again
				// mid-fade restarts the fade.
				if (miniMenu.getVisibility() == View.GONE) {
					finish();
				} else {
					miniMenu = (LinearLayout) findViewById(R.id.menucontainer);
					miniMenu.startAnimation(menuHideAnim);
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * Key-ups are consumed too, except menu, which goes to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyUp(keyCode, event);
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		if (adHelper != null) {
			adHelper.pause();
		}
		super.onPause();
	}

	/**
	 * Refreshes everything that may have changed while away: bar colours, tone titles, the
	 * feedback toggle, the selection, the bars, the ringer handle and the profile label.
	 * LockServicePro's volume check is paused while this screen is visible, and onStop lifts the
	 * pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adHelper != null) {
			adHelper.resume();
		}
		if (LockServicePro.isRunning) {
			LockServicePro.volumeCheckPaused = true;
		}
		if (profileStore == null) {
			profileStore = new ProfileStore(this);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int bigBarsStyle = Integer.parseInt(prefs.getString("bigbars_style", "1"));
		if (barColor != bigBarsStyle) {
			TypedArray resources = getResources().obtainTypedArray(R.array.widget_colors_theme);
			barColor = resources.getColor(bigBarsStyle, 1);
			resources.recycle();
			barBitmapFactory.setColor(barColor, bigBarsStyle);
			ringerBitmap = barBitmapFactory.createHandle((int) (90 * displayScale.scale));
			knobView.setColor(barColor, bigBarsStyle);
		}
		silentLabel = getString(R.string.ringtone_silent);
		try {
			Uri u = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			// A null default URI shows the silent label. If the lookup throws, the previous title
			// is kept.
			ringtoneTitles[AudioManager.STREAM_RING] = u == null ? silentLabel : RingtoneManager.getRingtone(this, u).getTitle(this);
		} catch (Exception ignored) {
		}
		try {
			Uri u = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
			ringtoneTitles[AudioManager.STREAM_NOTIFICATION] = u == null ? silentLabel : RingtoneManager.getRingtone(this, u).getTitle(this);
		} catch (Exception ignored) {
		}
		try {
			Uri u = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
			ringtoneTitles[AudioManager.STREAM_ALARM] = u == null ? silentLabel : RingtoneManager.getRingtone(this, u).getTitle(this);
		} catch (Exception ignored) {
		}
		// Null titles become "" so the equals calls in playStreamSound and the text view always
		// get a string.
		if (ringtoneTitles[AudioManager.STREAM_RING] == null) {
			ringtoneTitles[AudioManager.STREAM_RING] = "";
		}
		if (ringtoneTitles[AudioManager.STREAM_NOTIFICATION] == null) {
			ringtoneTitles[AudioManager.STREAM_NOTIFICATION] = "";
		}
		if (ringtoneTitles[AudioManager.STREAM_ALARM] == null) {
			ringtoneTitles[AudioManager.STREAM_ALARM] = "";
		}
		ImageButton audibleFlag = (ImageButton) findViewById(R.id.audibleFlag);
		// While music plays, previews and ring-to-music are off and the toggle is hidden; soundsOn
		// being false then makes playStreamSound and stopPlaybackSound return at once.
		if (audioManager.isMusicActive()) {
			soundsOn = false;
			ringToMusic = false;
			audibleFlag.setVisibility(View.GONE);
		} else {
			soundsOn = prefs.getBoolean("sounds_on", true);
			if (soundsOn){
				ringToMusic = prefs.getBoolean("ring_to_music",false);
				audibleFlag.setImageResource(R.drawable.ico_w_note_on);
			} else {
				ringToMusic = false;
				audibleFlag.setImageResource(R.drawable.ico_w_note_off);
			}
			audibleFlag.setVisibility(View.VISIBLE);
		}
		selectStream(currentStream);
		knobView.invalidate();
		refreshStreamIcons();
		updateRingerIcons(audioManager.getRingerMode(), false);
		refreshProfileButton();
		// Receives the app's own volume-changed broadcast; onStop unregisters it.
		this.registerReceiver(volumeReceiver, new IntentFilter("it.brivivik.volumeacefree.VOLUME_CHANGED"));
	}

	@Override
	protected void onStop() {
		// The feedback preference is not saved when onResume hid its toggle because music was
		// playing, since soundsOn was forced off then and does not reflect the user's choice.
		if(findViewById(R.id.audibleFlag).getVisibility() == View.VISIBLE){
			SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
			pref.putBoolean("sounds_on",soundsOn);
			pref.apply();
		}
		super.onStop();
		// Unregistering a receiver that is not registered throws, and that exception is swallowed
		// here.
		if (volumeReceiver != null) {
			try {
				unregisterReceiver(volumeReceiver);
			} catch (Exception e) {
			}
		}
		// Copies the live ring and music volumes and ringer mode into LockServicePro's static
		// fields, then lifts the pause set in onResume.
		if (LockServicePro.isRunning) {
			LockServicePro.ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			LockServicePro.musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			LockServicePro.savedRingerMode = audioManager.getRingerMode();
			LockServicePro.volumeCheckPaused = false;
		}
		// The same intent is retargeted with setClass and sent to each of the three widget classes
		// in turn.
		Intent intent = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
		intent.setClass(MainKnobActivity.this, bWidget.class);
		sendBroadcast(intent);
		intent.setClass(MainKnobActivity.this, mWidget.class);
		sendBroadcast(intent);
		intent.setClass(MainKnobActivity.this, sWidget.class);
		sendBroadcast(intent);
	}

	/**
	 * Does nothing when feedback is off. isPlaying can throw in some player states, and that
	 * exception is swallowed.
	 */
	private void stopPlaybackSound() {
		if (!soundsOn) {
			return;
		}
		try {
			if (player.isPlaying()) {
				player.stop();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Redraws the bars, the ringer handle and the profile label when another part of the app
	 * reports a volume change.
	 */
	public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshStreamIcons();
			updateRingerIcons(audioManager.getRingerMode(), false);
			refreshProfileButton();
		}
	};

	/**
	 * Each menu handler takes a View, as layout onClick attributes need, and hides miniMenu at
	 * once, without the fade.
	 */
	public void startAddprofile(View view) {
		showAddProfileDialog();
		findViewById(R.id.miniMenu).setVisibility(View.GONE);
	}

	public void startPreferences(View v) {
		Intent intent = new Intent(MainKnobActivity.this, Preferences.class);
		MainKnobActivity.this.startActivity(intent);
		findViewById(R.id.miniMenu).setVisibility(View.GONE);
	}

	public void startPrivacyScreen(View view) {
		Intent ref = new Intent(Intent.ACTION_VIEW);
		ref.setData(Uri.parse("https://www.volumeapp.example/policy/policy_en.html"));
		startActivity(ref);
		findViewById(R.id.miniMenu).setVisibility(View.GONE);
	}

	/**
	 * The scheduler needs at least one profile; otherwise a dialog explains that and nothing
	 * opens.
	 */
	public void startScheduler(View view) {
		if (profileStore.profiles.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainKnobActivity.this);
			builder.setTitle(R.string.Scheduler);
			builder.setIcon(R.drawable.ico_w_scheduler);
			builder.setMessage(R.string.prof_empty);
			builder.setPositiveButton(R.string.common_ok, null);
			builder.show();
		} else {
			startActivity(new Intent(MainKnobActivity.this, SchedulerActivity.class));
		}
		findViewById(R.id.miniMenu).setVisibility(View.GONE);
	}


	/**
	 * The timer needs at least two profiles. It opens with code 111, so its result can finish this
	 * activity.
	 */
	public void startTimer(View view) {
		if (profileStore.profiles.size() < 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainKnobActivity.this);
			builder.setTitle(R.string.timed_title);
			builder.setIcon(R.drawable.ico_w_timed);
			builder.setMessage(R.string.prof_warning);
			builder.setPositiveButton(R.string.common_ok, null);
			builder.show();
		} else {
			startActivityForResult(new Intent(MainKnobActivity.this, TimedActivity.class), 111);
		}
		findViewById(R.id.miniMenu).setVisibility(View.GONE);
	}

	/**
	 * An empty current name shows the add label. A name whose stored volumes differ from the live
	 * ones shows "*name" and the save button; the early return keeps that button visible. A
	 * matching profile shows the plain name and hides the button.
	 */
	public void refreshProfileButton() {
		if (profileStore == null){
			profileStore = new ProfileStore(this);
		}
		String name = profileStore.getCurrentProfile();
		if (!name.equals("")) {
			if (!profileStore.matchesCurrentVolumes(name)) {
				profileButton.setText("*" + name);
				profileSaveButton.setVisibility(View.VISIBLE);
				return;
			}
			profileButton.setText(name);
		} else {
			profileButton.setText(getString(R.string.prof_add));
		}
		profileSaveButton.setVisibility(View.GONE);
	}

	/**
	 * Gives the 0..1 fill of a bar. On API 28+ alarm and call, shift is added and the max drops by
	 * one. Callers pass −1 for raw system volumes and 0 for values already lowered. For example,
	 * raw alarm 7 of 7 with shift −1 gives 6 / 6 = 1.0, and ring 5 of 7 gives about 0.71 on any
	 * API.
	 */
	float normalizedVolume(float volume, int stream, int shift) {
		float maxVolume;
		if (Build.VERSION.SDK_INT >= 28 && (stream == AudioManager.STREAM_ALARM || stream == AudioManager.STREAM_VOICE_CALL)) {
			volume += shift;
			maxVolume = audioManager.getStreamMaxVolume(stream) - 1;
		} else {
			maxVolume = audioManager.getStreamMaxVolume(stream);
		}
		return volume/maxVolume;
	}

	/**
	 * Rejects blank names, names already in the list, and "- None -". Otherwise it reloads the
	 * store's list, adds the profile with the live volumes and tones, makes it current and updates
	 * the button.
	 */
	public void saveProfile(String name) {
		if (name.trim().length() > 0) {
			if (profileStore.profiles.contains(name.trim()) || (name.equals("- None -"))) {
				showToast(getString(R.string.prof_name_exists), Toast.LENGTH_SHORT, android.R.drawable.ic_dialog_alert);
			} else {
				String newName = name.trim();
				profileStore.loadProfileList();
				profileStore.addProfile(newName, buildVolumeSettings(), buildRingtoneSettings());
				profileSaveButton.setVisibility(View.GONE);
				profileButton.setText(newName);
				profileStore.setCurrentProfile(newName);
				showToast(getString(R.string.prof_added,newName), Toast.LENGTH_SHORT, R.drawable.ico_w_profiles);
			}
		} else {
			showToast(getString(R.string.prof_name_empty), Toast.LENGTH_SHORT, android.R.drawable.ic_dialog_alert);
		}
	}

	/**
	 * Builds the stored volume string: a leading 0, then ring, notification, music, alarm, call,
	 * system, Bluetooth (stream 6), vibrate-when-ringing, notification vibrate, 0, ringer mode, 0, 0, then the
	 * trailing ";0;" fields. Field order is the storage format, so it must stay fixed. Alarm and
	 * call are stored one step down on API 28+, matching the knob scale.
	 */
	public String buildVolumeSettings() {
		int vibrateWhenRinging = 0;
		// Below API 16 the deprecated ringer vibrate setting is read; from 16 the
		// vibrate_when_ringing system setting is read, and 0 stays when it is missing.
		if (Build.VERSION.SDK_INT < 16) {
			vibrateWhenRinging = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		} else {
			try {
				vibrateWhenRinging = Settings.System.getInt(getContentResolver(), "vibrate_when_ringing");
			} catch (Settings.SettingNotFoundException ignored) {
			}
		}
		StringBuilder newValue = new StringBuilder();
		// For example, on API 28+ with ring 5, notification 4, music 10, raw alarm 6, raw call 5,
		// system 7, Bluetooth 8, vibrate 1, notification vibrate 0 and ringer mode 2, the result
		// is "0;5,4,10,5,4,7,8,1,0,0,2,0,0;0;".
		newValue.append("0;")
				.append(audioManager.getStreamVolume(AudioManager.STREAM_RING))
				.append(",")
				.append(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
				.append(",")
				.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).append(",");
		if (Build.VERSION.SDK_INT >= 28){
			newValue
			//alarm
					.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) -1)
					.append(",")
			//in call
					.append(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) -1)
					.append(",");
		} else {
			newValue
			//alarm
					.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
					.append(",")
			//in call
					.append(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
					.append(",");
		}
		newValue
		//system
				.append(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM))
				.append(",")
		//bluetooth (stream 6, as ProfileStore reads it)
				.append(audioManager.getStreamVolume(6))
				.append(",")
		//vibrate when ringing
				.append(vibrateWhenRinging)
				.append(",")
		//vibrate on notification
				.append(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION))
				.append(",")
				.append("0").append(",")
		//ringer mode
				.append(audioManager.getRingerMode())
				.append(",")
				.append("0").append(",").append("0")
				.append(";")
				.append("0").append(";");
		return newValue.toString();
	}

	/**
	 * Joins the default ringtone, notification and alarm URIs with ">". A null URI throws on
	 * toString, and the catch leaves that field empty, so a silent notification gives
	 * "ringUri>>alarmUri".
	 */
	public String buildRingtoneSettings() {
		StringBuilder newValue = new StringBuilder();
		String ringtone;
		try {
			ringtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE).toString();
			newValue.append(ringtone).append(">");
		} catch (Exception ignored) {
			newValue.append("").append(">");
		}
		try {
			ringtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION).toString();
			newValue.append(ringtone).append(">");
		} catch (Exception ignored) {
			newValue.append("").append(">");
		}
		try {
			ringtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM).toString();
			newValue.append(ringtone);
		} catch (Exception ignored) {
			newValue.append("");
		}
		return newValue.toString();
	}

	/**
	 * Opens the system tone picker for ring, notification or alarm and ignores other streams. The
	 * RingtoneManager type doubles as the request code (1, 2 or 4), which lets onActivityResult
	 * tell the picks apart from 111 and 222. Silent is offered, default is hidden, and the current
	 * default is preselected.
	 */
	public void pickRingtone(int stream) {
		int type = 0;
		String title = "";
		switch (stream) {
			case AudioManager.STREAM_RING:
				type = RingtoneManager.TYPE_RINGTONE;
				title = getString(R.string.tonepicker_ringtone);
				break;
			case AudioManager.STREAM_NOTIFICATION:
				type = RingtoneManager.TYPE_NOTIFICATION;
				title = getString(R.string.tonepicker_notification);
				break;
			case AudioManager.STREAM_ALARM:
				type = RingtoneManager.TYPE_ALARM;
				title = getString(R.string.tonepicker_alarm);
				break;
			default:
				return;
		}
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

		try {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(this, type));
		} catch (Exception ignored) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "");
		}
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
		startActivityForResult(intent, type);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri == null) {
				uri = Uri.parse("");
			}
			switch (requestCode) {
				case RingtoneManager.TYPE_RINGTONE:
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
					refreshProfileButton();
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
					refreshProfileButton();
					break;
				case RingtoneManager.TYPE_ALARM:
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
					refreshProfileButton();
					break;
				case 111:
					finish();
					break;
				case 222:
					if (data.getExtras().getBoolean("closeParent")) {
						finish();
					}
					break;
			}
		} else if (requestCode == 111) {
			if (data != null && data.getBooleanExtra("closeParent", false)) {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a centred toast from a custom layout with an icon. Callers pass 0 or
	 * Toast.LENGTH_SHORT as the duration, and both mean short.
	 */
	public void showToast(String msg, int duration, int resource) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(resource);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
}
