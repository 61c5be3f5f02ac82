/*
 * Draws a time of day into two child text views; updateTime formats a Calendar with kk:mm or h:mm
 * according to the device setting. A live clock registers for minute ticks and time changes on
 * attach and unregisters on detach, and mAttached makes sure each happens only once.
 * setLive(false) must come before attach to keep a row fixed to the time its caller sets.
 */
package com.av.mac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows a time of day in the device's 12 or 24 hour format, with AM/PM beside it. In the alarm
 * list it shows the alarm's time; a live clock follows the current time.
 */
public class DigitalClock extends LinearLayout {

    /** Id of the alarm this row shows, read back by the row's context menu. */
    int mAlarmID;
    private TextView mTimeDisplay;
    private TextView mAmPm;
    private boolean mLive = true;
    /**
     * True exactly while mIntentReceiver is registered.
     */
    private boolean mAttached;

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime(Calendar.getInstance());
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so updateTime can't run before this point.
        mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
        mAmPm = (TextView) findViewById(R.id.am_pm);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped when the clock is not live or is already registered, so a second attach neither
        // registers twice nor redraws.
        if (mLive && !mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mIntentReceiver, filter);
            updateTime(Calendar.getInstance());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
            // Unregisters only if registered, since unregistering an unknown receiver throws.
            getContext().unregisterReceiver(mIntentReceiver);
        }
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    public void setAlarmID(int id) {
        mAlarmID = id;
    }

    public void updateTime(Calendar c) {
        boolean is24 = DateFormat.is24HourFormat(getContext());
        mTimeDisplay.setText(DateFormat.format(is24 ? "kk:mm" : "h:mm", c));
        // In 24-hour format the AM/PM view is left empty.
        mAmPm.setText(is24 ? "" : getContext().getString(
                c.get(Calendar.AM_PM) == Calendar.AM ? R.string.am : R.string.pm));
    }

    /**
     * Bright for an enabled alarm (orange when its next ring is skipped), grey for one turned off.
     */
    public void setEnabled(boolean enabled, boolean skipNext) {
        // Disabled wins over skipNext: an alarm that is off is grey even if its next ring is
        // skipped.
        int color = getResources().getColor(!enabled ? R.color.ampm_off
                : skipNext ? R.color.orange : R.color.ampm_on);
        mTimeDisplay.setTextColor(color);
        mAmPm.setTextColor(color);
    }
}
