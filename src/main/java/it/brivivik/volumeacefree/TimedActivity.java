/*
 * Lets the user pick another sound profile and a duration, then switches to that profile until a
 * computed end time; when a timer is already running it instead shows that timer so it can be
 * cancelled. onCreate chooses between the two layouts using intent extras or the stored
 * timedProfileEnd, fills the fields and starts a redraw loop. Buttons, digit drags and the spinner
 * change minutes and profileName, and updateDisplay turns minutes into four digits and an end
 * time. setTimer applies the profile, stores the timer state in default shared preferences,
 * schedules the restore through TimedProfileManager and finishes, while onPause saves the chosen
 * defaults and refreshes three widget classes.
 */
package it.brivivik.volumeacefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TimedActivity extends Activity {

	private String[] profiles;
	private String profileName;			//profilo selezionato
	private String profileToRestore;	//profilo precedente al timer
	/**
	 * Timer length in minutes, shown as hours and minutes. Every button and drag step keeps it
	 * between minMinutes and maxMinutes.
	 */
	private int minutes=0;
	private int minMinutes=1;			//minuti min possibili 
	/**
	 * 5999 is the largest value the four digits can show: updateDisplay renders it as 99:59.
	 */
	private int maxMinutes=5999;			//minuti max possibili 
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	private TextView unitView;
	private TextView decView;
	private TextView centView;
	private TextView millView;
	private TextView endTimeView;
	private TextView lastDateView;
	private Button profileButton;
	private ArrayAdapter<CharSequence> profileAdapter;
	private Spinner profileSpinner;
	private boolean profileChanged=false;
	public ArrayList<String> profileList = new ArrayList<String>();
	/**
	 * Set by updateDisplay to now plus minutes, so it follows the clock while the screen stays
	 * open. setTimer uses it as the end time.
	 */
	private long endMillis;
	private ProfileStore profileStore;
	private TimedProfileManager timerAlarms;
	private int lastTouchY =0;
	/**
	 * Minutes added or removed per drag step: 1, 10, 60 or 600 depending on the digit touched, and
	 * 0 when no drag is under way.
	 */
	private int dragStep = 0;
	private boolean timerOngoing=false;
	private Handler refreshHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    Bundle extr = null;
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    timerAlarms = new TimedProfileManager();
	    extr = getIntent().getExtras();
	    minutes = settings.getInt("timerDefValue",60);
	    String profDefault = settings.getString("timerDefProfile", "");
	    
		// When the activity is launched without extras and there are fewer than two stored
		// profiles, there is no other profile to switch to, so only the warning is shown.
		if(extr == null && new ProfileStore(this).profiles.size() < 2) {		    	
			showWarningAndFinish();
			return;		
		}
	    else {	 	    	
	    	long profileEnd= 0;
	    	if ( extr != null ){
	    		timerOngoing = extr.getBoolean("onGoing",false);
	    		profileEnd = extr.getLong("profileEnd", 0);
	    		profileName = extr.getString("ntProfile");
	    		profileToRestore = extr.getString("toRestore");
	    		profDefault= extr.getString("profile");
	    	}
	    	else {
	    		// A stored end above 10000 counts as a running timer. TimerReceiver writes 0 there
	    		// when it restores the old profile.
	    		if (settings.getLong("timedProfileEnd", 0) > 10000) {
	    			timerOngoing=true;
	    			profileEnd = settings.getLong("timedProfileEnd", 0);
	    			profileName = settings.getString("timerProfile", "");
		    		profileToRestore = settings.getString("timerPtoRestore", "");
	    		}
	    	}
	    	if (timerOngoing) {
	    		if (profileName==null) profileName="na";
	    		long timeLeft = profileEnd - System.currentTimeMillis();
	    		// Rounds the remaining time up to whole minutes: with 150000 ms left, 150000/60000
	    		// = 2, plus 1 gives 3. With a minute or less left, minutes keeps the stored
	    		// default.
	    		if (timeLeft > 60000L) 
	    			this.minutes = ((int)(timeLeft /60000L))+1;
	    		this.setContentView(R.layout.timedcancel);
	    	} else {    	
		    	super.setContentView(R.layout.timed);	    		    	
		    	((CheckBox) findViewById(R.id.timedcheckBox1)).setChecked(profDefault.equals("") ? false : true);
				profileStore = new ProfileStore(this);
				profileList = profileStore.getProfiles();
				profileToRestore = profileStore.getCurrentProfile();
				String currentProfile = profileStore.getCurrentProfile();
				// The active profile is dropped from the choices because switching to it would
				// change nothing; profileToRestore keeps it for the end of the timer.
				profileList.remove(currentProfile);
				profiles= profileList.toArray(new String[profileList.size()]);
				profileName = profiles[0];
				// A stored default wins only if it is still among the other profiles; otherwise
				// the first one stays selected.
				if ( !profDefault.equals("")) {
					for(int i=0; i< profiles.length;++i)
						if (profiles[i].equals(profDefault)){
				    		profileName=profiles[i];
				    		break;
				    	}
				}
				else {
					if (profiles.length > 0 && currentProfile.equals(profiles[0]) && profiles.length > 1)
						profileName= profiles[1];
				}
				profileSpinner=(Spinner)findViewById(R.id.spinner1); 
				profileSpinner.setOnItemSelectedListener(new ProfileSpinnerListener());
				profileAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, profiles);
				profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				profileSpinner.setAdapter(profileAdapter);
				int spinnerPosition = profileAdapter.getPosition(profileName);
				// Selecting the entry that profileName already holds means ProfileSpinnerListener
				// sees no difference, so just opening the screen does not set profileChanged.
				profileSpinner.setSelection(spinnerPosition);
	    	}	    	
	    }
	    
	    unitView = (TextView) findViewById(R.id.valueUnit);
	    decView = (TextView) findViewById(R.id.valueDec);
	    centView = (TextView) findViewById(R.id.valueCent);
	    millView = (TextView) findViewById(R.id.valueMill);
	    endTimeView = (TextView) findViewById(R.id.timeend);
	    lastDateView = (TextView) findViewById(R.id.timelastdate);
	    ((TextView) findViewById(R.id.timelastuntil)).setText(getString(R.string.timed_lastdescript, profileToRestore));
	    boolean is24h = DateFormat.is24HourFormat(this);
	    timeFormat = is24h? new SimpleDateFormat("HH:mm",Locale.getDefault()) : new SimpleDateFormat("hh:mm a",Locale.getDefault());
	    dateFormat = new SimpleDateFormat("(dd MMM yyyy)",Locale.getDefault());
	    updateDisplay();
	    Intent intent = new Intent();
	    // closeParent tells the caller whether it should close too, and it is true only when this
	    // screen shows a running timer. setTimer replaces this result with RESULT_OK.
	    if (timerOngoing)
	    	intent.putExtra("closeParent", true);
	    else
	    	intent.putExtra("closeParent", false);
	    setResult(RESULT_CANCELED, intent);
	    bindStepTouchListeners(); // touching a digit selects the step used when dragging
	    // Redraws every five seconds so the end time keeps moving with the clock while minutes
	    // stays the same.
	    refreshHandler.post(new Runnable() {
			@Override
			public void run() {
				updateDisplay();
				refreshHandler.postDelayed(this, 5000L);
			}
	    });
	    	    
    }

	/**
	 * Clears only the seconds field of the local calendar time, so 10:42:37 becomes 10:42:00 and
	 * the timer ends on a minute boundary.
	 */
	private long roundToMinute(long millis) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(millis);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
	}

	/**
	 * Each digit reacts only to ACTION_DOWN and returns true, recording the step that
	 * dispatchTouchEvent reads during the drag. The steps 1, 10, 60 and 600 match the minute,
	 * ten-minute, hour and ten-hour digits.
	 */
	private void bindStepTouchListeners() {
		LinearLayout unitLayout = (LinearLayout) findViewById(R.id.layoutUnit);
		unitLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() != MotionEvent.ACTION_DOWN) return false;
				dragStep = 1;
				view.performClick();
				return true;
			}
		});
		LinearLayout decLayout = (LinearLayout) findViewById(R.id.layoutDec);
		decLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() != MotionEvent.ACTION_DOWN) return false;
				dragStep = 10;
				view.performClick();
				return true;
			}
		});
		LinearLayout centLayout = (LinearLayout) findViewById(R.id.layoutCent);
		centLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() != MotionEvent.ACTION_DOWN) return false;
				dragStep = 60;
				view.performClick();
				return true;
			}
		});
		LinearLayout millLayout = (LinearLayout) findViewById(R.id.layoutMill);
		millLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() != MotionEvent.ACTION_DOWN) return false;
				dragStep = 600;
				view.performClick();
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		int action = me.getAction();
		int Y = (int) me.getY();
		switch (action) {
		case MotionEvent.ACTION_UP:
			// Lifting the finger ends the drag, so later moves change nothing until a digit is
			// touched again.
			dragStep = 0;
			break;
		case MotionEvent.ACTION_MOVE : 
			// A positive delta means the finger moved up, which adds time. lastTouchY moves only
			// when a step is applied, so slow moves add up: with dragStep 60 and minutes 30, a
			// 51-pixel upward move gives 90.
			int delta=lastTouchY - Y;
			if ((dragStep > 0) && (Math.abs(delta) > 50)) {
				if (delta > 0)
					if (minutes + dragStep <= maxMinutes) 
						minutes+=dragStep;
					else minutes= maxMinutes;
				else 
					if (minutes - dragStep >= minMinutes)
						minutes-=dragStep;
					else minutes= minMinutes;
				lastTouchY = Y;
				updateDisplay();
				profileChanged=true;
				// The event is consumed so the views under the finger do not also react to the
				// step.
				return true;			
			}
			break;
		case MotionEvent.ACTION_DOWN:
			lastTouchY = Y;
			break;
		}
		return super.dispatchTouchEvent(me);

	}
	
	@Override
	protected void onPause() {
		// Writes only after a change by the user; otherwise the stored defaults are left as they
		// are.
		if (profileChanged) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("timerDefProfile", ((CheckBox) this.findViewById(R.id.timedcheckBox1)).isChecked()==true ? profileName :"");
			editor.putInt("timerDefValue", minutes);
			editor.apply();
			// The same intent is sent to each widget class by explicit component, and bWidget
			// refreshes on any broadcast it receives.
			Intent widgetOnPause = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");
			widgetOnPause.setClass(this, bWidget.class);
		    this.sendBroadcast(widgetOnPause);
			widgetOnPause.setClass(this, mWidget.class);
		    this.sendBroadcast(widgetOnPause);
		    widgetOnPause.setClass(this, sWidget.class);
		    this.sendBroadcast(widgetOnPause);
		}
		super.onPause();
	}
	
	
	@Override
	protected void onStop() {	   
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ends the five-second redraw started in onCreate.
		refreshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
		
	/**
	 * Marks a change so that onPause stores the checkbox state even when nothing else changed.
	 */
	public void setDefault(View v) {
		profileChanged = true;
	}

	private void updateDisplay() {
		// Splits minutes into hour and minute digits: 135 gives unit 5, dec 13%6=1, cent 2 and
		// mill 0, shown as 02:15.
		unitView.setText(String.valueOf(minutes%10));
		decView.setText(String.valueOf((minutes / 10)%6));
		centView.setText(String.valueOf((minutes / 60)%10));
		millView.setText(String.valueOf((minutes / 600)%10));
		// minutes*60000 is int arithmetic; at the 5999 maximum it gives 359940000, which is within
		// int range.
		endMillis=System.currentTimeMillis() + minutes*60000;
		endTimeView.setText(timeFormat.format(endMillis));
		// The date is shown only when the end falls on another day.
		lastDateView.setText(DateUtils.isToday(endMillis) ? "" : dateFormat.format(endMillis));		
	}

	public void doIncrement(View v) {
		// Each button adds or removes its step and clamps at the ends of the range: with minutes
		// 30, minus 60 gives minMinutes, which is 1.
		switch (v.getId()) {
		case R.id.buttonPlusMill:
			if (minutes + 600 <= maxMinutes)
				minutes+=600;
			else minutes= maxMinutes;
			break;
		case R.id.buttonPlusCent:
			if (minutes + 60 <= maxMinutes)
				minutes+=60;
			else minutes= maxMinutes;
			break;
		case R.id.buttonPlusDec:
			if (minutes + 10 <= maxMinutes)
				minutes+=10;
			else minutes= maxMinutes;
			break;
		case R.id.buttonPlusUnit:
			if (minutes + 1 <= maxMinutes)
				minutes+=1;
			else minutes= maxMinutes;
			break;
		case R.id.buttonMinusMill:
			if (minutes - 600 >= minMinutes)
				minutes-=600;
			else minutes= minMinutes;
			break;
		case R.id.buttonMinusCent:
			if (minutes - 60 >= minMinutes)
				minutes-=60;
			else minutes= minMinutes;
			break;
		case R.id.buttonMinusDec:
			if (minutes - 10 >= minMinutes)
				minutes-=10;
			else minutes= minMinutes;
			break;
		case R.id.buttonMinusUnit:
			if (minutes - 1 >= minMinutes)
				minutes-=1;
			else minutes= minMinutes;
			break;
		}
		updateDisplay();
		profileChanged=true;
	}
	
	
	public void setProfile(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.profiles_select);
		builder.setItems(profiles, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	profileName = profiles[item];
		    	profileButton.setText(profileName);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	

	public void setTimer(View v) {
		// The end time comes from the last redraw, so it can trail the clock by up to five seconds
		// before the seconds are cleared.
		long setTo= roundToMinute(endMillis);
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
	    // A running timer keeps its profiles and only gets a new end time. Otherwise the active
	    // profile is saved as the temporary one, the chosen profile is applied and the timer keys
	    // are stored.
	    if (timerOngoing == false) {
	    	ProfileStore profileManager = new ProfileStore(this);
	    	profileManager.saveTempProfile(profileManager.getCurrentProfile());
	    	profileManager.applyProfile(profileName);		
	    	editor.putString("timerDefProfile", ((CheckBox) this.findViewById(R.id.timedcheckBox1)).isChecked()==true ? profileName :"");
	    	editor.putInt("timerDefValue", minutes);
	    	editor.putString("timerProfile", profileName);
	    	editor.putString("timerPtoRestore", profileToRestore);
	    }	  
		editor.putLong("timedProfileEnd", setTo);
		// commit writes synchronously, so the stored end time is in place before the restore alarm
		// is scheduled and the screen closes.
		editor.commit();
		timerAlarms.scheduleTimerRestore(this, setTo);
	    timerAlarms.showTimedNotification(this, setTo, profileName, profileToRestore);	    
		setResult(RESULT_OK, new Intent());
		finish();
	}
		
	/**
	 * Reports RESULT_CANCELED with closeParent false, overriding the value set in onCreate, so the
	 * caller stays open after the timer is cancelled.
	 */
	public void timerRemove(View v) {
		Intent intent = new Intent();
		intent.putExtra("closeParent", false);
		setResult(RESULT_CANCELED, intent);
		timerAlarms.cancelTimedProfile(this);
		finish();
	}
	
	public void closeActivity(View v) {
		finish();
	}
	
	public class ProfileSpinnerListener implements AdapterView.OnItemSelectedListener {
	   @Override
	   public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {            
		   String select= parent.getSelectedItem().toString();
           // Only a real change of selection sets profileChanged.
           if (select != null && !profileName.equals(select)) {
        	   profileName = select;
        	   profileChanged=true;
           }
       }
	   @Override
	   public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	/**
	 * The dialog cannot be dismissed with back or an outside tap, so OK is the only way to close
	 * the screen, and the result stays RESULT_CANCELED.
	 */
	private void showWarningAndFinish() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.timed_title);
		builder.setIcon(R.drawable.ico_w_timed);
		builder.setMessage(R.string.prof_warning);
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TimedActivity.this.finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

}
