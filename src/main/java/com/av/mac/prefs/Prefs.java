/*
 * Names the keys of the app's settings and reads and writes some of them in the private
 * SharedPreferences file "MathAlarmClockPrefs", which every method opens again from the given
 * Context. Callers pass one of the key constants as sPref, and each method branches on it with
 * equals, handling only a few keys and falling back to 0 or an empty string for the rest. Some
 * settings are stored as ints but shown as string-array labels or spinner positions, so the
 * methods translate between the stored value and what the screen displays.
 */
package com.av.mac.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.av.mac.R;

public class Prefs {

	/**
	 * Key strings under which values sit in the preferences file; renaming one leaves anything
	 * saved under the old string unreachable.
	 */
	public static final String SILENT = "silent";
	public static final String VIBRATE = "vibrate";
	public static final String VOLUME_PHASE_IN = "phaseIn";
	/**
	 * Int codes returned by getValue for DOCK_BUTTONS_OFF, whose stored value is label text rather
	 * than one of these numbers.
	 */
	public static final int VALUE_DOCK_BUTTONS_ALWAYS = 0;
	public static final int VALUE_DOCK_BUTTONS_WHEN_DIMMED = 1;
	public static final int VALUE_DOCK_BUTTONS_NEVER = 2;
	public static final String SNOOZE_QUIET = "snoozeQuiet";
	public static final String SNOOZE_DURATION = "snoozeDuration";
	public static final String DOCK_BUTTONS_OFF = "dockButtonsOff";
	public static final String DOCK_AUTO_HIDE_TIME = "dockAutoHideTime";
	public static final String DOCK_SCREEN_DIM_TIME = "dockScreenDimTime";
	public static final String DOCK_SCREEN_SAVER_TIME = "dockScreenSaverTime";
	public static final String RINGTONE_CONTENT_ID = "ringtoneContentId";
	public static final String DOCK_SCREEN_SAVER_COLOR = "dockScreenSaverColor";
	public static final String FIX_KEYGUARD = "fixKeyGuard";
	public static final String RING_MUSIC = "ringMusic";
	public static final String RING_MUSIC_SONG = "ringMusicSong";
	public static final String RING_MUSIC_SONG_NAME = "ringMusicSongName";
	public static final String RING_MUSIC_ARTIST = "ringMusicArtist";
	public static final String RING_MUSIC_ALBUM = "ringMusicAlbum";
	public static final String RING_MUSIC_MODE = "ringMusicMode";
	public static final String RING_ALERT = "ringAlert";
	public static final String RINGTONE_CONTENT_ID_IN = "ringtoneContentIdIn";
	public static final String RINGTONE_CONTENT_INTERNAL = "ringtoneContentInternal";
	public static final String RINGTONE_CONTENT_INTERNAL_IN = "ringtoneContentInternalIn";
	public static final String RING_MUSIC_IN = "ringMusicIn";
	public static final String RING_MUSIC_SONG_IN = "ringMusicSongIn";
	public static final String RING_MUSIC_SONG_NAME_IN = "ringMusicSongNameIn";
	public static final String RING_MUSIC_ARTIST_IN = "ringMusicArtistIn";
	public static final String RING_MUSIC_ALBUM_IN = "ringMusicAlbumIn";
	public static final String RING_MUSIC_MODE_IN = "ringMusicModeIn";
	public static final String RING_ALERT_IN = "ringAlertIn";
	public static final String CHECK_PHONE_MODEL = "checkPhoneModel";
	public static final String SNOOZE_COUNT_CURRENT = "snoozeCountCurrent";
	public static final String DISBALE_MATH = "cbMathDis";
	public static final String DISBALE_MATH_NAP = "cbMathDisNap";
	public static final String MATH_REGULAR = "cbMathReg";
	public static final String MATH_SOLVE_FOR_X = "cbMathSolve";
	public static final String MULTIPLE_CHOICE = "mChoice";
	public static final String ALARM_VOLUME = "alarmVol";
	public static final String ALARM_TIMEOUT = "nAlarmTimeout";
	public static final String DIFFICULTY = "Diff";
	public static final String ALARMING_TIME = "alarmingTime";
	public static final String ATM_WARN = "ATMwarn";
	public static final String ICON_COLOR = "iconColor";
	public static final String CUSTOM_NAP_LENGTH = "customNapLength";
	public static final String SNOOZE_QUIET_BUTTON_TIME = "quietButtonTime";
	public static final String PROBLEM_COUNT = "probCount";
	public static final String PROBLEM_COUNT_CURRENT = "probCountCurrent";
	public static final String PROBLEM_COUNT_CURRENT_TIME = "probCountCurrentTime";
	public static final String INCREMENT_NUMBER_EQUS_AFTER_EACH_SNOOZE = "cbPCinc";
	public static final String DOCK_MUSIC_ACTIVITY_PNAME = "dockMusicActivityPackage";
	public static final String DOCK_GALLERY_ACTIVITY_PNAME = "dockGalleryActivityPackage";
	public static final String NUMBER_OF_SNOOZES_BEFORE_MATH = "nSnooze";
	public static final String MATH_PERCENTS = "cbMathPerc";
	public static final String HIDE_NAPS = "hideNaps";
	public static final String SNOOZE_LARGE_SNOOZE_BUTTON = "cbSnoozeLarge";
	public static final String OPTIONS_VIEWED = "optionsViewed";
	public static final String ABOUT_VIEWED = "aboutViewed";
	public static final String SNOOZE_BY_SHAKING_PHONE = "cbSnoozeShake";
	public static final String SNOOZE_BY_SHAKING_PHONE_LIGHTLY = "cbSnoozeShakeLight";
	public static final String SNOOZE_BY_FLIPPING_PHONE = "cbSnoozeFlip";
	public static final String MISSING_PROBLEMS_DOES_NOT_RESET_COUNT = "cbMathEasyProbCount";
	public static final String SNOOZE_BY_VOLUME_ROCKER = "cbSnoozeRocker";
	public static final String DISMISS_REQUIRES_MORE_MATH = "cbDisInc";

	/**
	 * Writes with commit, which saves synchronously; its boolean result is not checked.
	 */
	public static void setSnoozeCount(Context ctx, int count) {
		SharedPreferences settings = ctx.getSharedPreferences(
				"MathAlarmClockPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(SNOOZE_COUNT_CURRENT, count);
		edit.commit();
	}

	/**
	 * Returns 0 when no count has been stored yet.
	 */
	public static int getSnoozeCount(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(
				"MathAlarmClockPrefs", Context.MODE_PRIVATE);
		return settings.getInt(SNOOZE_COUNT_CURRENT, 0);
	}

	/**
	 * Turns a stored int time into its display label by finding that int in a values array and
	 * returning the entry at the same index of the parallel labels array.
	 */
	public static String getArrayString(Context ctx, String sPref) {
		SharedPreferences settings = ctx.getSharedPreferences(
				"MathAlarmClockPrefs", Context.MODE_PRIVATE);

		if (sPref.equals(Prefs.DOCK_SCREEN_SAVER_TIME)
				|| sPref.equals(Prefs.DOCK_SCREEN_DIM_TIME)) {
			String[] labels = ctx.getResources().getStringArray(
					R.array.screen_saver_time_array);
			String[] values_string = ctx.getResources().getStringArray(
					R.array.screen_saver_time_array_values);
			// When nothing is stored the saver time is 300 and the dim time -1 (never), as
			// DeskClockSettings shows them; each must also appear in the values array.
			int time = settings.getInt(sPref,
					sPref.equals(Prefs.DOCK_SCREEN_DIM_TIME) ? -1 : 300);
			// Linear search: with a stored 300, the values entry that parses to 300 at index x
			// yields labels[x]. Every entry tried must parse as an int or parseInt throws
			// NumberFormatException, and labels must be at least as long as values.
			for (int x = 0; x < values_string.length; x++) {
				if (time == Integer.parseInt(values_string[x]))
					return labels[x];
			}
		} else if (sPref.equals(Prefs.DOCK_AUTO_HIDE_TIME)) {
			String[] labels = ctx.getResources().getStringArray(
					R.array.auto_hide_time_array);
			String[] values_string = ctx.getResources().getStringArray(
					R.array.auto_hide_time_array_values);
			// Auto-hide time reads as 5 when nothing is stored.
			int time = settings.getInt(sPref, 5);
			for (int x = 0; x < values_string.length; x++) {
				if (time == Integer.parseInt(values_string[x]))
					return labels[x];
			}
		}
		// Reached for any other key, and when the stored time matches no entry in the values
		// array.
		return "";
	}

	/**
	 * Returns the stored number for SNOOZE_QUIET or a VALUE_DOCK_BUTTONS code for
	 * DOCK_BUTTONS_OFF; every other key yields 0.
	 */
	public static int getValue(Context ctx, String sPref) {
		SharedPreferences settings = ctx.getSharedPreferences(
				"MathAlarmClockPrefs", Context.MODE_PRIVATE);
		int value = 0;
		if (sPref.equals(Prefs.SNOOZE_QUIET))
			value = settings.getInt(Prefs.SNOOZE_QUIET, 0);
		else if (sPref.equals(Prefs.DOCK_BUTTONS_OFF)) {
			// The dock-buttons setting is stored as the label text itself, so an unset value reads
			// as the when_dimmed label and gives VALUE_DOCK_BUTTONS_WHEN_DIMMED. Matching ignores
			// case, and text equal to neither the always nor the when_dimmed label counts as
			// never.
			String dbo = settings.getString(sPref, ctx.getResources()
					.getString(R.string.when_dimmed));
			if (dbo.equalsIgnoreCase(ctx.getResources().getString(
					R.string.always)))
				value = VALUE_DOCK_BUTTONS_ALWAYS;
			else if (dbo.equalsIgnoreCase(ctx.getResources().getString(
					R.string.when_dimmed)))
				value = VALUE_DOCK_BUTTONS_WHEN_DIMMED;
			else
				value = VALUE_DOCK_BUTTONS_NEVER;
		}
		return value;
	}

	/**
	 * Maps the stored SNOOZE_QUIET number to a spinner position: 0, 15, 20, 30, 45, 60, 90, 120,
	 * 180, 240 and 300 become positions 0 to 10, so 45 gives 4. A number not in that list, and any
	 * key other than SNOOZE_QUIET, give 0.
	 */
	public static int getSpinnerIndex(Context ctx, String sPref) {
		SharedPreferences settings = ctx.getSharedPreferences(
				"MathAlarmClockPrefs", Context.MODE_PRIVATE);

		if (sPref.equals(Prefs.SNOOZE_QUIET)) {
			int snoozeQuiet = settings.getInt(Prefs.SNOOZE_QUIET, 0);
			if (snoozeQuiet == 0) {
				return 0;
			} else if (snoozeQuiet == 15) {
				return 1;
			} else if (snoozeQuiet == 20) {
				return 2;
			} else if (snoozeQuiet == 30) {
				return 3;
			} else if (snoozeQuiet == 45) {
				return 4;
			} else if (snoozeQuiet == 60) {
				return 5;
			} else if (snoozeQuiet == 90) {
				return 6;
			} else if (snoozeQuiet == 120) {
				return 7;
			} else if (snoozeQuiet == 180) {
				return 8;
			} else if (snoozeQuiet == 240) {
				return 9;
			} else if (snoozeQuiet == 300) {
				return 10;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Inverse of getSpinnerIndex: position 4 stores 45. Both tables must stay in step, or a saved
	 * choice reopens at a different position. An index outside 0 to 10, or a key other than
	 * SNOOZE_QUIET, puts nothing.
	 */
	public static void storeSpinnerIndex(Context ctx, String sPref, int index) {
		SharedPreferences settings = ctx.getSharedPreferences(
				"MathAlarmClockPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (sPref.equals(Prefs.SNOOZE_QUIET)) {
			if (index == 0)
				editor.putInt(Prefs.SNOOZE_QUIET, 0);
			else if (index == 1)
				editor.putInt(Prefs.SNOOZE_QUIET, 15);
			else if (index == 2)
				editor.putInt(Prefs.SNOOZE_QUIET, 20);
			else if (index == 3)
				editor.putInt(Prefs.SNOOZE_QUIET, 30);
			else if (index == 4)
				editor.putInt(Prefs.SNOOZE_QUIET, 45);
			else if (index == 5)
				editor.putInt(Prefs.SNOOZE_QUIET, 60);
			else if (index == 6)
				editor.putInt(Prefs.SNOOZE_QUIET, 90);
			else if (index == 7)
				editor.putInt(Prefs.SNOOZE_QUIET, 120);
			else if (index == 8)
				editor.putInt(Prefs.SNOOZE_QUIET, 180);
			else if (index == 9)
				editor.putInt(Prefs.SNOOZE_QUIET, 240);
			else if (index == 10)
				editor.putInt(Prefs.SNOOZE_QUIET, 300);
		}
		// Commit runs even when nothing was put, leaving the stored values as they were.
		editor.commit();
	}

}
