/*
 * Drives the main screen of an alarm app: a list of stored alarms read through a content cursor, a
 * grid of quick-nap buttons rebuilt from preference slots, a custom-nap dialog, and an options
 * dialog that reads and writes the private SharedPreferences file named by PREFS_NAME. Nap buttons
 * and the custom dialog both end in buildNapAlarm, which adds a one-shot alarm for now plus the
 * chosen minutes, using defaults held in that file. Quick-nap lengths live in keys "qpn0" upward,
 * and buildNaps has to run again after they change, after hideNaps changes, or after the
 * orientation changes. onCreate walks a first-run sequence (about, then options, then warnings)
 * driven by flags in the same file, and intents carrying "fromHome" go straight to a nap. Backup
 * and restore pass the alarms database and the settings to helper classes and report the result
 * with a toast.
 */
package com.av.mac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.av.mac.prefs.Prefs;
import com.av.mac.sdcard.DatabaseAssistant;
import com.av.pickers.IconPicker;
import com.av.pickers.SnoozeLengthPicker;
import com.av.pickers.VolumePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Activity that owns the alarm list, the nap buttons and every dialog below. Most widget fields
 * are reassigned each time their dialog is rebuilt, so they point at the most recent copy of that
 * dialog.
 */
public class MAC extends Activity {
	/******** 	CONTROL VARIABLES 	********/
	public static final boolean	DEBUG_MODE				= false;
	public static final boolean	BETA_MODE				= false;
	public static final boolean 	SD_LOG					= false;
	public static final boolean	LOG_ENABLED					= false;
	/**
	 * Compared in onCreate with the stored "aboutViewed" value, and written back by showAbout.
	 * Raising it makes the about dialog appear once more on the next launch, and re-applies the
	 * model-based fixKeyGuard default.
	 */
	static final int		versionCode						= 45;
	/**
	 * Name of the private preferences file used for nearly every setting here. The ringtone,
	 * vibrate and silent values come from the default shared preferences instead.
	 */
	public static final String PREFS_NAME 					= "MathAlarmClockPrefs";
	public static final long KILL_DATE						= Date.parse("6/20/2010");
	public static final long KILL_DATE_LATE					= Date.parse("6/27/2010");
	/******** END CONTROL VARIABLES 	****/
	
	/**********	CONSTANTS	 **************/
    final static String PREFERENCES = "MathAlarmClock";
    static final String PREF_SHOW_CLOCK = "show_clock";
    static final String PREF_CLOCK_FACE = "face";

    // have a maximum of twelve alarms
    static final int MAX_ALARM_COUNT = 12;
    static final int[] CLOCKS = {R.layout.digital_clock};
    static final int SET_ALARM = 1;    // request code when launching set alarm subactivity
	/**********	END CONSTANTS	****************/
	
	
	/******** GLOBAL / STATE VARIABLES 	********/
    private MenuItem mAddAlarmItem;
    /**
     * Its visible child count is compared with MAX_ALARM_COUNT in onPrepareOptionsMenu to decide
     * whether the add-alarm item is shown.
     */
    private ListView mAlarmsList;
    /**
     * Custom-nap dialog. clickedCustom builds a new one on every call, and onConfigurationChanged
     * checks isShowing to rebuild it after rotation.
     */
    Dialog aDialog;
    private LayoutInflater mFactory;
    private ViewGroup mClockLayout;
    private View mClock = null;
    Button butAlarmVol;
    Button butSnoozeDuration;
    Button butIconPicker;
    static final boolean DEBUG = false;
    Dialog dialogOptions;
    Dialog dialogMP;
    LinearLayout llMusicPicker;
    TextView tvAlarmVol;
    TextView tvSnoozeLength;
    ImageView ivIcon;
    
	TextView tvSample;

    Button okBut;
    Button backupBut;
    Button restoreBut;
    
    RadioButton rbEasy;
    RadioButton rbMedium;
    RadioButton rbHard;
    RadioButton rbExpert;
    
    CheckBox cbMchoice;
    CheckBox cbPCinc;
    CheckBox cbMathDis;
    CheckBox cbMathDisNap;
    CheckBox cbDisInc;
    CheckBox cbMathEasyProbCount;
    CheckBox cbSnoozeFlip;
    CheckBox cbSnoozeShake;
    CheckBox cbSnoozeShakeLight;
    CheckBox cbDockIcon;
    CheckBox cbSnoozeLarge;
    CheckBox cbSnoozeRocker;
    CheckBox cbFixKeyguard;
    CheckBox cbNapCustomHome;
    CheckBox cbMathReg;
    CheckBox cbMathSolve;
    CheckBox cbMathPerc;
    
    Button ringToneBut;
    Spinner phaseIn;
    Spinner sAlarmTimeout;
    Spinner snScount;
    Spinner sHideNaps;
    Spinner sSnoozeQuiet;
    /**
     * Number of "qpn" preference slots that are scanned, filled and cleared. onCreate lowers it to
     * 7 on low-density screens, and values stored in slots above the limit are then ignored but
     * not removed.
     */
    private int maxNapCount 						= 11;
    LinearLayout aboutView;
    Dialog about;
    /**
     * tpLastMinute and tpLastHour hold the time picker's previous values, so onTimeChanged can
     * tell that a field has wrapped around.
     */
    int tpLastMinute;
    int tpLastHour;
    TextView tvFeedback;
    TextView tvEuchre;
    /**
     * Filled by getAllSongs in step with the id array it returns: index i of each refers to the
     * same track.
     */
    static String[] musicNames;
    TimePicker tpCNap;
    TextView tvCNap;
    SeekBar sbCNap;
    CheckBox cbSaveNap;
    CheckBox cbSaveNapHome;
    Spinner sProbCount;
    /**
     * Context handed to the volume, snooze and icon pickers. It is set in onCreate and again
     * before askOptions runs from the menu.
     */
    private Context myContext;
    /**
     * Context for the long-press delete dialog on nap buttons, set at the start of each buildNaps
     * pass.
     */
    Context napC;
    /**
     * Length in minutes of the nap button that was long-pressed. It is read later by the delete
     * confirmation to find the matching slots.
     */
    int curNapId;
    /**
     * Minutes for the custom nap. It is loaded from "customNapLength" when the dialog opens,
     * updated by the time picker or the seek bar, and saved back when OK is pressed.
     */
    int customNapLength;
    int timeMins;
    boolean napHomeFinish			= false;
    /**
     * Ringtone setting from the default preferences, refreshed by getPrefs and handed to
     * Alarms.setAlarm for every nap.
     */
    private String ringtonePreference;
    /**
     * Cursor behind the alarm list adapter. It is opened in onCreate and closed in onDestroy.
     */
    private Cursor mCursor;

	/******** END GLOBAL / STATE VARIABLES 	********/
	
	
	/******** START EVENTS	 *****************/
	/* 
	 * =====================
	 * 	TRIGGERS
	 * =====================
	 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        // The context menu built in bindView uses the alarm id as every item's id, so the id
        // cannot tell the actions apart. The action is therefore chosen by comparing the item
        // title with the string resources.
        final int id = item.getItemId();
        boolean retVal = false;

        if (item.getTitle().equals(getResources().getString(R.string.delete_alarm))) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_alarm))
                .setMessage(getString(R.string.delete_alarm_confirm))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The alarm is removed only when OK is pressed; the id is captured as a
                        // final local so the listener can still read it after this method returns.
                        Alarms.deleteAlarm(MAC.this, id);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            // Reports the item as handled as soon as the confirmation appears, whatever the user
            // later picks.
            retVal = true;
        } else if (item.getTitle().equals(getResources().getString(R.string.skip_next_alarm))) {
            // Skip and don't-skip only flip a flag on the alarm. bindView shows the result as a
            // "skip" prefix and orange text.
            Alarms.setSkipNextAlarm(this, id, true);
            retVal = true;
        } else if (item.getTitle().equals(getResources().getString(R.string.dont_skip_next_alarm))) {
            Alarms.setSkipNextAlarm(this, id, false);
            retVal = true;
        }

        // False lets the platform pass any other context item on to other handlers.
        return retVal;
    }
	/* 
	 * =====================
	 * 	END TRIGGERS
	 * =====================
	 */
    
    
	/* 
	 * =====================
	 * 	LIFECYCLE EVENTS
	 * =====================
	 */
    @Override
    protected void onStart() {
        super.onStart();
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        // Reloads ringtonePreference whenever the activity becomes visible, so a ringtone picked
        // in SettingsActivity is used by the next nap.
        getPrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Ten minutes (600000 ms) before now. Example: "alarmingTime" at 07:00:00 and a resume at
        // 07:04 gives 07:00 >= 06:54, so the activity closes. A missing value reads as 0 and never
        // triggers this.
        long timeNow = System.currentTimeMillis() - 600000;
        long timeWhenAlarmed = settings.getLong("alarmingTime", 0);
        if (!DEBUG_MODE) {
        	if (timeWhenAlarmed >= timeNow){
                try {
    			    Toast toast = Toast.makeText(this, R.string.cheat_warn, Toast.LENGTH_LONG);
    			    ToastMaster.setToast(toast);
        		    toast.show();
            	} catch (Exception e) {
            		System.out.println(e.getMessage());
            	}
        	    // Outside the try block, so the activity closes even when the warning toast cannot
        	    // be shown.
        	    finish();
        	}
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Set before super.onCreate so the theme is in place before any view is created.
        setTheme(android.R.style.Theme_Black_NoTitleBar);
        super.onCreate(icicle);
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);

        // Without a content resolver the alarms cannot be read. The error dialog closes the
        // activity on OK and on cancel, and the return skips all of the setup below.
        if (getContentResolver() == null) {

            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.dberror))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            d.show();
            return;
        }
        
		// A density below 1 (getScreenSize returns 0) leaves room for fewer nap buttons, so only 7
		// slots are used.
		if (getScreenSize() < 1) {
			maxNapCount = 7;
		}

        setContentView(R.layout.alarm_clock);
        mFactory = LayoutInflater.from(this);
        
 	    // Releases any cursor left from earlier. On a first creation mCursor is still null, and
 	    // the empty catch absorbs the exception that close then throws.
 	    try{
	    	mCursor.close();
	   } catch (Exception e){}
 	   mCursor = Alarms.getAlarmsCursor(getContentResolver());
 	   
        mAlarmsList = (ListView) findViewById(R.id.alarms_list);
        AlarmTimeAdapter adapter = new AlarmTimeAdapter(this, mCursor);
        mAlarmsList.setAdapter(adapter);
        mAlarmsList.setVerticalScrollBarEnabled(true);

        // Registers the activity as the list's context-menu creator. Each row's clock also
        // installs its own creator in bindView, and that one builds the delete and skip items.
        mAlarmsList.setOnCreateContextMenuListener(this);

        // Lets the check box and the clock inside each row take focus and clicks of their own
        // instead of the row taking them as a whole.
        mAlarmsList.setItemsCanFocus(true);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Has to run after setContentView, because it looks up the rows bl1 to bl3 in that layout.
        buildNaps();
        
		myContext = this;

 		if (isLandscape()) {
 			compressScreen();
 		}
 		
        // Receives the stored "aboutViewed" before showAbout below overwrites it with versionCode,
        // so the upgrade step still sees the previous value.
        UpgradeManager.handleUpgrades(this, settings.getInt("aboutViewed", 0));
         
        // Each launch shows at most one first-run step: the about dialog when versionCode is newer
        // than the stored value, otherwise the options dialog until it has been saved once, then
        // the task warning, then the keyguard advice. Closing the about dialog continues into the
        // options dialog when needed.
        if (settings.getInt("aboutViewed", 0) < versionCode) {

        	// For a fixed set of device model names, fixKeyGuard is switched on at once, without
        	// asking.
        	if (Build.MODEL.equalsIgnoreCase("T-Mobile G1") || Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G") || Build.MODEL.equalsIgnoreCase("Droid") || (Build.MODEL.equalsIgnoreCase("Nexus One")) || (Build.MODEL.contains("Desire"))) {
		    	SharedPreferences.Editor editor = settings.edit();
	        	editor.putBoolean("fixKeyGuard", true);
	        	editor.commit();
        	}
           showAbout();
        } else if (!settings.getBoolean("optionsViewed", false)){
            // show dialog to set options
            askOptions();
        } else {
        	// The flag is stored straight after the warning is shown, so the warning appears on
        	// one launch only.
        	if (!settings.getBoolean("ATMwarn", false)) {
    			showATMwarn();
    	        SharedPreferences.Editor editor = settings.edit();
    	        editor.putBoolean("ATMwarn", true);
    	        editor.commit();
        	} else if (!settings.getBoolean("checkPhoneModel", false)) {
			    
		       	// The checkPhoneModel flag is set in both branches, so the model check or the
		       	// advice happens just once. The commit after the if saves it either way.
		       	SharedPreferences.Editor editor = settings.edit();
	        	editor.putBoolean("checkPhoneModel", true);
		    	if (Build.MODEL.equalsIgnoreCase("T-Mobile G1") || Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G") || Build.MODEL.equalsIgnoreCase("Droid") || (Build.MODEL.equalsIgnoreCase("Nexus One")) || (Build.MODEL.contains("Desire"))) {
		        	editor.putBoolean("fixKeyGuard", true);
		    	} else {
		    		new AlertDialog.Builder(this).setTitle(R.string.app_label).setMessage(R.string.keyguard_advice).setNeutralButton(android.R.string.ok, null).show();
		    	}
	        	editor.commit();
	        }
        }
        
        // Check if this is being called from a custom nap home screen
		if (getIntent().getBooleanExtra("fromHome", false)) {
        	// A shortcut saved from the options dialog carries -1 and opens the custom dialog. Any
        	// other value t is passed as t+1, because clicked subtracts one. Example: fromHomeTime
        	// 45 gives clicked(46), which gives a 45-minute nap.
        	if (getIntent().getIntExtra("fromHomeTime", -1) < 1) {
        		clickedCustom();
        	} else {
	        	this.clicked(getIntent().getIntExtra("fromHomeTime", -1)+1);
        	}
        }
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
  	  LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
		// Same dispatch as in onCreate for an activity that is already running. The intent is
		// stored first, so the nap dialog's OK and Cancel see it. A fixed-length nap closes the
		// activity at once, while the custom path stays open for its dialog.
		setIntent(intent);
		if (intent.getBooleanExtra("fromHome", false)) {
	        	if (intent.getIntExtra("fromHomeTime", -1) < 1) {
	        		clickedCustom();
	        	} else {
		        	clicked(intent.getIntExtra("fromHomeTime", -1)+1);
		        	finish();
	        	}
	        } 
	}    

    /**
     * Rebuilds the quick-nap buttons from scratch. It reads every "qpn" slot, keeps the positive
     * values, sorts them, adds one button per value plus a final Custom button, and spreads the
     * buttons over three rows.
     */
    private void buildNaps() {
        LinearLayout tmpLL=(LinearLayout)findViewById(R.id.bl1);
        // The rows are emptied first so that repeated calls, after a delete, a save or a rotation,
        // do not stack duplicate buttons.
        tmpLL.removeAllViewsInLayout();
        
        tmpLL=(LinearLayout)findViewById(R.id.bl2);
        tmpLL.removeAllViewsInLayout();

        tmpLL=(LinearLayout)findViewById(R.id.bl3);
        tmpLL.removeAllViewsInLayout();
        
        boolean hideNaps = false;
        TextView napLabel = (TextView)findViewById(R.id.tvNapTitle);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The stored spinner index: 2 hides the naps in every orientation, 1 hides them only in
		// landscape, and 0 always shows them.
		if (settings.getInt("hideNaps", 0) == 2) {
            hideNaps = true;
		} else if ((settings.getInt("hideNaps", 0) == 1) && (this.isLandscape())) {
            hideNaps = true;
        }

		if (hideNaps == true) {
            // Hidden naps only collapse the title. The rows stay empty because they were cleared
            // above and no buttons are added.
            napLabel.setHeight(0);
        } else {
        napLabel.setHeight(24);
        
        int curCount = 0;
        // position of the next button across the three button rows
        int curPos = 0;
        
        List<Integer> list = new ArrayList<Integer>();
        for (curCount = 0; curCount < maxNapCount; curCount++) {
        	// A value of 0 or less, such as the -1 default or a deleted slot, marks an empty slot.
        	if (settings.getInt("qpn" + String.valueOf(curCount), -1)  > 0) {
        		list.add(settings.getInt("qpn" + String.valueOf(curCount), -1));
        	}
        }
        
        // Sorted so the buttons run from shortest to longest, whatever slot holds each value.
        // Example: slots {30, -1, 10} give buttons 10 and 30.
        Collections.sort(list);
        
        napC = this;
        // Runs list.size()+1 times. The final pass, where curCount equals the size, builds the
        // Custom button.
        for (curCount = 0; curCount <= list.size(); curCount++) {
        	boolean goodAdd = false;
        	Button tmpBut = new Button(getBaseContext());
            if (curCount < list.size()) {
	        	tmpBut.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    // The button id is the nap length in minutes (set below), and clicked
	                    // subtracts one, so the extra 1 here makes the nap exactly that length.
	                    clicked(v.getId() + 1);
	                }
	            });	

	        	tmpBut.setOnLongClickListener(new Button.OnLongClickListener() {
	                public boolean onLongClick(View v) {
	                	// Remembers the length of the pressed button. The confirm listener clears
	                	// every slot holding that value, not only the first one.
	                	curNapId = v.getId();
	                	new AlertDialog.Builder(napC)
	                    .setTitle(getString(R.string.delete_nap))
	                    .setMessage(getString(R.string.delete_nap_confirm))
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	// this can be 0 based
	                    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            					// Each matching slot is committed on its own, and buildNaps then
            					// rereads the slots to redraw the rows.
            					for (int x = 0; x < maxNapCount; x++) {
	                    			if (settings.getInt("qpn" + String.valueOf(x), -1) == curNapId) {
    		                        	SharedPreferences.Editor editor = settings.edit();
    		                        	editor.putInt("qpn" + String.valueOf(x), -1);
    		                        	editor.commit();
	                    			}
	                    		}
	        		            	
	        		              buildNaps();
	                            }
	                    })
	                    .setNegativeButton(android.R.string.cancel, null)
	                    .show();
	                	return true;
	                }
	        	});
	        	// Low-density screens get the shorter minutes string so the label fits on the
	        	// 80-pixel button.
	        	if (getScreenSize() < 1) {
	        		tmpBut.setText(String.valueOf(list.get(curCount)) + " " + getResources().getString(R.string.mns));
	        	} else {
	        		tmpBut.setText(String.valueOf(list.get(curCount)) + " " + getResources().getString(R.string.mins));
	        	}
	    		// Nap buttons use their length as the view id, which the click and long-click
	    		// listeners read back with getId.
	    		tmpBut.setId(list.get(curCount));
	    		goodAdd = true;
        	} else {
            	tmpBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	clickedCustom();
                    }
                });	
	    		tmpBut.setText(R.string.custom);
	    		goodAdd = true;
        	}
        	if (goodAdd) {
	        	LinearLayout.LayoutParams lp;
	    		// Fixed width of 80 pixels per button, so a row of four takes 320 pixels.
	    		lp = new LinearLayout.LayoutParams(80, ViewGroup.LayoutParams.WRAP_CONTENT);
	    		tmpBut.setLayoutParams(lp);
	    		
	    		tmpLL = (LinearLayout)findViewById(R.id.bl1);
	    		

	            // Chooses how many buttons go in each row from the total count n, Custom included.
	            // Examples: n=7 gives 4+3, n=5 gives 3+2, n=9 gives 3+3+3, n=10 gives 4+3+3, n=11
	            // gives 4+4+3. With 11 slots at most, n never goes above 12, and every count from
	            // 1 to 12 has a case.
	            switch(list.size()+1)
	            {
		    		case 1:
		    		case 2:
		    		case 3:
		    		case 4:
		    		case 7:
		    		case 8:
		    		case 11:
		    		case 12: if (curPos < 4) {
			    		tmpLL = (LinearLayout)findViewById(R.id.bl1);
			    		} else if (curPos < 8) {
				    		tmpLL = (LinearLayout)findViewById(R.id.bl2);
		    			} else if (curPos < 12){
			    		tmpLL = (LinearLayout)findViewById(R.id.bl3);
		    			}
			    		
			    		break;
		    		
		    		case 5:	
		    		case 6:
		    		case 9: if (curPos < 3) {
		    				tmpLL = (LinearLayout)findViewById(R.id.bl1);
			    		} else if (curPos < 6) {
				    		tmpLL = (LinearLayout)findViewById(R.id.bl2);
		    			} else if (curPos < 12){
		    				tmpLL = (LinearLayout)findViewById(R.id.bl3);
		    			}
			    		break;

		    		case 10: if (curPos < 4) {
			    				tmpLL = (LinearLayout)findViewById(R.id.bl1);
			    		} else if (curPos < 7) {
				    			tmpLL = (LinearLayout)findViewById(R.id.bl2);
		    			} else if (curPos < 12){
		    				tmpLL = (LinearLayout)findViewById(R.id.bl3);
		    			}
			    }
	    		
	        	// Counts the buttons placed so far. The switch above uses it to decide when to
	        	// move on to the next row.
	        	curPos++;
	    		tmpLL.addView(tmpBut);
        	}
        }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       	// Closes the cursor when the activity goes away.
       	mCursor.close();
    }

	/* 
	 * =====================
	 * 	END LIFECYCLE EVENTS
	 * =====================
	 */
	/******** END EVENTS	 *********************/
    
	
	/******** START CALLABLE ACTIONS	*********************/
    protected void inflateClock() {
        if (mClock != null) {
            mClockLayout.removeView(mClock);
        }
        mClockLayout.addView(mClock, 0);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item ids 0 to 3 are the cases in onOptionsItemSelected.
        mAddAlarmItem = menu.add(0, 0, 0, R.string.add_alarm);
        mAddAlarmItem.setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 1, 0, R.string.desk_clock_button_description)
            .setIcon(R.drawable.ic_menu_desk_clock);
        menu.add(0, 2, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 3, 0, R.string.about)
                .setIcon(android.R.drawable.ic_menu_info_details);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        super.onPrepareOptionsMenu(menu);
        // Hides Add once the list shows MAX_ALARM_COUNT rows. It runs each time the menu opens, so
        // the item comes back after a delete.
        mAddAlarmItem.setVisible(mAlarmsList.getChildCount() < MAX_ALARM_COUNT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        switch (item.getItemId()) {
            case 0: {
                Uri uri = Alarms.addAlarm(getContentResolver(), getBaseContext());
                // The Uri from addAlarm has the new row's id in its path segment at index 1, and
                // SetAlarm is opened on that id.
                String segment = uri.getPathSegments().get(1);
                int newId = Integer.parseInt(segment);
                Log.v("In AlarmClock, new alarm id = " + newId);
                Intent intent = new Intent(this, SetAlarm.class);
                intent.putExtra("_id", newId);
                startActivityForResult(intent, SET_ALARM);
                return true;
            }

            case 1:
                startActivity(new Intent(this, DeskClock.class));
                return true;

            case 2:
            	// Resets the picker context before the options dialog is rebuilt.
            	myContext = this;
            	askOptions();
            	return true;

            case 3:
                showAbout();
            	return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Builds a new custom-nap dialog on every call. Depending on screen density and orientation it
     * offers a seek bar alone or a seek bar together with a time picker. OK schedules the nap and
     * can also save it as a quick nap or a home shortcut.
     */
    protected void clickedCustom() {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
    	aDialog = new Dialog(this);
    	// The no-title feature has to be requested before setContentView, or the window raises an
    	// error.
    	aDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	aDialog.setContentView(R.layout.custom_nap);
        if (isLandscape()) {
        	WindowManager.LayoutParams lp = aDialog.getWindow().getAttributes();
        	// In landscape the dialog is narrowed to 360 pixels.
        	lp.width=360;
        	aDialog.getWindow().setAttributes(lp);
        }
    	
    	sbCNap=(SeekBar)aDialog.findViewById(R.id.sbCNap);
    	tvCNap=(TextView)aDialog.findViewById(R.id.tvCNap);
   	 	cbSaveNap = (CheckBox)aDialog.findViewById(R.id.cbSaveNap);
     cbSaveNapHome = (CheckBox)aDialog.findViewById(R.id.cbSaveNapHome);
    	
    	// Progress 0 to 119 maps to (p+1)*2 minutes, so the bar covers 2 to 240 minutes in steps
    	// of 2.
    	sbCNap.setMax(119);

    	
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// The last saved custom length, 2 minutes when none has been stored.
    	customNapLength = settings.getInt("customNapLength", 2);
	    Calendar c1 = Calendar.getInstance();
	    c1.setTimeInMillis(System.currentTimeMillis()); 
	    // End time of a nap of that length starting now, used below to preset the time picker.
	    c1.add(Calendar.MINUTE, customNapLength);
    	if (customNapLength <= 240) {
            // Inverse of the bar's mapping. Example: 45 minutes gives progress 22, which maps back
            // to 46. The bar's listener is attached further down, so this preset does not change
            // the label written next. Lengths above 240 leave the bar at 0.
            sbCNap.setProgress(((customNapLength-1)/2));
    	}
    	
    	tvCNap.setText(getResources().getString(R.string.nap_duration) + ": " + customNapLength + " " + getResources().getString(R.string.mins));
        // The time picker is set up only for medium or higher density in portrait. Otherwise the
        // seek bar alone sets the length, through onStopTrackingTouch.
        if (getScreenSize() > 0 && !isLandscape()) { 
    	tpCNap=(TimePicker)aDialog.findViewById(R.id.tpCNap);
    	tpCNap.setCurrentHour(c1.getTime().getHours());
    	tpCNap.setCurrentMinute(c1.getTime().getMinutes());
    	tpLastHour = c1.getTime().getHours();
    	tpLastMinute = c1.getTime().getMinutes();
    	tpCNap.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

           // Derives customNapLength from the time picked. It first moves the hour when the minute
           // wraps and corrects jumps of twelve hours, then counts the minutes from now until the
           // chosen time.
           public void onTimeChanged(TimePicker view, int myHour, int myMinute) {
        	   // A minute going from 59 to 0 carries into the next hour, and a minute going from 0
        	   // to 59 borrows from the hour before. Hours wrap between 23 and 0.
        	   if (myMinute == 0 && tpLastMinute == 59) {
        		   tpLastMinute = myMinute;
        		   myHour += 1;
        		   if (myHour == 24) {
        			   myHour = 0;
        		   }
        		   tpCNap.setCurrentHour(myHour);
        	   } else if (myMinute == 59 && tpLastMinute == 0) {
        		   tpLastMinute = myMinute;
        		   myHour -= 1;
        		   if (myHour == -1) {
        			   myHour = 23;
        		   }
        		   tpCNap.setCurrentHour(myHour);
        	   } else {
        		   tpLastMinute = myMinute;
        	   }
        	   
        	   // An hour step between 11 and 0, 12 and 23, 0 and 11, or 23 and 12 is turned into a
        	   // one-hour move across noon or midnight. Example: previous hour 11 and new hour 0
        	   // gives 12.
        	   if (myHour == 0 && tpLastHour == 11) {
        		   tpCNap.setCurrentHour(12);
        		   myHour = 12;
        	   } else if (myHour == 23 && tpLastHour == 12) { 
        		   tpCNap.setCurrentHour(11);
        		   myHour = 11;
        	   } else if (myHour == 11 && tpLastHour == 0) { 
        		   tpCNap.setCurrentHour(23);
        		   myHour = 23;
        	   } else if (myHour == 12 && tpLastHour == 23) { 
        		   tpCNap.setCurrentHour(0);
        		   myHour = 0;
        	   }
        	   
        	   tpLastHour = myHour;
        	   
        	  Calendar c1 = Calendar.getInstance();
        	  c1.setTimeInMillis(System.currentTimeMillis());
	    	  Calendar c = Calendar.getInstance();
	    	  c.setTimeInMillis(System.currentTimeMillis());
        	  int nowHour = c.get(Calendar.HOUR_OF_DAY);
        	  int nowMinute = c.get(Calendar.MINUTE);
        	  // A time at or before the current minute is taken as tomorrow.
        	  if ((myHour < nowHour) || (myHour == nowHour && myMinute <= nowMinute)) {
        		 c.add(Calendar.DAY_OF_YEAR, 1); 
        	  }
        	  c.set(Calendar.HOUR_OF_DAY, myHour);
        	  c.set(Calendar.MINUTE, myMinute);
			  c.set(Calendar.SECOND, 0);
			  c.set(Calendar.MILLISECOND, 0);
 		      // One extra minute makes up for the seconds already past. Example: now 10:15:30 and
 		      // picker 10:45 gives a target of 10:46:00. That is 30.5 minutes away, and the
 		      // integer division gives 30. Without the extra minute it would give 29.
 		      c.add(Calendar.MINUTE, 1);
        	  long milliseconds1 = c1.getTimeInMillis();
        	  long milliseconds2 = c.getTimeInMillis();
        	  long mins = (milliseconds2 - milliseconds1) / DateUtils.MINUTE_IN_MILLIS;              
        	  tvCNap.setText(getResources().getString(R.string.nap_duration) + ": " + mins + " " + getResources().getString(R.string.mins));	
        	  customNapLength = (int) mins;
           } });
    	}

        sbCNap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				   	// While dragging only the label changes. The time picker and customNapLength
				   	// are updated when the drag ends.
				   	tvCNap.setText(getResources().getString(R.string.nap_duration) + ": " + ((progress+1)*2) + " " + getResources().getString(R.string.mins));
				
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			// On release the time picker is moved to now plus the chosen length, and its change
			// listener then works out customNapLength. Without a picker the length is set here
			// directly.
			public void onStopTrackingTouch(SeekBar arg0) {
		    	tvCNap.setText(getResources().getString(R.string.nap_duration) +  ": " + ((sbCNap.getProgress()+1)*2) + " " + getResources().getString(R.string.mins));
		       	
			    Calendar c1 = Calendar.getInstance();
			    c1.setTimeInMillis(System.currentTimeMillis()); 
			    c1.add(Calendar.MINUTE, (sbCNap.getProgress()+1)*2);
		        	if (getScreenSize() > 0 && !isLandscape()) { 
		        	tpCNap.setCurrentHour(c1.getTime().getHours());
		        	tpCNap.setCurrentMinute(c1.getTime().getMinutes());
		        	} else {
		        		customNapLength = (sbCNap.getProgress()+1)*2;
		        	}
		    	
			}
        	
        });
    	
    	Button okBut = (Button) aDialog.findViewById(R.id.butOk);
    	okBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The nap is scheduled first. finish() does not end this method, so a nap started
            	// from a home shortcut still saves the length and the slots below.
            	buildNapAlarm(customNapLength);
            	if (getIntent().getBooleanExtra("fromHome", false)) {
            		finish();
            	}
            	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            	SharedPreferences.Editor editor = settings.edit();
            	// Remembered as the default for the next time the custom dialog opens.
            	editor.putInt("customNapLength", customNapLength);
            	
         	   // Saves the length as a quick nap only if no slot already holds it. It goes into
         	   // the first slot whose value is below 0. When every slot is full, nothing is saved.
         	   if (cbSaveNap.isChecked()) {
         		   boolean done = false;
         		   boolean alreadyMade = false;
         		   // this can be 0 based
         		   for (int x = 0; x < maxNapCount; x++) {
                		   if (settings.getInt("qpn" + String.valueOf(x), -1) == customNapLength) {
                			   alreadyMade = true;
                		   }
                	}
         		   if (!alreadyMade) {
         			   // this can be 0 based
            		   for (int x = 0; x < maxNapCount; x++) {
            			   if (!done){
            				   if (settings.getInt("qpn" + String.valueOf(x), -1) < 0) {
            					   editor.putInt("qpn" + String.valueOf(x), customNapLength);
            					   done = true;
            				   }
            			   } 
            		   }
         		   }
         	   }
         	   // Asks the launcher to add a home shortcut that reopens this activity with fromHome
         	   // and this length, which onCreate turns into an immediate nap.
         	   if (cbSaveNapHome.isChecked()) {
         		Intent intent = new Intent();
                 Intent intentS = new Intent(getBaseContext(), MAC.class);
                 intentS.putExtra("fromHome", true);
                 intentS.putExtra("fromHomeTime", customNapLength);

                 intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentS);
                 // Lengths over 99 use the plain minutes label, probably to keep the name short.
                 // Example: 120 gives "120 " followed by the mins string.
                 if (customNapLength > 99) {
                     intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, customNapLength + " " + getResources().getString(R.string.mins));
                 } else {
                     intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, customNapLength + " " + getResources().getString(R.string.min_nap));
                 }
                 int icon = IconPicker.getIcon(myContext);
                 Parcelable iconResource = Intent.ShortcutIconResource.fromContext(MAC.this, icon);
                 intent
                         .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                 intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                 sendBroadcast(intent);
         	   }

           	   // Committed before buildNaps so a newly saved quick nap appears in the rows
           	   // straight away.
           	   editor.commit();
           	   
         	   buildNaps();
         	   aDialog.cancel();
          }
      });
    	
      Button butCan = (Button) aDialog.findViewById(R.id.butCancel);
      butCan.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
        	  // When the dialog came from a home shortcut, Cancel closes the whole activity
        	  // instead of only the dialog.
        	  if (getIntent().getBooleanExtra("fromHome", false)) {
              	finish();
           	} else {
         	  aDialog.cancel();
           	}
          }
      });

    	aDialog.show();	
    }

    protected void clicked(int i) {
    	// Callers pass the length plus one. Example: clicked(31) schedules a 30-minute nap.
    	timeMins=i-1;
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        buildNapAlarm(timeMins);
    	// Launches from a home shortcut close the activity as soon as the nap is set.
    	if (getIntent().getBooleanExtra("fromHome", false)) {
        	finish();
     	}
   }

    /**
     * Adds a new alarm row and sets it to ring once (no weekdays) at now plus duration, labelled
     * with the power_nap string. Snooze count, timeout, music, math level, problem count, volume
     * and snooze length are copied from the current preferences.
     */
    private void buildNapAlarm(int duration) {
        Uri uri = Alarms.addAlarm(getContentResolver(), getBaseContext());
        String segment = uri.getPathSegments().get(1);
        int newId = Integer.parseInt(segment);
        Log.v("In AlarmClock, new alarm id = " + newId);
        
    		     
	    Calendar c1 = Calendar.getInstance();
	    c1.setTimeInMillis(System.currentTimeMillis());
	    
		// Calendar handles the rollover: 23:50 plus 20 minutes gives 00:10. Only the hour and
		// minute are passed on, so the seconds are dropped.
		c1.add(Calendar.MINUTE, duration);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int sCount = settings.getInt("nSnooze", 0);
		int alarmTimeout = settings.getInt("nAlarmTimeout", 20);
		
        int mRingMusic=0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Silent takes precedence and gives -1. Music mode gives 1, and anything else leaves 0.
		if (prefs.getBoolean("silent", false)) {
            mRingMusic=-1;
        } else if (settings.getBoolean("ringMusic", false)) {
            	mRingMusic=1;
        } 

        boolean mVib = prefs.getBoolean("vibrate", false);
        boolean mSil = prefs.getBoolean("silent", false);
        
        int mMusicMode = settings.getInt("ringMusicMode", 0);
        String mMusicArtist = settings.getString("ringMusicArtist", "");
        String mMusicAlbum = settings.getString("ringMusicAlbum", "");
        String mMusicSong = settings.getString("ringMusicSong", "");
        
        int mMathLvl = settings.getInt("Diff", MathEngine.EASY);
        if (settings.getBoolean("cbMathDis", false)) {
        	// With math problems disabled, the level is stored as -1.
        	mMathLvl = -1;
        }
        int mMathCount = settings.getInt("probCount", 1);
        int mAlarmVol = settings.getInt("alarmVol", 3);
        int snoozeLength = settings.getInt("snoozeDuration", 10);
        
        Alarms.setAlarm(this, newId, true, c1.get(Calendar.HOUR_OF_DAY),
        		c1.get(Calendar.MINUTE), new Alarm.DaysOfWeek(0), mVib, getResources().getString(R.string.power_nap),
        		ringtonePreference, sCount, alarmTimeout, mRingMusic, mMusicMode, mMusicArtist, mMusicAlbum, mMusicSong, mMathLvl, mMathCount, mAlarmVol, mSil, snoozeLength, false, true, true);

    }
    
    /**
     * Builds the options dialog again on every call and fills each widget from stored preferences.
     * OK writes the widgets back through saveOptions. The dialog cannot be cancelled, so OK is the
     * only way to close it.
     */
    public void askOptions() {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        try {
            dialogOptions = new Dialog(this);
            dialogOptions.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialogOptions.setContentView(R.layout.options2);
            dialogOptions.setCancelable(false);
        } catch  (Exception e) {
        }
        
        cbMchoice=(CheckBox)dialogOptions.findViewById(R.id.cbMChoice);
        cbPCinc=(CheckBox)dialogOptions.findViewById(R.id.cbPCinc);
        cbMathDis=(CheckBox)dialogOptions.findViewById(R.id.cbMathDis);
        cbMathDisNap = (CheckBox)dialogOptions.findViewById(R.id.cbMathDisNap);
        cbDisInc=(CheckBox)dialogOptions.findViewById(R.id.cbDisInc);
        cbMathReg=(CheckBox)dialogOptions.findViewById(R.id.cbMathReg);
        // Each of the three problem-type boxes re-checks cbMathReg when all three would end up
        // unchecked, so at least one type stays selected. The listener reads boxes that are
        // assigned a few lines below; it first fires on the setChecked calls further down, by
        // which time all three are set.
        cbMathReg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (!cbMathReg.isChecked() && !cbMathSolve.isChecked() && !cbMathPerc.isChecked()) {
            		cbMathReg.setChecked(true);
            	}
            }
         });
        cbMathSolve=(CheckBox)dialogOptions.findViewById(R.id.cbMathSolve);
        cbMathSolve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (!cbMathReg.isChecked() && !cbMathSolve.isChecked() && !cbMathPerc.isChecked()) {
            		cbMathReg.setChecked(true);
            	}
            }
         });
        cbMathPerc=(CheckBox)dialogOptions.findViewById(R.id.cbMathPerc);
        cbMathPerc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (!cbMathReg.isChecked() && !cbMathSolve.isChecked() && !cbMathPerc.isChecked()) {
            		cbMathReg.setChecked(true);
            	}
            }
         });
        
        cbSnoozeFlip = (CheckBox)dialogOptions.findViewById(R.id.cbSnoozeFlip);
        cbSnoozeShake = (CheckBox)dialogOptions.findViewById(R.id.cbSnoozeShake);
        cbSnoozeShakeLight = (CheckBox)dialogOptions.findViewById(R.id.cbSnoozeShakeLight);
        cbSnoozeLarge = (CheckBox)dialogOptions.findViewById(R.id.cbSnoozeLarge);
        cbSnoozeRocker = (CheckBox)dialogOptions.findViewById(R.id.cbSnoozeRocker);
        cbMathEasyProbCount = (CheckBox)dialogOptions.findViewById(R.id.cbMathEasyProbCount);
        cbNapCustomHome = (CheckBox)dialogOptions.findViewById(R.id.cbNapCustomHome);
        cbDockIcon = (CheckBox) dialogOptions.findViewById(R.id.cbDockIcon);
        cbFixKeyguard = (CheckBox)dialogOptions.findViewById(R.id.cbFixKeyguard);

        snScount = (Spinner)dialogOptions.findViewById(R.id.snScount);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.snooze_count));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snScount.setAdapter(spinnerArrayAdapter);

        sAlarmTimeout = (Spinner)dialogOptions.findViewById(R.id.sAlarmTimeout);
        ArrayAdapter<String> spinnerArrayAdapter6 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.alarm_timeouts));
        spinnerArrayAdapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sAlarmTimeout.setAdapter(spinnerArrayAdapter6);
        // These selections are placeholders. The stored values read later in this method replace
        // them.
        sAlarmTimeout.setSelection(4);
        sAlarmTimeout.setMinimumWidth(75);

        phaseIn = (Spinner)dialogOptions.findViewById(R.id.sPhaseIn);
        ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.alarm_phase_in));
        spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phaseIn.setAdapter(spinnerArrayAdapter3);
        phaseIn.setSelection(2);
        phaseIn.setMinimumWidth(75);

        sProbCount = (Spinner)dialogOptions.findViewById(R.id.sProbCount);
        ArrayAdapter<String> spinnerArrayAdapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.math_count));
        spinnerArrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sProbCount.setAdapter(spinnerArrayAdapter4);
        sProbCount.setSelection(0);
        sProbCount.setMinimumWidth(75);
        
        try {
        sHideNaps = (Spinner)dialogOptions.findViewById(R.id.sHideNaps);
        ArrayAdapter<String> spinnerArrayAdapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.hide_naps));
        spinnerArrayAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sHideNaps.setAdapter(spinnerArrayAdapter5);
        sHideNaps.setSelection(0);
        sHideNaps.setMinimumWidth(100);
        
        } catch (Exception e) {
        	Log.e("Hide Naps Error: " + e.getMessage());
        }
        
        sSnoozeQuiet = (Spinner)dialogOptions.findViewById(R.id.sSnoozeQuiet);
        ArrayAdapter<String> spinnerArrayAdapter7 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.snooze_quiet_array));
        spinnerArrayAdapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sSnoozeQuiet.setAdapter(spinnerArrayAdapter7);
        sSnoozeQuiet.setSelection(0);
        sSnoozeQuiet.setMinimumWidth(100);

        // The picker works through static fields. saveOptions reads VolumePicker.volume back, so
        // the picked value reaches preferences only through that field.
        VolumePicker.volume = settings.getInt("alarmVol", 10);
        tvAlarmVol = (TextView) dialogOptions.findViewById(R.id.tvAlarmVol);
        tvAlarmVol.setText(getResources().getString(R.string.alarm_volume_title) + ": " + VolumePicker.volume);
        butAlarmVol = (Button) dialogOptions.findViewById(R.id.bAlarmVol);
		butAlarmVol.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  VolumePicker.showVolumePicker(myContext, VolumePicker.volume);
	        	  VolumePicker.setUpdateTextview(tvAlarmVol);
	          }
		});	
		
        // Same static-field handoff as the volume: saveOptions stores
        // SnoozeLengthPicker.currentSnoozeLength.
        SnoozeLengthPicker.currentSnoozeLength = settings.getInt("snoozeDuration", 10);
        tvSnoozeLength = (TextView) dialogOptions.findViewById(R.id.tvSnoozeLength);
        tvSnoozeLength.setText(getResources().getString(R.string.snooze_duration) + ": " + SnoozeLengthPicker.currentSnoozeLength);
        butSnoozeDuration = (Button) dialogOptions.findViewById(R.id.butSnoozeLength);
		butSnoozeDuration.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  SnoozeLengthPicker.showSnoozeLengthPicker(myContext, SnoozeLengthPicker.currentSnoozeLength);
	        	  SnoozeLengthPicker.setUpdateTextview(tvSnoozeLength);
	          }
		});	
		
        ivIcon = (ImageView) dialogOptions.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(IconPicker.getIcon(myContext));
        butIconPicker = (Button) dialogOptions.findViewById(R.id.butIconPicker);
		butIconPicker.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  IconPicker.showIconPicker(myContext);
	        	  IconPicker.setUpdateImageView(ivIcon);
	          }
		});	
		
        rbEasy = (RadioButton)dialogOptions.findViewById(R.id.rbEasy);
        rbMedium = (RadioButton)dialogOptions.findViewById(R.id.rbMedium);
        rbHard = (RadioButton)dialogOptions.findViewById(R.id.rbHard);
        rbExpert = (RadioButton)dialogOptions.findViewById(R.id.rbExpert);
        tvSample = (TextView)dialogOptions.findViewById(R.id.tvSample);
        okBut = (Button)dialogOptions.findViewById(R.id.butOk);
        ringToneBut = (Button)dialogOptions.findViewById(R.id.butRingTone);
        backupBut = (Button)dialogOptions.findViewById(R.id.butBackupAlarms);
        restoreBut = (Button)dialogOptions.findViewById(R.id.butRestoreAlarms);
                
        cbMchoice.setChecked(settings.getBoolean("mChoice", true));
        cbPCinc.setChecked(settings.getBoolean("cbPCinc", false));
        cbDisInc.setChecked(settings.getBoolean("cbDisInc", false));

    	cbMathDis.setChecked(settings.getBoolean("cbMathDis", false));
    	cbMathDisNap.setChecked(settings.getBoolean("cbMathDisNap", false));
    	cbMathEasyProbCount.setChecked(settings.getBoolean("cbMathEasyProbCount", false));

		cbMathReg.setChecked(settings.getBoolean("cbMathReg", true));
        cbMathSolve.setChecked(settings.getBoolean("cbMathSolve", false));
        cbMathPerc.setChecked(settings.getBoolean("cbMathPerc", false));
        
        // Sample problems shown after each problem-type label, built at the stored difficulty
        // (MEDIUM when none is stored).
        MathEngine ME = new MathEngine(settings.getInt("Diff", MathEngine.MEDIUM), settings.getBoolean("cbMathReg", true), settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
        
        cbMathReg.setText(getResources().getString(R.string.enable_reg_probs) + ME.generateProblemRegular());
        cbMathSolve.setText(getResources().getString(R.string.enable_solve_for_x_probs) + ME.generateProblemSolve());
        cbMathPerc.setText(getResources().getString(R.string.enable_percent_probs) + ME.generateProblemPercent());
        
        cbSnoozeFlip.setChecked(settings.getBoolean("cbSnoozeFlip", false));
        cbSnoozeShake.setChecked(settings.getBoolean("cbSnoozeShake", false));
        cbSnoozeShakeLight.setChecked(settings.getBoolean("cbSnoozeShakeLight", false));
        cbSnoozeLarge.setChecked(settings.getBoolean("cbSnoozeLarge", false));
        cbSnoozeRocker.setChecked(settings.getBoolean("cbSnoozeRocker", false));
        
        cbFixKeyguard.setChecked(settings.getBoolean("fixKeyGuard", false));
        
        // The stored snooze count is the spinner position itself, as saveOptions writes it.
        snScount.setSelection(settings.getInt("nSnooze", 0));

        sSnoozeQuiet.setSelection(Prefs.getSpinnerIndex(myContext, "snoozeQuiet"));

        // Turns stored timeout minutes into a spinner position, the reverse of the table in
        // saveOptions; -1 maps to the last position, 8. An unlisted value keeps the position set
        // earlier.
        switch (settings.getInt("nAlarmTimeout", 20)) {
        	case -1: 	sAlarmTimeout.setSelection(8);	
        				break;
        	case 5: 	sAlarmTimeout.setSelection(0);	
        				break;
        	case 10:	sAlarmTimeout.setSelection(1);	
        				break;
        	case 15: 	sAlarmTimeout.setSelection(2);	
        				break;
        	case 20: 	sAlarmTimeout.setSelection(3);	
        				break;
        	case 30: 	sAlarmTimeout.setSelection(4);	
        				break;
        	case 45: 	sAlarmTimeout.setSelection(5);	
        				break;
        	case 60: 	sAlarmTimeout.setSelection(6);	
        				break;
        	case 90: 	sAlarmTimeout.setSelection(7);	
        				break;
        }
        
        sHideNaps.setSelection(settings.getInt("hideNaps", 0));
               
        phaseIn.setSelection(settings.getInt("phaseIn", 2));
        
        // probCount is stored counting from 1, while spinner positions count from 0.
        sProbCount.setSelection(settings.getInt("probCount", 1) - 1);

        MathEngine ME1 = new MathEngine(MathEngine.EASY, settings.getBoolean("cbMathReg", true), settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));

        // Checks the radio button for the stored difficulty and builds the engine for the sample
        // line. Any other value leaves every radio button unchecked and keeps the EASY engine.
        switch(settings.getInt("Diff", MathEngine.EASY))
        {
        
        	case MathEngine.EASY: ME1 = new MathEngine(MathEngine.EASY, settings.getBoolean("cbMathReg", true), settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
                    rbEasy.setChecked(true);
                    break;
        	case MathEngine.MEDIUM: ME1 = new MathEngine(MathEngine.MEDIUM, settings.getBoolean("cbMathReg", true), settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
            		rbMedium.setChecked(true);
            		break;
        	case MathEngine.HARD: ME1 = new MathEngine(MathEngine.HARD, settings.getBoolean("cbMathReg", true), settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
            		rbHard.setChecked(true);
            		break;
        	case MathEngine.EXPERT: ME1 = new MathEngine(MathEngine.EXPERT, settings.getBoolean("cbMathReg", true), settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
            		rbExpert.setChecked(true);
            		break;
        }
        
        String samp;
        // Levels below HARD show a sample in parentheses, and a second problem is added when the
        // first is short. Example: a 12-character problem makes a 13-character string, which is
        // under 20, so ", " and a second problem follow.
        if (settings.getInt("Diff", MathEngine.EASY) < MathEngine.HARD) {
            samp = "(";
        	samp = samp + ME1.generateProblem();
            if (samp.length() < 20) {
                samp = samp + ", " + ME1.generateProblem();
            }
            samp = samp + ")";
        } else {
        	samp = ME1.generateProblem();        	
        }

        tvSample.setText(samp);
        
        // Attached after the stored value has been loaded, so opening the dialog with fixKeyGuard
        // already on does not show the warning again.
        cbFixKeyguard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                	showWarning();  
                }
            }
         });
        
	    // Each difficulty button makes a new sample right away from the boxes as currently
	    // checked, before anything is saved.
	    rbEasy.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View arg0) {
	            	MathEngine ME = new MathEngine(MathEngine.EASY, cbMathReg.isChecked(), cbMathSolve.isChecked(), cbMathPerc.isChecked());
	            	String samp = "(";
	            	samp = samp + ME.generateProblem();
		              if (samp.length() < 20) {
		                  samp = samp + ", " + ME.generateProblem();
		              }
		              samp = samp + ")";
	            	tvSample.setText(samp);
	                cbMathReg.setText(getResources().getString(R.string.enable_reg_probs) + ME.generateProblemRegular());
	                cbMathSolve.setText(getResources().getString(R.string.enable_solve_for_x_probs) + ME.generateProblemSolve());
	                cbMathPerc.setText(getResources().getString(R.string.enable_percent_probs) + ME.generateProblemPercent());
	                
	          }
	        });
	    

        rbMedium.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View arg0) {
	            	MathEngine ME = new MathEngine(MathEngine.MEDIUM, cbMathReg.isChecked(), cbMathSolve.isChecked(), cbMathPerc.isChecked());
	            	String samp = "(";
	            	samp = samp + ME.generateProblem();
	              if (samp.length() < 20) {
	                  samp = samp + ", " + ME.generateProblem();
	              }
	              samp = samp + ")";
	              tvSample.setText(samp);
                cbMathReg.setText(getResources().getString(R.string.enable_reg_probs) + ME.generateProblemRegular());
                cbMathSolve.setText(getResources().getString(R.string.enable_solve_for_x_probs) + ME.generateProblemSolve());
                cbMathPerc.setText(getResources().getString(R.string.enable_percent_probs) + ME.generateProblemPercent());
	              }
	          });

	    rbHard.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View arg0) {
	              MathEngine ME = new MathEngine(MathEngine.HARD, cbMathReg.isChecked(), cbMathSolve.isChecked(), cbMathPerc.isChecked());
            	String samp = ME.generateProblem();
	              tvSample.setText(samp);
                cbMathReg.setText(getResources().getString(R.string.enable_reg_probs) + ME.generateProblemRegular());
                cbMathSolve.setText(getResources().getString(R.string.enable_solve_for_x_probs) + ME.generateProblemSolve());
                cbMathPerc.setText(getResources().getString(R.string.enable_percent_probs) + ME.generateProblemPercent());
	                
	              }
	            });
        rbExpert.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View arg0) {
	          	  MathEngine ME = new MathEngine(MathEngine.EXPERT, cbMathReg.isChecked(), cbMathSolve.isChecked(), cbMathPerc.isChecked());
	              String samp = ME.generateProblem();
	              tvSample.setText(samp);
                cbMathReg.setText(getResources().getString(R.string.enable_reg_probs) + ME.generateProblemRegular());
                cbMathSolve.setText(getResources().getString(R.string.enable_solve_for_x_probs) + ME.generateProblemSolve());
                cbMathPerc.setText(getResources().getString(R.string.enable_percent_probs) + ME.generateProblemPercent());
	                
		              }
	            });        
        ringToneBut.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		callRingPicker();
        	}
        });
        
        okBut.setOnClickListener(new View.OnClickListener() {
      	  public void onClick(View arg0) {
    			// Settings are saved before the shortcuts are sent and before the next alert is
    			// scheduled, so both use the new values.
    			saveOptions();

              if (cbNapCustomHome.isChecked()) {
            		Intent intent = new Intent();
                    Intent intentS = new Intent(getBaseContext(), MAC.class);
                    intentS.putExtra("fromHome", true);
                    // -1 makes the shortcut open the custom dialog, because onCreate treats any
                    // value below 1 that way.
                    intentS.putExtra("fromHomeTime", -1);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentS);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.quick_nap));

                    int icon = IconPicker.getIcon(myContext);
                    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(MAC.this, icon);
                    intent
                            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(intent);
              }
              
              if (cbDockIcon.isChecked()) {
            		Intent intent = new Intent();
                    Intent intentS = new Intent(getBaseContext(), DeskClock.class);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentS);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.math_clock));

                    int icon = IconPicker.getIcon(myContext);
                    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(MAC.this, icon);
                    intent
                            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(intent);	
              }
              // Hidden rather than dismissed. A later askOptions call builds a new dialog anyway.
              dialogOptions.hide();
              // Schedules the next alert again, since the timeout and snooze settings may have
              // changed.
              Alarms.setNextAlert(getBaseContext());
              // Rebuilt because the hideNaps choice may have changed.
              buildNaps();
      	  }
        	  
        });
        backupBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    showBackupDialog();
            }
    	});

       restoreBut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        showRestoreDialog();

                }

        });

        dialogOptions.show();
	}
    
    /**
     * Display the warning for enabling the keyguard.
     */
    private void showWarning() {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);

    	new AlertDialog.Builder(this)
        .setTitle(R.string.warning)
        .setMessage(R.string.keyguard_warn)
        .setPositiveButton(android.R.string.ok, null)
       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        // Cancel clears the box again. That fires the box's listener with false, which
		        // shows nothing.
		        cbFixKeyguard.setChecked(false);
			}
       	})
        .show();
    }
    
    private void showAbout() {
       	LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The version is stored before the dialog is shown, so the about screen appears once per
        // versionCode even if it is closed some other way.
        editor.putInt("aboutViewed", versionCode);
        editor.commit();
        
        about = new Dialog(this);
        about.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        about.setContentView(R.layout.about);
        WindowManager.LayoutParams lpWindow = about.getWindow().getAttributes();
        // Dims the screen behind the dialog heavily, with 0.9 out of a range from 0 to 1.
        lpWindow.dimAmount = .9f;
        about.getWindow().setAttributes(lpWindow);
        tvFeedback = (TextView)about.findViewById(R.id.butFeedback);
        SpannableString feedbackTxt = new SpannableString(getResources().getString(R.string.request_feature));
        feedbackTxt.setSpan(new UnderlineSpan(), 0, feedbackTxt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvFeedback.setText(feedbackTxt);
        // The extra underlined link is shown only at medium or higher density. Any error while
        // opening it is silently ignored.
        if (getScreenSize() > 0) {
        	tvEuchre = (TextView)about.findViewById(R.id.butEuchre);
	        SpannableString euchreTxt = new SpannableString(getResources().getString(R.string.euchre));
	        euchreTxt.setSpan(new UnderlineSpan(), 0, euchreTxt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	        tvEuchre.setText(euchreTxt);
	        
	        tvEuchre.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View arg0) {
	        		try {
	        			String url = "market://search?q=pname:com.av.euchre";
	        			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        		} catch (Exception e) {
	        		}
	          }
	        });
        } 
        aboutView = (LinearLayout)about.findViewById(R.id.aboutLL);
        // A tap anywhere on the about layout closes it. On a first run it then opens the options
        // dialog, which continues the sequence begun in onCreate.
        aboutView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	about.hide();
            	if (!getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("optionsViewed", false)) {
            		askOptions();
            	}
            }
          });        

        tvFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	// Opens a mail composer with a fixed recipient and subject for feedback.
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            	emailIntent.setType("plain/text");
            	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Math Alarm Clock Feedback");
            	startActivity(emailIntent);
            }
          });
        
        about.show();
    }
        
    private void callRingPicker() {
        // The ringtone picked here is saved in the default preferences and read back by getPrefs
        // in onStart and saveOptions.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }

    private void getPrefs() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The literal string is the value used when no ringtone has been stored.
        ringtonePreference = prefs.getString("defAlarm", "DEFAULT_RINGTONE_URI");
        
    }
    
    /* for music picker  ***********************************************************************/

    /* Return the ids of all music on external storage and store their titles in musicNames */
    public static int[] getAllSongs(Context context) {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        Cursor cur = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Media._ID,  MediaStore.Audio.Media.TITLE }, where, null, null);
                
        try {
            // Returns null, not an empty array, when the query fails or finds no music. The
            // finally block still closes the cursor on that path.
            if (cur == null || cur.getCount() == 0) {
                return null;
            }
            int len = cur.getCount();
            int[] list = new int[len];
            musicNames = new String[len];
            for (int i = 0; i < len; i++) {
                cur.moveToNext();
                list[i] = cur.getInt(0);
                // Titles go into the static musicNames at the same index as the ids, so callers
                // match a title to its id by position.
                musicNames[i] = cur.getString(1);
            }
            return list;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
    
    /* Return a list of all artists */
    public static String[] getAllArtists(Context context) {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        // An empty selection places no filter on the query, so every artist row is returned.
        String where = "";        
        Cursor cur = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.ARTIST_KEY }, where, null, null);
                
        try {
            if (cur == null || cur.getCount() == 0) {
                return null;
            }
            int len = cur.getCount();
            String[] list = new String[len];
            for (int i = 0; i < len; i++) {
                cur.moveToNext();
                // Only the artist names are returned, in cursor order.
                list[i] = cur.getString(0);
            }
            return list;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        try {
            ContentResolver resolver = context.getContentResolver();
            // Returns null when the context has no resolver or the provider does not support the
            // query. Other exceptions reach the caller.
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }    

    public void askMusicPicker() {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        // Failures to start the picker are swallowed, so nothing happens on screen.
        try {
	        this.startActivity(new Intent(this.getBaseContext(), MusicPicker.class));
        }
	    catch (Exception e)
	    {
	    }

    }
/* end music picker stuff */    
    
	
	
	
	/**	GENERAL USE 	****/
	
    /**
     * Display a warning about task killers.
     */
    private void showATMwarn() {
        LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
    	new AlertDialog.Builder(this)
        .setTitle(R.string.warning)
        .setMessage(R.string.task_warn)
        .setPositiveButton(android.R.string.ok, null)
        .show();
    }
   
    
    /* 
     * =====================
     * Utilities
     * =====================
     */
    
    public int getScreenSize() {//defines the size of screen  
    	LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
    	try {
	    	DisplayMetrics dm = new DisplayMetrics();  
	    	getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	    
	    	// Density below 1 gives 0, exactly 1 gives 1, and above 1 gives 2. An exception, or a
	    	// density for which all three tests fail, falls through to the default of 1.
	    	if(dm.density < 1) {  
	    		return 0; //small  
	    	} else if (dm.density == 1) { //means the density is 160 dpi  
	    		return 1; //medium  
	    	} else if (dm.density > 1) {  
	    		return 2; //large  
	    	}
    	} catch (Exception e) {}
	    return 1; //medium is the default value  
    }   
	
	private void compressScreen() {
        TextView tvMACTitle=(TextView)findViewById(R.id.tvMACtitle);
        TextView tvNapTitle=(TextView)findViewById(R.id.tvNapTitle);
        TextView tvAlarmTitle=(TextView)findViewById(R.id.tvAlarmTitle);
    	
        // compressScreen and expandScreen swap the title margin (0 or 5) and the alarm title
        // height (0 or 24) for the two orientations.
        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLP.gravity = Gravity.CENTER;
        titleLP.bottomMargin = 0;

        tvMACTitle.setLayoutParams(titleLP);
        tvNapTitle.setLayoutParams(titleLP);
        
        tvAlarmTitle.setHeight(0);
	}
	
	private void expandScreen() {
        TextView tvMACTitle=(TextView)findViewById(R.id.tvMACtitle);
        TextView tvNapTitle=(TextView)findViewById(R.id.tvNapTitle);
        TextView tvAlarmTitle=(TextView)findViewById(R.id.tvAlarmTitle);
    	
        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLP.gravity = Gravity.CENTER;
        titleLP.bottomMargin = 5;

        tvMACTitle.setLayoutParams(titleLP);
        tvNapTitle.setLayoutParams(titleLP);
        
        tvAlarmTitle.setHeight(24);
	}
	
	private boolean isLandscape() {
		Configuration c = getResources().getConfiguration();
		// Uses the current resource configuration, so it already reflects a new orientation inside
		// onConfigurationChanged.
		if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}
	
	private void showBackupDialog() {
	        new AlertDialog.Builder(this)
	            .setTitle(R.string.backup_settings)
	            .setMessage(R.string.backup_settings_text)
	            .setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Current dialog values are saved first so that the settings backup
	                	// includes them.
	                	saveOptions();
	                	SQLiteDatabase db = openOrCreateDatabase("alarms.db", MODE_PRIVATE, null);
	                	DatabaseAssistant da = new DatabaseAssistant(getBaseContext(), db);
	                	da.createDB(false);
	                	// Only the database export decides which toast is shown. The settings
	                	// backup call returns nothing that is checked.
	                	boolean worked = da.exportData();
	                	BackupSettings.backupSettings(getBaseContext());
                		Toast toast;
	                    if (worked) {
	                		toast = Toast.makeText(getBaseContext(), R.string.alarms_backedup, Toast.LENGTH_LONG);
	                    } else {
	                		toast = Toast.makeText(getBaseContext(), R.string.alarms_backup_failed, Toast.LENGTH_LONG);
	                    }
	                    ToastMaster.setToast(toast);
	                    toast.show();
	                }
	            })
	            .setNegativeButton(android.R.string.cancel, null)
	            .show();
	    }

	    private void showRestoreDialog() {
	        new AlertDialog.Builder(this)
	            .setTitle(R.string.restore_settings)
	            .setMessage(R.string.restore_settings_text)
	            .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Settings are restored before the alarms are imported, and the next alert
	                	// is scheduled after both.
	                	BackupSettings.restoreSettings(getBaseContext());
	                	SQLiteDatabase db = openOrCreateDatabase("alarms.db", MODE_PRIVATE, null);
	                	DatabaseAssistant da = new DatabaseAssistant(getBaseContext(), db);
	                    Toast  toast;
	                    if (da.importData(false)) {
	                		toast = Toast.makeText(getBaseContext(), R.string.alarms_restored, Toast.LENGTH_LONG);
	                    } else {
	                		toast = Toast.makeText(getBaseContext(), R.string.alarms_restore_failed, Toast.LENGTH_LONG);
	                    }
	                    ToastMaster.setToast(toast);
	                    toast.show();
	                    Alarms.setNextAlert(getBaseContext());
	                    Log.d("Restore Calling Finish");
	                    // Closes the activity, so the list and dialogs built from the old values
	                    // are not shown again.
	                    finish();
	                }
	            })
	            .setNegativeButton(android.R.string.cancel, null)
	            .show();
	    }
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
			// Re-applies the title layout for the new orientation.
			if (isLandscape()) {
				compressScreen();
			} else {
				expandScreen();
			}
           
			try {
				if (aDialog != null && aDialog.isShowing()) {
					// The bar position is worked out before the dialog is rebuilt, because
					// clickedCustom reloads customNapLength from preferences. Example: 45 minutes
					// gives progress 22. In landscape the length then becomes (22+1)*2 = 46, and
					// in portrait the time picker is set to now plus 46 minutes.
					int cnl = (customNapLength-1)/2;
					// Box states are copied out first because the rebuilt dialog starts with fresh
					// check boxes.
					boolean cbSaveNapBool = this.cbSaveNap.isChecked();
					boolean cbSaveNapHomeBool = this.cbSaveNapHome.isChecked();
					aDialog.cancel();
					clickedCustom();
					if (cnl >= 0 && cnl <=240) {
						sbCNap.setProgress((cnl));
					}
					tvCNap.setText(getResources().getString(R.string.nap_duration) + ": " + ((sbCNap.getProgress()+1)*2) + " " + getResources().getString(R.string.mins));
					Calendar c1 = Calendar.getInstance();
					c1.setTimeInMillis(System.currentTimeMillis()); 
					c1.add(Calendar.MINUTE, (sbCNap.getProgress()+1)*2);
					if (getScreenSize() > 0 && !isLandscape()) { 
						tpCNap.setCurrentHour(c1.getTime().getHours());
						tpCNap.setCurrentMinute(c1.getTime().getMinutes());
					} else {
						this.customNapLength = (sbCNap.getProgress()+1)*2;
					}
					this.cbSaveNap.setChecked(cbSaveNapBool);
					this.cbSaveNapHome.setChecked(cbSaveNapHomeBool);
					
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			// Rebuilt on every rotation because hideNaps value 1 depends on orientation.
			buildNaps();
	    }
	/* 
     * =====================
     * End Utilities
     * =====================
     */

	/**	END GENERAL USE 	****/
	
    /** 
     * Save preferences
     */
    private SharedPreferences saveOptions() {
		// Refreshes ringtonePreference as well. The options dialog can be reached without onStart
		// running again.
		getPrefs();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("mChoice", cbMchoice.isChecked());
		editor.putBoolean("cbPCinc", cbPCinc.isChecked());
		editor.putBoolean("cbMathDis", cbMathDis.isChecked());
		editor.putBoolean("cbMathDisNap", cbMathDisNap.isChecked());
		editor.putBoolean("cbDisInc", cbDisInc.isChecked());
		editor.putBoolean("fixKeyGuard", cbFixKeyguard.isChecked());
		editor.putBoolean("cbMathReg", cbMathReg.isChecked());
		editor.putBoolean("cbMathSolve", cbMathSolve.isChecked());
		editor.putBoolean("cbMathPerc", cbMathPerc.isChecked());
		editor.putBoolean("cbMathEasyProbCount", cbMathEasyProbCount.isChecked());
		
		// Stores cbMathReg as true when all three problem types are off, so stored settings always
		// keep at least one type.
		if (!cbMathReg.isChecked() && !cbMathSolve.isChecked() && !cbMathPerc.isChecked()) {
			editor.putBoolean("cbMathReg", true);
		}
		
		editor.putBoolean("cbSnoozeFlip", cbSnoozeFlip.isChecked());
		editor.putBoolean("cbSnoozeShake", cbSnoozeShake.isChecked());
		editor.putBoolean("cbSnoozeShakeLight", cbSnoozeShakeLight.isChecked());
		editor.putBoolean("cbSnoozeLarge", cbSnoozeLarge.isChecked());
		editor.putBoolean("cbSnoozeRocker", cbSnoozeRocker.isChecked());
		
		// Marks the options as seen, which ends the first-run prompt in onCreate and in the about
		// dialog.
		editor.putBoolean("optionsViewed", true);
		editor.putInt("nSnooze", snScount.getSelectedItemPosition());
		// Turns a spinner position into timeout minutes, the reverse of the table in askOptions.
		// Position 8 stores -1.
		switch (sAlarmTimeout.getSelectedItemPosition()) {
			case 0: 	editor.putInt("nAlarmTimeout", 5);
						break;
			case 1:		editor.putInt("nAlarmTimeout", 10);
						break;
			case 2: 	editor.putInt("nAlarmTimeout", 15);
						break;
			case 3: 	editor.putInt("nAlarmTimeout", 20);
						break;
			case 4: 	editor.putInt("nAlarmTimeout", 30);	
						break;
			case 5: 	editor.putInt("nAlarmTimeout", 45);	
						break;
			case 6: 	editor.putInt("nAlarmTimeout", 60);	
						break;
			case 7: 	editor.putInt("nAlarmTimeout", 90);	
						break;
			case 8: 	editor.putInt("nAlarmTimeout", -1);	
						break;
		}
		editor.putInt("phaseIn", phaseIn.getSelectedItemPosition());
		// Stored counting from 1; askOptions subtracts one when it reads the value back.
		editor.putInt("probCount", sProbCount.getSelectedItemPosition()+1);
		editor.putInt("hideNaps", sHideNaps.getSelectedItemPosition());
        editor.putInt("alarmVol", VolumePicker.volume);
        editor.putInt("snoozeDuration", SnoozeLengthPicker.currentSnoozeLength);

        Prefs.storeSpinnerIndex(myContext, "snoozeQuiet", sSnoozeQuiet.getSelectedItemPosition());
        
		// If no radio button is checked, "Diff" keeps its old value.
		if (rbEasy.isChecked()) {
			editor.putInt("Diff", MathEngine.EASY);
	    }
		
		if (rbMedium.isChecked()) {
			editor.putInt("Diff", MathEngine.MEDIUM);
	    }
		
		if (rbHard.isChecked()) {
			editor.putInt("Diff", MathEngine.HARD);
	    }
		
		if (rbExpert.isChecked()) {
			editor.putInt("Diff", MathEngine.EXPERT);
	    }
		
		editor.commit();
		// Returns the preferences file that was just written. The callers shown here ignore it.
		return settings;
      }    

    /**
     * Adapts the alarms cursor to list rows. newView inflates a row, and bindView fills it from
     * the current cursor row and wires the row's toggle, click and context menu.
     */
    private class AlarmTimeAdapter extends CursorAdapter {
        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
            View ret = mFactory.inflate(R.layout.alarm_time, parent, false);

            DigitalClock digitalClock = (DigitalClock) ret.findViewById(R.id.digitalClock);
            // The row clock shows the alarm's time, so its live updating is turned off.
            digitalClock.setLive(false);
            Log.v("newView " + cursor.getPosition());
            return ret;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
            // Builds an Alarm from the cursor's current row. The fields are copied into finals so
            // the listeners below keep this row's values.
            final Alarm alarm = new Alarm(cursor);

            // Set the click listener for the toggle button.
            final int id = alarm.id;
            final int hour = alarm.hour;
            final int minutes = alarm.minutes;
            final Alarm.DaysOfWeek daysOfWeek = alarm.daysOfWeek;
            final boolean enabled = alarm.enabled;
            final String label = alarm.label;

            final CheckBox onButton = (CheckBox) view.findViewById(R.id.alarmButton);
            onButton.setChecked(enabled);
            final int alarmId = id;
            onButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    Alarms.enableAlarm(MAC.this, alarmId, isChecked);
                    if (isChecked) {
                        // The confirmation toast appears only when an alarm is switched on.
                        SetAlarm.popAlarmSetToast(MAC.this, hour, minutes, daysOfWeek);
                    }
                }
            });

            // Set the text for the time of this alarm.
            DigitalClock digitalClock =
                    (DigitalClock) view.findViewById(R.id.digitalClock);
            Log.v("bindView " + cursor.getPosition() + " " + id + " " + hour + ":" + minutes
                    + " " + daysOfWeek.toString(context, true) + " dc " + digitalClock);
            // The id is stored on the view so the context menu can reload the alarm that the view
            // shows at the time of the long press.
            digitalClock.setAlarmID(id);
            digitalClock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MAC.this, SetAlarm.class);
                    intent.putExtra("_id", alarmId);
                    startActivityForResult(intent, SET_ALARM);
                }
            });

            // Only the hour and minute are set; the other fields are left at the current time and
            // do not show.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minutes);
            digitalClock.updateTime(c);

            // Set the repeat text or leave it blank if it does not repeat.
            TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr =
                    daysOfWeek.toString(MAC.this, false);
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                daysOfWeekView.setText(daysOfWeekStr);
                daysOfWeekView.setVisibility(View.VISIBLE);
            } else {
                daysOfWeekView.setVisibility(View.GONE);
            }

            // Display the label
            TextView labelView = (TextView) digitalClock.findViewById(R.id.label);
            labelView.setMaxLines(2);
            if (label != null && label.length() != 0) {
                labelView.setText(label);
            } else {
                labelView.setText(R.string.default_label);
            }
            
            if(alarm.skipNextAlarm) {
            	// The skip prefix is added after the default label is chosen, so it also appears
            	// on unlabelled alarms. The length test below counts the prefix.
            	labelView.setText(getResources().getString(R.string.skip_colon) + labelView.getText());
            }
            // Set label font size
            if (labelView.getText().length() < 15) {
            	// Labels shorter than 15 characters get size 22, and longer ones get 12.
            	labelView.setTextSize(22);
            } else {
            	labelView.setTextSize(12);
            }

            // Set the label and repeat text colors
            Resources r = MAC.this.getResources();
            int white = r.getColor(R.color.ampm_on);
            int grey = r.getColor(R.color.midgrey);
            if (enabled) {
                if(alarm.skipNextAlarm) {
                	// An enabled alarm whose next occurrence is skipped is drawn in orange instead
                	// of the normal on colour.
                	white = r.getColor(R.color.orange);
                }
                labelView.setTextColor(white);
                daysOfWeekView.setTextColor(white);
                digitalClock.setEnabled(true, alarm.skipNextAlarm);
            } else {
                labelView.setTextColor(grey);
                daysOfWeekView.setTextColor(grey);
                digitalClock.setEnabled(false, alarm.skipNextAlarm);
            }
            digitalClock.setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu,
                        View view, ContextMenu.ContextMenuInfo menuInfo) {
                    LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
                    DigitalClock dc = (DigitalClock) view;
                    // The alarm is reloaded by the id stored on the view rather than taken from
                    // the bound row, so the menu reflects the current database state.
                    final int alarmID = dc.mAlarmID;
                    Alarm alarm = Alarms.getAlarm(getContentResolver(), dc.mAlarmID);
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
                    cal.set(Calendar.MINUTE, alarm.minutes);
                    final String time =
                        Alarms.formatTime(MAC.this, cal);
                    // Every item uses the alarm id as its item id, which is why
                    // onContextItemSelected tells the items apart by title.
                    menu.add(0, alarmID, 0, R.string.delete_alarm);
                    // Skip choices are offered only for repeating alarms. The item shown depends
                    // on whether the next occurrence is already skipped.
                    if (alarm.daysOfWeek.isRepeatSet()) {
                        if(!alarm.skipNextAlarm) {
                            menu.add(0, alarmID, 1, R.string.skip_next_alarm);
                        } else if(alarm.skipNextAlarm) {
                            menu.add(0, alarmID, 1, R.string.dont_skip_next_alarm);
                        }
                    }
                    String alarmLabel = alarm.label;
                    // The header shows at most the first 12 characters of the label, followed by
                    // the formatted time.
                    if (alarmLabel.length() > 12) {
                        alarmLabel = alarmLabel.substring(0, 12);
                    }
                    menu.setHeaderTitle(alarmLabel + " - " + time);
                }
            });
        }
    }
	/* 
	 * =====================
	 * 	END CALLABLE ACTIONS	
	 * =====================
	 */	
}
