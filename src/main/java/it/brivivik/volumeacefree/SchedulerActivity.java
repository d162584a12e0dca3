/*
 * Lists the stored schedule entries and lets the user toggle, add, edit, delete and sort them. The
 * entries sit in parallel arrays of a static ProfileScheduler that the static list adapter also
 * reads. Adding launches RepeatActivity with request code 2 and editing launches it with request
 * code 1; onActivityResult writes the returned extras back into the store. The store's change
 * listener builds the list on the first entries and redraws it afterwards, and onPause reschedules
 * alarms. Closing or pressing back shows a loaded interstitial ad, whose close callback finishes
 * the activity.
 */
package it.brivivik.volumeacefree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SchedulerActivity extends ListActivity{
	/**
	 * Static so the static ScheduleAdapter can read it; replaced in each onCreate.
	 */
	public static ProfileScheduler scheduleStore;
	protected ListView listView;
	/**
	 * Overwritten by the adapter for each row it draws.
	 */
	public static DayMask currentRepeat;
	private InterstitialAd interstitialAd;
	
	/**
	 * onAdClosed calls finish(), so showing the ad is how closeActivity and onBackPressed end the
	 * screen when an ad is loaded.
	 */
	private void setupInterstitial() {
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequ = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequ);
        interstitialAd.setAdListener(new AdListener() {
        	@Override
        	public void onAdClosed() {
        		finish();
        	}

        	@Override
        	public void onAdFailedToLoad(LoadAdError error) {
        	}

        	@Override
        	public void onAdImpression() {
        	}

        	@Override
        	public void onAdLeftApplication() {
        	}

        	@Override
        	public void onAdLoaded() {
        	}

        	@Override
        	public void onAdOpened() {
        	}
        });
	}
	
	/**
	 * Called by the store with the current entry count.
	 */
	public interface ScheduleChangeListener{
		void onChanged(int entries);
	}
	
	/**
	 * A row tap flips enabled: 1 becomes 0, and any other value becomes 1. The entry is rewritten
	 * with all its other fields unchanged.
	 */
	private void setupListView() {
		listView=getListView();
		listView.setItemsCanFocus(false);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av,View v,int position,long id) {
				int newActive;
				if(scheduleStore.enabled[position]==1) {
					newActive=0;
				} else {
					newActive=1;
				}
				scheduleStore.updateEntry(position, newActive, scheduleStore.noEnd[position], scheduleStore.startHours[position], scheduleStore.startMinutes[position], scheduleStore.endHours[position], scheduleStore.endMinutes[position], scheduleStore.days[position], scheduleStore.profileNames[position]);
			}
		});
		setListAdapter(new ScheduleAdapter(this));
	}
	
	/**
	 * Edit_ID -1 marks a new entry. UseEnd 1 means start only, and start and end are both set to
	 * the current time. Repeat 127 sets the seven low bits, and an empty profile lets
	 * RepeatActivity pick the first profile.
	 */
	public void addSchedule(View view) {
		Calendar cld = Calendar.getInstance();
		Context ctx = this;
		Intent parms = new Intent(ctx,RepeatActivity.class);
		String editTitle = getResources().getString(R.string.Scheduler_Add);
		parms.putExtra("Title", editTitle);
		parms.putExtra("Edit_ID", -1);
		parms.putExtra("Active", 1);
		parms.putExtra("UseEnd", 1);
		parms.putExtra("Hour", cld.get(Calendar.HOUR_OF_DAY));
		parms.putExtra("Minute", cld.get(Calendar.MINUTE));
		parms.putExtra("endHour", cld.get(Calendar.HOUR_OF_DAY));
		parms.putExtra("endMinute", cld.get(Calendar.MINUTE));
		parms.putExtra("Repeat", 127);
		parms.putExtra("Profile", "");
		startActivityForResult(parms,2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fresh store is created and unpacked each time the screen is created.
		scheduleStore = new ProfileScheduler(this);
		scheduleStore.unpack();
		currentRepeat= new DayMask(0);
		setContentView(R.layout.schedulerlistview);
		// The list is built only when entries exist; otherwise the listener builds it when the
		// first entries arrive.
		if (scheduleStore.size() > 0) {
			setupListView();
		}
		scheduleStore.setListener(new ScheduleChangeListener() {
					public void onChanged(int entries) {
						if (listView==null && entries > 0) {
							setupListView();
						} else {
							listView.invalidateViews();
						}
					}
				});
		updateSortButton(false);
		setupInterstitial();
	}
	
	/**
	 * The sort button is visible only with two or more entries and dispTemp false. sortList passes
	 * true to hide it right after sorting.
	 */
	public void updateSortButton(boolean dispTemp) {
		ImageButton sortit = (ImageButton) findViewById(R.id.sortList);
		int vis = View.GONE;
		if(scheduleStore.size()>1 && dispTemp==false) {
			vis=View.VISIBLE;
		}
		sortit.setVisibility(vis);
	}
	
	public void closeActivity(View view) {
		if(interstitialAd.isLoaded()==true) {
			interstitialAd.show();			
		} else {
			finish();
		}		
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if(data!=null) {
			int pos;
			switch (reqCode) {
			case 1:
				// The cancel result has no extras, so this reads -1 and returns. Any result with
				// an Edit_ID is applied whatever resCode says.
				pos=data.getIntExtra("Edit_ID", -1);
				if(pos==-1) {return;}
				// Missing extras fall back to these defaults.
				scheduleStore.updateEntry(pos, data.getIntExtra("Active", 0), data.getIntExtra("UseEnd", 1),
						data.getIntExtra("Hour", 0), data.getIntExtra("Minute", 0), data.getIntExtra("endHour", 0), data.getIntExtra("endMinute", 0),data.getIntExtra("Repeat", 0), data.getStringExtra("Profile"));
				break;
			case 2:
				// New entries are added only on RESULT_OK.
				if(resCode==Activity.RESULT_OK) {
					scheduleStore.addEntry(data.getIntExtra("Active", 0), data.getIntExtra("UseEnd", 1), data.getIntExtra("Hour", 0), data.getIntExtra("Minute", 0), data.getIntExtra("endHour", 0), data.getIntExtra("endMinute", 0), data.getIntExtra("Repeat", 0), data.getStringExtra("Profile"));
				} else {
					return;
				}
				break;
			default:
				return;
			}
			updateSortButton(false);
		}
	}

	
    @Override
    public void onBackPressed() {
    	if(interstitialAd.isLoaded()==true) {
			interstitialAd.show();			
		} else {
    		super.onBackPressed();
		}		
    } 

	/**
	 * Item ids 0 (edit) and 1 (delete) match onCreateContextMenu; aminfo.position indexes the
	 * store's parallel arrays.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo aminfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			Context ctx = this;
			Intent parms = new Intent(ctx,RepeatActivity.class);
			String editTitle = getResources().getString(R.string.Scheduler_Edit);
			parms.putExtra("Title", editTitle);
			// The list position doubles as the Edit_ID that onActivityResult passes to
			// updateEntry.
			parms.putExtra("Edit_ID", aminfo.position);
			parms.putExtra("Active", scheduleStore.enabled[aminfo.position]);
			parms.putExtra("UseEnd", scheduleStore.noEnd[aminfo.position]);
			parms.putExtra("Hour", scheduleStore.startHours[aminfo.position]);
			parms.putExtra("Minute", scheduleStore.startMinutes[aminfo.position]);
			parms.putExtra("endHour", scheduleStore.endHours[aminfo.position]);
			parms.putExtra("endMinute", scheduleStore.endMinutes[aminfo.position]);
			parms.putExtra("Repeat", scheduleStore.days[aminfo.position]);
			parms.putExtra("Profile", scheduleStore.profileNames[aminfo.position]);
			startActivityForResult(parms,1);
			break;
		case 1:
			scheduleStore.removeAt(aminfo.position);
			updateSortButton(false);
			break;
		}
		return true;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.common_action);
		menu.add(0, 0, 0, R.string.common_edit);	
		menu.add(0, 1, 0, R.string.common_delete);
	}


	/**
	 * Sorting reorders the store in place, then the visible rows are redrawn from it.
	 */
	public void sortList(View but) {
		if(scheduleStore.size()>0) {
			scheduleStore.sortEntries();
			updateSortButton(true);
			listView.invalidateViews();
		}
	}
	
	/**
	 * Alarms are recomputed whenever the screen leaves the foreground, so edits take effect.
	 */
	@Override
	protected void onPause() {
		scheduleStore.reschedule(true);
		super.onPause();
	}

	/**
	 * Rows are built from scheduleStore by position; getItem and getItemId both return the
	 * position itself.
	 */
	private static class ScheduleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private SimpleDateFormat timeFormat;
		private Date startDate = new Date();
		private Date endDate = new Date();
		private Context context;
		
		static class ViewHolder {
			TextView startText;
			TextView endText;
			ImageView separator;
			ImageView toggle;
			TextView profileText;
			TextView repeatText;
		}
		
		public ScheduleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context=context;
			if(DateFormat.is24HourFormat(context)==false) {
				timeFormat=new SimpleDateFormat("hh:mm aa");
			} else {
				timeFormat=new SimpleDateFormat("HH:mm");
			}
		}

		@Override
		public int getCount() {
			return scheduleStore.size();
		}

		@Override
		public Object getItem(int p) {
			return p;
		}

		@Override
		public long getItemId(int p) {
			return p;
		}

		@Override
		public View getView(int p, View convertView, ViewGroup pg) {
			ViewHolder holder;
			// A new row view is inflated only when no recycled view is given, and its child views
			// are cached in the tag.
			if(convertView==null) {
				convertView=inflater.inflate(R.layout.row_scheduler,null);
				holder=new ViewHolder();
				holder.startText=(TextView) convertView.findViewById(R.id.timeButton);
				holder.endText=(TextView) convertView.findViewById(R.id.endTimeButton);
				holder.separator=(ImageView) convertView.findViewById(R.id.separTime);
				holder.toggle=(ImageView) convertView.findViewById(R.id.ToggleOnOff);
				holder.profileText=(TextView) convertView.findViewById(R.id.profileName);
				holder.repeatText=(TextView) convertView.findViewById(R.id.repeatDays);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			currentRepeat=new DayMask(scheduleStore.days[p]);
			startDate.setHours(scheduleStore.startHours[p]);
			startDate.setMinutes(scheduleStore.startMinutes[p]);
			endDate.setHours(scheduleStore.endHours[p]);
			endDate.setMinutes(scheduleStore.endMinutes[p]);
			holder.startText.setText(timeFormat.format(startDate));
			// noEnd 0 shows the end time and separator; otherwise the end text is empty and the
			// separator is hidden, so a 07:00 start-only row shows just the start.
			String endTimeText = (scheduleStore.noEnd[p]==0 ? timeFormat.format(endDate) : "");
			holder.endText.setText(endTimeText);
			int sep = (scheduleStore.noEnd[p]==0 ? View.VISIBLE : View.GONE);
			holder.separator.setVisibility(sep);
			// enabled 1 shows the checked image; any other value shows the unchecked image.
			int tattr=(scheduleStore.enabled[p]==1 ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			holder.toggle.setImageResource(tattr);
			holder.profileText.setText(scheduleStore.profileNames[p]);
			holder.repeatText.setText(currentRepeat.describe(context,true));
			return convertView;
		}
	}
	
}
