/*
 * Robolectric tests for SetAlarm. One long scenario adds an alarm from MAC's menu, edits each
 * preference in turn and checks the stored row, the AlarmManager schedule and the summaries after
 * every step. Two shorter tests pin down the wording of the time-left toast and NumberPicker's
 * clamping and wrapping. Preferences are pressed through click, which idles the main looper so
 * that dialogs open and writes land before the assertions. ahead builds alarm times from the real
 * clock, so the toast text depends on the test and the app computing the same minute.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.SeekBar;

import com.av.stubs.MediaStoreStandIn;
import com.av.widgets.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Adding and editing an alarm in SetAlarm, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {

    @Test
    public void addAlarmFromMacThenEditStoreRescheduleAndDelete() {
        Application app = RuntimeEnvironment.getApplication();
        // These flags keep MAC's first-run dialogs from opening over the menu.
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit().putInt("aboutViewed", 45)
                .putBoolean("optionsViewed", true).putBoolean("ATMwarn", true)
                .putBoolean("checkPhoneModel", true).commit();
        MAC mac = Robolectric.buildActivity(MAC.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        // The menu's add item makes a row and opens SetAlarm on it.
        shadowOf(mac).clickMenuItem(0);
        Intent edit = shadowOf(mac).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
        // Menu item 0 inserts a row first and passes its id as the "_id" extra, so the row exists
        // before SetAlarm opens.
        int id = edit.getIntExtra("_id", -1);
        // A freshly added row starts disabled.
        assertEquals(false, Alarms.getAlarm(app.getContentResolver(), id).enabled);
        // The controller is kept so the activity can later be paused and resumed to reload the
        // row.
        ActivityController<SetAlarm> controller = Robolectric.buildActivity(SetAlarm.class, edit).setup();
        SetAlarm set = controller.get();
        // No ringtone was ever chosen: the alert is the fallback, which plays the built-in beep.
        assertEquals(set.getString(R.string.ringtone_built_in), set.findPreference("alarm").getSummary().toString());

        // Setting the time turns the alarm on, schedules it and tells the time left.
        Calendar at = ahead(125);
        click(set, "time");
        TimePickerDialog tpd = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tpd.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // The positive button saves the time, enables the alarm and schedules it.
        tpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertTrue(alarm.enabled);
        assertEquals(at.get(Calendar.HOUR_OF_DAY), alarm.hour);
        assertEquals(at.get(Calendar.MINUTE), alarm.minutes);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for 2 hours and "));
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled trigger must equal the chosen minute exactly, to the millisecond.
        assertEquals(at.getTimeInMillis(), am.getNextScheduledAlarm().getTriggerAtMs());

        // Label, vibrate, math difficulty and timeout go to the row.
        click(set, "label");
        EditTextPreference label = (EditTextPreference) set.findPreference("label");
        label.getEditText().setText("Gym");
        ((AlertDialog) label.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Vibrate toggles on each press, so its value is captured first.
        boolean vibrate = alarm.vibrate;
        click(set, "vibrate");
        click(set, "mathLvl");
        // Item 4 of the math level list stores mathLvl 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        click(set, "timeout");
        // Item 5 of the timeout list stores 45.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowLooper.idleMainLooper();
        alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals("Gym", alarm.label);
        assertEquals(!vibrate, alarm.vibrate);
        assertEquals(3, alarm.mathLvl);
        assertEquals(45, alarm.timeout);

        // The pickers, told to save into the alarm, store volume and snooze length on it.
        click(set, "alarmVol");
        Dialog vol = ShadowDialog.getLatestDialog();
        ((SeekBar) vol.findViewById(R.id.sbVolume)).setProgress(6);
        vol.findViewById(R.id.butOk).performClick();
        click(set, "snoozeLength");
        Dialog snooze = ShadowDialog.getLatestDialog();
        ((EditText) snooze.findViewById(R.id.timepicker_input)).setText("25");
        snooze.findViewById(R.id.butOk).performClick();
        alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(7, alarm.alarmVol);
        assertEquals(25, alarm.snoozeLength);
        assertEquals(set.getString(R.string.current_volume_colon) + " 7",
                set.findPreference("alarmVol").getSummary().toString());

        // A song picked through MusicPicker (artist, album, song) becomes the alarm's sound.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ContentValues song = new ContentValues();
        song.put("title", "Dawn");
        song.put("artist", "Band");
        song.put("album", "First");
        song.put("duration", 200000);
        song.put("is_music", 1);
        Uri songUri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        click(set, "music");
        Intent pick = shadowOf(set).getNextStartedActivity();
        assertEquals(MusicPicker.class.getName(), pick.getComponent().getClassName());
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class, pick).setup().get();
        // Three taps on row 0 walk from artist Band to album First to the song Dawn; the last tap
        // makes the choice and finishes the picker.
        for (int level = 0; level < 3; level++) {
            picker.getListView().performItemClick(null, 0, 0);
        }
        assertTrue(picker.isFinishing());
        // Pausing and resuming makes SetAlarm read the row again, so the new sound and its summary
        // show.
        controller.pause().resume();
        alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(1, alarm.ringMusic);
        assertEquals(0, alarm.musicMode);
        assertEquals(songUri.toString(), alarm.musicSong);
        assertEquals(set.getString(R.string.song_dash) + "Band - Dawn",
                set.findPreference("alarm").getSummary().toString());
        // The built-in sound: an empty alert, which the player replaces with R.raw.macbeepbeep.
        click(set, "builtIn");
        alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertEquals(0, alarm.ringMusic);
        assertEquals("", alarm.alert.toString());

        // Delete asks first, then removes the row and the schedule.
        click(set, "delete");
        // Confirming the delete removes the row and cancels the schedule, then SetAlarm finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Alarms.getAlarm(app.getContentResolver(), id));
        assertNull(am.getNextScheduledAlarm());
        assertTrue(set.isFinishing());
    }

    @Test
    public void toastTellsDaysHoursAndMinutesLeft() {
        Context ctx = RuntimeEnvironment.getApplication();
        // ahead(0) is the start of the next minute, under a minute away, so the text says less
        // than 1 minute.
        assertEquals("Alarm set for less than 1 minute from now.", toast(ctx, ahead(0), 0));
        assertEquals("Alarm set for 1 minute from now.", toast(ctx, ahead(1), 0));
        assertEquals("Alarm set for 5 minutes from now.", toast(ctx, ahead(5), 0));
        assertEquals("Alarm set for 1 hour from now.", toast(ctx, ahead(60), 0));
        assertEquals("Alarm set for 2 hours and 5 minutes from now.", toast(ctx, ahead(125), 0));
        // With repeat days the alarm waits for the next one of them.
        assertEquals("Alarm set for 1 day from now.", toast(ctx, ahead(0), 1));
        assertEquals("Alarm set for 1 day and 5 minutes from now.", toast(ctx, ahead(5), 1));
        assertEquals("Alarm set for 2 days and 3 hours from now.", toast(ctx, ahead(180), 2));
        // Parts below a minute are dropped: 3 days plus 61 minutes reads as 3 days, 1 hour and 1
        // minute.
        assertEquals("Alarm set for 3 days 1 hour and 1 minute from now.", toast(ctx, ahead(61), 3));
    }

    @Test
    public void numberPickerBringsEntriesBackIntoRange() {
        NumberPicker np = new NumberPicker(RuntimeEnvironment.getApplication(), null);
        EditText input = (EditText) np.findViewById(R.id.timepicker_input);
        np.setRange(1, 90);
        np.setCurrent(10);
        input.setText("120");
        // Entries are clamped to the range: 120 becomes 90, and the input text is rewritten to
        // match.
        np.validateInputExternal();
        assertEquals(90, np.getCurrent());
        assertEquals("90", input.getText().toString());
        input.setText("0");
        np.validateInputExternal();
        assertEquals(1, np.getCurrent());
        input.setText("");
        np.validateInputExternal();
        // An empty entry leaves the current value, 1, which here is also the minimum.
        assertEquals(1, np.getCurrent());
        assertEquals("1", input.getText().toString());
        // The buttons step by one and wrap at the ends.
        np.findViewById(R.id.decrement).performClick();
        // Decrement from the minimum 1 wraps to 90, and increment from 90 wraps back to 1.
        assertEquals(90, np.getCurrent());
        np.findViewById(R.id.increment).performClick();
        assertEquals(1, np.getCurrent());
    }

    /** The start of the minute that is this many minutes after the next one begins. */
    private static Calendar ahead(int minutes) {
        Calendar c = Calendar.getInstance();
        // Within five seconds of the next minute, the test waits so that the minute computed here
        // and the one the app sees do not differ.
        if (c.get(Calendar.SECOND) >= 55) {
            // Keep the test's minute and the toast's minute the same.
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            c = Calendar.getInstance();
        }
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The seconds are cleared and minutes+1 added: at 10:17:30, ahead(5) gives 10:23:00.
        c.add(Calendar.MINUTE, minutes + 1);
        return c;
    }

    /** Toast for an alarm at c's time repeating only on the day that is daysLater after c (none for 0). */
    private static String toast(Context ctx, Calendar c, int daysLater) {
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(0);
        if (daysLater > 0) {
            Calendar d = (Calendar) c.clone();
            d.add(Calendar.DAY_OF_YEAR, daysLater);
            // Maps Calendar's DAY_OF_WEEK, with Sunday as 1 and Saturday as 7, to a DaysOfWeek
            // index: Monday (2) becomes 0 and Sunday (1) becomes 6.
            days.set((d.get(Calendar.DAY_OF_WEEK) + 5) % 7, true);
        }
        // popAlarmSetToast is static and reads the current clock, so it must run right after
        // ahead.
        SetAlarm.popAlarmSetToast(ctx, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), days);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(SetAlarm set, String key) {
        Preference pref = set.findPreference(key);
        // performClick needs the preference screen to open a preference's dialog.
        pref.performClick(set.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }
}
