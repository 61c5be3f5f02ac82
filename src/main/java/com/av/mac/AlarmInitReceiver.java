package com.av.mac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Sets the next alert whenever a broadcast arrives.  After a boot, expired
 * alarms are disabled and an alarm that was still ringing is rescheduled. */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.v("AlarmInitReceiver" + action);
        LogSD.log("",Thread.currentThread().getStackTrace(),false);
        // Stops before any alarm work is done.
        if (context.getContentResolver() == null) {
            Log.e("AlarmInitReceiver: FAILURE unable to get content resolver.  Alarms inactive.");
            return;
        }

        /* on bootup, disable expired alarms */
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Alarms.disableExpiredAlarms(context);
            final SharedPreferences prefs = context.getSharedPreferences("MathAlarmClockPrefs", Context.MODE_PRIVATE);

            // The cutoff is ten minutes before now, so a ring time up to ten minutes old still
            // counts. For example, at 1,000,000 ms the cutoff is 400,000 ms.
            long tenMinutesAgo = System.currentTimeMillis() - 1000 * 60 * 10;
            // A missing key reads as 0, which is always below the cutoff, so nothing is
            // rescheduled.
            long ringTime = prefs.getLong("alarmingTime", 0);
            //Run only if the time to ring is at most ten minutes in the past
            if (ringTime >= tenMinutesAgo){
            	Log.d("Booted with lockdown");
				LogSD.log("Booted with lockdown", Thread.currentThread().getStackTrace(), false);
				// The interrupted alarm is rescheduled as a snooze 25,000 ms from now.
				long alarmTime = System.currentTimeMillis() + 1000 * 25;
				Log.d("Current Time:" + System.currentTimeMillis());
				Log.d("Snooze Time: " + alarmTime);
				String currentAlarmLabel = prefs.getString("currentAlarmLabel", "");
				int currentAlarmId = prefs.getInt("currentAlarmId", -1);
				int currentScount = prefs.getInt("currentScount", 20);
				int currentScountUp = prefs.getInt("currentScountUp", 20);
				Log.d("SaveSnoozeAlert label = " + currentAlarmLabel + ", id = " + currentAlarmId);
				Alarms.saveSnoozeAlert(context, currentAlarmId, alarmTime, currentAlarmLabel, currentScount, currentScountUp);
				// This runs after the snooze alert is saved, so the next alert is computed with
				// it.
				Alarms.setSnoozeMode(currentScountUp, currentScount);
				Alarms.setNextAlert(context);
				Log.d("Alarm Set");
				String logText = "label = " + currentAlarmLabel;
				logText += ", id = " + currentAlarmId;
				logText += ", incScount = " + currentScount;
				logText += ", scountUP = " + currentScountUp;
				LogSD.log(logText,Thread.currentThread().getStackTrace(),false);
            }
        }

        /* Update the next alarm */
        Alarms.setNextAlert(context);
    }
}
