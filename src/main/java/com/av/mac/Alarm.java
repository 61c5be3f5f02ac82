/*
 * Holds one alarm's settings in public fields and moves them between three forms. The first is a
 * row of the alarms table, read by column position. The second is a Parcel, written and read field
 * by field. The third is the DaysOfWeek bitmask, which stores the repeat days in one int. Columns
 * names the table's columns and the fixed projection whose order the Cursor constructor depends
 * on, and DaysOfWeek turns the mask into display text and into the number of days until the next
 * repeat day, which Alarms uses when it works out ring times.
 */
package com.av.mac;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.util.Calendar;

/**
 * One row of the alarm store. It travels as a Parcelable in intents, and AlarmReceiver gets it as
 * the marshalled bytes of that parcel.
 */
public final class Alarm implements Parcelable {

    /**
     * Used whenever an Alarm is read back out of a Parcel, such as an intent extra; it defers to
     * the package-private Parcel constructor.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that Alarm(Parcel) reads back step for step. Adding, removing
     * or reordering a field here needs the same change there, or every later value lands in the
     * wrong field. Booleans go as 1 or 0 and the repeat days as their coded int. This order
     * differs from the table's column order, so the two must not be confused.
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeParcelable(alert, flags);
        p.writeInt(silent ? 1 : 0);
        p.writeInt(scount);
        p.writeInt(timeout);
        p.writeInt(ringMusic);
        p.writeInt(musicMode);
        p.writeString(musicArtist);
        p.writeString(musicAlbum);
        p.writeString(musicSong);
        p.writeInt(mathLvl);
        p.writeInt(mathCount);
        p.writeInt(alarmVol);
        p.writeInt(snoozeLength);
        p.writeInt(skipNextAlarm ? 1 : 0);
    }

    /**
     * The columns of the alarms table, in the order DatabaseAssistant exports and imports them. Rows
     * from older backups lack the last two, which import fills with 10 and 0.
     */
    public static class Columns implements BaseColumns {
        /**
         * Matches AlarmProvider's whole-table pattern; appending a numeric id gives the one-row
         * form.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.av.mac/alarm");

        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        public static final String DAYS_OF_WEEK = "daysofweek";
        /** Next ring time in millis for a one-time alarm, 0 for a repeating one. */
        public static final String ALARM_TIME = "alarmtime";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String MESSAGE = "message";
        public static final String ALERT = "alert";
        public static final String SCOUNT = "scount";
        public static final String TIMEOUT = "timeout";
        public static final String RING_MUSIC = "ringmusic";
        public static final String MUSIC_MODE = "musicmode";
        public static final String MUSIC_ARTIST = "musicartist";
        public static final String MUSIC_ALBUM = "musicalbum";
        public static final String MUSIC_SONG = "musicsong";
        public static final String MATH_LVL = "mathlvl";
        public static final String MATH_COUNT = "mathcount";
        public static final String SILENT = "silent";
        public static final String SNOOZE_LENGTH = "snoozelength";
        public static final String ALARM_VOL = "alarmvol";
        public static final String SKIP_NEXT = "skipnext";

        /**
         * Orders rows by time of day only, whatever their repeat days.
         */
        public static final String DEFAULT_SORT_ORDER = HOUR + ", " + MINUTES + " ASC";

        /**
         * The Cursor constructor reads values by position in this array: index 0 is _ID, 3 the
         * repeat mask, 18 silent, 21 skipnext. Any query feeding new Alarm(Cursor) must use this
         * projection, and a new column needs the same index in both places.
         */
        static final String[] ALARM_QUERY_COLUMNS = {
            _ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME, ENABLED, VIBRATE, MESSAGE, ALERT,
            SCOUNT, TIMEOUT, RING_MUSIC, MUSIC_MODE, MUSIC_ARTIST, MUSIC_ALBUM, MUSIC_SONG,
            MATH_LVL, MATH_COUNT, SILENT, SNOOZE_LENGTH, ALARM_VOL, SKIP_NEXT };
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    /**
     * Copied from ALARM_TIME; Alarms.calculateNextAlert fills it in for a repeating alarm, and
     * setNextAlert overwrites it with the snooze time.
     */
    public long time;
    public boolean vibrate;
    public String label;
    public Uri alert;
    public boolean silent;
    public int scount;
    public int timeout;
    /** -1 silent, 0 the alert ringtone, 1 music as musicMode says. */
    public int ringMusic;
    public int musicMode;
    public String musicArtist;
    public String musicAlbum;
    public String musicSong;
    /** -1 when math is off for this alarm. */
    public int mathLvl;
    public int mathCount;
    public int alarmVol;
    public int snoozeLength;
    public boolean skipNextAlarm;

    /**
     * Expects a row shaped by Columns.ALARM_QUERY_COLUMNS. Flags count as true only when stored as
     * exactly 1, and null text columns become empty strings, so the String fields are never null
     * on this path.
     */
    public Alarm(Cursor c) {
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        time = c.getLong(4);
        enabled = c.getInt(5) == 1;
        vibrate = c.getInt(6) == 1;
        label = text(c.getString(7));
        alert = Uri.parse(text(c.getString(8)));
        scount = c.getInt(9);
        timeout = c.getInt(10);
        ringMusic = c.getInt(11);
        musicMode = c.getInt(12);
        musicArtist = text(c.getString(13));
        musicAlbum = text(c.getString(14));
        musicSong = text(c.getString(15));
        mathLvl = c.getInt(16);
        mathCount = c.getInt(17);
        silent = c.getInt(18) == 1;
        snoozeLength = c.getInt(19);
        alarmVol = c.getInt(20);
        skipNextAlarm = c.getInt(21) == 1;
    }

    /**
     * Must mirror writeToParcel field for field, in the same order and with the same types.
     */
    Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        alert = p.readParcelable(null);
        silent = p.readInt() == 1;
        scount = p.readInt();
        timeout = p.readInt();
        ringMusic = p.readInt();
        musicMode = p.readInt();
        musicArtist = p.readString();
        musicAlbum = p.readString();
        musicSong = p.readString();
        mathLvl = p.readInt();
        mathCount = p.readInt();
        alarmVol = p.readInt();
        snoozeLength = p.readInt();
        skipNextAlarm = p.readInt() == 1;
    }

    /**
     * Maps null to empty text for the Cursor constructor.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /*
     * Days of week code as a single int.
     * 0x00: no day
     * 0x01: Monday
     * 0x02: Tuesday
     * 0x04: Wednesday
     * 0x08: Thursday
     * 0x10: Friday
     * 0x20: Saturday
     * 0x40: Sunday
     */
    public static final class DaysOfWeek {

        // Bitmask of all repeating days
        private int mDays;

        /**
         * Takes the coded mask as stored in the daysofweek column or a parcel.
         */
        public DaysOfWeek(int days) {
            mDays = days;
        }

        /**
         * The repeat text: "" (or "Never" with showNever) for none, "every day" for all seven,
         * the full day name for one day, short names joined for several.
         */
        public String toString(Context context, boolean showNever) {
            StringBuilder ret = new StringBuilder();

            if (mDays == 0) {
                return showNever ? context.getText(R.string.never).toString() : "";
            }
            if (mDays == 0x7f) {
                return context.getText(R.string.every_day).toString();
            }

            // With two or more days the short names are used, and dayCount counts down so no
            // separator follows the last day. For mask 0x05, bits 0 and 2 give the short names of
            // Monday and Wednesday with one R.string.day_concat between them.
            int dayCount = Integer.bitCount(mDays);
            String[] dayList = context.getResources().getStringArray(
                    dayCount > 1 ? R.array.days_of_week_short : R.array.days_of_week);
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    ret.append(dayList[i]);
                    dayCount -= 1;
                    if (dayCount > 0) {
                        ret.append(context.getText(R.string.day_concat));
                    }
                }
            }
            return ret.toString();
        }

        /** day: 0 is Monday, 6 is Sunday. */
        public boolean isSet(int day) {
            // Tests bit "day" of the mask; for day 0 to 6 the result is true exactly when that day
            // is set.
            return ((mDays & (1 << day)) > 0);
        }

        /**
         * Sets or clears one day's bit, leaving the others as they were.
         */
        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * Days from c to the next repeat day, 0 when c's day is one; -1 when no day repeats.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to this class's numbering: Monday
            // 2 gives (2+5)%7 = 0, and Sunday 1 gives 6. The loop then tries today and the six
            // days after. For a Thursday (3) with only Monday set, offsets 0 to 3 miss and (3+4)%7
            // = 0 hits, returning 4.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (int dayCount = 0; dayCount < 7; dayCount++) {
                if (isSet((today + dayCount) % 7)) {
                    return dayCount;
                }
            }
            return -1;
        }
    }
}
