package com.av.mac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.av.mac.prefs.Prefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Glue class: connects the alarm broadcast to the AlarmAlert activity.
 * Passes through the Alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * If the alarm is older than STALE_WINDOW seconds, ignore.
     */
    private final static int STALE_WINDOW = 30 * 60;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.av.mac.alarm_killed".equals(intent.getAction())
                || "com.av.mac.cancel_snooze".equals(intent.getAction())) {
            // Killed and snooze-cancel broadcasts are not handled here
            return;
        }

        Log.d("AlarmReceiver Hit");
        
        long time = System.currentTimeMillis();   
        // Missing extras default to 0.
        int alarmId = intent.getIntExtra("_id", 0);
        int scountcurrent = intent.getIntExtra("scountcurrent", 0);
        int scountup = intent.getIntExtra("scountup", 0);
        Alarm alarm = null;
        
        // Unmarshal the alarm from its raw parcel bytes.
        final byte[] data = intent.getByteArrayExtra("intent.extra.alarm_raw");
        if (data != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before createFromParcel reads it.
            in.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(in);
        }
        
        if (alarm == null) {
            Log.d("AlarmReceiver failed to parse the alarm from the intent");
            return;
        }
        
        long setFor = alarm.time;
        // STALE_WINDOW is in seconds and alarm.time is compared with currentTimeMillis, so it is
        // scaled to milliseconds: 30 * 60 * 1000 = 1,800,000 ms, so anything later than 30 minutes
        // past its set time is dropped.
        if (time > (setFor + STALE_WINDOW * 1000)) {
            Log.d("AlarmReceiver ignoring stale alarm intent id" +
                    alarmId + " setFor " + setFor + " now " + time);
            return;
        }
        
        // Only hour and minute are replaced, so cal keeps today's date and the current seconds and
        // millis. An alarm set just before midnight that fires after it lands on the new day and
        // fails the 40 second check.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
        cal.set(Calendar.MINUTE, alarm.minutes);
        
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm:ss.SSS aaa");
        Log.v("AlarmReceiver.onReceive() id " +
                alarm.id + " setFor " + sdfHM.format(new Date(alarm.time)));

        /* Ignore the alarm if it is stale. */
        if (time > alarm.time + STALE_WINDOW * 1000) {
            Log.d("AlarmReceiver ignoring stale alarm");
            return;
        }
        
        // This returns before the wake lock is taken, so a skipped occurrence starts nothing.
        if (alarm.skipNextAlarm) {
            // Skip this occurrence and clear the flag
            Alarms.setSkipNextAlarm(context, alarm.id, false);
            return;
        }
        
        // Hold a cpu wake lock while the alert starts.
        AlarmAlertWakeLock.acquireCpuWakeLock(context);

        /*  Close dialogs and window shade */
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogs);

        /* set the scount in the preferences if the alarm fires close to its set time */
        if (Math.abs(System.currentTimeMillis() - cal.getTimeInMillis()) < 40 * 1000) {  //If only slightly late
        	Prefs.setSnoozeCount(context, alarm.scount);
        }
        
        /* launch AlarmAlert activity */
        Log.d("Trying to start Alarm Alert");
        Intent alarmAlert = new Intent(context, AlarmAlert.class);
        alarmAlert.putExtra("intent.extra.alarm", alarm);
        alarmAlert.putExtra("scountcurrent", scountcurrent);
        alarmAlert.putExtra("scountup", scountup);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context.
        alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(alarmAlert);

        /* If the snooze hasn't taken us home, play the alarm noise */
        Log.d("Trying to start klaxon");
    	SharedPreferences sp = context.getSharedPreferences(
                "MathAlarmClockPrefs", Context.MODE_PRIVATE);
    	long snooze_home_time = sp.getLong("snoozeHomeTime", 0);
        // The klaxon is suppressed if snoozeHomeTime is within the last 10 seconds. The default of
        // 0 means it always plays when the key was never written.
        if (snooze_home_time <= (System.currentTimeMillis() - 10000)) {
        	Intent playAlarm = new Intent("com.av.mac.ALARM_ALERT");
        	playAlarm.putExtra("intent.extra.alarm", alarm);
        	context.startService(playAlarm);
        }
    }
}
