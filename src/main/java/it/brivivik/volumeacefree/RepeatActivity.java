/*
 * Edits one schedule entry. onCreate loads the start and end times, end-time flag, repeat days and
 * profile name from the launching intent's extras into fields. The start-time, end-time, weekday
 * and profile dialogs change those fields, and refreshDisplay redraws every button from them.
 * adjustEndTime runs after each time change and again before saving, so the end time agrees with
 * the end-time flag. closeOK first runs two ProfileScheduler checks against the other entries, and
 * only when both pass does it return the fields under the same extra keys it read; closeCancel
 * returns RESULT_CANCELED with no extras.
 */
package it.brivivik.volumeacefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RepeatActivity extends Activity{
	/**
	 * Weekday selection that the multi-choice dialog writes into directly, one index per dialog
	 * row (0 is Monday through 6 Sunday, by the order built in onCreateDialog).
	 */
	private DayMask repeatDays;
	private ProfileStore profiles;
	private Button profileButton;
	private Button startButton;
	private Button endButton;
	private Button repeatButton;
	private ImageButton useEndButton;
	private String[] profileNames;
	/**
	 * Entry position received in the intent (the list screen sends -1 for a new entry); it is
	 * echoed back in the result and passed to both conflict checks.
	 */
	private int editId;
	private int active;
	/**
	 * 0 means the entry has an end time (end button enabled); any other value means start only, as
	 * updateUseEndView shows.
	 */
	private int useEnd;
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	private String profile;
	private SimpleDateFormat timeFormat;
	/**
	 * Single Date reused for formatting; only its hour and minute are overwritten before each
	 * format call.
	 */
	private Date scratchDate=new Date();

	/**
	 * Both picker listeners store the chosen time, then normalise the end before redrawing; in
	 * start-only mode this copies the new start into the end.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener=new TimePickerDialog.OnTimeSetListener() {
        @Override
     public void onTimeSet(TimePicker view, int hour, int minute) {
    	startHour=hour;
    	startMinute=minute;
    	adjustEndTime();
    	refreshDisplay();
    	}
    };
    
    private TimePickerDialog.OnTimeSetListener endTimeListener=new TimePickerDialog.OnTimeSetListener() {
        @Override
     public void onTimeSet(TimePicker view, int hour, int minute) {
    	endHour=hour;
    	endMinute=minute;
    	adjustEndTime();
    	refreshDisplay();
    	}
    };
    
    // With an end time, start and end must differ; without one, the end follows the start.
    private void adjustEndTime() {
    	// Example: end time in use, start and end both 23:59; endMinute becomes 60, so it wraps to
    	// 0, endHour becomes 24 and wraps to 0, giving 00:00.
    	if (useEnd==0){
    		if (startHour==endHour && startMinute==endMinute) {
    			endMinute++;
    			if (endMinute>59) {
    				endMinute=0;
    				endHour++;
    				if (endHour>23) {endHour=0;}
    			}
    		}
    	} else {
    		endHour=startHour;
    		endMinute=startMinute;
    	}
    }
    
    /**
     * Each tick writes straight into repeatDays at the row index, so the mask changes as the user
     * clicks; the OK button only redraws.
     */
    public class DowListener implements DialogInterface.OnMultiChoiceClickListener{

    	@Override
    	public void onClick(DialogInterface arg0, int arg1, boolean arg2) {
    		repeatDays.setDay(arg1, arg2);
    	}
    	
    }
    
    /**
     * showDialog ids: 0 start time, 1 weekdays, 2 profile, 3 end time. Android calls
     * onCreateDialog only the first time an id is shown and reuses that dialog afterwards.
     */
    public void setDow(View wid){
    	showDialog(1);
    }
    
    public void setEndTime(View wid){
    	showDialog(3);
    }
    
    
    public void setProfile(View wid){
    	showDialog(2);
    }
    
    /**
     * arg1 is the tapped row, an index into profileNames as loaded in onCreate.
     */
    public class ProfileListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			profile=profileNames[arg1];
			refreshDisplay();
		}
    	
    }
    
    /**
     * With 0 the end button is enabled and white and the start label reads as a start time;
     * otherwise the end button is disabled and grey and the start label uses the generic time
     * string.
     */
    private void updateUseEndView(int useend) {
    	
    	TextView ephase=(TextView)findViewById(R.id.endTextView);
    	TextView sphase=(TextView)findViewById(R.id.startTextView);
		int tid = 0;
		if(useend==0) {
			useEndButton.setImageDrawable(this.getResources().getDrawable(R.drawable.rightarrow_on));
			endButton.setClickable(true);
			endButton.setEnabled(true);
			ephase.setTextColor(Color.WHITE);
			tid=R.string.Scheduler_StartTime;
		} else {
			useEndButton.setImageDrawable(this.getResources().getDrawable(R.drawable.rightarrow_off));
			endButton.setClickable(false);
			endButton.setEnabled(false);
			ephase.setTextColor(Color.GRAY);
			tid=R.string.common_time;
		}
		sphase.setText(getString(tid));
    }
    
    private void refreshDisplay() {
    	
    	String endphasetitle = getString(R.string.Scheduler_EndTime);
    	// Times as minutes since midnight. Example: start 22:00 gives 1320, end 06:00 gives 360;
    	// since 1320 > 360 the end label gets " (+24h)". Equal times get no suffix.
    	int startSlot=(startHour*60)+startMinute;
    	int endSlot=(endHour*60)+endMinute;
    	TextView ephase=(TextView)findViewById(R.id.endTextView);
    	if(startSlot>endSlot) {
    		endphasetitle=endphasetitle + " (+24h)";
    	}
    	ephase.setText(endphasetitle);
    	scratchDate.setHours(startHour);
    	scratchDate.setMinutes(startMinute);
    	startButton.setText(timeFormat.format(scratchDate));
    	scratchDate.setHours(endHour);
    	scratchDate.setMinutes(endMinute);
    	endButton.setText(timeFormat.format(scratchDate));	
    	// Weekday summary and profile name come straight from the current fields.
    	repeatButton.setText(repeatDays.describe(this,true));	
    	profileButton.setText(profile);
    	// Called last so the end button's state and the labels follow useEnd on every redraw.
    	updateUseEndView(useEnd);
    }
    
    public void setTime(View wid) {
    	showDialog(0);
    }
    
    /**
     * Turning the end time on (1 to 0) calls adjustEndTime, which moves the end one minute past
     * the start if they are equal. Turning it off only changes the view; the end is copied from
     * the start at the next adjustEndTime.
     */
    public void setUseEnd(View wid) {
    	int uscode=0;
    	if(useEnd==0) {
    		uscode=1;
    		useEnd=uscode;
    		updateUseEndView(uscode);
    	} else {
    		uscode=0;
    		useEnd=uscode;
    		updateUseEndView(uscode);
    		adjustEndTime();
    		refreshDisplay();
    	}
    }
        
    @Override
    protected Dialog onCreateDialog(int id) {        
    	boolean is24h;
    	
    	switch (id) {
    		case 0:
    			is24h = DateFormat.is24HourFormat(this);
    			return new TimePickerDialog(this, R.style.TimePickerTheme, startTimeListener, startHour, startMinute, is24h);
    		case 1:
    			AlertDialog.Builder alert=new AlertDialog.Builder(this);
    			// getWeekdays is indexed by Calendar constants (1 is Sunday, 7 is Saturday, index
    			// 0 unused); this reorders it to put Monday first and Sunday last.
    			String[] dvalues=new DateFormatSymbols().getWeekdays();
    			String[] dows=new String[7];
    			dows[0]=dvalues[2];
    			dows[1]=dvalues[3];
    			dows[2]=dvalues[4];
    			dows[3]=dvalues[5];
    			dows[4]=dvalues[6];
    			dows[5]=dvalues[7];
    			dows[6]=dvalues[1];
    			AlertDialog downlg;
    			// Initial check states come from repeatDays.toArray().
    			downlg=alert.setTitle(R.string.Scheduler_set_repeat).setMultiChoiceItems(dows, repeatDays.toArray(), new DowListener()).setPositiveButton(R.string.common_ok, new OkListener()).create();
    			return downlg;
    		case 2:
    			alert=new AlertDialog.Builder(this);
    			AlertDialog prolg;
    			prolg=alert.setTitle(R.string.profiles_select).setItems(profileNames, new ProfileListener()).create();
    			return prolg;
    		case 3:
    			is24h = DateFormat.is24HourFormat(this);
    			return new TimePickerDialog(this, R.style.TimePickerTheme, endTimeListener, endHour, endMinute, is24h);    			
    		default:
    			return null;
    	}
    }
    
   public class OkListener implements android.content.DialogInterface.OnClickListener{


		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			if(arg1==Dialog.BUTTON_POSITIVE) {
				refreshDisplay();
			}
			
		}
    	   
    }
    
    public void closeOK(View wid) {
    	// Normalise the end first so both checks and the result see, for example, end equal to
    	// start in start-only mode.
    	adjustEndTime();
    	ProfileScheduler psched = new ProfileScheduler(this);
    	// Two checks run in turn. overlaps shows a warning layout; otherwise describeConflict
    	// returns text, and a non-empty result is inserted into the overlap warning. The activity
    	// stays open in both cases.
    	boolean overlaps=psched.overlaps(editId, startHour, startMinute, endHour, endMinute, repeatDays.getBits(),useEnd);
    	if(overlaps==true) {
    		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View lview=inflater.inflate(R.layout.too_close_warning, null, false);
			alertbox.setTitle(getString(R.string.lock_noticetitle));
			alertbox.setView(lview);
			alertbox.setPositiveButton(getString(R.string.common_ok), null);
			alertbox.show();
    	} else {
    	// Times passed as minutes since midnight, for example 8:30 becomes 510.
    	String conflightId=psched.describeConflict(editId, (startHour*60)+startMinute, (endHour*60)+endMinute, repeatDays.getBits(),useEnd);
    	if(conflightId!="" && conflightId.equals("")==false) {
    		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle(getString(R.string.lock_noticetitle));
			alertbox.setMessage(getString(R.string.Scheduler_OverlapWarning,conflightId));
			alertbox.setPositiveButton(getString(R.string.common_ok), null);
			alertbox.show();
    	} else {
	    	// Same extra keys as onCreate reads, so SchedulerActivity.onActivityResult can read
	    	// them back.
	    	Intent ok = new Intent();
	    	ok.putExtra("Edit_ID", editId);
	    	ok.putExtra("Active", active);
	    	ok.putExtra("UseEnd", useEnd);
	    	ok.putExtra("Hour", startHour);
			ok.putExtra("Minute", startMinute);
			ok.putExtra("endHour", endHour);
			ok.putExtra("endMinute", endMinute);
			ok.putExtra("Repeat", repeatDays.getBits());
			ok.putExtra("Profile", profile);    	
	    	setResult(Activity.RESULT_OK,ok);
	    	finish();
    	} }	
    }
    
    /**
     * The intent carries no extras, so the caller's edit branch reads Edit_ID as its default -1
     * and ignores the result.
     */
    public void closeCancel(View wid) {
    	Intent cancel = new Intent();
    	setResult(Activity.RESULT_CANCELED,cancel);
    	finish();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.repeat);
	     Intent i = getIntent();
	     Bundle b=i.getExtras();
	     // finish() only requests closing; the rest of onCreate still runs.
	     if(b!=null) {
	    	 setTitle(b.getString("Title"));
	    	 editId=b.getInt("Edit_ID");
	    	 active=b.getInt("Active");
	    	 useEnd=b.getInt("UseEnd");
	    	 startHour=b.getInt("Hour");
	    	 startMinute=b.getInt("Minute");
	    	 endHour=b.getInt("endHour");
	    	 endMinute=b.getInt("endMinute");
	    	 repeatDays=new DayMask(b.getInt("Repeat"));
	    	 profile=b.getString("Profile");
	    	 // Normalise the incoming times; for a new entry (UseEnd 1) this copies the start into
	    	 // the end.
	    	 adjustEndTime();
	     } else {
	    	 finish();
	     }
	     profiles=new ProfileStore(this);
	     profileNames=profiles.getProfileNames();
	     profileButton=(Button) findViewById(R.id.repeatProfile);
	     startButton=(Button) findViewById(R.id.timeStart);
	     endButton=(Button) findViewById(R.id.timeEnd);
	     repeatButton=(Button) findViewById(R.id.repeatButton);
	     useEndButton=(ImageButton) findViewById(R.id.butSetUseEnd);
	     // An empty profile, as sent for a new entry, defaults to the first stored profile name.
	     if(profile.equals("")) {
	    	 profile=profileNames[0];
	     }
	     // Follows the system 12/24-hour setting; "hh:mm aa" renders 21:05 as 09:05 PM.
	     if(DateFormat.is24HourFormat(this)==false) {
	    	 timeFormat=new SimpleDateFormat("hh:mm aa");
	     } else {
	    	 timeFormat=new SimpleDateFormat("HH:mm");
	     }
	     refreshDisplay();	     
	}
	
}
