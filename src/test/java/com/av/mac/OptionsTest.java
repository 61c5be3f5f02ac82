/*
 * Robolectric tests that drive MAC's options dialog from end to end. They cover stored preferences
 * being read into its widgets and written back on OK, the volume preview player, the icon picker
 * with its shortcut broadcast, backup and restore of alarms and settings, and the first-run about
 * dialog. Every UI test goes through start, which seeds or skips the first-run flags and builds
 * MAC from a launcher intent, and then openOptions. After every click the main looper is idled, so
 * posted work and newly raised dialogs exist before the next assertion. The last group calls
 * DatabaseAssistant and BackupSettings directly against the alarms.db file and the MAC.PREFS_NAME
 * settings.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.av.mac.sdcard.DatabaseAssistant;
import com.av.widgets.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The options dialog, its pickers, backup and restore, the about dialog. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same settings file MAC reads, so values written here before start decide what
     * the dialog shows, and values MAC writes can be asserted here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MAC.PREFS_NAME, 0);

    /** Starts MAC from the launcher; with seen=true no first-run dialog shows. */
    private MAC start(boolean seen) {
        // With seen=false nothing is written, so the about dialog appears on launch, as
        // firstStartShowsAboutWhoseFeedbackOpensMailThenOptions relies on.
        if (seen) {
            prefs.edit().putInt("aboutViewed", MAC.versionCode).putBoolean("optionsViewed", true)
                    .putBoolean("ATMwarn", true).putBoolean("checkPhoneModel", true).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MAC.class);
        // setup runs create, start and resume. The idle afterwards lets anything MAC posted during
        // startup, such as a first-run dialog, actually show.
        MAC mac = Robolectric.buildActivity(MAC.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return mac;
    }

    private Dialog openOptions(MAC mac) {
        // Menu item 2 opens the options dialog, which is then the newest dialog; this only holds
        // if nothing else raises a dialog in between.
        shadowOf(mac).clickMenuItem(2);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling after the click lets the handler's posted work and any dialog it opens be in
        // place before the caller looks for them.
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Takes the newest AlertDialog, so it must directly follow the click that raised the
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void optionsShowStoredSettingsAndOkStoresChangesAndRebuildsNaps() {
        // The values are chosen so each mapping can be checked: the assertions below read Diff 2
        // as the hard button, timeout 45 as spinner position 5, phaseIn 3 as position 3, probCount
        // 3 as position 2 and snoozeQuiet 60 as position 5.
        prefs.edit().putInt("Diff", 2).putInt("nAlarmTimeout", 45).putInt("phaseIn", 3)
                .putInt("probCount", 3).putInt("snoozeQuiet", 60).putInt("alarmVol", 7)
                .putInt("snoozeDuration", 12).putBoolean("cbSnoozeShake", true)
                .putBoolean("mChoice", false).putInt("qpn0", 20).commit();
        MAC mac = start(true);
        Dialog d = openOptions(mac);

        assertTrue(((RadioButton) d.findViewById(R.id.rbHard)).isChecked());
        assertEquals(5, ((Spinner) d.findViewById(R.id.sAlarmTimeout)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) d.findViewById(R.id.sPhaseIn)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) d.findViewById(R.id.sProbCount)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) d.findViewById(R.id.sSnoozeQuiet)).getSelectedItemPosition());
        assertTrue(((CheckBox) d.findViewById(R.id.cbSnoozeShake)).isChecked());
        assertFalse(((CheckBox) d.findViewById(R.id.cbMChoice)).isChecked());
        // Volume and snooze length are shown as text rather than as spinners, so their stored
        // numbers are compared inside the label.
        assertEquals("Alarm volume: 7", ((TextView) d.findViewById(R.id.tvAlarmVol)).getText().toString());
        assertEquals("Snooze duration: 12", ((TextView) d.findViewById(R.id.tvSnoozeLength)).getText().toString());
        assertFalse(((TextView) d.findViewById(R.id.tvSample)).getText().toString().isEmpty());

        click(d, R.id.rbEasy);
        // Picking another difficulty regenerates the sample problem at once; at easy it starts
        // with "(".
        assertTrue(((TextView) d.findViewById(R.id.tvSample)).getText().toString().startsWith("("));
        ((CheckBox) d.findViewById(R.id.cbSnoozeShake)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.cbMathDis)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cbDockIcon)).setChecked(true);
        ((Spinner) d.findViewById(R.id.sAlarmTimeout)).setSelection(8);
        ((Spinner) d.findViewById(R.id.sPhaseIn)).setSelection(0);
        ((Spinner) d.findViewById(R.id.sHideNaps)).setSelection(2);
        ((Spinner) d.findViewById(R.id.sSnoozeQuiet)).setSelection(4);
        ((Spinner) d.findViewById(R.id.sProbCount)).setSelection(0);
        ((Spinner) d.findViewById(R.id.snScount)).setSelection(3);
        // The volume dialog's seek bar runs one below the stored level: progress 4 comes back as
        // "Alarm volume: 5", and 5 is what OK stores.
        click(d, R.id.bAlarmVol);
        Dialog vol = ShadowDialog.getLatestDialog();
        ((SeekBar) vol.findViewById(R.id.sbVolume)).setProgress(4);
        click(vol, R.id.butOk);
        assertEquals("Alarm volume: 5", ((TextView) d.findViewById(R.id.tvAlarmVol)).getText().toString());
        click(d, R.id.butSnoozeLength);
        Dialog snooze = ShadowDialog.getLatestDialog();
        ((NumberPicker) snooze.findViewById(R.id.npSnoozeLength)).setCurrent(25);
        click(snooze, R.id.butOk);
        // OK writes every control at once. The assertions trace the selections: timeout position 8
        // stores -1, snoozeQuiet position 4 stores 45, probCount position 0 stores 1, and phaseIn,
        // hideNaps and the snScount spinner store their position as the value.
        click(d, R.id.butOk);

        assertFalse(d.isShowing());
        assertEquals(0, prefs.getInt("Diff", -9));
        assertEquals(-1, prefs.getInt("nAlarmTimeout", -9));
        assertEquals(0, prefs.getInt("phaseIn", -9));
        assertEquals(2, prefs.getInt("hideNaps", -9));
        assertEquals(45, prefs.getInt("snoozeQuiet", -9));
        assertEquals(1, prefs.getInt("probCount", -9));
        assertEquals(3, prefs.getInt("nSnooze", -9));
        assertEquals(5, prefs.getInt("alarmVol", -9));
        assertEquals(25, prefs.getInt("snoozeDuration", -9));
        assertFalse(prefs.getBoolean("cbSnoozeShake", true));
        assertTrue(prefs.getBoolean("cbMathDis", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Ticking the dock icon box sends an INSTALL_SHORTCUT broadcast aimed at DeskClock; the
        // last broadcast is taken because earlier ones may already be in the list.
        Intent dock = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", dock.getAction());
        assertEquals(DeskClock.class.getName(), ((Intent) dock.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
                .getComponent().getClassName());
        // Naps hidden now: the rebuilt rows are empty.
        assertEquals(0, ((LinearLayout) mac.findViewById(R.id.bl1)).getChildCount());
    }

    @Test
    public void volumePreviewPlaysTheChosenRingtoneOrSong() {
        String tone = "content://media/internal/audio/media/5";
        String song = "content://media/external/audio/media/9";
        for (String uri : new String[] {tone, song}) {
            // Each URI gets a media info so the shadow player can take it as a data source and
            // reach STARTED.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener records every player in creation order, so the last element is always the
        // newest preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // defAlarm lives in the default shared preferences, not in MAC.PREFS_NAME.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defAlarm", tone).commit();
        Dialog d = openOptions(start(true));
        click(d, R.id.bAlarmVol);
        Dialog vol = ShadowDialog.getLatestDialog();

        click(vol, R.id.butPreview);
        ShadowMediaPlayer played = players.get(players.size() - 1), first = played;
        assertEquals(DataSource.toDataSource(app, Uri.parse(tone)), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());

        // Switching to music mode 0 with a song URI; the preview picks up this change without the
        // dialog being reopened.
        prefs.edit().putBoolean("ringMusic", true).putInt("ringMusicMode", 0)
                .putString("ringMusicSong", song).putString("ringMusicSongName", "Tune").commit();
        click(vol, R.id.butPreview); // Stop
        // The first press stopped the running preview; this second press creates a new player for
        // the song.
        click(vol, R.id.butPreview);
        played = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse(song)), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertEquals(ShadowMediaPlayer.State.END, first.getState()); // the replaced player is released
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measurement
    public void iconPickerStoresColourAndOffersHomeIcon() {
        Dialog d = openOptions(start(true));
        // The extra idle lets the dialog finish layout before line counts and widths are measured.
        ShadowLooper.idleMainLooper();
        // On the narrow screen each difficulty reads on one line and all seven colours show whole.
        assertEquals(1, ((TextView) d.findViewById(R.id.rbExpert)).getLineCount());
        click(d, R.id.butIconPicker);
        LinearLayout colours = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.ivRedIcon).getParent();
        for (int i = 0; i < 7; i++) {
            // All seven colour views must be of equal width, within one pixel of rounding.
            assertTrue(Math.abs(colours.getChildAt(i).getWidth() - colours.getChildAt(0).getWidth()) <= 1);
        }
        // The last colour must end inside the row's right padding, meaning none is clipped.
        assertTrue(colours.getChildAt(6).getRight() <= colours.getWidth() - colours.getPaddingRight());
        click(ShadowDialog.getLatestDialog(), R.id.ivGreenIcon);

        // Choosing green stores 3 and swaps the dialog's preview image to green_48.
        assertEquals(3, prefs.getInt("iconColor", -1));
        ImageView icon = (ImageView) d.findViewById(R.id.ivIcon);
        assertEquals(R.drawable.green_48, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The positive button accepts the offered home icon, which is sent as an INSTALL_SHORTCUT
        // broadcast naming green_48 and launching MAC.
        confirm();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent.ShortcutIconResource res = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.green_48), res.resourceName);
        assertEquals(MAC.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
                .getComponent().getClassName());
    }

    @Test
    public void backupWritesAlarmsAndSettingsAndRestoreBringsThemBack() {
        ContentResolver cr = app.getContentResolver();
        // The new row's id is the second path segment of the URI that addAlarm returns.
        int id = Integer.parseInt(Alarms.addAlarm(cr, app).getPathSegments().get(1));
        // The assertions show that this call stores the label "Work", volume 8 and days coded 31,
        // which the restore must bring back.
        Alarms.setAlarm(app, id, false, 6, 45, new Alarm.DaysOfWeek(31), true, "Work", "", 1, 20,
                0, 0, "", "", "", 1, 2, 8, false, 10, false, false, false);
        prefs.edit().putInt("Diff", 3).commit();
        MAC mac = start(true);
        Dialog d = openOptions(mac);
        // Backup asks for confirmation first; the toast shows that it ran.
        click(d, R.id.butBackupAlarms);
        confirm();
        assertEquals(app.getString(R.string.alarms_backedup), ShadowToast.getTextOfLatestToast());

        // Everything the restore must undo is changed here: the backed-up row is deleted, another
        // row is added, Diff is changed and a new key qpn3 is written.
        Alarms.deleteAlarm(app, id);
        Alarms.addAlarm(cr, app);
        prefs.edit().putInt("Diff", 0).putInt("qpn3", 33).commit();
        click(d, R.id.butRestoreAlarms);
        confirm();

        assertEquals(app.getString(R.string.alarms_restored), ShadowToast.getTextOfLatestToast());
        Cursor c = Alarms.getAlarmsCursor(cr);
        // Restore replaces the table rather than merging: one row remains and it carries the
        // original id, so the row added after the backup is gone.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Alarm back = new Alarm(c);
        c.close();
        assertEquals(id, back.id);
        assertEquals("Work", back.label);
        assertEquals(8, back.alarmVol);
        assertEquals(31, back.daysOfWeek.getCoded());
        assertEquals(3, prefs.getInt("Diff", -1));
        // The settings are replaced as a whole: Diff returns to 3 and qpn3, absent at backup time,
        // is removed. MAC then finishes itself.
        assertFalse(prefs.contains("qpn3"));
        assertTrue(mac.isFinishing());
    }

    @Test
    public void firstStartShowsAboutWhoseFeedbackOpensMailThenOptions() {
        // No flags are seeded, so the about dialog is the newest dialog after launch.
        MAC mac = start(false);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        click(about, R.id.butFeedback);
        Intent mail = shadowOf(mac).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Feedback starts an ACTION_SEND mail with exactly one recipient.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // Tapping the about dialog's body closes it and opens the options dialog, since options
        // were never viewed either.
        click(about, R.id.aboutLL);
        assertFalse(about.isShowing());
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        assertTrue(options.findViewById(R.id.butOk) instanceof Button);
    }

    // ---- rules: the XML export/import of the store and the settings file ----

    private SQLiteDatabase appDb() {
        Alarms.getAlarmsCursor(app.getContentResolver()).close(); // the store makes its table
        // Each call opens a new handle, which the caller must close.
        return app.openOrCreateDatabase("alarms.db", 0, null);
    }

    private String[] firstRow(String sql) {
        SQLiteDatabase db = appDb();
        Cursor c = db.rawQuery(sql, null);
        // Fails unless the query yields exactly one row. Every column is read as a string, so
        // numbers are compared as text.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String[] row = new String[c.getColumnCount()];
        for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
        c.close();
        db.close();
        return row;
    }

    @Test
    public void exportImportKeepsEmptyAndQuotedValues() {
        ContentResolver cr = app.getContentResolver();
        int id = Integer.parseInt(Alarms.addAlarm(cr, app).getPathSegments().get(1));
        // The label holds an apostrophe, double quotes, an ampersand and angle brackets, all of
        // which the XML export must escape and the import must undo.
        String label = "Joe's \"big\" day & <night>";
        Alarms.setAlarm(app, id, false, 7, 30, new Alarm.DaysOfWeek(0), false, label, "", 0, 20,
                1, 2, "", "Album's", "", 1, 1, 6, false, 10, false, false, false);
        DatabaseAssistant out = new DatabaseAssistant(app, appDb());
        // createDB(false) comes before exportData, which writes the file that importData later
        // reads; both report success as true.
        out.createDB(false);
        assertTrue(out.exportData());
        SQLiteDatabase db = appDb();
        // Overwriting the text columns makes the import, not leftover data, the source of the
        // checked values: the empty alert and artist must come back as "", not as "x" or null.
        db.execSQL("UPDATE alarms SET message='x', alert='x', musicartist='x', musicalbum='x'");
        db.close();

        assertTrue(new DatabaseAssistant(app, appDb()).importData(false));
        String[] row = firstRow("SELECT message, alert, musicartist, musicalbum, alarmvol FROM alarms");
        assertEquals(label, row[0]);
        assertEquals("", row[1]);
        assertEquals("", row[2]);
        assertEquals("Album's", row[3]);
        assertEquals("6", row[4]);
    }

    @Test
    public void restoreOfOlderRowsPadsVolumeAndSkip() {
        // A store of an older version: 20 columns, before alarmvol and skipnext.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER,"
                + " daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT,"
                + " alert TEXT, scount INTEGER, timeout INTEGER, ringmusic INTEGER, musicmode INTEGER,"
                + " musicartist TEXT, musicalbum TEXT, musicsong TEXT, mathlvl INTEGER, mathcount INTEGER,"
                + " silent INTEGER, snoozelength INTEGER)");
        // The last value, 9, is snoozelength, which must land in the same column after import.
        old.execSQL("INSERT INTO alarms VALUES (4, 6, 15, 3, 0, 1, 0, 'Old', 'content://a/1', 2, 30,"
                + " 0, 0, NULL, '', '', 1, 2, 0, 9)");
        DatabaseAssistant out = new DatabaseAssistant(app, old);
        out.createDB(false);
        assertTrue(out.exportData());

        // Importing into the current schema fills the two missing columns: alarmvol becomes 10 and
        // skipnext becomes 0.
        assertTrue(new DatabaseAssistant(app, appDb()).importData(false));
        String[] row = firstRow("SELECT _id, message, alert, snoozelength, alarmvol, skipnext FROM alarms");
        assertEquals("4", row[0]);
        assertEquals("Old", row[1]);
        assertEquals("content://a/1", row[2]);
        assertEquals("9", row[3]);
        assertEquals("10", row[4]);
        assertEquals("0", row[5]);
    }

    @Test
    public void restoreThatFailsKeepsTheAlarms() {
        // A store of a newer version: one column more than this one has.
        SQLiteDatabase newer = SQLiteDatabase.create(null);
        // _id plus the 22 lettered columns makes 23.
        newer.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, a, b, c, d, e, f, g, h, i, j, k, l, m,"
                + " n, o, p, q, r, s, t, u, v)");
        newer.execSQL("INSERT INTO alarms (_id) VALUES (7)");
        DatabaseAssistant out = new DatabaseAssistant(app, newer);
        out.createDB(false);
        assertTrue(out.exportData());
        // The current table holds one alarm before the import; the failed import must leave it in
        // place.
        Alarms.addAlarm(app.getContentResolver(), app);

        assertFalse(new DatabaseAssistant(app, appDb()).importData(false));
        assertEquals("1", firstRow("SELECT COUNT(*) FROM alarms")[0]);
    }

    @Test
    public void settingsRoundTripKeepsKeysAndTypes() {
        // One key of each stored type: boolean, int, a long beyond int range, float, a string with
        // "=", ":", a backslash and a newline, and an empty string.
        prefs.edit().putBoolean("cbMathReg", false).putInt("Diff", 2).putLong("alarmingTime", 1234567890123L)
                .putFloat("f", 1.5f).putString("ringMusicArtist", "A=B: c\\d\n").putString("empty", "")
                .commit();
        // Copied into a new map so that the edits below cannot alter the snapshot.
        Map<String, ?> saved = new HashMap<String, Object>(prefs.getAll());
        BackupSettings.backupSettings(app);
        // Restore must overwrite a value, bring back the removed f, and delete qpn0, which did not
        // exist at backup time.
        prefs.edit().putInt("Diff", 0).putString("ringMusicArtist", "x").remove("f").putInt("qpn0", 5).commit();

        BackupSettings.restoreSettings(app);
        // Map equality checks keys, values and their boxed types, so 1.5f restored as a string or
        // the long restored as an int would fail.
        assertEquals(saved, prefs.getAll());
    }
}
