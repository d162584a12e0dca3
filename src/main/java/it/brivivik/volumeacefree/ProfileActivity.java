/*
 * Shows the saved volume profiles as a drag-sortable list, with six level bars per row scaled to
 * the device's stream maxima; tapping a row applies that profile and closes the screen. onResume
 * rebuilds the static ProfileStore that the adapter, the drop listener and the menu handlers all
 * read, so it has to run before any list callback. A long press opens a context menu whose item
 * ids 0 to 4 select shortcut, schedule, timer, rename and delete. The schedule editor and the
 * timer screen report back through onActivityResult under request codes 1 and 111. Leaving by back
 * or the close button shows an interstitial ad when one has loaded, and the ad's close callback
 * then finishes the activity.
 */
package it.brivivik.volumeacefree;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.util.Calendar;

public class ProfileActivity extends ListActivity {

    /**
     * Static so the adapter can read it. Replaced with a fresh ProfileStore on every onResume.
     */
    public static ProfileStore profiles;

    /**
     * Assigned only in onResume's non-empty branch; the rename and delete handlers call it, and
     * they are reachable only after that branch has registered the list for the context menu.
     */
    protected ListView listView;

    /**
     * Set to true when a schedule entry is added in onActivityResult; onPause reads it to decide
     * whether alarms must be rescheduled.
     */
    private boolean profilesChanged = false;

    /**
     * Created only when the launch intent has no action. Otherwise it stays null, and back and
     * close fall through to a plain finish.
     */
    private InterstitialAd interstitialAd;

    // reaction to drag-drop move
    private final dnd.DragListener dragListener = new dnd.DragListener() {
        // Nothing happens while an item is being dragged; only the drop changes data.
        @Override
        public void onDrag(final int from, final int to) {
        }
    };

    // reaction to drag-drop drop
    private final dnd.DropListener dropListener = new dnd.DropListener() {
        @Override
        public void onDrop(final int from, final int to) {
            // The move is persisted before the arrays are reloaded, because the adapter reads the
            // store's arrays rather than the list order.
            profiles.moveProfile(from, to);
            profiles.saveProfileList();
            // Reloading refreshes profileNames and the volume arrays that getView indexes by
            // position; invalidateViews then redraws every row in the new order.
            profiles.loadProfileArrays();
            getListView().invalidateViews();
        }
    };

    // reaction to drag-drop remove
    private final dnd.RemoveListener removeListener = new dnd.RemoveListener() {
    };

    /**
     * Requests a pinned launcher shortcut; onContextItemSelected uses it on Android O and later.
     * The profile name is both the shortcut id and its label, and the intent opens ProfileSet with
     * the profile name in the "Profile" extra.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void createPinnedShortcut(final String profileName) {
        final Intent intent = new Intent(ProfileActivity.this, ProfileSet.class);
        intent.setAction("it.brivivik.volumeacefree.SET_PROFILE");
        intent.putExtra("Profile", profileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Context context = ProfileActivity.this;
        final ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, profileName);

        builder.setShortLabel(profileName);
        builder.setIcon(IconCompat.createWithResource(context, R.drawable.ico_setprofile));
        builder.setIntent(intent);

        // The null callback means the code gets no notice of whether the user accepted the pin
        // request.
        ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
    }

    /**
     * Used below Android O: it builds the same ProfileSet intent as the pinned variant and asks
     * the launcher to add it by broadcasting INSTALL_SHORTCUT.
     */
    @SuppressWarnings("deprecation")
    private void createLegacyShortcut(final String profileName) {
        Intent intent = new Intent(ProfileActivity.this, ProfileSet.class);
        intent.setAction("it.brivivik.volumeacefree.SET_PROFILE");
        intent.putExtra("Profile", profileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Intent shortcut =
            new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, profileName);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(ProfileActivity.this, R.drawable.ico_setprofile));
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        sendBroadcast(shortcut);
    }

    /**
     * Validates the new name and, if it is accepted, renames the profile everywhere. An empty or
     * blank name gives an alert toast. A name already in the store, or the reserved "- None -",
     * gives a warning unless it equals oldName. For example, "Work" renamed to "Work" is found by
     * contains, matches oldName, and returns with no toast and no change.
     */
    private void renameProfile(final String oldName, final String newName) {
        String msg = "";
        int pic = 0;

        if (newName.trim().length() > 0) {
            if (!profiles.profiles.contains(newName.trim()) && !newName.equals("- None -")) {
                profiles.renameProfile(oldName, newName);
                profiles.loadProfileArrays();
                // The scheduler is unpacked before its entries are renamed, so that schedules
                // naming the old profile follow it, and the alarms are then re-armed.
                final ProfileScheduler sc = new ProfileScheduler(this);
                sc.unpack();
                sc.rename(oldName, newName);
                sc.reschedule(true);
                // A new adapter is needed because ProfileAdapter copies the current profile name
                // in its constructor; an old adapter would keep highlighting a name that no longer
                // exists.
                setListAdapter(new ProfileAdapter(ProfileActivity.this));
                listView.invalidateViews();
            } else if (!oldName.equals(newName)) {
                msg = getString(R.string.prof_name_exists);
                pic = R.drawable.ico_warning;
            }
        } else {
            msg = getString(R.string.prof_name_empty);
            pic = android.R.drawable.ic_dialog_alert;
        }
        // A toast appears only when one of the error branches set a message.
        if (!msg.equals("")) {
            showToast(msg, Toast.LENGTH_SHORT, pic);
        }
    }

    /**
     * Asks for a new name in a one-line field prefilled with the old name. Two filters cap it at
     * 12 characters and refuse any edit that would leave a comma, semicolon, CR or LF in the text.
     */
    private void showRenameDialog(final String oldName) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
        alert.setTitle(getString(R.string.common_rename));
        alert.setMessage(getString(R.string.prof_request_name));

        final EditText input = new EditText(ProfileActivity.this);
        input.setText(oldName);
        alert.setView(input);

        final InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(12);
        filterArray[1] = new InputFilter() {
            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end,
                final Spanned dest, final int dstart, final int dend) {
                // Only insertions or replacements are checked (end greater than start); deletions
                // always pass. The filter builds the text as it would look after the edit; for
                // example, pasting "a,b" into "Hi" would give "Hia,b", which fails the pattern, so
                // the whole pasted chunk is dropped and "Hi" stays.
                if (end > start) {
                    final String destTxt = dest.toString();
                    final String resultingTxt = destTxt.substring(0, dstart)
                        + source.subSequence(start, end) + destTxt.substring(dend);
                    if (!resultingTxt.matches("[^,;\n\r]*")) {
                        // The replacement is empty either way; a SpannableString is returned when
                        // the source carries spans, so the result keeps the same kind of text.
                        if (source instanceof Spanned) {
                            final SpannableString sp = new SpannableString("");
                            return sp;
                        } else {
                            return "";
                        }
                    }
                }
                // Returning null accepts the source text unchanged.
                return null;
            }
        };
        input.setLines(1);
        input.setFilters(filterArray);

        alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The value is trimmed here and passed on to renameProfile, whose duplicate check
                // compares the trimmed name.
                final String value = input.getText().toString();
                renameProfile(oldName, value.trim());
            }
        });

        alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Starts loading the ad when the activity is created, so it may be ready by the time the user
     * leaves. onAdClosed calls finish, which is how back or close ends the activity after an ad
     * has been shown.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        final AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequestInterstitial);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final LoadAdError errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                finish();
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the interstitial ad is opened.
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
            }
        });
    }

    /**
     * Answers an ACTION_CREATE_SHORTCUT request. The result intent describes a launcher shortcut
     * that reopens this activity with a marker extra, labelled with the profiles_plural string and
     * the set-profile icon; onCreate finishes right afterwards, which delivers the result.
     */
    private void prepareShortcutResult() {
        final Intent shortcutIntent =
            new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(ProfileActivity.this, ProfileActivity.class.getName());

        shortcutIntent.putExtra("it.brivivik.volumeace.ProfileActivity",
            "Profiles Shortcut");

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.profiles_plural));
        final Intent.ShortcutIconResource iconResource =
            Intent.ShortcutIconResource.fromContext(this, R.drawable.ico_setprofile);

        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        setResult(RESULT_OK, intent);
    }

    /**
     * Shows the same custom toast layout as showToast, but always short and with 18sp text; it
     * confirms which profile a list tap applied.
     */
    public void showIconToast(final String message, final int icon) {
        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.toast_layout,
            (ViewGroup) findViewById(R.id.toast_layout_root));

        final ImageView image = layout.findViewById(R.id.image);
        image.setImageResource(icon);
        final TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextSize(18);
        text.setText(message);
        final Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Shows the icon-and-text toast layout for the caller's duration; renameProfile uses it for
     * its validation messages.
     */
    public void showToast(final String message, final int length, final int icon) {
        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.toast_layout,
            (ViewGroup) findViewById(R.id.toast_layout_root));

        final ImageView image = layout.findViewById(R.id.image);
        image.setImageResource(icon);
        final TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        final Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Each step below runs in order. finish only marks the activity to close, so later checks
     * still execute in the same call even after an earlier one has called finish.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (StartupGuard.checkPermissions(ProfileActivity.this, 1, true)) {
            finish();
        }

        final SharedPreferences settings = PreferenceManager
            .getDefaultSharedPreferences(ProfileActivity.this);
        // When the stored timedProfileEnd is above 10000, TimedActivity opens on top; its outcome
        // comes back under request code 111.
        final long timedEnd = settings.getLong("timedProfileEnd", 0);
        if (timedEnd > 10000) {
            startActivityForResult(new Intent(ProfileActivity.this, TimedActivity.class),
                111);
        }

        final String aIntent = getIntent().getAction();

        // A launcher asking to create a shortcut gets its result from prepareShortcutResult, and
        // the activity closes.
        if (android.content.Intent.ACTION_CREATE_SHORTCUT.equals(aIntent)) {
            prepareShortcutResult();
            finish();
        }

        // The ad is set up only for a plain launch with no action, so shortcut requests and any
        // other action skip it.
        if (aIntent == null) {
            setupInterstitialAd();
        }
    }

    /**
     * A null data intent is ignored completely, so even a RESULT_OK with no intent has no effect.
     * Code 1 is the schedule editor: a new entry is built from its extras, with zero or one as
     * defaults for missing values. Code 111 is the timer screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
        final Intent data) {
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    final ProfileScheduler sc = new ProfileScheduler(this);

                    sc.addEntry(data.getIntExtra("Active", 1),
                        data.getIntExtra("UseEnd", 1),
                        data.getIntExtra("Hour", 00),
                        data.getIntExtra("Minute", 00),
                        data.getIntExtra("endHour", 00),
                        data.getIntExtra("endMinute", 00),
                        data.getIntExtra("Repeat", 0),
                        data.getStringExtra("Profile"));

                    // Deferred: onPause reschedules once, instead of rescheduling here for every
                    // added entry.
                    profilesChanged = true;
                }
                break;
            case 111:
                // A confirmed timer tells this activity's own caller to close too, by passing
                // closeParent=true upward.
                if (resultCode == Activity.RESULT_OK) {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra("closeParent", true);
                    setResult(RESULT_OK, returnIntent);
                }
                // The activity also closes when the child asked for its parent to close, even if
                // the child's result was not OK.
                if (resultCode == Activity.RESULT_OK
                    || data.getBooleanExtra("closeParent", false)) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When an ad has loaded, back shows it instead of closing; the activity then finishes from
        // onAdClosed.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Alarms are rebuilt only if a schedule entry was added during this visit.
        if (profilesChanged) {
            final ProfileScheduler sc = new ProfileScheduler(this);
            sc.reschedule(true);
        }

        // One intent is reused, and setClass retargets it at each of the three widget receivers in
        // turn, so each gets its own explicit VOLUME_CHANGED broadcast.
        final Intent i =
            new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
        i.setClass(this, bWidget.class);
        sendBroadcast(i);
        i.setClass(this, mWidget.class);
        sendBroadcast(i);
        i.setClass(this, sWidget.class);
        sendBroadcast(i);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // A new store is built on every resume, so changes made in other screens appear when the
        // user returns here.
        profiles = new ProfileStore(ProfileActivity.this);
        profiles.loadProfileArrays();
        // With no profiles, only a dialog is shown; cancelling it finishes the activity, and no
        // list adapter or click handling is set up.
        if (profiles.profiles.size() == 0) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
            alert.setTitle(R.string.profiles);
            alert.setMessage(R.string.prof_empty);

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface arg0) {
                    finish();
                }

            });

            alert.show();
        } else {
            this.setContentView(R.layout.dndlistview);
            this.setListAdapter(new ProfileAdapter(ProfileActivity.this));
            listView = getListView();
            listView.setTextFilterEnabled(true);
            registerForContextMenu(listView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> arg0, final View arg1,
                    final int arg2, final long arg3) {
                    // arg3 is the row id, which getItemId makes equal to the position, so it
                    // indexes the store arrays directly.
                    profiles.applyProfileAt((int) arg3);
                    showIconToast(
                        profiles.profileNames[(int) arg3],
                        R.drawable.main_settings);

                    // Applying a profile always ends this screen.
                    ProfileActivity.this.finish();
                }
            });

        }

        final ListView lv = getListView();
        // Drag and drop listeners are attached only when the layout's list is the dnd subclass.
        if (lv instanceof dnd) {
            final dnd dragList = (dnd) lv;
            dragList.setDragListener(dragListener);
            dragList.setDropListener(dropListener);
            dragList.setRemoveListener(removeListener);
        }
        super.onResume();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The long-pressed row's position is taken from the menu info and mapped to a profile name
        // through the adapter.
        final AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        final ProfileAdapter adapter =
            (ProfileAdapter) listView.getAdapter();
        final String profile =
            adapter.getProfileName(info.position);

        switch (item.getItemId()) {
            case 0: {
                // Pinned shortcuts are requested on Android O and later; older versions fall back
                // to the launcher broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createPinnedShortcut(profile);
                } else {
                    createLegacyShortcut(profile);
                }

                return true;
            }
            case 1: {
                // The schedule editor opens prefilled with the current hour and minute as both
                // start and end time, and with the chosen profile. Its result returns under
                // request code 1.
                final Calendar cal = Calendar.getInstance();

                final Intent createIntent =
                    new Intent(ProfileActivity.this, RepeatActivity.class);
                createIntent.putExtra("Title", getResources().getString(R.string.Scheduler_Add));
                createIntent.putExtra("Active", 1);
                createIntent.putExtra("UseEnd", 1);
                createIntent.putExtra("Hour", cal.get(Calendar.HOUR_OF_DAY));
                createIntent.putExtra("Minute", cal.get(Calendar.MINUTE));
                createIntent.putExtra("endHour", cal.get(Calendar.HOUR_OF_DAY));
                createIntent.putExtra("endMinute", cal.get(Calendar.MINUTE));
                createIntent.putExtra("Repeat", 127);
                createIntent.putExtra("Profile", profile);

                startActivityForResult(createIntent, 1);
                return true;
            }
            case 2:
                // The timer needs at least two profiles; with fewer, only a warning dialog appears
                // and nothing is started.
                if (profiles.profiles.size() < 2) {
                    final AlertDialog.Builder alert =
                        new AlertDialog.Builder(ProfileActivity.this);
                    alert.setTitle(R.string.timed_title);
                    alert.setIcon(R.drawable.ico_w_timed);
                    alert.setMessage(R.string.prof_warning);

                    alert.setPositiveButton(R.string.common_ok, null);

                    alert.show();
                } else {
                    final Intent refreshIntent =
                        new Intent(ProfileActivity.this, TimedActivity.class);
                    refreshIntent.putExtra("profile", profile);
                    startActivityForResult(refreshIntent, 111);
                }
                return true;
            case 3:
                showRenameDialog(profile);
                return true;
            // Schedule entries naming the profile are removed before the profile itself is
            // removed. If none remain, the current profile is cleared and the screen closes. If
            // the deleted profile was the current one, the first remaining profile is applied so
            // that a current profile still exists.
            case 4:
                final ProfileScheduler sc = new ProfileScheduler(ProfileActivity.this);
                sc.unpack();
                sc.removeByName(profile);
                profiles.removeProfile(profile);
                profiles.loadProfileArrays();
                if (profiles.profiles.size() < 1) {
                    profiles.setCurrentProfile("");
                    finish();
                } else {
                    if (profile.equals(profiles.getCurrentProfile())) {
                        profiles.applyProfileAt(0);
                    }
                }
                listView.invalidateViews();
                return true;
            default:
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
        final ContextMenu.ContextMenuInfo menuInfo) {
        // The item ids 0 to 4 added here are the cases handled in onContextItemSelected, so the
        // two must change together.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.common_action);
        menu.add(0, 0, 0, R.string.Shortcut_Create);
        menu.add(0, 1, 0, R.string.Scheduler_Add);
        menu.add(0, 2, 0, R.string.timed_timer);
        menu.add(0, 3, 0, R.string.common_rename);
        menu.add(0, 4, 0, R.string.common_delete);
    }

    /**
     * Reads the static ProfileStore for names and levels. It caches the bar drawables, the stream
     * maxima and the current profile name at construction, so a new adapter is needed when any of
     * these change.
     */
    private static class ProfileAdapter extends BaseAdapter {

        static class ViewHolder {
            TextView label;
            ImageView icon;
            ImageView barView0;
            ImageView barView1;
            ImageView barView2;
            ImageView barView3;
            ImageView barView4;
            ImageView barView5;
        }

        private LayoutInflater inflater;

        private Drawable[] barDrawables;

        private int[] maxVolumes;

        private String currentProfile = "";

        private Bitmap dragIcon;

        public String getProfileName(final int position) {
            return profiles.profileNames[position];
        }

        /**
         * The profile store must be loaded before this runs, because the current profile name is
         * read first.
         */
        public ProfileAdapter(final Context context) {

            currentProfile = profiles.getCurrentProfile();

            this.barDrawables = new Drawable[8];
            this.maxVolumes = new int[7];
            this.inflater = LayoutInflater.from(context);
            final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
            // The bigbars_style preference is stored as a string and parsed here, so a non-numeric
            // value would throw NumberFormatException. The number selects an entry in arrOThemes,
            // which itself points to a typed array of eight bar images for levels 0 to 7.
            final int theme = Integer.parseInt(settings.getString("bigbars_style", "1"));
            final TypedArray themes = context.getResources().obtainTypedArray(R.array.arrOThemes);
            final TypedArray imageTheme =
                context.getResources().obtainTypedArray(themes.getResourceId(theme, 0));
            dragIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icdrag);
            this.barDrawables[0] = imageTheme.getDrawable(0);
            this.barDrawables[1] = imageTheme.getDrawable(1);
            this.barDrawables[2] = imageTheme.getDrawable(2);
            this.barDrawables[3] = imageTheme.getDrawable(3);
            this.barDrawables[4] = imageTheme.getDrawable(4);
            this.barDrawables[5] = imageTheme.getDrawable(5);
            this.barDrawables[6] = imageTheme.getDrawable(6);
            this.barDrawables[7] = imageTheme.getDrawable(7);
            final AudioManager mAudioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.maxVolumes[0] = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_RING);
            this.maxVolumes[1] = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            this.maxVolumes[2] = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            this.maxVolumes[3] = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_ALARM);
            this.maxVolumes[4] = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            this.maxVolumes[5] = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // stream 6 is the Bluetooth SCO stream
            this.maxVolumes[6] = mAudioManager
                .getStreamMaxVolume(6);
            // Both typed arrays are recycled only after all the drawables have been read from
            // them.
            themes.recycle();
            imageTheme.recycle();
        }

        /**
         * Maps a stream level from 0 to maxLevel onto drawable indexes 0 to 7. With a maximum of
         * 15 and a level of 8: 7/15*8 = 3.73, plus 0.6 gives 4.33, so index 4. With a maximum of 5
         * and a level of 3: 4.2 truncates to 4. If maxLevel is 0, a level of 0 gives NaN, which
         * casts to 0, and a positive level gives Infinity, which is clamped to 7.
         */
        static int scaleBarLevel(final int maxLevel, final int level) {
            int newLevel;

            // + 0.6 to ensure rounding up instead of down when needed
            if (maxLevel > 7) {
                newLevel = (int) ((7f / maxLevel * level) + 0.6f);
            } else {
                newLevel = (int) (7f / maxLevel * level);
            }
            // The clamp keeps out-of-range stored levels from indexing outside the eight
            // drawables.
            if (newLevel < 0) {
                return 0;
            } else if (newLevel > 7) {
                return 7;
            } else {
                return newLevel;
            }
        }

        @Override
        public int getCount() {
            // The row count follows the profileNames array, so the store's arrays must be reloaded
            // after every change before the list is redrawn.
            return ProfileActivity.profiles.profileNames.length;
        }

        @Override
        public Object getItem(final int position) {
            // Returns the position itself rather than a profile; callers look up the store arrays
            // by this number.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            // The id equals the position, and onItemClick depends on this when it applies a
            // profile.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);

                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                holder.barView0 = (ImageView) convertView.findViewById(R.id.bar00);
                holder.barView1 = (ImageView) convertView.findViewById(R.id.bar01);
                holder.barView2 = (ImageView) convertView.findViewById(R.id.bar02);
                holder.barView3 = (ImageView) convertView.findViewById(R.id.bar03);
                holder.barView4 = (ImageView) convertView.findViewById(R.id.bar04);
                holder.barView5 = (ImageView) convertView.findViewById(R.id.bar05);

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageViews.
                holder = (ViewHolder) convertView.getTag();
            }
            final int nPurple = 1;
            // On Android P and later, the alarm and voice-call maxima are reduced by 1 before
            // scaling. For example, with an alarm maximum of 7 and a stored level of 6,
            // scaleBarLevel(6, 6) returns 7, a full bar.
            final int sdkAdjust = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? nPurple : 0;

            // Bind the data efficiently with the holder.
            holder.label.setText(profiles.profileNames[position]);
            // The profile currently in effect is drawn green; all others are light gray.
            holder.label
                .setTextColor(currentProfile.equals(profiles.profileNames[position]) ? Color.GREEN
                    : Color.LTGRAY);
            holder.icon.setImageBitmap(dragIcon);
            holder.barView0.setImageDrawable(this.barDrawables[scaleBarLevel(this.maxVolumes[0],
                profiles.ringVolumes[position])]);

            holder.barView1.setImageDrawable(this.barDrawables[scaleBarLevel(this.maxVolumes[1],
                profiles.notificationVolumes[position])]);

            holder.barView2.setImageDrawable(this.barDrawables[scaleBarLevel(this.maxVolumes[2],
                profiles.musicVolumes[position])]);

            holder.barView3.setImageDrawable(
                this.barDrawables[scaleBarLevel(this.maxVolumes[3] - sdkAdjust,
                    profiles.alarmVolumes[position])]);

            holder.barView4.setImageDrawable(
                this.barDrawables[scaleBarLevel(this.maxVolumes[4] - (sdkAdjust),
                    profiles.voiceVolumes[position])]);

            holder.barView5.setImageDrawable(this.barDrawables[scaleBarLevel(this.maxVolumes[5],
                profiles.systemVolumes[position])]);

            return convertView;
        }

    }

    // Handle the close button
    public void closeActivity(final View view) {
        // The close button behaves like back: it shows a loaded ad, which then finishes the
        // activity, or else it finishes at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }
}
