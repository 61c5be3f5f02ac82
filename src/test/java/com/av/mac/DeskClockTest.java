/*
 * Robolectric tests that drive the desk clock activity and the screens that lead to it. setUp
 * stores shared preferences before each test, and every test builds its activities after that, so
 * the activities read those values when they start. Each test then advances the main looper's fake
 * clock with idle() to fire the hide, dim and saver timers, and checks which views are visible.
 * Buttons and menu items are clicked, and the next started Intent is read from the shadow activity
 * to show where each one leads.
 */
package com.av.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Calendar;

/** The desk clock, its buttons and menu, and the dock settings that drive it. */
@RunWith(RobolectricTestRunner.class)
public class DeskClockTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the tests and the activities share this one store through
        // MAC.PREFS_NAME.
        prefs = app.getSharedPreferences(MAC.PREFS_NAME, 0);
        // Marks the first-run flags as already seen. MacStartTest shows that when aboutViewed is
        // missing, the about dialog opens on start.
        prefs.edit().putInt("aboutViewed", MAC.versionCode).putBoolean("optionsViewed", true)
                .putBoolean("ATMwarn", true).putBoolean("checkPhoneModel", true).commit();
    }

    /**
     * Moves the main looper's clock forward and runs every delayed task that falls due inside that
     * span. The timer checks below rely on this, and no real time passes.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean shown(DeskClock dc, int id) {
        return dc.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Registers an activity named pkg + ".Main" with a MAIN/LAUNCHER filter in the shadow package
     * manager. This lets the dock preferences below resolve that package to a launchable activity.
     */
    private void installLauncherApp(String pkg) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * getNextStartedActivity removes the Intent it returns, so each call sees only the start
     * caused by its own click. It returns null if nothing was started.
     */
    private Intent clickAndGetStarted(DeskClock dc, int id) {
        dc.findViewById(id).performClick();
        return shadowOf(dc).getNextStartedActivity();
    }

    @Test
    public void macMenuOpensDeskClockWithTimeDateNextAlarmAndWorkingButtons() {
        // addAlarm returns a content Uri whose second path segment is the new row id. The alarm is
        // enabled so that the desk clock has a next alarm to show.
        int id = Integer.parseInt(Alarms.addAlarm(app.getContentResolver(), app).getPathSegments().get(1));
        Alarms.enableAlarm(app, id, true);
        installLauncherApp("org.example.music");
        installLauncherApp("org.example.gallery");
        prefs.edit().putString("dockMusicActivityPackage", "org.example.music")
                .putString("dockGalleryActivityPackage", "org.example.gallery").commit();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MAC.class.getName());
        MAC mac = Robolectric.buildActivity(MAC.class, launch).setup().get();
        // Menu item id 1 is the one the assertion below expects to start DeskClock.
        shadowOf(mac).clickMenuItem(1);
        Intent deskIntent = shadowOf(mac).getNextStartedActivity();
        assertEquals(DeskClock.class.getName(), deskIntent.getComponent().getClassName());
        // The desk clock is built from the Intent MAC produced, so it starts with whatever MAC put
        // in that Intent.
        DeskClock dc = Robolectric.buildActivity(DeskClock.class, deskIntent).setup().get();

        Calendar now = Calendar.getInstance();
        // "h:mm" is the 12-hour form with no AM/PM marker. Expected and actual are both formatted
        // from the same minute, so this passes unless the minute changes between the two calls.
        assertEquals(DateFormat.format("h:mm", now).toString(),
                ((TextView) dc.findViewById(R.id.time)).getText().toString());
        assertEquals(DateFormat.format("EEEE, MMMM d", now).toString(),
                ((TextView) dc.findViewById(R.id.date)).getText().toString());
        String next = ((TextView) dc.findViewById(R.id.nextAlarm)).getText().toString();
        // Only the two ends are checked: the text between them depends on when the test runs. The
        // passed message prints the real text if the check fails.
        assertTrue(next, next.startsWith("Next alarm at ") && next.endsWith(" 8:00 AM"));

        assertEquals(MAC.class.getName(), clickAndGetStarted(dc, R.id.alarm_button).getComponent().getClassName());
        assertEquals("org.example.music.Main", clickAndGetStarted(dc, R.id.music_button).getComponent().getClassName());
        assertEquals("org.example.gallery.Main", clickAndGetStarted(dc, R.id.gallery_button).getComponent().getClassName());
        Intent home = clickAndGetStarted(dc, R.id.home_button);
        assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
        // Night mode is a toggle: the first click shows the tint and the second click hides it.
        dc.findViewById(R.id.nightmode_button).performClick();
        assertTrue(shown(dc, R.id.window_tint));
        dc.findViewById(R.id.nightmode_button).performClick();
        assertTrue(!shown(dc, R.id.window_tint));
    }

    @Test
    public void deskClockMenuOpensAlarmsAndDockSettingsWhoseChangeTakesEffect() {
        ActivityController<DeskClock> controller = Robolectric.buildActivity(DeskClock.class).setup();
        DeskClock dc = controller.get();
        // A RoboMenu stands in for the real options menu. The activity fills it, and its items are
        // then selected directly.
        Menu menu = new RoboMenu(dc);
        dc.onCreateOptionsMenu(menu);
        dc.onOptionsItemSelected(menu.findItem(R.id.menu_item_alarms));
        assertEquals(MAC.class.getName(), shadowOf(dc).getNextStartedActivity().getComponent().getClassName());
        dc.onOptionsItemSelected(menu.findItem(R.id.menu_item_dock_apperance));
        Intent settingsIntent = shadowOf(dc).getNextStartedActivity();
        assertEquals(DeskClockSettings.class.getName(), settingsIntent.getComponent().getClassName());

        // The clock is paused while the settings screen is in front. Resuming it later is what
        // makes it pick up the new hide time.
        controller.pause();
        DeskClockSettings settings = Robolectric.buildActivity(DeskClockSettings.class, settingsIntent)
                .setup().get();
        ListPreference autoHide = (ListPreference) settings.findPreference("lpAutoHideTime");
        ListPreference dim = (ListPreference) settings.findPreference("lpScreenDimTime");
        assertEquals("Hide the buttons after: 5 seconds", autoHide.getSummary().toString());
        // Unset, the dim time is -1 in the list and in the desk clock, and so in the summary.
        assertEquals("Dim the screen after: Never", dim.getSummary().toString());
        // Opening the list preference shows its choice dialog. The dialog only exists once the
        // looper has idled.
        autoHide.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // "30 seconds"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hide the buttons after: 30 seconds", autoHide.getSummary().toString());

        // The timers restart at resume: at 29 s the buttons still show and at 30 s they are gone,
        // which matches the new "30 seconds" setting.
        controller.resume();
        idle(29);
        assertTrue(shown(dc, R.id.menu_buttons));
        idle(1);
        assertTrue(!shown(dc, R.id.menu_buttons));
    }

    @Test
    public void timersHideThenDimThenSaverEachRestartedByTouchAndMinusOneIsNever() {
        // Hide after 5 s, dim after 10 s and start the saver after 20 s. Each is counted from the
        // last interaction, so the idles of 5, 5 and 10 seconds reach the 5, 10 and 20 second
        // marks in turn.
        prefs.edit().putInt("dockAutoHideTime", 5).putInt("dockScreenDimTime", 10)
                .putInt("dockScreenSaverTime", 20).putString("dockScreenSaverColor", "Blue").commit();
        ActivityController<DeskClock> controller = Robolectric.buildActivity(DeskClock.class).setup();
        DeskClock dc = controller.get();
        assertTrue(shown(dc, R.id.menu_buttons) && !shown(dc, R.id.window_tint) && !shown(dc, R.id.saver_view));
        idle(5);
        assertTrue(!shown(dc, R.id.menu_buttons) && !shown(dc, R.id.window_tint));
        idle(5);
        assertTrue(shown(dc, R.id.window_tint) && !shown(dc, R.id.saver_view));
        idle(10);
        TextView saver = (TextView) dc.findViewById(R.id.saver_view);
        assertTrue(shown(dc, R.id.saver_view));
        // The stored colour name "Blue" is expected to become R.color.blue on the saver text.
        assertEquals(dc.getResources().getColor(R.color.blue), saver.getCurrentTextColor());
        // The saver repeats the clock's own time text.
        assertEquals(((TextView) dc.findViewById(R.id.time)).getText(), saver.getText());

        // A touch on the saver only wakes the clock: nothing under it is pressed.
        long t = SystemClock.uptimeMillis();
        // The tap lands 5 px inside the alarm button's top-left corner. It is a DOWN followed 50
        // ms later by an UP, which would normally count as a click.
        int[] xy = new int[2];
        dc.findViewById(R.id.alarm_button).getLocationInWindow(xy);
        dc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 5, xy[1] + 5, 0));
        dc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0] + 5, xy[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, so the tap did not reach the alarm button.
        assertNull(shadowOf(dc).getNextStartedActivity());
        // The touch restores the buttons, clears the tint and the saver, and restarts the timers:
        // 4 s later the buttons still show, and at 5 s they hide again.
        assertTrue(shown(dc, R.id.menu_buttons) && !shown(dc, R.id.window_tint) && !shown(dc, R.id.saver_view));
        idle(4);
        assertTrue(shown(dc, R.id.menu_buttons));
        idle(1);
        assertTrue(!shown(dc, R.id.menu_buttons));

        // A value of -1 turns each timer off. pause().resume() reloads the preferences, and an
        // hour of idling then changes nothing.
        prefs.edit().putInt("dockAutoHideTime", -1).putInt("dockScreenDimTime", -1)
                .putInt("dockScreenSaverTime", -1).commit();
        controller.pause().resume();
        idle(3600);
        assertTrue(shown(dc, R.id.menu_buttons) && !shown(dc, R.id.window_tint) && !shown(dc, R.id.saver_view));
    }

    @Test
    public void buttonLightsOffAlwaysOnlyWhenDimmedOrNever() {
        // stored text (null = unset, which counts as "When dimmed"), lights before and after the dim
        Object[][] cases = {
                {"Always", 0f, 0f},
                {"When dimmed", -1f, 0f},
                {null, -1f, 0f},
                {"Never", -1f, -1f},
        };
        for (Object[] c : cases) {
            prefs.edit().putString("dockButtonsOff", (String) c[0]).putInt("dockScreenDimTime", 10).commit();
            ActivityController<DeskClock> controller = Robolectric.buildActivity(DeskClock.class).setup();
            DeskClock dc = controller.get();
            WindowManager.LayoutParams lp = dc.getWindow().getAttributes();
            // A delta of 0 makes the comparison exact. The case text (printed "null" for the unset
            // case) tells you which case failed.
            assertEquals(String.valueOf(c[0]), (Float) c[1], lp.buttonBrightness, 0f);
            idle(10);
            assertEquals(String.valueOf(c[0]), (Float) c[2], dc.getWindow().getAttributes().buttonBrightness, 0f);
            // Each activity is torn down before the next case builds a fresh one from the updated
            // preferences.
            controller.pause().stop().destroy();
        }

        // Night mode dims too: with "When dimmed" the lights go off at once and stay off.
        prefs.edit().putString("dockButtonsOff", "When dimmed").putInt("dockScreenDimTime", -1).commit();
        DeskClock dc = Robolectric.buildActivity(DeskClock.class).setup().get();
        dc.findViewById(R.id.nightmode_button).performClick();
        assertEquals(0f, dc.getWindow().getAttributes().buttonBrightness, 0f);
        // A user interaction would normally restart the dim timer. In night mode the lights are
        // still expected to stay off.
        dc.onUserInteraction();
        assertEquals(0f, dc.getWindow().getAttributes().buttonBrightness, 0f);
    }
}
