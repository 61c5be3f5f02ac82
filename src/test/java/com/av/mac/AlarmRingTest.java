/*
 * Robolectric tests that drive a stored alarm from its scheduled PendingIntent through the klaxon
 * service and the alert window. They check sound, vibration, math problems, snooze, dismiss,
 * quiet, timeout and the key, sensor and call snoozes. The helpers build that path in order:
 * storeAlarm writes and schedules, fire advances the shadow clock and sends the broadcast, and
 * startKlaxon and openWindow build the service and activity that Robolectric only recorded. ring
 * chains them. The tests share the preference file, the list of created media players and the
 * shadow clock, which each test starts at START and then advances.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.av.mac.audio.AudioUtils;
import com.av.stubs.LegacyServiceIntentContextImpl;
import com.av.stubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * When an alarm rings: a scheduled alarm fires through AlarmReceiver into AlarmAlert and
 * AlarmKlaxon, then the rules of the alert window and the sound. The app's classes are
 * instrumented so that their clock is the run's (ShadowSystem.currentTimeMillis), set to START.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyServiceIntentContextImpl.class, instrumentedPackages = "com.av.mac")
public class AlarmRingTest {

    /**
     * The start falls on a whole minute, so an hour and minute one minute on name a time exactly
     * 60 s ahead in a test's first step.
     */
    private static final long START = 1767600000000L; // 2026-01-05 08:00 UTC
    /**
     * Registered in setUp with a 60-second duration so the shadow player can prepare and play it.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";
    /**
     * Indexed by digit: KEYS[4] is the key that types 4.
     */
    private static final int[] KEYS = {R.id.butK0, R.id.butK1, R.id.butK2, R.id.butK3, R.id.butK4,
            R.id.butK5, R.id.butK6, R.id.butK7, R.id.butK8, R.id.butK9};

    private Application app;
    private SharedPreferences settings;
    /**
     * Every MediaPlayer created during the test, in creation order, added by the create listener.
     * The last one is the klaxon's current player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so that tearDown destroys the klaxon service built by startKlaxon.
     */
    private ServiceController<AlarmKlaxon> klaxonController;
    /**
     * The sound URI given to alarms stored after it is set. The failing-sound test swaps it before
     * calling storeAlarm.
     */
    private String sound = SOUND;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences(MAC.PREFS_NAME, 0);
        // Sets Robolectric's shadow clock, which the instrumented app classes read.
        SystemClock.setCurrentTimeMillis(START);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A duration of 60000 ms with no preparation delay, so the klaxon's player prepares at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Null when the test never started the klaxon.
        if (klaxonController != null) klaxonController.destroy();
    }

    // A one-time alarm a minute ahead, stored and enabled through Alarms, then scheduled.
    private int storeAlarm(String label, int mathLvl, int mathCount, int timeout) {
        Uri uri = Alarms.addAlarm(app.getContentResolver(), app);
        // The row id is the second path segment of the URI that addAlarm returns.
        int id = Integer.parseInt(uri.getPathSegments().get(1));
        Calendar c = Calendar.getInstance();
        // Read from the shadow clock so that the hour and minute agree with the app's instrumented
        // clock.
        c.setTimeInMillis(ShadowSystem.currentTimeMillis() + 60000);
        Alarms.setAlarm(app, id, true, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                new Alarm.DaysOfWeek(0), true, label, sound, 0, timeout, 0, 0, "", "", "",
                mathLvl, mathCount, 7, false, 5, false, false, false);
        // Recomputes the soonest alarm and hands it to AlarmManager, where fire() finds it.
        Alarms.setNextAlert(app);
        return id;
    }

    private void idle(long millis) {
        // Advances the shadow clock by millis and runs the main-looper tasks that fall due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowAlarmManager scheduler() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    // The clock reaches the scheduled alarm, lateMillis pass, and its PendingIntent is sent.
    private void fire(long lateMillis) throws Exception {
        ShadowAlarmManager.ScheduledAlarm next = scheduler().getNextScheduledAlarm();
        // For example, at START with an alarm 60 s ahead and lateMillis 1000, the clock moves 61
        // s.
        idle(next.triggerAtTime - ShadowSystem.currentTimeMillis() + lateMillis);
        // The PendingIntent is sent here directly. The idle that follows delivers the broadcast
        // and runs what it posts.
        next.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmKlaxon startKlaxon() {
        // Robolectric records a start request without running the service, so the recorded intent
        // is used to build and start it here. startCommand(0, 1) passes flags 0 and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.av.mac.ALARM_ALERT", service.getAction());
        klaxonController = Robolectric.buildService(AlarmKlaxon.class, service).create()
                .startCommand(0, 1);
        return klaxonController.get();
    }

    private AlarmAlert openWindow() {
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the window is laid out
        // before the test reads it.
        return Robolectric.buildActivity(AlarmAlert.class, alert).setup().get();
    }

    // The whole path for the next scheduled alarm: the sound starts a second before the window.
    private AlarmAlert ring() throws Exception {
        // Each call consumes the recorded service start and activity start, so a later ring() sees
        // only its own.
        fire(1000);
        startKlaxon();
        idle(1000);
        return openWindow();
    }

    // Snooze (0) and Dismiss or Quiet (1), built in code into alarmButtonsLL.
    private Button alarmButton(AlarmAlert a, int i) {
        return (Button) ((LinearLayout) a.findViewById(R.id.alarmButtonsLL)).getChildAt(i);
    }

    private ShadowMediaPlayer.State playerState() {
        // Takes the latest player, since switching songs creates a new player and ends the old
        // one.
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    private void typeAnswer(AlarmAlert a) {
        // Clicks one key per decimal digit: an answer of 42 clicks butK4 and then butK2.
        for (char ch : String.valueOf(a.ME.getAnswer()).toCharArray()) {
            a.findViewById(KEYS[ch - '0']).performClick();
        }
    }

    private void pickChoice(AlarmAlert a, boolean right) {
        idle(4000); // the choices are enabled after a delay
        String answer = String.valueOf(a.ME.getAnswer());
        // Clicks the first choice that matches the answer when right is true, or the first that
        // differs when it is false. When none qualifies, nothing is clicked. The nine choice ids
        // are taken as consecutive from butMC1.
        for (int i = 0; i < 9; i++) {
            Button b = (Button) a.findViewById(R.id.butMC1 + i);
            assertTrue(b.isEnabled());
            if (b.getText().toString().equals(answer) == right) {
                b.performClick();
                return;
            }
        }
    }

    @Test
    public void scheduledAlarmOpensWindowAndPlaysSoundAtItsVolume() throws Exception {
        settings.edit().putInt("phaseIn", 1).commit(); // 15 seconds
        // Math level 0 with one problem. The sound starts before the window exists, so the klaxon
        // is checked first.
        int id = storeAlarm("Wake up", 0, 1, 20);

        fire(1000);
        AlarmKlaxon klaxon = startKlaxon();
        // getInstance exposes the running service; later tests reach the klaxon through it.
        assertEquals(klaxon, AlarmKlaxon.getInstance());
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // A single alert sound loops, while the random-music test shows that songs do not.
        assertTrue(player.isLooping());
        float volume = AudioUtils.convertVolume(7);
        // At the start, the phase-in keeps the volume under half of full. After the 15 s ramp it
        // equals convertVolume(7), the level passed in storeAlarm.
        assertTrue(shadowOf(player).getLeftVolume() < volume / 2);
        idle(15000);
        assertEquals(volume, shadowOf(player).getLeftVolume(), 0.0001f);
        // Vibration runs alongside the sound.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(klaxon.isPlaying());

        AlarmAlert alert = openWindow();
        // The window loads the alarm that rang, by its id.
        assertEquals(id, alert.mAlarm.id);
        assertEquals(alert.ME.getProblem(),
                ((TextView) alert.findViewById(R.id.tvEqu)).getText().toString());
        assertTrue(((TextView) alert.findViewById(R.id.tvTitle)).getText().toString().contains("Wake up"));
        boolean answerOffered = false;
        // At least one of the nine choices must carry the answer.
        for (int i = 0; i < 9; i++) {
            Button b = (Button) alert.findViewById(R.id.butMC1 + i);
            answerOffered |= b.getText().toString().equals(String.valueOf(alert.ME.getAnswer()));
        }
        assertTrue(answerOffered);
    }

    @Test
    public void solvingTheCountEnablesSnoozeAndDismissAndDismissCanNeedOneMore() throws Exception {
        // Keypad, two problems, dismiss requires one more
        settings.edit().putBoolean("mChoice", false).putBoolean("cbDisInc", true)
                .putBoolean("cbMathSolve", false).putBoolean("cbMathPerc", false).commit();
        storeAlarm("Keys", 0, 2, 20);
        // Snooze stays disabled until the count of problems is solved.
        AlarmAlert a = ring();
        Button snooze = alarmButton(a, 0);
        assertFalse(snooze.isEnabled());
        typeAnswer(a);
        assertFalse(alarmButton(a, 0).isEnabled());
        // The title counts the problem in progress: after one right answer it shows 2 of 2.
        assertTrue(((TextView) a.findViewById(R.id.tvTitle)).getText().toString().endsWith("(2/2):"));
        typeAnswer(a);
        assertTrue(alarmButton(a, 0).isEnabled());
        // With cbDisInc on, dismiss needs a third answer beyond the count of two.
        assertFalse(alarmButton(a, 1).isEnabled());
        typeAnswer(a);
        assertTrue(alarmButton(a, 1).isEnabled());
        // Dismissing ends this ring before the next alarm is stored.
        alarmButton(a, 1).performClick();

        // Multiple choice without the extra problem: a wrong pick starts the count again
        settings.edit().putBoolean("mChoice", true).putBoolean("cbDisInc", false).commit();
        storeAlarm("Choices", 0, 2, 20);
        a = ring();
        pickChoice(a, true);
        // probCountCurrent in the preferences holds the running count: one right pick gives 1, and
        // a wrong pick returns it to 0.
        assertEquals(1, settings.getInt("probCountCurrent", -1));
        pickChoice(a, false);
        assertEquals(0, settings.getInt("probCountCurrent", -1));
        pickChoice(a, true);
        assertFalse(alarmButton(a, 0).isEnabled());
        // Two right picks in a row are needed after the reset. Without cbDisInc, both buttons open
        // together.
        pickChoice(a, true);
        assertTrue(alarmButton(a, 0).isEnabled());
        assertTrue(alarmButton(a, 1).isEnabled());
    }

    @Test
    public void choicesHoldTheAnswerOfAProblemThatFollowsAPercentOne() {
        // Reuses one engine for 300 rounds, so each problem is generated right after another. A
        // failure names the problem and its answer.
        MathEngine me = new MathEngine(2, true, false, true);
        for (int i = 0; i < 300; i++) {
            me.generateProblem();
            boolean offered = false;
            for (int choice : me.generateChoices()) offered |= choice == me.getAnswer();
            assertTrue(me.getProblem() + " " + me.getAnswer(), offered);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longTitleAndEquationShrinkToFitOnADenseScreen() throws Exception {
        // Native graphics measure real text widths, so the line counts reflect the xhdpi screen.
        // At level 3 with these kinds off, the equation wraps on it.
        settings.edit().putBoolean("cbMathReg", false).putBoolean("cbMathPerc", false).commit();
        storeAlarm("A label long enough to wrap the title over more than two lines", 3, 1, 20);
        AlarmAlert a = ring();
        TextView title = (TextView) a.findViewById(R.id.tvTitle);
        TextView equ = (TextView) a.findViewById(R.id.tvEqu);
        float titleSize = title.getTextSize();
        float equSize = equ.getTextSize();
        // Before shrinking, both views overflow. The 10 s idle lets the window's delayed fitting
        // run.
        assertTrue(title.getLineCount() > 2 && equ.getLineCount() > 1);
        idle(10000);
        assertTrue(title.getLineCount() <= 2 && title.getTextSize() < titleSize);
        assertTrue(equ.getLineCount() == 1 && equ.getTextSize() < equSize);
    }

    @Test
    public void layoutFollowsTheMathSettings() throws Exception {
        // Math off for the alarm: no problem at all
        storeAlarm("No math", -1, 1, 20);
        // With no problem, both buttons start enabled and tvTitle3's layout replaces the equation
        // view.
        AlarmAlert a = ring();
        assertNotNull(a.findViewById(R.id.tvTitle3));
        assertNull(a.findViewById(R.id.tvEqu));
        assertTrue(alarmButton(a, 0).isEnabled());
        assertTrue(alarmButton(a, 1).isEnabled());
        // Dismiss ends each ring before the next alarm is stored.
        alarmButton(a, 1).performClick();

        // A power nap with nap math off
        settings.edit().putBoolean("cbMathDisNap", true).commit();
        // A label equal to the power-nap string marks the alarm as a nap, which cbMathDisNap
        // exempts from math.
        storeAlarm(app.getString(R.string.power_nap), 0, 1, 20);
        a = ring();
        assertNotNull(a.findViewById(R.id.tvTitle3));
        alarmButton(a, 1).performClick();

        // Keypad: each digit key types its own digit (the keys' ids run around the rows' ids)
        settings.edit().putBoolean("mChoice", false).commit();
        storeAlarm("Keys", 0, 1, 20);
        a = ring();
        // Keypad mode has no choice buttons.
        assertNull(a.findViewById(R.id.butMC1));
        EditText input = (EditText) a.findViewById(R.id.inputBox);
        for (int d = 0; d <= 9; d++) {
            // The answer's digit is skipped, since typing it could count as solving.
            if (d == a.ME.getAnswer()) continue;
            // butKc empties the input, so each digit key is checked alone.
            a.findViewById(R.id.butKc).performClick();
            a.findViewById(KEYS[d]).performClick();
            assertEquals(String.valueOf(d), input.getText().toString());
        }
    }

    @Test
    public void snoozeStopsSoundSchedulesSnoozeAndPostsNotification() throws Exception {
        int id = storeAlarm("Snoozy", -1, 1, 20);
        AlarmAlert a = ring();
        AlarmKlaxon klaxon = AlarmKlaxon.getInstance();
        // The snooze counts from this moment and lands exactly five minutes later.
        long now = ShadowSystem.currentTimeMillis();

        alarmButton(a, 0).performClick();

        assertFalse(klaxon.isPlaying());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, playerState());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(klaxon).isStoppedBySelf());
        assertTrue(a.isFinishing());

        ShadowAlarmManager.ScheduledAlarm next = scheduler().peekNextScheduledAlarm();
        assertEquals(now + 5 * 60000, next.triggerAtTime);
        // The snooze PendingIntent carries the alarm's id as _id.
        assertEquals(id, shadowOf(next.operation).getSavedIntent().getIntExtra("_id", -1));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        assertEquals(1, notes.size());
        Intent reopen = shadowOf(notes.get(0).contentIntent).getSavedIntent();
        assertEquals(AlarmAlert.class.getName(), reopen.getComponent().getClassName());
        // fromNot marks an opening from the notification.
        assertTrue(reopen.getBooleanExtra("fromNot", false));

        // Reopened from the notification, then tapped again: the window only shows the snooze
        Robolectric.buildActivity(AlarmAlert.class, reopen).setup().newIntent(reopen);
        // Two minutes of idling cover the window's minute check. No new service start shows that
        // the reopened window did not restart the sound.
        idle(2 * 60000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dismissStopsSoundAndDeletesPowerNap() throws Exception {
        settings.edit().putBoolean("cbMathDisNap", true).commit();
        int id = storeAlarm(app.getString(R.string.power_nap), 0, 1, 20);
        AlarmAlert a = ring();
        AlarmKlaxon klaxon = AlarmKlaxon.getInstance();

        alarmButton(a, 1).performClick();

        assertFalse(klaxon.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, playerState());
        assertTrue(shadowOf(klaxon).isStoppedBySelf());
        // Dismissing a power nap deletes its row, and with no other alarm nothing stays scheduled.
        assertNull(Alarms.getAlarm(app.getContentResolver(), id));
        assertNull(scheduler().peekNextScheduledAlarm());
    }

    @Test
    public void quietPausesSoundForTheQuietTime() throws Exception {
        settings.edit().putInt("snoozeQuiet", 30).commit();
        storeAlarm("Quiet", 0, 1, 20);
        AlarmAlert a = ring();
        Button quiet = alarmButton(a, 1);
        // While the math is unsolved, the second button reads Quiet instead of Dismiss.
        assertEquals(app.getString(R.string.quiet), quiet.getText().toString());

        quiet.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // After a press it becomes a disabled button with the Dismiss text.
        assertFalse(quiet.isEnabled());
        assertEquals(app.getString(R.string.alarm_alert_dismiss_text), quiet.getText().toString());
        // the window sends the pause again 2.5 s later, so the sound returns 32.5 s after the press
        idle(32000);
        // At 32 s the repeated pause still holds. The sound resumes at 32.5 s and is checked at 33
        // s.
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void timeoutStopsSoundAndTheWindowsMonitor() throws Exception {
        // The timeout counts minutes: five minutes of ringing end it.
        int id = storeAlarm("Sleepy", 0, 1, 5);
        ring();
        AlarmKlaxon klaxon = AlarmKlaxon.getInstance();

        idle(5 * 60000);
        assertFalse(klaxon.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, playerState());
        assertTrue(shadowOf(klaxon).isStoppedBySelf());
        Intent killed = null;
        // Keeps the last alarm_killed broadcast. alarm_timedout marks the cause, and the extra
        // carries the alarm that rang.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.av.mac.alarm_killed".equals(i.getAction())) killed = i;
        }
        assertNotNull(killed);
        assertTrue(killed.getBooleanExtra("alarm_timedout", false));
        assertEquals(id, ((Alarm) killed.getParcelableExtra("intent.extra.alarm")).id);
        // the window's minute check would start the klaxon again
        idle(3 * 60000);
        // ring() already consumed the first service start, so null means there was no restart.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Snoozed: the window closes, the sound stops and the snooze notification is posted.
    private void assertSnoozed(AlarmAlert a) {
        assertTrue(a.isFinishing());
        assertFalse(AlarmKlaxon.getInstance().isPlaying());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Each value becomes one accelerometer reading with only z set, and readings are 100 ms apart.
     */
    private void shake(SensorManager sm, Sensor accel, float... z) {
        for (float v : z) {
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accel, new float[] {0, 0, v}).build());
            idle(100);
        }
    }

    @Test
    public void volumeKeysShakeFlipAndACallSnoozeWhenTheirOptionsAreOn() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer so the window has one to listen to.
        shadowOf(sm).addSensor(accel);

        // With every option off, keys and movement leave the alarm ringing
        storeAlarm("Off", -1, 1, 20);
        AlarmAlert a = ring();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Readings of up, down and up around gravity, with no option on.
        shake(sm, accel, 9.8f, -9.8f, 9.8f);
        assertFalse(a.isFinishing());
        alarmButton(a, 1).performClick();

        settings.edit().putBoolean("cbSnoozeRocker", true).commit();
        storeAlarm("Keys", -1, 1, 20);
        // Each new alarm a minute ahead is sooner than the five-minute snooze that the previous
        // step scheduled, so ring() reaches it.
        a = ring();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertSnoozed(a);

        settings.edit().putBoolean("cbSnoozeRocker", false).putBoolean("cbSnoozeShake", true).commit();
        storeAlarm("Shake", -1, 1, 20);
        a = ring();
        // A jump from 0 to 20 in one step counts as a shake.
        shake(sm, accel, 0f, 20f);
        assertSnoozed(a);

        settings.edit().putBoolean("cbSnoozeShake", false).putBoolean("cbSnoozeFlip", true).commit();
        storeAlarm("Flip", -1, 1, 20);
        a = ring();
        // Two readings alone do not snooze; the third, back at +9.8, does.
        shake(sm, accel, 9.8f, -9.8f);
        assertFalse(a.isFinishing());
        shake(sm, accel, 9.8f);
        assertSnoozed(a);

        settings.edit().putBoolean("cbSnoozeFlip", false).commit();
        storeAlarm("Call", -1, 1, 20);
        // An off-hook call snoozes as soon as the window opens, with every option off.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertSnoozed(ring());
    }

    // A one-time alarm a minute ahead with the given sound settings, scheduled.
    private AlarmAlert ringMusic(int ringMusic, int musicMode, boolean silent) throws Exception {
        // Like storeAlarm, but with math off (-1) and the music settings passed through.
        int id = Integer.parseInt(Alarms.addAlarm(app.getContentResolver(), app).getPathSegments().get(1));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ShadowSystem.currentTimeMillis() + 60000);
        Alarms.setAlarm(app, id, true, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                new Alarm.DaysOfWeek(0), true, "Music", sound, 0, 20, ringMusic, musicMode, "", "", "",
                -1, 1, 7, silent, 5, false, false, true);
        return ring();
    }

    @Test
    public void menuKeyMovesRandomMusicToAnotherSongAndASilentAlarmOnlyVibrates() throws Exception {
        // MediaStoreStandIn serves the media authority, so the inserted songs can be found.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        List<DataSource> songs = new ArrayList<>();
        for (String title : new String[] {"One", "Two"}) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.TITLE, title);
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            Uri song = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            songs.add(DataSource.toDataSource(app, song));
            // Each song gets media info so the shadow player can play it.
            ShadowMediaPlayer.addMediaInfo(songs.get(songs.size() - 1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        AlarmAlert a = ringMusic(1, 4, false);
        // Random music starts one player on one of the songs, without looping.
        assertEquals(1, players.size());
        assertTrue(songs.contains(shadowOf(players.get(0)).getDataSource()));
        assertFalse(players.get(0).isLooping());
        // The menu key ends that player and starts a new one on a song.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertTrue(songs.contains(shadowOf(players.get(1)).getDataSource()));
        alarmButton(a, 1).performClick();

        // A silent alarm creates no player: the count stays at 2 while the klaxon reports playing
        // and vibrates.
        ringMusic(0, 0, true);
        assertEquals(2, players.size());
        assertTrue(AlarmKlaxon.getInstance().isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void staleOrSkippedOccurrenceRingsNothing() throws Exception {
        storeAlarm("Late", 0, 1, 20);
        // Thirty-one minutes late is past the delay that AlarmReceiver accepts, while the other
        // tests fire one second late.
        fire(31 * 60000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        int id = storeAlarm("Skipped", 0, 1, 20);
        // A skipped occurrence rings nothing, and the flag clears once it has passed.
        Alarms.setSkipNextAlarm(app, id, true);
        fire(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Alarms.getAlarm(app.getContentResolver(), id).skipNextAlarm);
    }

    @Test
    public void failingSoundFallsBackToTheBuiltInBeep() throws Exception {
        // file descriptors are told apart by their offset into the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd at " + offset);
        AssetFileDescriptor raw = app.getResources().openRawResourceFd(R.raw.macbeepbeep);
        // The beep's source as the player will see it, keyed by its offset.
        DataSource beep = DataSource.toDataSource("fd at " + raw.getStartOffset());
        raw.close();
        ShadowMediaPlayer.addMediaInfo(beep, new ShadowMediaPlayer.MediaInfo(2000, 0));
        sound = "content://media/internal/audio/media/8";
        // Setting this source throws IOException, which sends the klaxon to the beep.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(sound)), new IOException());
        storeAlarm("Broken", 0, 1, 20);

        fire(1000);
        startKlaxon();
        // The first player created ends with the beep as its source, looping.
        assertEquals(beep, shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertTrue(players.get(0).isLooping());
    }
}
