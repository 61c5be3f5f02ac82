/*
 * Keeps the alarm rows in the provider and the single AlarmManager alert in step. Changes go
 * through the provider and are followed, where the caller asks, by setNextAlert. setNextAlert
 * reads all enabled rows, picks the soonest, compares it with a snooze saved in shared
 * preferences, and schedules whichever comes first as one broadcast to AlarmReceiver. One-time
 * alarms carry a precomputed ring time in the table; repeating ones store 0 and get theirs from
 * calculateAlarm on each pass, and passed one-time alarms are turned off as they are met. Snooze
 * counts sit in static fields set by saveSnoozeAlert and read when the snooze is scheduled.
 */
package com.av.mac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * The API for setting and picking up alarms: reads and writes the alarm store and keeps the next
 * alarm, or the saved snooze, scheduled with the AlarmManager.
 */
public class Alarms {

    // Saved snooze, in PREFS_NAME
    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";
    private static final String PREF_SNOOZE_LABEL = "snooze_label";

    /**
     * Counts handed to the next scheduled snooze as the "scountcurrent" and "scountup" extras.
     * They live in memory only, so the boot receiver sets them again.
     */
    private static int sScountUp = 0;
    private static int sScount = 0;

    /**
     * Creates a disabled alarm filled from the current global settings and returns its Uri; the
     * second path segment is the new id.
     */
    public static Uri addAlarm(ContentResolver contentResolver, Context context) {
        SharedPreferences settings = context.getSharedPreferences(MAC.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean silent = prefs.getBoolean("silent", false);
        // Gives -1 when silent is on, else 1 for ringMusic true and 0 for the ringtone; for
        // example, silent false with ringMusic true gives 1.
        int ringMusic = silent ? -1 : (settings.getBoolean("ringMusic", false) ? 1 : 0);
        // -1 turns math off; otherwise the saved difficulty is used, with MathEngine.EASY as the
        // default.
        int mathLvl = settings.getBoolean("cbMathDis", false) ? -1
                : settings.getInt("Diff", MathEngine.EASY);

        // New alarms start disabled at 8:00 with no repeat days, so alarmValues still stores a
        // one-time ring time for the next 8:00; enableAlarm recomputes it when the alarm is turned
        // on.
        ContentValues values = alarmValues(false, 8, 0, new Alarm.DaysOfWeek(0),
                prefs.getBoolean("vibrate", false), context.getString(R.string.alarm),
                prefs.getString("defAlarm", "DEFAULT_RINGTONE_URI"), settings.getInt("nSnooze", 0),
                settings.getInt("nAlarmTimeout", 20), ringMusic, settings.getInt("ringMusicMode", 0),
                settings.getString("ringMusicArtist", ""), settings.getString("ringMusicAlbum", ""),
                settings.getString("ringMusicSong", ""), mathLvl, settings.getInt("probCount", 1),
                settings.getInt("alarmVol", 10), silent, settings.getInt("snoozeDuration", 10), false);
        // AlarmProvider either returns the new row's Uri or throws.
        return contentResolver.insert(Alarm.Columns.CONTENT_URI, values);
    }

    /**
     * Removes an existing alarm, its saved snooze, and schedules the next one.
     */
    public static void deleteAlarm(Context context, int alarmId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The snooze is dropped first and the schedule set last, so setNextAlert no longer sees
        // the deleted row or its snooze.
        disableSnoozeAlert(context, alarmId);
        Uri uri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId);
        contentResolver.delete(uri, "", null);
        setNextAlert(context);
    }

    /**
     * All alarms, earliest time of day first.
     */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        return contentResolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
                null, null, Alarm.Columns.DEFAULT_SORT_ORDER);
    }

    private static Cursor getFilteredAlarmsCursor(ContentResolver contentResolver) {
        // Enabled rows only, unsorted: calculateNextAlert finds the soonest itself, because
        // repeating rows have no stored time to sort on.
        return contentResolver.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
                Alarm.Columns.ENABLED + "=1", null, null);
    }

    /**
     * Returns the alarm with this id, or null when there is none.
     */
    public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
        Cursor cursor = contentResolver.query(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId),
                Alarm.Columns.ALARM_QUERY_COLUMNS, null, null, null);
        Alarm alarm = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; the id URL matches at most one.
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    /**
     * Stores every value of one alarm. A one-time alarm keeps its next ring time so it can be
     * turned off once that passes. popToast shows how long until it rings (enabled alarms only);
     * setNext reschedules.
     */
    public static void setAlarm(Context context, int id, boolean enabled, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek, boolean vibrate, String message, String alert, int scount,
            int timeout, int ringMusic, int musicMode, String musicArtist, String musicAlbum,
            String musicSong, int mathLvl, int mathCount, int alarmVol, boolean silent,
            int snoozeLength, boolean skipNextAlarm, boolean popToast, boolean setNext) {
        // Written before scheduling, since setNextAlert reads back from the store.
        update(context, id, alarmValues(enabled, hour, minutes, daysOfWeek, vibrate, message, alert,
                scount, timeout, ringMusic, musicMode, musicArtist, musicAlbum, musicSong, mathLvl,
                mathCount, alarmVol, silent, snoozeLength, skipNextAlarm));

        if (popToast && enabled) {
            SetAlarm.popAlarmSetToast(context, hour, minutes, daysOfWeek);
        }
        if (setNext) {
            setNextAlert(context);
        }
    }

    /** Every column of one alarm; a one-time alarm gets its next ring time. */
    private static ContentValues alarmValues(boolean enabled, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek, boolean vibrate, String message, String alert, int scount,
            int timeout, int ringMusic, int musicMode, String musicArtist, String musicAlbum,
            String musicSong, int mathLvl, int mathCount, int alarmVol, boolean silent,
            int snoozeLength, boolean skipNextAlarm) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
        values.put(Alarm.Columns.HOUR, hour);
        values.put(Alarm.Columns.MINUTES, minutes);
        // 0 for a repeating alarm, else the next matching minute from now.
        values.put(Alarm.Columns.ALARM_TIME, oneTimeAlarmTime(hour, minutes, daysOfWeek));
        values.put(Alarm.Columns.DAYS_OF_WEEK, daysOfWeek.getCoded());
        values.put(Alarm.Columns.VIBRATE, vibrate ? 1 : 0);
        values.put(Alarm.Columns.MESSAGE, message);
        values.put(Alarm.Columns.ALERT, alert);
        values.put(Alarm.Columns.SCOUNT, scount);
        values.put(Alarm.Columns.TIMEOUT, timeout);
        values.put(Alarm.Columns.RING_MUSIC, ringMusic);
        values.put(Alarm.Columns.MUSIC_MODE, musicMode);
        values.put(Alarm.Columns.MUSIC_ARTIST, musicArtist);
        values.put(Alarm.Columns.MUSIC_ALBUM, musicAlbum);
        values.put(Alarm.Columns.MUSIC_SONG, musicSong);
        values.put(Alarm.Columns.MATH_LVL, mathLvl);
        values.put(Alarm.Columns.MATH_COUNT, mathCount);
        values.put(Alarm.Columns.ALARM_VOL, alarmVol);
        values.put(Alarm.Columns.SILENT, silent ? 1 : 0);
        values.put(Alarm.Columns.SNOOZE_LENGTH, snoozeLength);
        values.put(Alarm.Columns.SKIP_NEXT, skipNextAlarm ? 1 : 0);
        return values;
    }

    /**
     * Turns an alarm on or off and reschedules. Turning a one-time alarm on sets its next ring
     * time anew.
     */
    public static void enableAlarm(final Context context, final int id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
        // A stored time that has already passed would make calculateNextAlert switch the alarm off
        // again at once, so it is replaced with the next matching minute. Turning an alarm off
        // leaves its time as it was.
        if (enabled) {
            Alarm alarm = getAlarm(context.getContentResolver(), id);
            // A missing row just gets the enabled flag, and the update then matches nothing.
            if (alarm != null) {
                values.put(Alarm.Columns.ALARM_TIME,
                        oneTimeAlarmTime(alarm.hour, alarm.minutes, alarm.daysOfWeek));
            }
        }
        update(context, id, values);
        setNextAlert(context);
    }

    /**
     * Marks the next occurrence of an alarm to be skipped (AlarmReceiver drops it and clears the
     * mark), and reschedules.
     */
    public static void setSkipNextAlarm(Context context, int id, boolean skip) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.SKIP_NEXT, skip ? 1 : 0);
        update(context, id, values);
        setNextAlert(context);
    }

    private static void update(Context context, int id, ContentValues values) {
        // Goes through the id URL because AlarmProvider.update rejects anything else.
        context.getContentResolver().update(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), values, null, null);
    }

    private static void disable(Context context, int id) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.ENABLED, 0);
        update(context, id, values);
    }

    private static long oneTimeAlarmTime(int hour, int minutes, Alarm.DaysOfWeek daysOfWeek) {
        // Repeating alarms return 0. At 9:00, a one-time alarm for 8:00 gets tomorrow's 8:00 in
        // millis.
        return daysOfWeek.isRepeatSet() ? 0
                : calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis();
    }

    /**
     * The enabled alarm that rings soonest, with its time set; null when none is enabled. A
     * one-time alarm whose time has passed is turned off on the way.
     */
    public static Alarm calculateNextAlert(final Context context) {
        Alarm alarm = null;
        long minTime = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        Cursor cursor = getFilteredAlarmsCursor(context.getContentResolver());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Alarm a = new Alarm(cursor);
                // A 0 time marks a repeating alarm, whose next ring is worked out from now. A
                // stored time before now means a one-time alarm that has passed, so it is switched
                // off and skipped.
                if (a.time == 0) {
                    a.time = calculateAlarm(a.hour, a.minutes, a.daysOfWeek).getTimeInMillis();
                } else if (a.time < now) {
                    disable(context, a.id);
                    continue;
                }
                // Strict less-than keeps the first row read when two alarms share a time. A
                // repeating alarm computed for 7:30 and a one-time alarm stored for 7:00 leave the
                // one-time alarm as the result.
                if (a.time < minTime) {
                    minTime = a.time;
                    alarm = a;
                }
            }
            cursor.close();
        }
        return alarm;
    }

    /**
     * Turns off every one-time alarm whose ring time has passed.
     */
    public static void disableExpiredAlarms(final Context context) {
        long now = System.currentTimeMillis();
        Cursor cur = getFilteredAlarmsCursor(context.getContentResolver());
        while (cur.moveToNext()) {
            Alarm alarm = new Alarm(cur);
            // Same rule as in calculateNextAlert, without choosing a next alarm.
            if (alarm.time != 0 && alarm.time < now) {
                disable(context, alarm.id);
            }
        }
        cur.close();
    }

    /**
     * Schedules the saved snooze when it comes before the next alarm, else the next alarm; with
     * neither, clears the schedule.
     */
    public static void setNextAlert(final Context context) {
        Alarm alarm = calculateNextAlert(context);
        SharedPreferences prefs = context.getSharedPreferences(MAC.PREFS_NAME, Context.MODE_PRIVATE);
        // -1 means no snooze is saved.
        int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
        long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, -1);
        // The snooze wins when it is earlier than the next alarm or there is none; a snooze at
        // 7:10 beats an alarm at 7:30. A snooze whose row no longer exists falls through to the
        // normal alarm.
        if (snoozeId != -1 && (alarm == null || snoozeTime < alarm.time)) {
            Alarm snoozed = getAlarm(context.getContentResolver(), snoozeId);
            if (snoozed != null) {
                snoozed.time = snoozeTime;
                // The saved label replaces the row's, and the counts come from the static fields
                // set along with the snooze.
                snoozed.label = prefs.getString(PREF_SNOOZE_LABEL, snoozed.label);
                enableAlert(context, snoozed, sScount, sScountUp);
                return;
            }
        }
        if (alarm != null) {
            // A fresh alarm starts with its full snooze count and scountup 0.
            enableAlert(context, alarm, alarm.scount, 0);
        } else {
            disableAlert(context);
        }
    }

    /**
     * Sets the alert in the AlarmManager: the receiver gets the alarm as marshalled parcel bytes,
     * so no Alarm class is needed to read the intent outside this app.
     */
    private static void enableAlert(Context context, final Alarm alarm, int scount, int scountUp) {
        // An explicit intent with no data or action, so every call builds the same PendingIntent
        // identity. With request code 0 and FLAG_CANCEL_CURRENT, each scheduling replaces the last
        // one, and disableAlert can cancel it.
        Intent intent = new Intent(context, AlarmReceiver.class);
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        out.setDataPosition(0);
        // marshall returns a byte copy, so the parcel can be recycled straight after.
        intent.putExtra("intent.extra.alarm_raw", out.marshall());
        out.recycle();
        intent.putExtra("_id", alarm.id);
        intent.putExtra("scountcurrent", scount);
        intent.putExtra("scountup", scountUp);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock millis and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, alarm.time, sender);
        Log.v("Alarms.enableAlert id " + alarm.id + " at " + alarm.time);
    }

    /**
     * Cancels whatever alert is scheduled.
     */
    public static void disableAlert(Context context) {
        // Intent.filterEquals does not compare extras, so this intent matches enableAlert's and
        // cancels the scheduled alert.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Keeps one pending snooze: a new one replaces the old. The counts go to the snooze's
     * intent.
     */
    public static void saveSnoozeAlert(final Context context, final int id, final long time,
            final String label, final int scount, final int scountUp) {
        SharedPreferences.Editor ed = context.getSharedPreferences(MAC.PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        ed.putInt(PREF_SNOOZE_ID, id);
        ed.putLong(PREF_SNOOZE_TIME, time);
        ed.putString(PREF_SNOOZE_LABEL, label);
        // commit writes synchronously, so a setNextAlert called right after sees the new snooze.
        // Saving schedules nothing by itself; the caller must call setNextAlert.
        ed.commit();
        // The argument order is scountUp first, then scount.
        setSnoozeMode(scountUp, scount);
    }

    /**
     * Drops the saved snooze when it belongs to this alarm.
     */
    public static void disableSnoozeAlert(final Context context, final int id) {
        SharedPreferences prefs = context.getSharedPreferences(MAC.PREFS_NAME, Context.MODE_PRIVATE);
        // A snooze saved for another alarm stays in place.
        if (prefs.getInt(PREF_SNOOZE_ID, -1) == id) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove(PREF_SNOOZE_ID);
            ed.remove(PREF_SNOOZE_TIME);
            ed.remove(PREF_SNOOZE_LABEL);
            ed.commit();
            // Clears the counts along with the saved snooze.
            setSnoozeMode(0, 0);
        }
    }

    public static void setSnoozeMode(int scountUp, int scount) {
        sScountUp = scountUp;
        sScount = scount;
    }

    /**
     * Given an alarm in hours and minutes, return a time suitable for setting in AlarmManager:
     * today if that minute is still ahead, else the next day it repeats on (tomorrow for a
     * one-time alarm).
     */
    static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        // if alarm is behind current time, advance one day
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            // The current minute counts as passed: at 7:30, an alarm for 7:30 moves to tomorrow.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Moves forward to the next repeat day, counting from the day already chosen. On Wednesday
        // at 9:00, an 8:00 alarm set for Monday only first becomes Thursday 8:00 above;
        // getNextAlarm then returns 4, giving Monday 8:00. A one-time alarm gets -1 and a matching
        // day gets 0, and both leave the date alone.
        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c;
    }

    /**
     * The time of day in the device's 12 or 24 hour format.
     */
    public static String formatTime(final Context context, Calendar c) {
        String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
        // A null calendar gives empty text.
        return (c == null) ? "" : (String) DateFormat.format(format, c);
    }
}
