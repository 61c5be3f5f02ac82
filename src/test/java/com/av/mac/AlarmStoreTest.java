/*
 * Robolectric tests for the alarm store and everything that schedules from it. They cover the
 * alarm list and its context menu, the nap buttons and shortcuts, the next-alert choice with
 * snoozes, the boot and package-replaced receivers, and the database and volume upgrades. Alarms
 * are written through Alarms and read back both from the provider and from the PendingIntent that
 * ShadowAlarmManager holds, which scheduled() decodes. Every MAC is started through startMac,
 * which idles the main looper so posted work has run.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.robolectric.RuntimeEnvironment;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The alarm store, the list, naps, receivers and upgrades. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {
    private Application app;
    /**
     * The shadow of the system AlarmManager, where the schedule set by setNextAlert is read.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A returning user: no first-run dialogs.
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit().putInt("aboutViewed", MAC.versionCode)
                .putBoolean("optionsViewed", true).putBoolean("ATMwarn", true)
                .putBoolean("checkPhoneModel", true).commit();
    }

    /**
     * Stores and schedules an alarm with the given state, time, days bitmask and label. The id is
     * the second path segment of the new row's URI.
     */
    private int newAlarm(boolean enabled, int hour, int minutes, int days, String label) {
        int id = Integer.parseInt(Alarms.addAlarm(app.getContentResolver(), app).getPathSegments().get(1));
        Alarms.setAlarm(app, id, enabled, hour, minutes, new Alarm.DaysOfWeek(days), false, label, "",
                0, 20, 0, 0, "", "", "", 1, 2, 7, false, 9, false, false, true);
        return id;
    }

    /**
     * Reads the alarm back out of the next scheduled PendingIntent: the raw Parcel bytes of
     * intent.extra.alarm_raw become an Alarm, whose id and time must agree with _id and the
     * trigger time. Returns null when nothing is scheduled.
     */
    private Alarm scheduled() {
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) return null;
        Intent intent = shadowOf(next.operation).getSavedIntent();
        byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
        Parcel in = Parcel.obtain();
        in.unmarshall(raw, 0, raw.length);
        // unmarshall leaves the position at the end, so reading needs it set back to 0.
        in.setDataPosition(0);
        Alarm alarm = Alarm.CREATOR.createFromParcel(in);
        assertEquals(alarm.id, intent.getIntExtra("_id", -1));
        assertEquals(next.getTriggerAtMs(), alarm.time);
        return alarm;
    }

    private MAC startMac(Intent intent) {
        MAC mac = Robolectric.buildActivity(MAC.class, intent).setup().get();
        // Runs the work MAC posted during setup before the test reads its views.
        ShadowLooper.idleMainLooper();
        return mac;
    }

    private static void confirm() {
        // Accepts the latest confirmation dialog, then idles so its effect lands.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private MenuItem contextItem(MAC mac, View row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(mac);
        // Lets the clock view fill the menu as a long press would. Returns null when no item has
        // the title, which oneTimeAlarmOffersNoSkip relies on.
        row.findViewById(R.id.digitalClock).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(mac.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void listRowShowsAlarmAndItsActionsWork() {
        // Days 0x1f sets bits 0 to 4, which show as Monday to Friday, so bit 0 is Monday.
        int id = newAlarm(true, 7, 30, 0x1f, "Work");
        MAC mac = startMac(new Intent(app, MAC.class));
        ListView list = (ListView) mac.findViewById(R.id.alarms_list);
        // Builds the first row view directly from the adapter.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("7:30", ((TextView) row.findViewById(R.id.timeDisplay)).getText().toString());
        assertEquals("AM", ((TextView) row.findViewById(R.id.am_pm)).getText().toString());
        TextView label = (TextView) row.findViewById(R.id.label);
        assertEquals("Work", label.getText().toString());
        // An enabled alarm's label uses ampm_on.
        assertEquals(mac.getResources().getColor(R.color.ampm_on), label.getCurrentTextColor());
        assertEquals("Mon, Tue, Wed, Thu, Fri",
                ((TextView) row.findViewById(R.id.daysOfWeek)).getText().toString());

        CheckBox onOff = (CheckBox) row.findViewById(R.id.alarmButton);
        // Unchecking disables and unschedules. Checking re-enables, schedules and toasts how long
        // remains until the alarm rings.
        onOff.performClick();
        assertFalse(Alarms.getAlarm(app.getContentResolver(), id).enabled);
        assertNull(alarms.peekNextScheduledAlarm());
        onOff.performClick();
        assertTrue(Alarms.getAlarm(app.getContentResolver(), id).enabled);
        assertEquals(id, scheduled().id);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("from now"));

        assertTrue(mac.onContextItemSelected(contextItem(mac, row, R.string.skip_next_alarm)));
        assertTrue(Alarms.getAlarm(app.getContentResolver(), id).skipNextAlarm);
        // Lets the list refresh before the row is rebuilt.
        ShadowLooper.idleMainLooper();
        row = list.getAdapter().getView(0, null, list);
        // A skipped alarm's label gets the Skip: prefix and turns orange.
        assertEquals("Skip: Work", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(mac.getResources().getColor(R.color.orange),
                ((TextView) row.findViewById(R.id.label)).getCurrentTextColor());
        ShadowLooper.idleMainLooper();
        mac.onContextItemSelected(contextItem(mac, row, R.string.dont_skip_next_alarm));
        assertFalse(Alarms.getAlarm(app.getContentResolver(), id).skipNextAlarm);

        mac.onContextItemSelected(contextItem(mac, row, R.string.delete_alarm));
        // Delete waits for confirmation; until then the alarm remains.
        assertNotNull(Alarms.getAlarm(app.getContentResolver(), id));
        confirm();
        assertNull(Alarms.getAlarm(app.getContentResolver(), id));
        assertEquals(0, list.getAdapter().getCount());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void oneTimeAlarmOffersNoSkip() {
        // Days 0 makes a one-time alarm, which has nothing to skip.
        newAlarm(true, 7, 30, 0, "Once");
        MAC mac = startMac(new Intent(app, MAC.class));
        ListView list = (ListView) mac.findViewById(R.id.alarms_list);
        View row = list.getAdapter().getView(0, null, list);
        assertNull(contextItem(mac, row, R.string.skip_next_alarm));
        assertNotNull(contextItem(mac, row, R.string.delete_alarm));
    }

    @Test
    public void napButtonsCustomNapAndShortcuts() {
        // qpn0 holds the first nap button's length of 20 minutes; customNapLength is the custom
        // picker's starting length.
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit().putInt("qpn0", 20).putInt("customNapLength", 30).commit();
        MAC mac = startMac(new Intent(app, MAC.class));
        LinearLayout row = (LinearLayout) mac.findViewById(R.id.bl1);
        long before = System.currentTimeMillis();
        // The first child is the 20-minute nap button; clicking it stores and schedules a one-time
        // power-nap alarm.
        row.getChildAt(0).performClick();
        Alarm nap = scheduled();
        assertEquals(mac.getString(R.string.power_nap), nap.label);
        assertFalse(nap.daysOfWeek.isRepeatSet());
        long minutes = (nap.time - before) / 60000;
        // Either 19 or 20 passes, since whole minutes are taken from times that need not share a
        // second.
        assertTrue("nap in " + minutes, minutes == 19 || minutes == 20);

        // Custom: the time picker sets the length, saved as a button and a home shortcut.
        ((Button) row.getChildAt(1)).performClick();
        android.app.Dialog custom = ShadowDialog.getLatestDialog();
        // The bar opens at the stored length: progress p stands for (p + 1) * 2 minutes.
        assertEquals(14, ((SeekBar) custom.findViewById(R.id.sbCNap)).getProgress());
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 45);
        TimePicker tp = (TimePicker) custom.findViewById(R.id.tpCNap);
        // The minute is set before the hour, both taken from a clock 45 minutes ahead.
        tp.setCurrentMinute(at.get(Calendar.MINUTE));
        tp.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        ((CheckBox) custom.findViewById(R.id.cbSaveNap)).setChecked(true);
        ((CheckBox) custom.findViewById(R.id.cbSaveNapHome)).setChecked(true);
        custom.findViewById(R.id.butOk).performClick();
        int length = app.getSharedPreferences(MAC.PREFS_NAME, 0).getInt("customNapLength", 0);
        // Either 45 or 46, depending on where the current second falls.
        assertTrue("custom length " + length, length == 45 || length == 46);
        assertEquals(length, app.getSharedPreferences(MAC.PREFS_NAME, 0).getInt("qpn1", 0));
        // The saved length became a second nap button, qpn1, beside the first button and the
        // custom one.
        assertEquals(3, ((LinearLayout) mac.findViewById(R.id.bl1)).getChildCount());
        // The last broadcast is the launcher shortcut request, whose target intent carries the nap
        // length.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(length, target.getIntExtra("fromHomeTime", 0));

        // A long press deletes a saved button after confirming.
        row = (LinearLayout) mac.findViewById(R.id.bl1);
        // Deletes the first button, qpn0; its slot is then stored as -1.
        row.getChildAt(0).performLongClick();
        confirm();
        assertEquals(-1, app.getSharedPreferences(MAC.PREFS_NAME, 0).getInt("qpn0", 0));
        assertEquals(2, ((LinearLayout) mac.findViewById(R.id.bl1)).getChildCount());

        // The home shortcut sets its nap and closes.
        Cursor c = Alarms.getAlarmsCursor(app.getContentResolver());
        int count = c.getCount();
        c.close();
        // A launch from the home shortcut with fromHomeTime 15 adds one alarm and finishes MAC at
        // once.
        MAC fromHome = startMac(new Intent(app, MAC.class).putExtra("fromHome", true).putExtra("fromHomeTime", 15));
        c = Alarms.getAlarmsCursor(app.getContentResolver());
        assertEquals(count + 1, c.getCount());
        c.close();
        assertTrue(fromHome.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.av.mac")
    public void customNapPickerKeepsItsHourWhenOnlyTheMinuteChanges() {
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.JANUARY, 5, 10, 30, 0);
        now.set(Calendar.MILLISECOND, 0);
        // Instrumenting the app package makes MAC read this shadow clock.
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit().putInt("customNapLength", 60).commit();
        MAC mac = startMac(new Intent(app, MAC.class));
        LinearLayout row = (LinearLayout) mac.findViewById(R.id.bl1);
        // The custom nap button is the last child.
        row.getChildAt(row.getChildCount() - 1).performClick();
        android.app.Dialog custom = ShadowDialog.getLatestDialog();
        // The picker opens at 11:30; 11:45 is a nap of 75 minutes (76 on the exact second)
        ((TimePicker) custom.findViewById(R.id.tpCNap)).setCurrentMinute(45);
        // Only the minute changed, so the hour must stay at 11.
        custom.findViewById(R.id.butOk).performClick();
        int length = app.getSharedPreferences(MAC.PREFS_NAME, 0).getInt("customNapLength", 0);
        assertTrue("custom length " + length, length == 75 || length == 76);
    }

    @Test
    public void nextAlertIsTheSoonestEnabledOccurrenceOrTheSnooze() {
        Calendar now = Calendar.getInstance();
        // Maps Calendar's DAY_OF_WEEK to the bit order of DaysOfWeek: Monday (2) gives 0 and
        // Sunday (1) gives 6.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Calendar in2h = Calendar.getInstance();
        in2h.add(Calendar.HOUR_OF_DAY, 2);
        Calendar in1h = Calendar.getInstance();
        in1h.add(Calendar.HOUR_OF_DAY, 1);
        // Repeats on a day other than today only: rings in days, not in an hour.
        int notToday = 1 << ((today + 3) % 7);
        // Its repeat day is three days after today, so it has no occurrence today and rings days
        // away.
        newAlarm(true, in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE), notToday, "Later");
        int soon = newAlarm(true, in2h.get(Calendar.HOUR_OF_DAY), in2h.get(Calendar.MINUTE), 0x7f, "Soon");
        // Disabled, so it is never a candidate despite its sooner time.
        newAlarm(false, in1h.get(Calendar.HOUR_OF_DAY), in1h.get(Calendar.MINUTE), 0, "Off");
        Alarm next = scheduled();
        assertEquals(soon, next.id);
        // Only the soonest occurrence is handed to AlarmManager.
        assertEquals(1, alarms.getScheduledAlarms().size());
        in2h.set(Calendar.SECOND, 0);
        in2h.set(Calendar.MILLISECOND, 0);
        // The exact time is compared only when two hours ahead is still today.
        if (in2h.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            assertEquals(in2h.getTimeInMillis(), next.time);
        }

        // A saved snooze before it replaces it, with its counts; dropping the snooze restores it.
        long snoozeAt = System.currentTimeMillis() + 5 * 60000;
        // A snooze five minutes out with counts 2 and 3, which the intent carries as scountcurrent
        // and scountup.
        Alarms.saveSnoozeAlert(app, soon, snoozeAt, "Soon", 2, 3);
        Alarms.setNextAlert(app);
        assertEquals(snoozeAt, scheduled().time);
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(2, intent.getIntExtra("scountcurrent", -1));
        assertEquals(3, intent.getIntExtra("scountup", -1));
        Alarms.disableSnoozeAlert(app, soon);
        Alarms.setNextAlert(app);
        // Without the snooze, the daily occurrence returns.
        assertEquals(next.time, scheduled().time);

        // No alarm at all clears the schedule.
        Cursor c = Alarms.getAlarmsCursor(app.getContentResolver());
        while (c.moveToNext()) Alarms.deleteAlarm(app, c.getInt(0));
        c.close();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void expiredOneTimeAlarmsTurnOffAtBootAndRingingOneIsRearmed() {
        int once = newAlarm(true, 6, 0, 0, "Once");
        int daily = newAlarm(true, 6, 0, 0x7f, "Daily");
        ContentValues past = new ContentValues();
        // Backdates the one-time alarm's stored time to a minute in the past.
        past.put(Alarm.Columns.ALARM_TIME, System.currentTimeMillis() - 60000);
        app.getContentResolver().update(android.content.ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, once), past, null, null);
        // Marks the daily alarm as ringing a minute ago, the state that the boot receiver rearms.
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit()
                .putLong("alarmingTime", System.currentTimeMillis() - 60000)
                .putInt("currentAlarmId", daily).putString("currentAlarmLabel", "Daily").commit();

        new AlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(Alarms.getAlarm(app.getContentResolver(), once).enabled);
        assertTrue(Alarms.getAlarm(app.getContentResolver(), daily).enabled);
        Alarm rearmed = scheduled();
        assertEquals(daily, rearmed.id);
        long inSeconds = (rearmed.time - System.currentTimeMillis()) / 1000;
        // The rearmed alarm falls 15 to 25 s ahead rather than at its 6:00 time.
        assertTrue("rearmed in " + inSeconds, inSeconds > 15 && inSeconds <= 25);
    }

    @Test
    public void packageReplacedReschedulesAndOpensTheApp() {
        int id = newAlarm(true, 6, 0, 0x7f, "Daily");
        // Clears the schedule so that only the receiver can restore it.
        Alarms.disableAlert(app);
        assertNull(alarms.peekNextScheduledAlarm());
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED)
                .putExtra(Intent.EXTRA_UID, app.getApplicationInfo().uid);
        // Maps the uid to this package so the receiver sees its own app replaced.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        new AlarmUpgradeReceiver().onReceive(app, replaced);
        assertEquals(id, scheduled().id);
        assertEquals(MAC.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderDatabaseIsUpgradedWithItsAlarmsKept() {
        app.deleteDatabase("alarms.db");
        SQLiteDatabase old = app.openOrCreateDatabase("alarms.db", Context.MODE_PRIVATE, null);
        // A table at version 4, without the alarmvol and skip columns that later code reads.
        old.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, "
                + "daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, "
                + "alert TEXT, scount INTEGER, timeout INTEGER, ringmusic INTEGER, musicmode INTEGER, "
                + "musicartist TEXT, musicalbum TEXT, musicsong TEXT, mathlvl INTEGER, mathcount INTEGER, "
                + "silent INTEGER, snoozelength INTEGER)");
        // Row 3 holds 6:45, a label with a doubled quote and a snooze length of 12.
        old.execSQL("INSERT INTO alarms VALUES (3, 6, 45, 31, 0, 1, 1, 'It''s time', '', 2, 30, 0, 0, '', '', '', 2, 3, 0, 12)");
        old.setVersion(4);
        old.close();

        // The first read through the provider opens the database and upgrades it from version 4.
        Alarm kept = Alarms.getAlarm(app.getContentResolver(), 3);
        assertNotNull(kept);
        assertEquals("It's time", kept.label);
        assertEquals(6, kept.hour);
        assertEquals(45, kept.minutes);
        assertEquals(12, kept.snoozeLength);
        // The columns added by the upgrade take their defaults: volume 10 and skip off.
        assertEquals(10, kept.alarmVol);
        assertFalse(kept.skipNextAlarm);

        // Alarms of an install before version 40 at old volumes 0 to 3 get 2, 6, 8 and 10 at the start.
        int[] ids = new int[4];
        SQLiteDatabase db = app.openOrCreateDatabase("alarms.db", Context.MODE_PRIVATE, null);
        for (int vol = 0; vol < 4; vol++) {
            ids[vol] = newAlarm(false, 7, vol, 0, "");
            // Written with raw SQL so the old-scale volume is stored as is.
            db.execSQL("UPDATE alarms SET alarmvol = ? WHERE _id = ?", new Object[] {vol, ids[vol]});
        }
        db.close();
        // Replaces the current version that setUp stored with 39.
        app.getSharedPreferences(MAC.PREFS_NAME, 0).edit().putInt("aboutViewed", 39).commit();
        startMac(new Intent(app, MAC.class));
        int[] converted = {2, 6, 8, 10};
        for (int vol = 0; vol < 4; vol++) {
            assertEquals(converted[vol], Alarms.getAlarm(app.getContentResolver(), ids[vol]).alarmVol);
        }
    }
}
