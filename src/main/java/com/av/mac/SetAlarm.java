/*
 * Copies one alarm into fields in onCreate and treats those fields as the only state. Every change
 * path sets a field: the list and checkbox listener, tree clicks, the time picker, the repeat
 * dialog and the music pickers' result read in onResume. Each then calls saveAlarm, which writes
 * all fields through Alarms.setAlarm, and updatePrefs, which redraws every widget from the fields.
 * The static popAlarmSetToast and its helpers turn a time and repeat days into a time-left
 * message.
 */
package com.av.mac;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import com.av.mac.prefs.Prefs;
import com.av.pickers.SnoozeLengthPicker;
import com.av.pickers.VolumePicker;

import java.util.Calendar;

/**
 * Edits the alarm whose id comes in the "_id" extra (R.xml.alarm_prefs). Every change is stored on
 * the alarm at once, which also reschedules the next alert.
 */
public class SetAlarm extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener {

	/** Minutes for the positions of R.array.alarm_timeouts, as MAC.saveOptions maps them. */
	private static final int[] TIMEOUT_MINUTES = {5, 10, 15, 20, 30, 45, 60, 90, -1};

	private int mId;
	private boolean mEnabled;
	private int mHour;
	private int mMinutes;
	private Alarm.DaysOfWeek mDaysOfWeek;
	private boolean mVibrate;
	private String mLabel;
	/**
	 * The alert as a string; empty means the built-in sound, as the builtIn click sets it.
	 */
	private String mAlert;
	private int mScount;
	private int mTimeout;
	/**
	 * 1 selects the music fields, 0 the alert, and -1 (as the "silent" branch notes) no sound.
	 */
	private int mRingMusic;
	private int mMusicMode;
	private String mMusicArtist;
	private String mMusicAlbum;
	private String mMusicSong;
	private int mMathLvl;
	private int mMathCount;
	public int mAlarmVol;
	private boolean mSilent;
	public int mSnoozeLength;
	/**
	 * Loaded and passed back unchanged on every save; nothing on this screen edits it.
	 */
	private boolean mSkipNextAlarm;

	private CheckBoxPreference mOnPref;
	private Preference mTimePref;
	private Preference mRepeatPref;
	private EditTextPreference mLabelPref;
	private Preference mAlarmPref;
	private CheckBoxPreference mVibratePref;
	private CheckBoxPreference mSilentPref;
	private ListPreference mMathLvlPref;
	private ListPreference mMathCountPref;
	private ListPreference mScountPref;
	private ListPreference mTimeoutPref;
	private Preference mAlarmVolPref;
	private Preference mSnoozeLengthPref;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.alarm_prefs);

		// A missing extra gives -1; when no alarm comes back, the screen closes before any widget
		// is set up.
		mId = getIntent().getIntExtra("_id", -1);
		Alarm alarm = Alarms.getAlarm(getContentResolver(), mId);
		if (alarm == null) {
			finish();
			return;
		}
		mEnabled = alarm.enabled;
		mHour = alarm.hour;
		mMinutes = alarm.minutes;
		mDaysOfWeek = alarm.daysOfWeek;
		mVibrate = alarm.vibrate;
		mLabel = alarm.label;
		mAlert = alarm.alert.toString();
		mScount = alarm.scount;
		mTimeout = alarm.timeout;
		mRingMusic = alarm.ringMusic;
		mMusicMode = alarm.musicMode;
		mMusicArtist = alarm.musicArtist;
		mMusicAlbum = alarm.musicAlbum;
		mMusicSong = alarm.musicSong;
		mMathLvl = alarm.mathLvl;
		mMathCount = alarm.mathCount;
		mAlarmVol = alarm.alarmVol;
		mSilent = alarm.silent;
		mSnoozeLength = alarm.snoozeLength;
		mSkipNextAlarm = alarm.skipNextAlarm;

		// These keys must match R.xml.alarm_prefs, and the casts assume each key's preference type
		// there.
		mOnPref = (CheckBoxPreference) findPreference("on");
		mTimePref = findPreference("time");
		mRepeatPref = findPreference("setRepeat");
		mLabelPref = (EditTextPreference) findPreference("label");
		mAlarmPref = findPreference("alarm");
		mVibratePref = (CheckBoxPreference) findPreference("vibrate");
		mSilentPref = (CheckBoxPreference) findPreference("silent");
		mMathLvlPref = (ListPreference) findPreference("mathLvl");
		mMathCountPref = (ListPreference) findPreference("mathCount");
		mScountPref = (ListPreference) findPreference("scount");
		mTimeoutPref = (ListPreference) findPreference("timeout");
		mAlarmVolPref = findPreference("alarmVol");
		mSnoozeLengthPref = findPreference("snoozeLength");

		// Only these keys go through onPreferenceChange; time, repeat, the sound pickers, volume,
		// snooze and delete are handled in onPreferenceTreeClick.
		Preference[] changing = {mOnPref, mLabelPref, mAlarmPref, mVibratePref, mSilentPref,
				mMathLvlPref, mMathCountPref, mScountPref, mTimeoutPref};
		for (Preference p : changing) {
			p.setOnPreferenceChangeListener(this);
		}
		updatePrefs();
	}

	/**
	 * MusicPicker and PlaylistPicker, started with "In", leave their choice in the "...In" keys;
	 * it becomes this alarm's sound once, and the flag is cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences(MAC.PREFS_NAME, MODE_PRIVATE);
		if (settings.getBoolean(Prefs.RING_MUSIC_IN, false)) {
			// Music becomes the sound, replacing any ringtone or silent choice.
			mRingMusic = 1;
			mMusicMode = settings.getInt(Prefs.RING_MUSIC_MODE_IN, 0);
			mMusicArtist = settings.getString(Prefs.RING_MUSIC_ARTIST_IN, "");
			mMusicAlbum = settings.getString(Prefs.RING_MUSIC_ALBUM_IN, "");
			mMusicSong = settings.getString(Prefs.RING_MUSIC_SONG_IN, "");
			// The flag is cleared and committed before saving, so a later resume does not apply
			// the same choice again.
			settings.edit().putBoolean(Prefs.RING_MUSIC_IN, false).commit();
			saveAlarm(false);
			updatePrefs();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String key = pref.getKey();
		// Only the "on" checkbox asks for the toast.
		boolean popToast = false;
		if (key.equals("on")) {
			mEnabled = (Boolean) newValue;
			popToast = true;
		} else if (key.equals("label")) {
			mLabel = (String) newValue;
		} else if (key.equals("alarm")) {
			mAlert = (String) newValue;
			// Picking a ringtone takes the alarm off music and back to the alert.
			mRingMusic = 0;
		} else if (key.equals("vibrate")) {
			mVibrate = (Boolean) newValue;
		} else if (key.equals("silent")) {
			mSilent = (Boolean) newValue;
			// A sound of -1 (silent, as addAlarm stores it) would keep the alarm quiet.
			if (!mSilent && mRingMusic == -1) {
				mRingMusic = 0;
			}
		} else if (key.equals("mathLvl")) {
			// List values are strings of numbers; the levels and counts are stored as the parsed
			// ints.
			mMathLvl = Integer.parseInt((String) newValue);
		} else if (key.equals("mathCount")) {
			mMathCount = Integer.parseInt((String) newValue);
		} else if (key.equals("scount")) {
			mScount = Integer.parseInt((String) newValue);
		} else if (key.equals("timeout")) {
			// The new value's position in the list indexes TIMEOUT_MINUTES: position 4 stores 30,
			// and the last position stores -1.
			mTimeout = TIMEOUT_MINUTES[mTimeoutPref.findIndexOfValue((String) newValue)];
		}
		// Saving before updatePrefs means the widgets are redrawn from what was just stored;
		// returning true lets the preference take the value.
		saveAlarm(popToast);
		updatePrefs();
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
		String key = pref.getKey();
		if (key.equals("time")) {
			// Opens at the current hour and minute in the device's 12 or 24 hour mode; the result
			// comes back through onTimeSet.
			new TimePickerDialog(this, this, mHour, mMinutes,
					DateFormat.is24HourFormat(this)).show();
		} else if (key.equals("setRepeat")) {
			showRepeatDialog();
		} else if (key.equals("music")) {
			startActivity(new Intent(this, MusicPicker.class).putExtra("In", true));
		} else if (key.equals("playlist")) {
			startActivity(new Intent(this, PlaylistPicker.class).putExtra("In", true));
		} else if (key.equals("builtIn")) {
			// An empty alert fails to play, and the player then uses R.raw.macbeepbeep.
			mRingMusic = 0;
			mAlert = "";
			saveAlarm(false);
			updatePrefs();
		} else if (key.equals("alarmVol")) {
			VolumePicker.showVolumePicker(this, mAlarmVol);
			VolumePicker.setSaveAlarm(true);
		} else if (key.equals("snoozeLength")) {
			SnoozeLengthPicker.showSnoozeLengthPicker(this, mSnoozeLength);
			SnoozeLengthPicker.setSaveAlarm(true);
		} else if (key.equals("delete")) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.delete_alarm))
					.setMessage(getString(R.string.delete_alarm_confirm))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes and closes; cancel just dismisses the dialog and keeps the
							// alarm.
							Alarms.deleteAlarm(SetAlarm.this, mId);
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else {
			// Any other key gets the default handling and returns its result.
			return super.onPreferenceTreeClick(screen, pref);
		}
		return true;
	}

	/** Setting the time turns the alarm on. */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinutes = minute;
		mEnabled = true;
		saveAlarm(true);
		updatePrefs();
	}

	private void showRepeatDialog() {
		// A copy of the days, so Cancel leaves mDaysOfWeek untouched; only OK copies the ticks
		// back and saves.
		final boolean[] checked = new boolean[7];
		for (int i = 0; i < 7; i++) {
			checked[i] = mDaysOfWeek.isSet(i);
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.alarm_repeat)
				.setMultiChoiceItems(R.array.days_of_week, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < 7; i++) {
							mDaysOfWeek.set(i, checked[i]);
						}
						saveAlarm(true);
						// Saves with the toast, since a changed repeat changes the time left.
						updatePrefs();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Stores every value on the alarm and reschedules; popToast shows the time left when the alarm
	 * is on.
	 */
	public void saveAlarm(boolean popToast) {
		// Passes every field, so a field that was not loaded in onCreate or kept current would
		// overwrite what is stored.
		Alarms.setAlarm(this, mId, mEnabled, mHour, mMinutes, mDaysOfWeek, mVibrate, mLabel,
				mAlert, mScount, mTimeout, mRingMusic, mMusicMode, mMusicArtist, mMusicAlbum,
				mMusicSong, mMathLvl, mMathCount, mAlarmVol, mSilent, mSnoozeLength,
				mSkipNextAlarm, popToast, true);
	}

	public void updateAlarmVol() {
		mAlarmVolPref.setSummary(getString(R.string.current_volume_colon) + " " + mAlarmVol);
	}

	public void updateSnoozeLength() {
		mSnoozeLengthPref.setSummary(getString(R.string.current_snooze_duration_colon) + " "
				+ mSnoozeLength + " " + getString(R.string.mins));
	}

	private void updatePrefs() {
		mOnPref.setChecked(mEnabled);
		// Today's date with the alarm's hour and minute, used only to format the time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinutes);
		mTimePref.setSummary(Alarms.formatTime(this, c));
		mRepeatPref.setSummary(mDaysOfWeek.toString(this, true));
		mLabelPref.setText(mLabel);
		mLabelPref.setSummary(mLabel);
		mAlarmPref.setSummary(soundSummary());
		mVibratePref.setChecked(mVibrate);
		mSilentPref.setChecked(mSilent);
		setList(mMathLvlPref, String.valueOf(mMathLvl));
		setList(mMathCountPref, String.valueOf(mMathCount));
		setList(mScountPref, String.valueOf(mScount));
		// Finds the list position that holds mTimeout: 45 is at position 5, so the entry value at
		// position 5 is selected. A timeout not in the table leaves the list as it was.
		for (int i = 0; i < TIMEOUT_MINUTES.length; i++) {
			if (TIMEOUT_MINUTES[i] == mTimeout) {
				setList(mTimeoutPref, mTimeoutPref.getEntryValues()[i].toString());
			}
		}
		updateAlarmVol();
		updateSnoozeLength();
	}

	private static void setList(ListPreference pref, String value) {
		pref.setValue(value);
		// The summary is the label of the value just set.
		pref.setSummary(pref.getEntry());
	}

	/** Names the sound as SettingsActivity does; music modes as in AudioUtils.getAlarmString. */
	private String soundSummary() {
		if (mRingMusic == 1) {
			switch (mMusicMode) {
			case 0: // song: MusicPicker keeps the song's name in the album key
			case 1: // album (random)
				return getString(mMusicMode == 0 ? R.string.song_dash : R.string.song_random_dash)
						+ mMusicArtist + " - " + mMusicAlbum;
			case 2: // artist (random)
			case 3: // playlist (random): its name is in the artist key
				return getString(R.string.song_random_dash) + mMusicArtist;
			default: // all (random)
				return getString(R.string.song_all_dash);
			}
		}
		// No ringtone for the alert (empty, the "DEFAULT_RINGTONE_URI" fallback or one that won't
		// play): the klaxon plays the built-in beep.
		Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(mAlert));
		if (mAlert.length() == 0 || ringtone == null) {
			return getString(R.string.ringtone_built_in);
		}
		// Otherwise the ringtone's own title names the sound.
		return getString(R.string.ringtone_dash) + ringtone.getTitle(this);
	}

	/** Shows how long until hour:minute next comes on one of the repeat days (any day if none). */
	public static void popAlarmSetToast(Context context, int hour, int minute,
			Alarm.DaysOfWeek daysOfWeek) {
		// now is read once, so the rollover test and the delta use the same instant.
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// A time in the current minute has already passed, so it moves to tomorrow.
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// DaysOfWeek counts from Monday = 0, Calendar from Sunday = 1.
		while (daysOfWeek.isRepeatSet()
				&& !daysOfWeek.isSet((c.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
			// Steps a day at a time until the date lands on a repeat day: (DAY_OF_WEEK + 5) % 7
			// maps Sunday 1 to 6 and Monday 2 to 0. With no repeat days, the first candidate is
			// kept.
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		Toast toast = Toast.makeText(context, formatToast(context, c.getTimeInMillis() - now),
				Toast.LENGTH_LONG);
		ToastMaster.setToast(toast);
		toast.show();
	}

	/**
	 * "Alarm set for 1 day 2 hours and 3 minutes from now.": whole days, hours and minutes left,
	 * leaving out those that are 0, "and" before the last, "less than 1 minute" when all are 0.
	 */
	private static String formatToast(Context context, long delta) {
		// Seconds are dropped. For 93780000 ms: hours is 26 and minutes is 1563 % 60 = 3, then
		// days is 1 and hours is 2, giving 1 day 2 hours and 3 minutes.
		long hours = delta / (1000 * 60 * 60);
		long minutes = delta / (1000 * 60) % 60;
		long days = hours / 24;
		hours = hours % 24;

		// Five slots (days, separator, hours, separator, minutes) are filled into
		// R.string.combiner; empty counts and separators stay blank.
		String[] parts = {count(context, days, R.string.day, R.string.days), "",
				count(context, hours, R.string.hour, R.string.hours), "",
				count(context, minutes, R.string.minute, R.string.minutes)};
		// Counts the units that appear, which decides the separators below.
		int shown = (days > 0 ? 1 : 0) + (hours > 0 ? 1 : 0) + (minutes > 0 ? 1 : 0);
		String ret;
		if (shown == 0) {
			ret = context.getString(R.string.subminute);
		} else {
			if (shown == 3) {
				parts[1] = context.getString(R.string.space);
				parts[3] = context.getString(R.string.and);
			} else if (shown == 2) {
				// With two units, "and" goes before the second one. If minutes are present it goes
				// before them, in slot 3; otherwise days and hours use slot 1. For 2 hours 5
				// minutes, slot 3 gets "and".
				parts[minutes > 0 ? 3 : 1] = context.getString(R.string.and);
			}
			// The (Object[]) cast passes the array as the five format arguments rather than as
			// one.
			ret = context.getString(R.string.combiner, (Object[]) parts);
		}
		return context.getString(R.string.alarm_set, ret);
	}

	private static String count(Context context, long n, int one, int many) {
		// 0 gives "" so the unit disappears, 1 gives the singular string, and more gives the
		// plural formatted with the number.
		return n == 0 ? "" : n == 1 ? context.getString(one)
				: context.getString(many, Long.toString(n));
	}
}
