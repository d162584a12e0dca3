/*
 * Keeps named sound profiles in the private "Profiles" preferences file and applies them to the
 * device's audio streams, vibrate settings, ringer mode and, when the SaveTones preference was on
 * at construction, default tones. Names live in the ordered list under "list". Each profile's
 * volumes are a string under "p_"+name, made by captureVolumes, and its tones a ">"-separated
 * string under "t_"+name, made by captureTones. applyProfile, applyProfileAt and
 * restoreTempProfile parse those strings back onto AudioManager, mark the name as current and
 * broadcast a change to the three widget classes. addProfile and removeProfile write the list back
 * at once, while moveProfile changes only memory until saveProfileList.
 */
package it.brivivik.volumeacefree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;

public class ProfileStore {
    /**
     * Parallel arrays with one slot per entry of the stored list, filled only by
     * loadProfileArrays; slot i of each volume and setting array belongs to profileNames[i].
     */
    public String[] profileNames;
	public int[] profileIds;
	public int[] ringVolumes;
	public int[] notificationVolumes;
	public int[] musicVolumes;
	public int[] alarmVolumes;
	public int[] voiceVolumes;
	public int[] bluetoothVolumes;
	public int[] systemVolumes;
	public int[] vibrateWhenRinging;
	public int[] vibrateNotifications;
	/**
	 * Holds field 9 of the volume string, which captureVolumes always writes as 1; none of the
	 * apply methods use it.
	 */
	public int[] extraValues;
	/**
	 * Holds field 10, the AudioManager ringer mode.
	 */
	public int[] ringerModes;
	/**
	 * Profile names in display and cycling order; loadProfileList rebuilds it from the stored
	 * list, and getProfiles hands out this same list, so edits made through it change this store's
	 * state.
	 */
	public ArrayList<String> profiles = new ArrayList<String>();
	/**
	 * One editor is shared by every writer, and each write path ends in commit, so the puts made
	 * by one method are written together.
	 */
	private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    Context context;
	/**
	 * Read once in the constructor; matchesCurrentVolumes reads the preference again instead of
	 * using this copy.
	 */
	private boolean saveTones = false;
	/**
	 * Taken off the alarm and voice stream values when capturing, and added back when applying or
	 * comparing.
	 */
	private int volumeOffset = 0;

	public ProfileStore(Context context_) {
		this.context = context_;
		// Editor and reader point at the same private file, so a committed put is visible to later
		// getString calls through prefs.
		this.editor = this.context.getSharedPreferences("Profiles", Context.MODE_PRIVATE).edit();
		this.prefs = this.context.getSharedPreferences("Profiles", Context.MODE_PRIVATE);
		SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.saveTones = globalPrefs.getBoolean("SaveTones", false);
		// From API 28 on, alarm and voice values are stored one below what AudioManager reports;
		// for example, a reported alarm level of 5 is stored as 4 and set back as 5.
		if (Build.VERSION.SDK_INT >= 28) {
			this.volumeOffset = 1;
		}
		// Only the name list is loaded here; the per-profile arrays stay null until
		// loadProfileArrays runs.
		this.loadProfileList();
	}

	private void notifyVolumeChanged() {
		// One intent is retargeted to each widget class in turn, giving three explicit broadcasts
		// with the same action.
		Intent intent = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
		intent.setClass(this.context, bWidget.class);
		this.context.sendBroadcast(intent);
		intent.setClass(this.context, mWidget.class);
		this.context.sendBroadcast(intent);
		intent.setClass(this.context, sWidget.class);
		this.context.sendBroadcast(intent);
	}

	/**
	 * Every name is followed by a semicolon, so [A, B] becomes "A;B;"; a name that itself contains
	 * a semicolon would come back as two entries when the list is split again.
	 */
	public String joinProfileList() {
		StringBuilder nameList = new StringBuilder();
		for (String name : this.profiles) {
			nameList.append(name);
			nameList.append(";");
		}
		return nameList.toString();
	}

	/**
	 * Sizes all arrays from the stored list and decodes each profile's string into slot i. Because
	 * split drops trailing empty parts, "A;B;" gives size 2. An empty list still splits to one
	 * empty part, giving size 1 with a null name and zeros. A listed name with no stored string
	 * keeps zeros in its slot.
	 */
	public void loadProfileArrays() {
		String savedList = this.prefs.getString("list", "");
		String[] profilesSplit = savedList.split(";");
		int size = profilesSplit.length;
		this.profileIds = new int[size];
		this.profileNames = new String[size];
		this.ringVolumes = new int[size];
		this.notificationVolumes = new int[size];
		this.musicVolumes = new int[size];
		this.alarmVolumes = new int[size];
		this.voiceVolumes = new int[size];
		this.bluetoothVolumes = new int[size];
		this.systemVolumes = new int[size];
		this.vibrateWhenRinging = new int[size];
		this.vibrateNotifications = new int[size];
		this.extraValues = new int[size];
		this.ringerModes = new int[size];
		for (int i = 0; i < size; i++) {
			if (profilesSplit[i].length() > 0) {
				this.profileNames[i] = profilesSplit[i];
				String encoded = this.getProfileVolumes(profilesSplit[i]);
				if (encoded.length() > 0) {
					String[] parts = encoded.split(";");
					// parts[0] is the leading id, which captureVolumes writes as 0; parts[1] holds
					// the comma-separated settings.
					this.profileIds[i] = Integer.parseInt(parts[0]);
					this.parseVolumes(i, parts[1]);
				}
			}
		}
	}

	/**
	 * Empty parts are skipped, so a stored list of "" gives an empty list rather than one blank
	 * name.
	 */
	public void loadProfileList() {
		String savedList = this.prefs.getString("list", "");
		String[] profilesSplit = savedList.split(";");
		this.profiles.clear();
		for (int i = 0; i < profilesSplit.length; i++) {
			if (profilesSplit[i].length() > 0) {
				this.profiles.add(profilesSplit[i]);
			}
		}
	}

	/**
	 * Writes the in-memory order, which is how a reordering by moveProfile becomes persistent.
	 */
	public void saveProfileList() {
		this.editor.putString("list", this.joinProfileList());
		this.editor.commit();
	}

	/**
	 * The name is appended, so a new profile comes last, and the list, volumes and tones are
	 * committed together. Adding a name that is already listed gives a duplicate list entry and
	 * overwrites its strings.
	 */
	public void addProfile(String name, String volumes, String tones) {
		this.profiles.add(name);
		this.editor.putString("list", this.joinProfileList());
		this.editor.putString("p_" + name, volumes);
		this.editor.putString("t_" + name, tones);
		this.editor.commit();
	}

	/**
	 * Field layout follows captureVolumes: fields 0 to 6 are stream volumes, 7 is vibrate when
	 * ringing, 8 is notification vibrate and 10 is the ringer mode; field 9 and those after 10 are
	 * not applied. An empty name, or a name with no stored string, returns without changes.
	 */
	public void applyProfile(String name) {
		if (name.length() == 0) {
			return;
		}
		String profileString = this.getProfileVolumes(name);
		if (profileString.length() <= 0) return;
		String[] volumesSplit = profileString.split(";")[1].split(",");

		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		// While LockServicePro runs, its static ring, music and ringer values are set to the
		// profile's values before the device itself is changed.
		if (LockServicePro.isRunning) {
			LockServicePro.ringVolume = Integer.parseInt(volumesSplit[0]);
			LockServicePro.musicVolume = Integer.parseInt(volumesSplit[2]);
			LockServicePro.savedRingerMode = Integer.parseInt(volumesSplit[10]);
		}

		audioManager.setStreamVolume(AudioManager.STREAM_RING, Integer.parseInt(volumesSplit[0]), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Integer.parseInt(volumesSplit[1]), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(volumesSplit[2]), 0);
		// volumeOffset is added back here, undoing the subtraction made at capture.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, Integer.parseInt(volumesSplit[3]) + this.volumeOffset, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Integer.parseInt(volumesSplit[4]) + this.volumeOffset, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, Integer.parseInt(volumesSplit[5]), 0);
		audioManager.setStreamVolume(6, Integer.parseInt(volumesSplit[6]), 0);

		// Below API 16 the ringer vibrate setting goes through AudioManager. From 16 on it is the
		// vibrate_when_ringing system setting, and a failed write is ignored so the rest of the
		// profile still applies.
		if (Build.VERSION.SDK_INT < 16) {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, Integer.parseInt(volumesSplit[7]));
		} else {
			try {
				Settings.System.putInt(this.context.getContentResolver(), "vibrate_when_ringing", Integer.parseInt(volumesSplit[7]));
			} catch (Exception e) {
			}
		}
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, Integer.parseInt(volumesSplit[8]));
		// Ringer mode is set after all stream volumes, so the stored mode is the one left in
		// place.
		audioManager.setRingerMode(Integer.parseInt(volumesSplit[10]));
		// The current-profile mark is committed before tones are applied and before widgets are
		// told, so a widget that refreshes on the broadcast can read the new name.
		this.setCurrentProfile(name);
		if (this.saveTones) {
			this.applyTones(name);
		}
		this.notifyVolumeChanged();
	}

	/**
	 * Same steps as applyProfile, but reads slot index of the arrays. loadProfileArrays must have
	 * run since the last stored change, and index must be within its size.
	 */
	public void applyProfileAt(int index) {
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		if (LockServicePro.isRunning) {
			LockServicePro.ringVolume = this.ringVolumes[index];
			LockServicePro.musicVolume = this.musicVolumes[index];
			LockServicePro.savedRingerMode = this.ringerModes[index];
		}

		audioManager.setStreamVolume(AudioManager.STREAM_RING, this.ringVolumes[index], 0);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.notificationVolumes[index], 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.musicVolumes[index], 0);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.alarmVolumes[index] + this.volumeOffset, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.voiceVolumes[index] + this.volumeOffset, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, this.systemVolumes[index], 0);
		audioManager.setStreamVolume(6, this.bluetoothVolumes[index], 0);

		if (Build.VERSION.SDK_INT < 16) {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, this.vibrateWhenRinging[index]);
		} else {
			try {
				Settings.System.putInt(this.context.getContentResolver(), "vibrate_when_ringing", this.vibrateWhenRinging[index]);
			} catch (Exception e) {
			}
		}
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, this.vibrateNotifications[index]);
		audioManager.setRingerMode(this.ringerModes[index]);
		this.setCurrentProfile(this.profileNames[index]);
		if (this.saveTones) {
			this.applyTones(this.profileNames[index]);
		}
		this.notifyVolumeChanged();
	}

	/**
	 * Returns true when the current settings match the saved profile.
	 * Also returns true when the name is empty, the profile is unknown
	 * or its stored string does not have the expected number of parts.
	 */
	public boolean matchesCurrentVolumes(String name) {
		if (name.length() == 0) {
			return true;
		}
		String profileString = this.getProfileVolumes(name);
		if (profileString.length() <= 0) {
			return true;
		}
		String[] profileSplit = profileString.split(";");
		// A string from captureVolumes such as "0;5,3,...,0,0;0;" splits into exactly three parts,
		// because split drops the trailing empty part; any other count is treated as a match.
		if (profileSplit.length != 3) {
			return true;
		}
		String[] volumesSplit = profileSplit[1].split(",");
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != Integer.parseInt(volumesSplit[0])) return false;
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != Integer.parseInt(volumesSplit[1])) return false;
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != Integer.parseInt(volumesSplit[2])) return false;
		// As in applyProfile, the stored alarm and voice values get volumeOffset added before they
		// are compared with the live levels.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != Integer.parseInt(volumesSplit[3]) + this.volumeOffset) return false;
		if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != Integer.parseInt(volumesSplit[4]) + this.volumeOffset) return false;
		if (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != Integer.parseInt(volumesSplit[5])) return false;
		if (audioManager.getStreamVolume(6) != Integer.parseInt(volumesSplit[6])) return false;
		if (Build.VERSION.SDK_INT < 16) {
			if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) != Integer.parseInt(volumesSplit[7])) return false;
		} else {
			// A missing vibrate_when_ringing setting skips this check instead of failing the
			// match.
			try {
				if (Settings.System.getInt(this.context.getContentResolver(), "vibrate_when_ringing") != Integer.parseInt(volumesSplit[7])) return false;
			} catch (android.provider.Settings.SettingNotFoundException e) {
			}
		}
		if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) != Integer.parseInt(volumesSplit[8])) return false;
		if (audioManager.getRingerMode() != Integer.parseInt(volumesSplit[10])) return false;

		// Reads SaveTones afresh, so a change made since construction affects this comparison,
		// unlike saveTones in the apply paths.
		SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		if (globalPrefs.getBoolean("SaveTones", false)) {
			String tones = this.getProfileTones(name);
			String[] toneArray;
			// With no stored tones, all three slots are empty strings and match only a device with
			// no default URI of that type.
			if (!tones.equals("")) {
				toneArray = tones.split(">");
			} else {
				toneArray = new String[]{"", "", ""};
			}
			// Each tone is compared in its own try. A slot missing from the split, as for "r>n>",
			// which splits to two parts, throws and is caught, so that slot counts as matching.
			try {
				String uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE) != null
						? RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE).toString() : "";
				if (!toneArray[0].equals(uri)) return false;
			} catch (Exception e) {
			}
			try {
				String uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION) != null
						? RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION).toString() : "";
				if (!toneArray[1].equals(uri)) return false;
			} catch (Exception e) {
			}
			try {
				String uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM) != null
						? RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM).toString() : "";
				if (!toneArray[2].equals(uri)) return false;
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Returns a new array, so changing it leaves the list untouched.
	 */
	public String[] getProfileNames() {
		return this.profiles.toArray(new String[this.profiles.size()]);
	}

	public ArrayList<String> getProfiles() {
		return this.profiles;
	}

	public String getCurrentProfile() {
		return this.prefs.getString("p_current", "");
	}

	public String getProfileVolumes(String name) {
		return this.prefs.getString("p_" + name, "");
	}

	/**
	 * Output has the form
	 * "0;ring,notif,music,alarm,voice,system,bluetooth,vibRing,vibNotif,1,ringer,0,0;0;", so field 9 is
	 * always 1 and field 10 is the ringer mode.
	 */
	public String captureVolumes() {
		StringBuilder volumesString = new StringBuilder();
		volumesString.append("0;");
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		volumesString.append(audioManager.getStreamVolume(AudioManager.STREAM_RING));
		volumesString.append(",");
		volumesString.append(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		volumesString.append(",");
		volumesString.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumesString.append(",");
		// volumeOffset is subtracted here and added back by the apply and compare paths.
		volumesString.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) - this.volumeOffset);
		volumesString.append(",");
		volumesString.append(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - this.volumeOffset);
		volumesString.append(",");
		volumesString.append(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
		volumesString.append(",");
		volumesString.append(audioManager.getStreamVolume(6));
		volumesString.append(",");
		// Field 7 always gets a value and a comma, so fields 8 to 12 keep their positions on every
		// API level.
		if (Build.VERSION.SDK_INT < 16) {
			volumesString.append(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
			volumesString.append(",");
		} else {
			try {
				volumesString.append(Settings.System.getInt(this.context.getContentResolver(), "vibrate_when_ringing"));
				volumesString.append(",");
			} catch (android.provider.Settings.SettingNotFoundException e) {
				// A missing setting counts as off, so the fields after it keep their places.
				volumesString.append("0,");
			}
		}
		volumesString.append(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
		volumesString.append(",");
		volumesString.append(1);
		volumesString.append(",");
		volumesString.append(audioManager.getRingerMode());
		volumesString.append(",");
		volumesString.append(0);
		volumesString.append(",");
		volumesString.append(0);
		volumesString.append(";");
		volumesString.append(0);
		volumesString.append(";");
		return volumesString.toString();
	}

	public String getTempProfile() {
		return this.prefs.getString("p_temp", "");
	}

	public String getProfileTones(String name) {
		return this.prefs.getString("t_" + name, "");
	}

	/**
	 * Builds "ring>notif>alarm" from the default URIs. A null URI throws on toString, which is
	 * caught and leaves only the separator, so a device with no ringtone gives ">notif>alarm" and
	 * the other slots keep their places. A missing alarm URI leaves a trailing ">", which split
	 * later drops.
	 */
	public String captureTones() {
		StringBuilder tonesString = new StringBuilder();
		try {
			tonesString.append(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE).toString());
			tonesString.append(">");
		} catch (Exception e) {
			tonesString.append(">");
		}
		try {
			tonesString.append(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION).toString());
			tonesString.append(">");
		} catch (Exception e) {
			tonesString.append(">");
		}
		try {
			tonesString.append(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM).toString());
		} catch (Exception e) {
		}
		return tonesString.toString();
	}

	/**
	 * Removes the name and both of its strings and rewrites the list in one commit; p_current and
	 * the temp entry are left as they are.
	 */
	public void removeProfile(String name) {
		this.profiles.remove(name);
		this.editor.remove("p_" + name);
		this.editor.remove("t_" + name);
		this.editor.putString("list", this.joinProfileList());
		this.editor.commit();
	}

	/**
	 * Copies the old strings under the new name, moves the current and temp marks, then removes
	 * the old entry. Because addProfile appends, the renamed profile ends up last: renaming B to
	 * B2 in [A, B, C] gives [A, C, B2].
	 */
	public void renameProfile(String oldName, String newName) {
		this.addProfile(newName, this.prefs.getString("p_" + oldName, ""), this.prefs.getString("t_" + oldName, ""));
		if (this.getCurrentProfile().equals(oldName)) {
			this.setCurrentProfile(newName);
		}
		// Only the temp name changes; the saved temp volumes and tones are written back as read.
		if (this.getTempProfile().equals(oldName)) {
			String volumes = this.prefs.getString("p_tempV", "");
			String tones = this.prefs.getString("p_tempT", "");
			this.editor.putString("p_temp", newName);
			this.editor.putString("p_tempV", volumes);
			this.editor.putString("p_tempT", tones);
			this.editor.commit();
		}
		this.removeProfile(oldName);
	}

	/**
	 * Reapplies the snapshot from saveTempProfile. Nothing happens when either stored string is
	 * empty or the volumes lack a second ";" part. The name defaults to "- - -" when none was
	 * saved, and it becomes the current profile.
	 */
	public void restoreTempProfile() {
		String name = this.prefs.getString("p_temp", "- - -");
		String volumes = this.prefs.getString("p_tempV", "");
		String tones = this.prefs.getString("p_tempT", "");
		if (volumes.equals("") || tones.equals("")) return;
		String[] volumesSplit;
		try {
			volumesSplit = volumes.split(";")[1].split(",");
		} catch (Exception e) {
			return;
		}
		// Tones are split up front but written only when saveTones is on.
		String[] tonesSplit = tones.split(">");
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		if (LockServicePro.isRunning) {
			LockServicePro.ringVolume = Integer.parseInt(volumesSplit[0]);
			LockServicePro.musicVolume = Integer.parseInt(volumesSplit[2]);
			LockServicePro.savedRingerMode = Integer.parseInt(volumesSplit[10]);
		}

		audioManager.setStreamVolume(AudioManager.STREAM_RING, Integer.parseInt(volumesSplit[0]), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Integer.parseInt(volumesSplit[1]), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(volumesSplit[2]), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, Integer.parseInt(volumesSplit[3]) + this.volumeOffset, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Integer.parseInt(volumesSplit[4]) + this.volumeOffset, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, Integer.parseInt(volumesSplit[5]), 0);
		audioManager.setStreamVolume(6, Integer.parseInt(volumesSplit[6]), 0);

		if (Build.VERSION.SDK_INT < 16) {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, Integer.parseInt(volumesSplit[7]));
		} else {
			try {
				Settings.System.putInt(this.context.getContentResolver(), "vibrate_when_ringing", Integer.parseInt(volumesSplit[7]));
			} catch (Exception e) {
			}
		}
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, Integer.parseInt(volumesSplit[8]));
		audioManager.setRingerMode(Integer.parseInt(volumesSplit[10]));
		this.setCurrentProfile(name);
		// Each tone goes in its own try, so one failed write still lets the other two proceed.
		if (this.saveTones) {
			try {
				if (!tonesSplit[0].equals("") || tonesSplit[0] != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, Uri.parse(tonesSplit[0]));
				}
			} catch (Exception e) {
			}
			try {
				if (!tonesSplit[1].equals("") || tonesSplit[1] != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(tonesSplit[1]));
				}
			} catch (Exception e) {
			}
			try {
				if (!tonesSplit[2].equals("") || tonesSplit[2] != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM, Uri.parse(tonesSplit[2]));
				}
			} catch (Exception e) {
			}
		}
		this.notifyVolumeChanged();
	}

	/**
	 * Overwrites both strings without touching the list, so the name must already be listed for
	 * the profile to appear.
	 */
	public void updateProfile(String name, String volumes, String tones) {
		this.editor.putString("p_" + name, volumes);
		this.editor.putString("t_" + name, tones);
		this.editor.commit();
	}

	public void setCurrentProfile(String name) {
		this.editor.putString("p_current", name);
		this.editor.commit();
	}

	/**
	 * indexOf gives -1 for a current name not in the list, so the step lands on the first profile,
	 * and the last profile wraps to the first. Example: with [A, B, C] and current C, index 2
	 * equals size minus 1, so A is applied. An empty list returns before any get.
	 */
	public void applyNextProfile(Context context_) {
		String current = this.getCurrentProfile();
		int index = this.profiles.indexOf(current);
		if (this.profiles.size() < 1) return;
		String next = index >= this.profiles.size() - 1 ? this.profiles.get(0) : this.profiles.get(index + 1);
		this.applyProfile(next);
	}

	/**
	 * Stores the name with a fresh capture of the device volumes and tones, in the formats that
	 * restoreTempProfile parses.
	 */
	public void saveTempProfile(String name) {
		this.editor.putString("p_temp", name);
		this.editor.putString("p_tempV", this.captureVolumes());
		this.editor.putString("p_tempT", this.captureTones());
		this.editor.commit();
	}

	/**
	 * An empty name or missing tones returns without change. Each of the three defaults is set in
	 * its own try, so an index missing from the split skips only that one.
	 */
	public void applyTones(String name) {
		if (name.length() == 0) {
			return;
		}
		String tones = this.getProfileTones(name);
		if (tones.equals("")) return;
		String[] tonesSplit = tones.split(">");
		try {
			if (!tonesSplit[0].equals("") || tonesSplit[0] != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, Uri.parse(tonesSplit[0]));
			}
		} catch (Exception e) {
		}
		try {
			if (!tonesSplit[1].equals("") || tonesSplit[1] != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(tonesSplit[1]));
			}
		} catch (Exception e) {
		}
		try {
			if (!tonesSplit[2].equals("") || tonesSplit[2] != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM, Uri.parse(tonesSplit[2]));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Needs at least eleven comma-separated numbers; fewer, or a non-number, throws, and
	 * loadProfileArrays does not catch it. Fields 11 and 12 are not kept.
	 */
	public void parseVolumes(int index, String volumes) {
		String[] volumesSplit = volumes.split(",");
		this.ringVolumes[index] = Integer.parseInt(volumesSplit[0]);
		this.notificationVolumes[index] = Integer.parseInt(volumesSplit[1]);
		this.musicVolumes[index] = Integer.parseInt(volumesSplit[2]);
		this.alarmVolumes[index] = Integer.parseInt(volumesSplit[3]);
		this.voiceVolumes[index] = Integer.parseInt(volumesSplit[4]);
		this.systemVolumes[index] = Integer.parseInt(volumesSplit[5]);
		this.bluetoothVolumes[index] = Integer.parseInt(volumesSplit[6]);
		this.vibrateWhenRinging[index] = Integer.parseInt(volumesSplit[7]);
		this.vibrateNotifications[index] = Integer.parseInt(volumesSplit[8]);
		this.extraValues[index] = Integer.parseInt(volumesSplit[9]);
		this.ringerModes[index] = Integer.parseInt(volumesSplit[10]);
	}

	/**
	 * Changes only the in-memory order, so saveProfileList must follow to keep it. toPosition is
	 * taken in the list after removal, so moving index 0 to 2 in [A, B, C] gives [B, C, A].
	 */
	public void moveProfile(int fromPosition, int toPosition) {
		String profile = this.profiles.get(fromPosition);
		this.profiles.remove(fromPosition);
		this.profiles.add(toPosition, profile);
	}
}
