/*
 * Runs a dock clock screen that stays on and redraws each minute from a time receiver registered
 * in onResume and removed in onPause. Three Handler runnables hide the buttons, dim the screen and
 * show the screen saver. wake() cancels and reposts all three, so each touch restarts every
 * countdown from zero, and onPause cancels them. updateDim merges the timer dim with night mode to
 * set the tint and the button lights. onResume loads the times before calling wake, because
 * schedule reads those fields.
 */
package com.av.mac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.av.mac.prefs.Prefs;

import java.util.Calendar;

/**
 * Desk clock for docks: the time, the date and the next alarm, with buttons for the alarms, the
 * music and gallery apps chosen in DeskClockSettings, home and night mode. The dock settings saved
 * there in "MathAlarmClockPrefs" are read on every resume: the buttons hide after the auto-hide
 * time, the screen dims after the dim time and the screen saver shows after its time (each in
 * seconds, -1 never), counted again from each touch; the button lights go off as "buttons off"
 * says.
 */
public class DeskClock extends Activity {
	static final boolean DEBUG = false;

	/**
	 * The screen saver colours, in the order of R.array.screen_saver_color_array, whose entries
	 * are the stored names.
	 */
	static final int[] SAVER_COLORS = {R.color.green, R.color.red, R.color.blue, R.color.white,
			R.color.orange};

	private TextView mTime;
	private TextView mAmPm;
	private TextView mDate;
	private TextView mNextAlarm;
	private TextView mSaver;
	private View mTint;
	private View mButtons;

	/**
	 * Created with the activity on its main thread, so the posted runnables change views on that
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	/** Set by the night mode button; stays until the button is pressed again. */
	private boolean mNightMode = false;
	/** Set by the dim timer; the next touch clears it. */
	private boolean mDimmed = false;
	private int mAutoHideTime;
	private int mScreenDimTime;
	private int mScreenSaverTime;
	/**
	 * Compared in updateDim with VALUE_DOCK_BUTTONS_ALWAYS and VALUE_DOCK_BUTTONS_WHEN_DIMMED; any
	 * other value leaves the lights to the system.
	 */
	private int mButtonsOff;

	/**
	 * Fires on each minute tick and on clock or time zone changes, but only while it is registered
	 * between onResume and onPause.
	 */
	private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	private final Runnable mHideButtons = new Runnable() {
		public void run() {
			// INVISIBLE keeps the buttons' space in the layout, and dispatchTouchEvent treats any
			// state but VISIBLE as hidden.
			mButtons.setVisibility(View.INVISIBLE);
		}
	};

	private final Runnable mDim = new Runnable() {
		public void run() {
			mDimmed = true;
			updateDim();
		}
	};

	private final Runnable mShowSaver = new Runnable() {
		public void run() {
			// Stays up until wake sets it GONE; updateTime keeps its text current in the meantime.
			mSaver.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
		// The dim and saver timers need the screen to stay on while the clock shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.desk_clock);

		mTime = (TextView) findViewById(R.id.time);
		mAmPm = (TextView) findViewById(R.id.am_pm);
		mDate = (TextView) findViewById(R.id.date);
		mNextAlarm = (TextView) findViewById(R.id.nextAlarm);
		mSaver = (TextView) findViewById(R.id.saver_view);
		mTint = findViewById(R.id.window_tint);
		mButtons = findViewById(R.id.menu_buttons);

		findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DeskClock.this, MAC.class));
			}
		});
		findViewById(R.id.music_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startApp(Prefs.DOCK_MUSIC_ACTIVITY_PNAME);
			}
		});
		findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startApp(Prefs.DOCK_GALLERY_ACTIVITY_PNAME);
			}
		});
		findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
			}
		});
		findViewById(R.id.nightmode_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// wake never clears this flag, so the tint stays on through touches until the
				// button is pressed again.
				mNightMode = !mNightMode;
				updateDim();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogSD.log("", Thread.currentThread().getStackTrace(), DEBUG);
		SharedPreferences settings = getSharedPreferences(MAC.PREFS_NAME, MODE_PRIVATE);
		// The same defaults DeskClockSettings shows until a value is saved.
		mAutoHideTime = settings.getInt(Prefs.DOCK_AUTO_HIDE_TIME, 5);
		mScreenDimTime = settings.getInt(Prefs.DOCK_SCREEN_DIM_TIME, -1);
		mScreenSaverTime = settings.getInt(Prefs.DOCK_SCREEN_SAVER_TIME, 300);
		mButtonsOff = Prefs.getValue(this, Prefs.DOCK_BUTTONS_OFF);
		String color = settings.getString(Prefs.DOCK_SCREEN_SAVER_COLOR, "Green");
		String[] colors = getResources().getStringArray(R.array.screen_saver_color_array);
		// Falls back to the first colour when the stored name matches no entry; a name at index 1
		// of the array picks SAVER_COLORS[1]. The loop has no break, so a name listed twice takes
		// its last position.
		int colorId = SAVER_COLORS[0];
		for (int x = 0; x < colors.length; x++) {
			if (colors[x].equals(color))
				colorId = SAVER_COLORS[x];
		}
		mSaver.setTextColor(getResources().getColor(colorId));

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, filter);
		// ACTION_TIME_TICK only arrives at the next minute boundary, so the clock is drawn at once
		// here.
		updateTime();
		// Called last, so the timers are posted with the times just loaded.
		wake();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mTimeReceiver);
		// No timer may fire while paused; the wake in onResume posts them again.
		mHandler.removeCallbacks(mHideButtons);
		mHandler.removeCallbacks(mDim);
		mHandler.removeCallbacks(mShowSaver);
	}

	/**
	 * Any touch or key shows the buttons, ends the timed dim and the screen saver, and starts the
	 * timers again.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		wake();
	}

	/**
	 * A touch while the buttons are hidden or the screen saver shows only wakes the clock; it
	 * presses nothing under it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mButtons.getVisibility() != View.VISIBLE
				|| mSaver.getVisibility() == View.VISIBLE)) {
			// Returning true skips super.dispatchTouchEvent, which is what calls onUserInteraction
			// for a down event, so wake is called here directly. Only the down event is consumed;
			// once the buttons show, the rest of the gesture goes on to the views.
			wake();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.desk_clock_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_alarms:
				startActivity(new Intent(this, MAC.class));
				return true;

			case R.id.menu_item_dock_apperance:
				startActivity(new Intent(this, DeskClockSettings.class));
				return true;

			default:
				break;
		}
		return false;
	}

	/**
	 * Opens the launch activity of the package stored under key; does nothing while no app is
	 * chosen or the chosen one is gone.
	 */
	private void startApp(String key) {
		SharedPreferences settings = getSharedPreferences(MAC.PREFS_NAME, MODE_PRIVATE);
		String pkg = settings.getString(key, "");
		Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent != null)
			startActivity(intent);
	}

	private void wake() {
		// Removing the callbacks first keeps a stream of touches from stacking duplicate posts.
		// With the defaults 5, -1 and 300, the buttons hide 5 s after the last touch, nothing
		// dims, and the saver shows after 300 s.
		mHandler.removeCallbacks(mHideButtons);
		mHandler.removeCallbacks(mDim);
		mHandler.removeCallbacks(mShowSaver);
		mButtons.setVisibility(View.VISIBLE);
		mSaver.setVisibility(View.GONE);
		mDimmed = false;
		updateDim();
		schedule(mHideButtons, mAutoHideTime);
		schedule(mDim, mScreenDimTime);
		schedule(mShowSaver, mScreenSaverTime);
	}

	private void schedule(Runnable r, int seconds) {
		// -1 posts nothing, so that timer never fires until the settings change. The long multiply
		// turns 300 into 300000 ms without int overflow.
		if (seconds != -1)
			mHandler.postDelayed(r, seconds * 1000L);
	}

	/**
	 * Shows the tint while dimmed (by the timer or night mode) and sets the button lights:
	 * off always, off only while dimmed, or left to the system.
	 */
	private void updateDim() {
		// Night mode keeps the screen dimmed even after wake has cleared mDimmed.
		boolean dim = mDimmed || mNightMode;
		mTint.setVisibility(dim ? View.VISIBLE : View.GONE);
		boolean lightsOff = mButtonsOff == Prefs.VALUE_DOCK_BUTTONS_ALWAYS
				|| (mButtonsOff == Prefs.VALUE_DOCK_BUTTONS_WHEN_DIMMED && dim);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.buttonBrightness = lightsOff ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
				: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// The changed attributes have to be set back for the window to apply them.
		getWindow().setAttributes(lp);
	}

	private void updateTime() {
		Calendar c = Calendar.getInstance();
		boolean is24 = DateFormat.is24HourFormat(this);
		CharSequence time = DateFormat.format(is24 ? "kk:mm" : "h:mm", c);
		mTime.setText(time);
		// The saver shows the same text, so it is current whenever it appears.
		mSaver.setText(time);
		if (is24)
			mAmPm.setText("");
		else
			mAmPm.setText(c.get(Calendar.AM_PM) == Calendar.AM ? R.string.am : R.string.pm);
		mDate.setText(DateFormat.format(getString(R.string.full_wday_month_day_no_year), c));

		// Hidden when there is no next alarm; otherwise next.time is read as epoch milliseconds
		// and shown as the weekday plus the time.
		Alarm next = Alarms.calculateNextAlert(this);
		if (next == null) {
			mNextAlarm.setVisibility(View.GONE);
		} else {
			Calendar n = Calendar.getInstance();
			n.setTimeInMillis(next.time);
			mNextAlarm.setText(getString(R.string.next_alarm_at)
					+ DateFormat.format("EEE ", n) + Alarms.formatTime(this, n));
			mNextAlarm.setVisibility(View.VISIBLE);
		}
	}
}
