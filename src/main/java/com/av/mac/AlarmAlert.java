/*
 * Runs the window that appears when an alarm rings: the user must solve a set number of math
 * problems, by multiple choice or on a keypad, before snooze or dismiss unlock, or gets plain
 * buttons when math is off. onCreate or onNewIntent reads the alarm and snooze counters,
 * updateLayout picks one of three layouts and builds the buttons, and checkAnswer advances a
 * solved-problem count kept in shared preferences under a two-minute window. snooze, snoozeHome
 * and dismiss end the alert by calling into Alarms, stopping AlarmKlaxon and updating one ongoing
 * notification. Handlers poll the klaxon each minute, re-send the quiet pause, shrink overlong
 * text and close a window opened from the notification once its snooze is near. Volume keys,
 * shaking or flipping the phone can press snooze.
 */
package com.av.mac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.av.mac.prefs.Prefs;
import com.av.pickers.IconPicker;

import java.util.Calendar;

/**
 * Alert window shown when an alarm goes off: the user solves math problems to snooze or dismiss it.
 */
public class AlarmAlert extends Activity {

    /**
     * Matches the nine multiple-choice buttons walked by updateLayoutMC and mUpdateTimeTask.
     */
    public static final int NUM_CHOICES = 9;
    public static final String PREFS_NAME = "MathAlarmClockPrefs";

    // Global variables
    private static final int UNKNOWN = 0;
    /**
     * Values of mState. snooze and snoozeHome act only while it is UNKNOWN, so once the alert has
     * been snoozed or dismissed a later stop or key press cannot snooze it again.
     */
    private static final int SNOOZE = 1;
    private static final int DISMISS = 2;
    private static final int KILLED = 3;
    private static final int SNOOZEHOME = 4;
    /**
     * What codes for kmHandler: CHECK_KLAXON recurs every minute while the alarm rings, and
     * RESEND_QUIET repeats the quiet pause 2.5 seconds after the quiet button is pressed.
     */
    private static final int CHECK_KLAXON = 1000;
    private static final int CHECK_KLAXON_DELAY = 60000; //60000 = 1 min
    private static final int RESEND_QUIET = 1001;
    private static final int RESEND_QUIET_DELAY = 2500;

    // Alert Message handler variables
    private int mState = UNKNOWN;
    private Handler mHandler = new Handler(); // Handler for text resizing and enabling the choice buttons
    private Handler kHandler = new Handler(); // Handler to check if killed from notification but app is still open
    /**
     * Both buttons are created in code by addAlarmButtons on each layout rebuild, so these
     * references change every time updateLayout runs.
     */
    private Button mSnoozeButton;
    private Button mDismissButton;
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private Context mContext;
    /**
     * True when this window was opened from the snooze notification rather than by a ringing
     * alarm. That path never starts the klaxon monitor and lets snooze only release locks.
     */
    private boolean fromNot = false;
    private boolean alarmSounding;

    // Accelerometer variables
    SensorManager sm;
    /**
     * Flip and shake both read the accelerometer but through separate listeners, so each can be
     * registered on its own.
     */
    Sensor flipSensor;
    Sensor shakeSensor;
    /**
     * Read from the cbSnoozeRocker preference; dispatchKeyEvent uses it to decide whether the
     * volume keys press snooze.
     */
    private boolean snoozeRocker;

    // Accelerometer snooze variables
    private final static int SHAKE_THRESHOLD = 675; // medium strength
    private final static int SHAKE_THRESHOLD_LIGHT = 450; // light strength
    /**
     * Time of the last accepted shake sample. Samples closer than 100 ms to it are ignored.
     */
    private long lastUpdate = -1;
    private float last_x;
    private float last_y;
    private float last_z;
    private float x, y, z;
    /**
     * State for the flip gesture: the first reading's sign of the z axis, then the sign seen once
     * the phone has turned over.
     */
    float flipValOrig;
    boolean flipValOrigFlag;
    boolean origScreenUp;
    boolean midScreenUp;
    boolean midScreenFlag;
    /**
     * Holds the current problem. It is replaced only when a layout is built with newMathProblem
     * true, so a rotation rebuild shows the same problem and choices.
     */
    MathEngine ME;
    Alarm mAlarm;
    /**
     * Problems needed before snooze unlocks, taken from the alarm's math count and, with cbPCinc,
     * raised by the snooze-up count up to a cap of 6.
     */
    private int curProbCount;
    /**
     * Snoozes left, read from Prefs; snooze stores one less each time. While it is above zero the
     * snooze button is enabled without solving anything.
     */
    private int scount;
    /**
     * Snooze-up count passed in the scountup extra. snooze raises it by one, capped at 6, when no
     * free snoozes remain, and cbPCinc adds it to the number of problems.
     */
    private int scountUP;

    /**
     * Sets the alert up from the launching intent. It reads sensor and snooze options, records the
     * alarm in preferences, sizes the window, then either dismisses at once if a notification
     * dismiss for this alarm is still pending, or starts the ringing or notification-view path and
     * builds the layout.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        Log.d("AlarmAlert Created");
        try {
            // The no-title feature has to be requested before setContentView. A failure is
            // swallowed and the window keeps its title.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
        flipValOrigFlag = false;

        // This first content view is replaced by updateLayout at the end of onCreate.
        setContentView(R.layout.alarmed);

        // Keep the CPU awake while the alert is shown
        AlarmAlertWakeLock.acquireCpuWakeLock(this);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The listener is registered only when flip-to-snooze is enabled; every exit path calls
        // unregisterListener for both listeners whether or not they were registered.
        if (settings.getBoolean("cbSnoozeFlip", false)) {
            flipSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sm.registerListener(flipListener, flipSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // One shake listener serves both strengths; it rereads the two preferences on every sample
        // to choose its threshold.
        if (settings.getBoolean("cbSnoozeShake", false) || settings.getBoolean("cbSnoozeShakeLight", false)) {
            shakeSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sm.registerListener(shakeListener, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (settings.getBoolean("cbSnoozeRocker", false))
            snoozeRocker = true;
        else
            snoozeRocker = false;

        mAlarm = getIntent().getParcelableExtra("intent.extra.alarm");
        try {
            // The label must be committed before setWindowSize runs, because setWindowSize checks
            // the stored label against the power nap name to choose the window height.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currentAlarmLabel", mAlarm.label);
            editor.commit();
        } catch (Exception e) {
            LogSD.log("Error 1: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
        }

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        setWindowSize(lp);
        mContext = this;
        // Show as a system alert window
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Clearing the token and using TYPE_SYSTEM_ALERT lets the window show as a system alert
        // over other apps.
        lp.token = null;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);


        // Remaining snoozes come from Prefs, while the snooze-up count comes from the intent, so a
        // relaunch without the extra starts it at 0.
        scount = Prefs.getSnoozeCount(mContext);
        scountUP = getIntent().getIntExtra("scountup", 0);
        Log.d("scountUP = " + scountUP);

        // Without cbPCinc the count is the alarm's own. With it, for example, mathCount 3 plus
        // scountUP 2 gives 5, and scountUP 4 would give 7, which is capped to 6.
        if (!settings.getBoolean("cbPCinc", false)) {
            curProbCount = mAlarm.mathCount;
            Log.e("curProbCount = mMathCount = " + curProbCount);
        } else {
            curProbCount = mAlarm.mathCount + scountUP;
            if (curProbCount >= 6) curProbCount = 6;
        }

        // alarm was dismissed from the notification within the last 30 minutes: dismiss right away
        if ((System.currentTimeMillis() - settings.getLong("fromNotDismissAlarmTime", 0)) < 30 * 60 * 1000
                && mAlarm.id == settings.getInt("fromNotDismissAlarmID", -2)
                && !getIntent().getBooleanExtra("fromNot", false)) {
            // The shortcut applies only to the same alarm id, within 30 minutes of the recorded
            // dismiss, and when this launch did not itself come from the notification.
            fromNot = true;
            // The markers are cleared first so the shortcut fires at most once per recorded
            // dismiss.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("fromNotDismissAlarmID", -2);
            editor.putLong("fromNotDismissAlarmTime", 0);
            editor.commit();

            LogSD.log("Killing From fromNotDismissAlarm", Thread.currentThread().getStackTrace(), false);

            // Passing true takes dismiss's third mode, which clears the snooze and reschedules
            // without touching the klaxon; no layout is built on this path.
            dismiss(true);

        } else {
            // The ringing path runs for any launch not flagged fromNot, and it is the only path in
            // onCreate that starts the klaxon monitor and registers the receiver.
            alarmSounding = false;
            if (!getIntent().getBooleanExtra("fromNot", false)) {
                alarmSounding = true;
                fromNot = false;
                // Records which alarm is ringing, when it started and its snooze counters in the
                // shared preferences file.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("currentAlarmLabel", mAlarm.label);
                editor.putLong("alarmingTime", System.currentTimeMillis());
                editor.putInt("currentAlarmId", mAlarm.id);
                editor.putInt("currentScount", scount);
                editor.putInt("currentScountUp", scountUP);
                editor.commit();

                setTitleFromIntent(mAlarm.label);

                // Calls Alarms.disableSnoozeAlert, disableAlert and setNextAlert in that order
                // before the ringing window is built.
                Alarms.disableSnoozeAlert(this, mAlarm.id);
                Alarms.disableAlert(this);
                Alarms.setNextAlert(this);

                //remove the snooze notification
                killNote();

                LogSD.log("Klaxon Stop/Start", Thread.currentThread().getStackTrace(), false);

                // Removing any queued check before posting keeps a single one-minute check chain.
                kmHandler.removeMessages(CHECK_KLAXON);
                kmHandler.sendEmptyMessageDelayed(CHECK_KLAXON, CHECK_KLAXON_DELAY);
                try {
                    // Registration failures are swallowed; onDestroy's unregister is likewise
                    // wrapped because the notification path never registers.
                    registerReceiver(mReceiver, new IntentFilter("com.av.mac.alarm_killed"));
                } catch (Exception e) {
                }

            } else {
                fromNot = true;
            }

            // A window opened from the snooze notification closes itself once killFromNotTime, set
            // by snooze, has passed. It finishes at once if that time is already past, otherwise
            // the one-second polling below does it.
            if (fromNot) {
                long timeToKillNot = settings.getLong("killFromNotTime", -1);
                if (timeToKillNot > 0) {
                    if (System.currentTimeMillis() >= timeToKillNot) {
                        killNote();
                        finish();
                    }
                    kHandler.removeCallbacks(mUpdateKillNotCheck);
                    kHandler.postDelayed(mUpdateKillNotCheck, 1000);
                }
            }

            // Builds the first layout with a fresh problem; rotation later rebuilds with false to
            // keep it.
            updateLayout(true);
        }

    }

    /**
     * Sets the window size in pixels from the layout updateLayout will choose. The no-math layouts
     * get 310 by 260. Math layouts in landscape get 450 by 300, or 425 wide on low-density
     * screens. Portrait multiple choice gets 310 by 430, or 395 tall, and portrait keypad 310 by
     * 440, or 413 tall.
     */
    private void setWindowSize(WindowManager.LayoutParams lp) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        lp.width = 310;
        // These two conditions mirror updateLayout's choice of the no-math layout, so the two
        // methods must be changed together.
        if (mAlarm.mathLvl < 0) {
            lp.height = 260;
        } else if (settings.getString("currentAlarmLabel", "").equalsIgnoreCase(getResources().getString(R.string.power_nap))
                && settings.getBoolean("cbMathDisNap", false)) {
            lp.height = 260;
        } else {
            int y;
            if (isLandscape()) {
                y = 300;
                lp.width = 450;
                if (getScreenSize() == 0)
                    lp.width = 425;

            } else if (settings.getBoolean("mChoice", true)) {
                y = 430;
                if (getScreenSize() == 0) y = 395;
            } else {
                y = 440;
                if (getScreenSize() == 0) y = 413;
            }

            lp.height = y;
        }

    }


    private boolean isLandscape() {
        Configuration c = getResources().getConfiguration();
        return c.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void setTitleFromIntent(String label) {
        setTitle(label);
    }

    private void updateSilencedText() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);

    }

    /**
     * Picks the layout. A negative math level, or a power nap with cbMathDisNap set, gives the
     * no-math layout; otherwise mChoice, true by default, gives multiple choice, and false gives
     * the keypad.
     */
    private void updateLayout(boolean newMathProblem) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (mAlarm.mathLvl < 0) {
            updateLayoutNM();
        } else if (settings.getString("currentAlarmLabel", "").equalsIgnoreCase(getResources().getString(R.string.power_nap))
                && settings.getBoolean("cbMathDisNap", false)) {
            updateLayoutNM();
        } else if (settings.getBoolean("mChoice", true)) {
            updateLayoutMC(newMathProblem);
        } else {
            updateLayoutReg(newMathProblem);
        }
    }

    /**
     * Builds the keypad layout: it shows the problem, wires the digit, clear and backspace keys to
     * clickedReg, creates the snooze and dismiss buttons, and applies the snooze unlock rules.
     * Passing false redraws the problem already held by ME.
     */
    private void updateLayoutReg(boolean newMathProblem) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        setContentView(R.layout.alarmed);
        // tighten the layout on small screens
        if (getScreenSize() < 1) {
            // On low-density screens, portrait removes title and key-row padding, and landscape
            // narrows the equation to 243 px; a failed portrait adjustment only leaves the layout
            // looser.
            if (!isLandscape()) {
                try {
                    LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    titleLP.gravity = Gravity.CENTER;
                    titleLP.topMargin = 0;
                    titleLP.bottomMargin = 0;
                    ((TextView) findViewById(R.id.tvTitle)).setLayoutParams(titleLP);
                    ((LinearLayout) findViewById(R.id.butRow1)).setPadding(0, 0, 0, 0);
                    ((LinearLayout) findViewById(R.id.butRow2)).setPadding(0, 0, 0, 0);
                    ((LinearLayout) findViewById(R.id.butRow3)).setPadding(0, 0, 0, 0);
                    ((LinearLayout) findViewById(R.id.butRow4)).setPadding(0, 0, 0, 0);
                } catch (Exception e) {
                    //some adjustment failed - ok because result will just not fit well
                }
            } else {
                ((TextView) findViewById(R.id.tvEqu)).setWidth(243);
                LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(243,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ((TextView) findViewById(R.id.tvEqu)).setLayoutParams(titleLP);
            }
        }

        // The title is set before the buttons are created; true lets a long custom label shrink
        // the title.
        TextView tvE = (TextView) findViewById(R.id.tvEqu);
        setAlarmTitle(settings, true);

        // Must run before the button code below, because it creates the snooze and dismiss buttons
        // those lines use.
        addAlarmButtons(FROM_REG);

        String problem;
        // Rotation passes false so the user keeps the same problem and any typed digits remain
        // valid.
        if (newMathProblem) {
            ME = new MathEngine(mAlarm.mathLvl, settings.getBoolean("cbMathReg", true),
                    settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
            problem = ME.generateProblem();
        } else problem = ME.getProblem();
        tvE.setText(problem);

        // The answer box takes no touch or focus, so entry comes only through the keypad buttons.
        EditText et = (EditText) findViewById(R.id.inputBox);
        et.setClickable(false);
        et.setFocusable(false);

        // Digit keys are found by adding 0 to 8 to the id of butK1. If the view at an id is
        // missing or not a Button, the exception is caught and bumpCount moves every later key one
        // id further on.
        int strt = R.id.butK1;
        int bumpCount = 0;
        for (final int x : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}) {

            boolean freshCount = false;
            // tx, not the shifted id, is captured by the listener, so the key at position 0 always
            // enters digit 1 whatever ids were skipped.
            final int tx = x;
            do {
                freshCount = false;
                int i = strt + tx + bumpCount;

                try {
                    Button tB = (Button) findViewById(i);

                    tB.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            clickedReg(tx + 1);
                        }
                    });

                } catch (Exception e) {
                    // After a bump the loop retries the same position at the next id; once bumped,
                    // the offset stays for the remaining keys.
                    bumpCount++;
                    System.out.println("bumpCount = " + bumpCount);
                    freshCount = true;
                }
            } while (freshCount);
            System.out.println("x value = " + tx);
        }
        // Negative codes are controls in clickedReg: -1 clears the box and -2 deletes one digit.
        Button tB = (Button) findViewById(R.id.butKc);
        tB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickedReg(-1);
            }
        });

        tB = (Button) findViewById(R.id.butK0);
        tB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickedReg(0);
            }
        });

        // The backspace key may be missing from the keypad layout, in which case the exception is
        // swallowed.
        try {
            tB = (Button) findViewById(R.id.butKd);
            tB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickedReg(-2);
                }
            });
        } catch (Exception e) {
            //button doesn't exist
        }

        // Snooze starts disabled and opens if any free snoozes remain, if enough problems were
        // already solved inside the count window, or if the window came from the notification.
        mSnoozeButton.setEnabled(false);
        if (scount > 0) mSnoozeButton.setEnabled(true);

        // This leaves a quiet button enabled, since setDismissEnabled(false) only disables a
        // button that reads Dismiss.
        setDismissEnabled(false);

        mSnoozeButton.requestFocus();

        if (settings.getInt("probCountCurrent", 0) >= curProbCount) mSnoozeButton.setEnabled(true);
        if (fromNot) mSnoozeButton.setEnabled(true);

        // In the KILLED state the snooze button is left disabled and gets no listener.
        if (mState == KILLED) {
            updateSilencedText();
            mSnoozeButton.setEnabled(false);
        } else {
            // Attach actions to buttons
            mSnoozeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    snooze();
                    finish();
                }
            });
        }

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissClicked(false);
            }
        });

        // Resize the equation font if necessary

        mHandler.postDelayed(mUpdateTVSize, 100);
        // Both resize tasks wait 100 ms so the text views are laid out and report a line count.
        mHandler.postDelayed(mUpdateTitleTVSize, 100);

    }

    /**
     * Keypad input: 0 to 9 append a digit while fewer than 5 are shown, -1 clears, and -2 removes
     * the last digit. After each key the whole entry is parsed and checked, so typing 1 then 2
     * checks 1 and then 12, and the right answer is accepted the moment it is complete.
     */
    protected void clickedReg(int i) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        EditText et = (EditText) findViewById(R.id.inputBox);
        if (i >= 0 && et.getText().toString().length() < 5) {
            et.setText(et.getText().toString() + i);
        }
        if (i == -1) {
            et.setText("");
        }
        if (i == -2 && et.getText().toString().length() > 0) {
            et.setText(et.getText().toString().substring(0, et.getText().toString().length() - 1));
        }
        // An empty box is skipped and any parse or check error is swallowed, leaving the entry as
        // it is.
        try {
            if (et.getText().toString().length() > 0)
                checkAnswer(Integer.parseInt(et.getText().toString().trim()), false);
        } catch (Exception e) {
        }
    }

    /**
     * Tell addAlarmButtons which layout is calling it.
     */
    private final int FROM_MC = 0;
    private final int FROM_REG = 1;
    private final int FROM_NM = 2;

    /**
     * Creates the snooze and dismiss buttons in code and adds them to the layout's button row,
     * both disabled. When a quiet time is configured, not used in the last 10 minutes and this is
     * not a notification window, the dismiss button instead starts enabled and reads Quiet.
     */
    private void addAlarmButtons(int fromType) {
        final LinearLayout alarmButtons = (LinearLayout) findViewById(R.id.alarmButtonsLL);
        boolean largeSnooze = false;
        boolean quietButton = false;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings.getBoolean("cbSnoozeLarge", false)) {
            largeSnooze = true;
        }
        // The quiet length is read through Prefs here but through the preferences file with a
        // default of 30 when the quiet button is pressed.
        int snoozeQuiet = Prefs.getValue(mContext, "snoozeQuiet");
        if (snoozeQuiet > 0) quietButton = true;

        // Traced case by case, this holds only when large snooze is on and fromType is FROM_NM;
        // the multiple-choice and keypad layouts take the side-by-side branch below.
        if (largeSnooze
                && (fromType != FROM_MC || !largeSnooze)
                && (fromType != FROM_REG || !largeSnooze)
                && (fromType != FROM_MC || getScreenSize() >= 1 && !isLandscape())) {

            LinearLayout.LayoutParams lp;
            // Set the "Snooze" and "Dismiss" buttons stacked vertically
            if (fromType == FROM_MC)
                shrinkMCLayout(true);
            else if (fromType == FROM_NM) {
                LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.gravity = Gravity.CENTER;
                titleLP.topMargin = 0;
                titleLP.bottomMargin = 0;
                ((TextView) findViewById(R.id.tvTitle)).setLayoutParams(titleLP);
                ((TextView) findViewById(R.id.tvTitle3)).setLayoutParams(titleLP);
            }

            // Stacked mode puts a tall snooze button on its own row and a narrow dismiss button
            // with 100 px side margins beneath it.
            alarmButtons.setOrientation(LinearLayout.VERTICAL);

            LinearLayout snoozeLL = new LinearLayout(getBaseContext());
            snoozeLL.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            Button snoozeButton = new Button(getBaseContext());
            lp = new LinearLayout.LayoutParams(75, 60);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            lp.bottomMargin = 0;
            lp.topMargin = 2;
            lp.weight = 1f;
            snoozeButton.setPadding(0, 12, 0, 16);
            snoozeButton.setWidth(75);
            snoozeButton.setHeight(60);
            snoozeButton.setTextSize(20f);
            snoozeButton.setText(R.string.alarm_alert_snooze_text);
            snoozeButton.setEnabled(false);
            snoozeButton.setLayoutParams(lp);

            // The button references are replaced here, so listeners and enabled states must be
            // applied after this call, as each layout method does.
            mSnoozeButton = snoozeButton;
            snoozeLL.addView(snoozeButton);
            alarmButtons.addView(snoozeLL);

            LinearLayout dismissLL = new LinearLayout(getBaseContext());
            dismissLL.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Button dismissButton = new Button(getBaseContext());
            lp = new LinearLayout.LayoutParams(40, 50);
            lp.leftMargin = 100;
            lp.rightMargin = 100;
            lp.bottomMargin = 2;
            lp.topMargin = 2;
            lp.weight = 1f;
            dismissButton.setPadding(0, 0, 0, 0);
            dismissButton.setWidth(40);
            dismissButton.setTextSize(20f);
            dismissButton.setText(R.string.alarm_alert_dismiss_text);
            dismissButton.setEnabled(false);
            dismissButton.setLayoutParams(lp);
            mDismissButton = dismissButton;
            dismissLL.addView(dismissButton);
            alarmButtons.addView(dismissLL);

        } else {

            // Side-by-side mode: both buttons share the row with equal weight 3, and large snooze
            // changes the layout widths.
            LinearLayout.LayoutParams lp;
            Button snoozeButton = new Button(getBaseContext());
            lp = new LinearLayout.LayoutParams(75,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 20;
            lp.rightMargin = 20;
            lp.bottomMargin = 5;
            lp.topMargin = 5;
            lp.weight = 3f;
            if (largeSnooze) {
                if (isLandscape()) {
                    lp.width = 265;
                    snoozeButton.setWidth(265);
                } else {
                    lp.width = 120;
                    snoozeButton.setWidth(120);
                }
            }
            snoozeButton.setPadding(0, 12, 0, 16);
            snoozeButton.setWidth(75);
            snoozeButton.setTextSize(18f);
            snoozeButton.setText(R.string.alarm_alert_snooze_text);
            snoozeButton.setEnabled(false);
            snoozeButton.setLayoutParams(lp);

            mSnoozeButton = snoozeButton;

            Button dismissButton = new Button(getBaseContext());
            lp = new LinearLayout.LayoutParams(75,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = 20;
            lp.bottomMargin = 5;
            lp.topMargin = 5;
            lp.weight = 3f;
            if (largeSnooze) {
                if (isLandscape()) {
                    lp.width = 55;
                    dismissButton.setWidth(55);
                } else {
                    lp.width = 30;
                    dismissButton.setWidth(30);
                }
            }
            dismissButton.setPadding(0, 12, 0, 16);
            dismissButton.setWidth(75);
            dismissButton.setTextSize(18f);
            // Smaller dismiss text on low-density screens.
            if (getScreenSize() < 1) dismissButton.setTextSize(14f);
            dismissButton.setText(R.string.alarm_alert_dismiss_text);
            dismissButton.setEnabled(false);
            dismissButton.setLayoutParams(lp);
            mDismissButton = dismissButton;

            alarmButtons.addView(snoozeButton);
            alarmButtons.addView(dismissButton);
        }
        // A recent quiet press, recorded by dismissClicked, hides the quiet option for 10 minutes.
        if (quietButton && !isQuietButtonDisabled() && !fromNot) {
            setDismissEnabled(true);
            mDismissButton.setText(R.string.quiet);
        }

        // A notification window can always snooze, since its alarm is not ringing.
        if (fromNot) mSnoozeButton.setEnabled(true);
    }

    /**
     * Enabling also restores the Dismiss text, replacing Quiet. Disabling acts only on a button
     * that reads Dismiss, so a quiet button keeps working until pressed.
     */
    private void setDismissEnabled(boolean enabled) {
        if (enabled) {
            mDismissButton.setText(R.string.alarm_alert_dismiss_text);
            mDismissButton.setEnabled(true);
        } else if (mDismissButton.getText().equals(getResources().getString(R.string.alarm_alert_dismiss_text)))
            mDismissButton.setEnabled(false);
    }

    /**
     * Tightens the multiple-choice layout: three button rows get a 3 px bottom margin, and with
     * shrinkTitle in portrait the title and equation margins shrink too. Failed row adjustments
     * are ignored.
     */
    private void shrinkMCLayout(boolean shrinkTitle) {
        LinearLayout.LayoutParams butRowLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        butRowLP.bottomMargin = 3;
        try {
            ((LinearLayout) findViewById(R.id.butRow1)).setLayoutParams(butRowLP);
            ((LinearLayout) findViewById(R.id.butRow2)).setLayoutParams(butRowLP);
            ((LinearLayout) findViewById(R.id.butRow3)).setLayoutParams(butRowLP);
        } catch (Exception e) {
            //some adjustments failed - ok because result should be adequete even if no setLayoutParams call
        }

        // The title and equation changes are skipped in landscape even when shrinkTitle is true.
        if (shrinkTitle && !isLandscape()) {
            LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLP.gravity = Gravity.CENTER;
            titleLP.topMargin = 10;
            titleLP.bottomMargin = 3;
            ((TextView) findViewById(R.id.tvTitle)).setLayoutParams(titleLP);
            titleLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLP.gravity = Gravity.CENTER;
            titleLP.bottomMargin = 3;
            ((TextView) findViewById(R.id.tvEqu)).setLayoutParams(titleLP);
        }
    }

    /**
     * Builds the multiple-choice layout. It shows the problem and nine answer buttons that stay
     * disabled for a few seconds after a new problem, creates the snooze and dismiss buttons and
     * applies the unlock rules; snoozing from here also resets the solved count.
     */
    private void updateLayoutMC(boolean newMathProblem) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Replaces the whole view tree, so every earlier reference to a view in it, including the
        // buttons, is stale after this.
        setContentView(R.layout.alarmed_mc);
        int[] choices;

        // tighten the layout on small screens
        if (getScreenSize() < 1) {
            shrinkMCLayout(false);
        }

        // Creates the buttons before the unlock rules below touch them.
        addAlarmButtons(FROM_MC);

        String prob;
        // A rebuild passes false and reuses the stored problem and choices so the answers do not
        // move on rotation.
        if (newMathProblem) {
            ME = new MathEngine(mAlarm.mathLvl, settings.getBoolean("cbMathReg", true),
                    settings.getBoolean("cbMathSolve", true), settings.getBoolean("cbMathPerc", true));
            prob = ME.generateProblem();
            choices = ME.generateChoices();
        } else {
            prob = ME.getProblem();
            choices = ME.getChoices();
        }

        TextView tvE = (TextView) findViewById(R.id.tvEqu);
        tvE.setText(prob);

        // Any pending enable from an earlier problem is dropped first, so a fast correct answer
        // cannot unlock the new choices early; easy problems wait 3 seconds, all others 4.
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (mAlarm.mathLvl == MathEngine.EASY) {
            mHandler.postDelayed(mUpdateTimeTask, 3000);
        } else {
            mHandler.postDelayed(mUpdateTimeTask, 4000);
        }

        // Question
        setAlarmTitle(settings, false);

        // Fill in the choice buttons
        int strt = R.id.butMC1;
        // Choice buttons sit at consecutive ids from butMC1. If the view at an id is not a Button,
        // the cast throws and one id is skipped; mUpdateTimeTask walks the ids the same way.
        int bumpCount = 0;
        for (final int x : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}) {
            int tx = x;
            int i = strt + x + bumpCount;

            try {
                Button but = (Button) findViewById(i);
            } catch (Exception e) {
                bumpCount++;
            }
            Button tB = (Button) findViewById(strt + x + bumpCount);
            String tmp = Integer.toString(choices[x]);
            tB.setText(tmp);

            // Only a new problem locks the choices; a rotation rebuild keeps them clickable.
            if (newMathProblem)
                tB.setEnabled(false);

            // The chosen value, not its position, is what clickedMC passes on to checkAnswer.
            final int butTxt = choices[x];
            tB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickedMC(tx + 1, butTxt);
                }
            });
        }

        // Same unlock rules as the keypad: free snoozes left, enough problems solved, or a
        // notification window.
        mSnoozeButton.setEnabled(false);
        if (scount > 0) mSnoozeButton.setEnabled(true);

        setDismissEnabled(false);

        if (settings.getInt("probCountCurrent", 0) >= curProbCount) mSnoozeButton.setEnabled(true);
        if (fromNot) mSnoozeButton.setEnabled(true);

        mSnoozeButton.requestFocus();

        if (mState == KILLED) {
            updateSilencedText();
            mSnoozeButton.setEnabled(false);
        } else {
            // Attach actions to buttons
            mSnoozeButton.setOnClickListener(new View.OnClickListener() {
                // Snoozing from here resets the solved count to 0 before snooze runs, and snooze
                // clears it again.
                public void onClick(View v) {
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("probCountCurrent", 0);
                    editor.putLong("probCountCurrentTime", System.currentTimeMillis());
                    editor.commit();

                    snooze();
                    finish();
                }
            });
        }

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissClicked(false);
            }
        });

        // Resize the equation font if necessary
        mHandler.postDelayed(mUpdateTVSize, 100);
        // Both resize tasks wait 100 ms so the views have been laid out.
        mHandler.postDelayed(mUpdateTitleTVSize, 100);
    }

    /**
     * Sets the math title: for a custom label it shows the current time and the label, cut to 52
     * characters, 40 in landscape or 35 in landscape on low density, in orange; for the default
     * labels it shows the time and the problem prompt in light grey. A progress suffix such as
     * (2/3): is then appended.
     */
    private void setAlarmTitle(SharedPreferences settings, boolean shrinkTitle) {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        boolean orangeIt = false;
        String titleText;
        if (!mAlarm.label.equalsIgnoreCase(getResources().getString(R.string.alarm)) &&
                !mAlarm.label.equalsIgnoreCase(getResources().getString(R.string.power_nap))) {
            int maxLength = 52;
            String alarmLabel = getTimeString(0, true) + " - " + mAlarm.label;

            // In portrait a label over 22 characters with shrinkTitle drops the margins and uses
            // 17 sp text; otherwise low-density portrait only drops the margins.
            if (isLandscape()) {
                maxLength = 40;
                if (getScreenSize() < 1)
                    maxLength = 35;
            } else if (shrinkTitle && alarmLabel.length() > 22) {
                LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.gravity = Gravity.CENTER;
                titleLP.topMargin = 0;
                titleLP.bottomMargin = 0;
                tvTitle.setLayoutParams(titleLP);
                tvTitle.setTextSize(17f);
            } else if (getScreenSize() < 1) {
                LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.gravity = Gravity.CENTER;
                titleLP.topMargin = 0;
                titleLP.bottomMargin = 0;
                tvTitle.setLayoutParams(titleLP);
            }
            // The cut is applied before the progress suffix is added, so the suffix is never lost;
            // the 2-minute resize task may still shrink the result.
            if (alarmLabel.length() > maxLength) {
                titleText = (String) alarmLabel.subSequence(0, maxLength);
            } else {
                titleText = alarmLabel;
            }
            orangeIt = true;

        } else {
            // The time is formatted with AM and PM removed.
            titleText = getTimeString(0, true) + " - " + getResources().getString(R.string.problem_to_solve);
        }

        // fix line breaks from longer labels
        titleText = titleText.replace("\n", " ").replace("\r", "");

        // Add MATH count on the Math title
        if ((System.currentTimeMillis() - settings.getLong("probCountCurrentTime", 0)) < 2 * 60 * 1000L) {
            // Inside the two-minute window the suffix shows the next problem number: with 1 solved
            // and curProbCount 3 it reads (2/3):. After the window lapses it reads (1/3):,
            // matching checkAnswer's restart at 1.
            int pCC = settings.getInt("probCountCurrent", 0) + 1;
            titleText += " (" + pCC + "/" + curProbCount + "):";
        } else
            titleText += " (1/" + curProbCount + "):";

        tvTitle.setText(titleText);
        Resources r = getResources();
        int orange = r.getColor(R.color.orange);
        int ltgrey = r.getColor(R.color.ltgrey);
        if (orangeIt) {
            tvTitle.setTextColor(orange);
        } else {
            tvTitle.setTextColor(ltgrey);
        }

    }

    /**
     * The position argument is not used; only the chosen value is checked.
     */
    protected void clickedMC(int i, int ans) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        checkAnswer(ans, true);
    }

    /**
     * Builds the no-math layout: a title from the label, the current time with AM or PM, and
     * snooze and dismiss enabled at once.
     */
    private void updateLayoutNM() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String titleText;
        setContentView(R.layout.alarmed_nm);

        addAlarmButtons(FROM_NM);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // A custom label is shown in orange at 20 sp and cut to 45 characters, with margins
        // removed on low density when it is longer than 28.
        if (!mAlarm.label.equalsIgnoreCase(getResources().getString(R.string.alarm)) &&
                !mAlarm.label.equalsIgnoreCase(getResources().getString(R.string.power_nap))) {
            int maxLength = 45;
            if (getScreenSize() < 1 && mAlarm.label.length() > 28) {
                LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.gravity = Gravity.CENTER;
                titleLP.topMargin = 0;
                titleLP.bottomMargin = 0;
                tvTitle.setLayoutParams(titleLP);
            }

            if (mAlarm.label.length() > maxLength) {
                titleText = (String) mAlarm.label.subSequence(0, maxLength);
            } else {
                titleText = mAlarm.label;
            }
            // fix line breaks from longer labels
            titleText = titleText.replace("\n", " ").replace("\r", "");
            tvTitle.setText(titleText);
            int orange = getResources().getColor(R.color.orange);
            tvTitle.setTextColor(orange);
            tvTitle.setTextSize(20f);

        } else {
            // Default labels show the app label with the first four characters struck through and
            // the rest from index 5 colored; the label string must be at least 5 characters long
            // or setSpan throws.
            SpannableString titleTxt = new SpannableString(getResources().getString(R.string.app_label));
            titleTxt.setSpan(new StrikethroughSpan(), 0, 4,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            titleTxt.setSpan(new ForegroundColorSpan(0xFFFFFF99), 5, titleTxt.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvTitle.setText(titleTxt);
        }

        final String ts = getTimeString(0, false);
        TextView tvTitle3 = (TextView) findViewById(R.id.tvTitle3);
        tvTitle3.setText(ts);

        // No problem has to be solved on this layout.
        mSnoozeButton.setEnabled(true);

        setDismissEnabled(true);

        mSnoozeButton.requestFocus();

        if (mState == KILLED) {
            updateSilencedText();
            mSnoozeButton.setEnabled(false);
        } else {
            // Attach actions to buttons
            mSnoozeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    snooze();
                    finish();
                }
            });
        }

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissClicked(false);
            }
        });

        // Resize the title font if necessary
        mHandler.postDelayed(mUpdateTitleTVSize, 100);
    }

    /**
     * Formats the time extraMinutes from now in the device's 12 or 24 hour style. For example, at
     * 7:05 AM with 10 it gives 7:15 AM, or 7:15 when stripAMPM removes the English AM and PM
     * suffixes in either case.
     */
    private String getTimeString(int extraMinutes, boolean stripAMPM) {
        LogSD.log("extra mins: " + extraMinutes, Thread.currentThread().getStackTrace(), false);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + (extraMinutes * 60000));
        String time = DateFormat.getTimeFormat(mContext).format(c.getTimeInMillis());
        if (stripAMPM) {
            time = time.replaceAll(" AM", "").replaceAll(" PM", "").replaceAll(" am", "").replaceAll(" pm", "");
        }
        return time;
    }

    /**
     * Checks a user's answer against ME and updates the solved count in preferences. A correct
     * answer counts toward curProbCount when it comes within two minutes of the last one,
     * otherwise the count restarts at 1. Reaching the target unlocks snooze and, unless cbDisInc
     * asks for one more, dismiss; otherwise a new problem is shown. For multiple choice a wrong
     * answer also resets the count.
     */
    private void checkAnswer(int userAns, boolean MC) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean updateLayoutFlag = true;
        int pCC = 0;
        // A wrong keypad entry changes nothing, so partial numbers typed digit by digit do no
        // harm.
        if (userAns == ME.getAnswer()) {

            int probCountCurrent = settings.getInt("probCountCurrent", 0);
            // The window runs from the previous correct answer's timestamp, so solving slower than
            // two minutes a problem starts the count over.
            if ((System.currentTimeMillis() - settings.getLong("probCountCurrentTime", 0)) < 2 * 60 * 1000L) {
                // The stored count plus this answer: with curProbCount 3 and 2 stored, this third
                // answer unlocks snooze.
                if (settings.getInt("probCountCurrent", 0) + 1 >= curProbCount) {
                    mSnoozeButton.setEnabled(true);
                    // With cbDisInc, dismiss needs the stored count to already reach curProbCount,
                    // so with a target of 3 it unlocks on the fourth correct answer while snooze
                    // unlocked on the third.
                    if (settings.getBoolean("cbDisInc", false)) {
                        if (settings.getInt("probCountCurrent", 0) >= curProbCount) {
                            setDismissEnabled(true);
                            updateLayoutFlag = false;
                        }
                    } else {
                        setDismissEnabled(true);
                        updateLayoutFlag = false;
                    }
                }

                pCC = settings.getInt("probCountCurrent", 0) + 1;
            } else {
                // Outside the window a correct answer counts as the first; only a one-problem
                // alarm with no increase unlocks at once.
                if (mAlarm.mathCount == 1 && curProbCount == 1) {
                    Log.d("Snooze Enabled 2");
                    mSnoozeButton.setEnabled(true);
                    if (!settings.getBoolean("cbDisInc", false)) {
                        setDismissEnabled(true);
                        updateLayoutFlag = false;
                    }
                }

                pCC = 1;

            }
            // The count and time are committed before being read back below, so the check sees the
            // new value.
            editor.putInt("probCountCurrent", pCC);
            editor.putLong("probCountCurrentTime", System.currentTimeMillis());
            editor.commit();
            // Moves on to a new problem unless dismiss just unlocked; counts above curProbCount
            // stop generating problems.
            if (updateLayoutFlag && !isDismissEnabled() && settings.getInt("probCountCurrent", 0) <= curProbCount)
                updateLayout(true); //goes to next problem
        }

        // Multiple choice writes the count again for every click, so a wrong choice, where pCC is
        // still 0, resets progress to 0.
        if (MC) {
            // With cbMathEasyProbCount and inside the window the stored count is kept, so a wrong
            // choice does not wipe progress.
            if (settings.getBoolean("cbMathEasyProbCount", false) &&
                    (System.currentTimeMillis() - settings.getLong("probCountCurrentTime", 0)) < 2 * 60 * 1000L) {
                pCC = (settings.getInt("probCountCurrent", 0));
            }
            editor.putInt("probCountCurrent", pCC);
            editor.putLong("probCountCurrentTime", System.currentTimeMillis());
            editor.commit();

            // A wrong choice also brings a fresh problem, with the choices locked again by
            // updateLayoutMC.
            if (updateLayoutFlag && !isDismissEnabled() && settings.getInt("probCountCurrent", 0) <= curProbCount)
                updateLayout(true);

        }

    }

    /**
     * Counts dismiss as enabled only when it both reads Dismiss and is enabled, so an active quiet
     * button does not count.
     */
    private boolean isDismissEnabled() {
        if (mDismissButton.getText().equals(getResources().getString(R.string.alarm_alert_dismiss_text))
                && mDismissButton.isEnabled())
            return true;
        else
            return false;
    }

    // Attempt to snooze this
    private void snooze() {
        // Snoozes the ringing alarm. If the next regular alarm falls before the snooze would end,
        // no snooze is saved and the alarm is treated as dismissed; otherwise a snooze is saved
        // with one fewer free snooze and the notification shows its time. Either way the sound
        // stops and the window finishes.
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        // Only the first call acts; later calls after a snooze or dismiss do nothing.
        if (mState == UNKNOWN) {
            sm.unregisterListener(flipListener);
            sm.unregisterListener(shakeListener);

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Resets the solved count and the quiet timestamp so the next alert starts fresh.
            editor.putInt("probCountCurrent", 0);
            editor.putLong("probCountCurrentTime", 0);
            editor.putLong("quietButtonTime", 0);
            editor.commit();

            // A notification window has no ringing alarm to snooze, so it only releases locks and
            // leaves finishing to the caller.
            if (fromNot) {
                releaseLocks();
            } else {
                // Get the display time for the snooze and update the notification

                settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                // Snooze length is at least one minute: a stored 0 becomes 1, giving a snooze
                // 60000 ms from now.
                int snzMin = mAlarm.snoozeLength;
                if (snzMin < 1) snzMin = 1;
                long snoozeTime = (60 * 1000 * snzMin) + System.currentTimeMillis();
                String displayTime;

                Alarm testNextAlarm = Alarms.calculateNextAlert(this);
                long nextAlarm = snoozeTime + 100L;
                if (testNextAlarm != null)
                    nextAlarm = Alarms.calculateNextAlert(this).time;

                // A regular alarm due before the snooze ends takes over: the toast names that
                // alarm's time, the state becomes DISMISS, and a power nap is deleted.
                if (nextAlarm < snoozeTime) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(nextAlarm);
                    displayTime = getString(R.string.alarm_alert_snooze_not_set,
                            Alarms.formatTime(this, c));

                    mState = DISMISS;
                    if (mAlarm.label.equalsIgnoreCase(getResources().getString(R.string.power_nap))) {
                        LogSD.log("Deleting Power Nap", Thread.currentThread().getStackTrace(), false);
                        Alarms.deleteAlarm(this, mAlarm.id);
                    }
                } else {
                    // New snooze-up count: for example 2 becomes 3, up to 6, but while free
                    // snoozes remain (scount above 0) it is stored as 0.
                    int tmp = scountUP + 1;
                    if (tmp >= 6) tmp = 6;
                    if (scount > 0) tmp = 0;
                    Log.d("Saving Snooze id: " + mAlarm.id + ", label: " + mAlarm.label);
                    // The stored snooze count drops by one here and in Prefs, so 0 becomes -1 and
                    // stays below the free-snooze test.
                    Alarms.saveSnoozeAlert(this, mAlarm.id, snoozeTime, mAlarm.label, scount - 1, tmp);
                    Prefs.setSnoozeCount(mContext, scount - 1);
                    Alarms.setNextAlert(this);

                    displayTime = getString(R.string.alarm_alert_snooze_set, snzMin);

                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(snoozeTime);
                    String ts = new String();
                    if (c.get(c.HOUR) == 0)
                        ts = "12";
                    else ts += c.get(c.HOUR);

                    ts += ":";
                    if (c.get(c.MINUTE) < 10) ts += "0";
                    ts += c.get(c.MINUTE);

                    // The old notification is replaced by one showing the snooze end time,
                    // formatted with AM or PM.
                    killNote();
                    setNote(mAlarm.id, scount, scountUP, mAlarm.label, getTimeString(snzMin, false));

                    mState = SNOOZE;

                    SharedPreferences.Editor editor2 = settings.edit();
                    // Sets the close time for a notification window to 6000 ms before the snooze
                    // is due, which mUpdateKillNotCheck and onCreate compare with the clock.
                    editor2.putLong("killFromNotTime", snoozeTime - (100 * 60L));
                    editor2.commit();
                }
                Log.v(displayTime);

                // The toast shows either the snooze length or that the snooze was not set.
                Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();

                LogSD.log("Klaxon Stop", Thread.currentThread().getStackTrace(), false);
                kmHandler.removeMessages(CHECK_KLAXON);
                try {
                    // Stops the klaxon after cancelling its monitor check, so the monitor does not
                    // restart the sound.
                    AlarmKlaxon.getInstance().stop(true);
                } catch (Exception e) {
                    LogSD.log("Error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
                }

                // finish leads to onStop and scheduleRestart, which see the new state and do not
                // snooze again.
                finish();

            }
        }

    }

    /**
     * Used when the alert leaves the screen while still undecided: it saves a snooze one second
     * ahead with unchanged counters, so the alarm comes back almost at once instead of being lost.
     * A notification window only releases locks and finishes.
     */
    private void snoozeHome() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        if (mState == UNKNOWN) {
            sm.unregisterListener(flipListener);
            sm.unregisterListener(shakeListener);

            if (fromNot) {
            } else {
                // One second ahead, with scount and scountUP kept as they are, so this return does
                // not spend a snooze.
                long snoozeTime = System.currentTimeMillis() + 1000L;
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("snoozeHomeTime", System.currentTimeMillis());
                editor.putLong("snoozeTime", System.currentTimeMillis());
                editor.commit();
                Alarms.setSnoozeMode(scountUP, scount);

                Alarms.saveSnoozeAlert(this, mAlarm.id, snoozeTime, mAlarm.label, scount, scountUP);

                Alarms.setSnoozeMode(scountUP, scount);

                Alarms.setNextAlert(this);
                // SNOOZEHOME keeps snooze from acting again during the finish that follows.
                mState = SNOOZEHOME;
            }
            // Locks are released on both paths before finishing.
            releaseLocks();
            finish();
        }

    }

    /**
     * Routes the dismiss button: when it reads Dismiss it dismisses; when it reads Quiet it pauses
     * the klaxon for the quiet time, records the press and turns the button back into a disabled
     * Dismiss button.
     */
    private void dismissClicked(boolean fromNotDis) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        if (mDismissButton.getText().equals(getResources().getString(R.string.alarm_alert_dismiss_text)))
            dismiss(fromNotDis);
        else {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // This timestamp hides the quiet option for 10 minutes in later layouts.
            editor.putLong("quietButtonTime", System.currentTimeMillis());
            editor.commit();

            // After quiet, dismiss stays disabled until checkAnswer unlocks it.
            mDismissButton.setEnabled(false);
            mDismissButton.setText(R.string.alarm_alert_dismiss_text);

            int snoozeQuiet = settings.getInt("snoozeQuiet", 30);

            try {
                // The pause is sent now and again after 2.5 seconds through RESEND_QUIET; errors
                // are logged and the button change stays.
                AlarmKlaxon.getInstance().pauseAlarm(settings.getInt("snoozeQuiet", 30));
                kmHandler.sendEmptyMessageDelayed(RESEND_QUIET, RESEND_QUIET_DELAY);
            } catch (Exception e) {
                LogSD.log("Quiet Error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
            }

        }

    }

    /**
     * Ends the alert for good. It removes the notification and sensors, clears the solved count
     * and quiet time, sets DISMISS, then by mode stops the ringing klaxon or clears a snoozed
     * alarm, wipes the snooze and alarming times, deletes a power nap and finishes.
     */
    private void dismiss(boolean fromNotDis) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        killNote();

        sm.unregisterListener(flipListener);
        sm.unregisterListener(shakeListener);

        // Clear Reminder Settings
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Reset before the mode split so every path starts the next alert with no progress.
        editor.putInt("probCountCurrent", 0);
        editor.putLong("probCountCurrentTime", 0);
        editor.putLong("quietButtonTime", 0);
        editor.commit();

        // Set before onStop below, so scheduleRestart sees DISMISS and does not call snoozeHome.
        mState = DISMISS;
        // Mode 1 is a ringing window: only the klaxon is stopped and its monitor cancelled.
        if (!fromNotDis) {
            if (!fromNot) {
                Log.d("Mode 1");
                LogSD.log("Klaxon Stop", Thread.currentThread().getStackTrace(), false);
                kmHandler.removeMessages(CHECK_KLAXON);
                try {
                    AlarmKlaxon.getInstance().stop(true);
                } catch (Exception e) {
                    LogSD.log("Error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
                }
            } else {
                Log.d("Mode 2");
                // Mode 2 is a notification window for a snoozed alarm: a one-time alarm is turned
                // off, then the snooze is cleared and the next alert set.
                if (!mAlarm.daysOfWeek.isRepeatSet()) {
                    Alarms.enableAlarm(this, mAlarm.id, false);
                }

                Alarms.disableSnoozeAlert(this, mAlarm.id);

                Alarms.disableAlert(this);
                Alarms.setNextAlert(this);
            }
        } else {
            // Mode 3 is the dismiss-from-notification shortcut in onCreate, which clears the
            // snooze and sets the next alert.
            Log.d("Mode 3");
            Alarms.disableSnoozeAlert(this, mAlarm.id);

            Alarms.disableAlert(this);
            Alarms.setNextAlert(this);
        }

        SharedPreferences.Editor editor2 = settings.edit();
        editor2.putLong("snoozeTime", 0);
        editor2.putLong("alarmingTime", 0);
        editor2.commit();


        // A power nap alarm is deleted after dismissal in every mode.
        if (mAlarm.label.equalsIgnoreCase(getResources().getString(R.string.power_nap))) {
            LogSD.log("Deleting Power Nap", Thread.currentThread().getStackTrace(), false);
            Alarms.deleteAlarm(this, mAlarm.id);
        }

        // Calling onStop runs scheduleRestart, which unregisters sensors, stops the kill check and
        // releases the locks before finishing.
        onStop();
        finish();

    }

    /**
     * Reuses the running window for a new alarm intent. It resets the state, reloads the alarm and
     * counters, restarts the klaxon monitor unless the intent came from the notification, rebuilds
     * the layout with a new problem and stores the intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);

        Log.d("AlarmAlert New Intent");
        super.onNewIntent(intent);
        Log.v("AlarmAlert.OnNewIntent()");
        // A new intent reopens the decision, so snooze and dismiss can act again.
        mState = UNKNOWN;
        mSnoozeButton.setEnabled(true);

        // Keeps the screen lock off for the new alert.
        disableKeyguard();
        mAlarm = intent.getParcelableExtra("intent.extra.alarm");
        scount = Prefs.getSnoozeCount(mContext);
        scountUP = intent.getIntExtra("scountup", 0);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Same rule as onCreate: with cbPCinc, mathCount 2 and scountUP 5 give min(7, 6) = 6.
        curProbCount = settings.getBoolean("cbPCinc", false) ? Math.min(mAlarm.mathCount + scountUP, 6) : mAlarm.mathCount;
        fromNot = intent.getBooleanExtra("fromNot", false);

        LogSD.log("Klaxon Stop/Start", Thread.currentThread().getStackTrace(), false);
        kmHandler.removeMessages(CHECK_KLAXON);
        // A window reopened from the snooze notification does not watch the klaxon.
        if (!fromNot) kmHandler.sendEmptyMessageDelayed(CHECK_KLAXON, CHECK_KLAXON_DELAY);
        try {
            registerReceiver(mReceiver, new IntentFilter("com.av.mac.alarm_killed"));
        } catch (Exception e) {
        }

        // Builds a fresh problem; this also recreates the snooze button enabled a few lines above.
        updateLayout(true);

        Alarms.setNextAlert(this);

        // getIntent returns this new intent from now on.
        setIntent(intent);

    }

    /**
     * Each resume turns the lock screen off again. For a ringing alarm, a call in progress snoozes
     * and closes the alert; otherwise the klaxon monitor and receiver are restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        // Keep the keyguard disabled while the alert is shown
        disableKeyguard();

        if (!fromNot) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Any call state other than idle, ringing or in a call, counts.
            if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                snooze();
                releaseLocks();
                finish();
            }

            LogSD.log("Klaxon Stop/Start", Thread.currentThread().getStackTrace(), false);
            // The queued check is removed before reposting so only one chain runs.
            kmHandler.removeMessages(CHECK_KLAXON);
            kmHandler.sendEmptyMessageDelayed(CHECK_KLAXON, CHECK_KLAXON_DELAY);
            try {
                registerReceiver(mReceiver, new IntentFilter("com.av.mac.alarm_killed"));
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        Log.d("AlarmAlert.onPause()");

    }

    /**
     * Cleanup when the window stops: it stops the kill check and sensors, and for a ringing alarm
     * still undecided it snoozes, through snooze during a call or snoozeHome otherwise, then
     * releases the wake and keyguard locks.
     */
    protected void scheduleRestart() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        Log.d("AlarmAlert.scheduleRestart()");
        kHandler.removeCallbacks(mUpdateKillNotCheck);
        sm.unregisterListener(flipListener);
        sm.unregisterListener(shakeListener);

        if (!fromNot) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                snooze();
            }

            // snooze changes mState, so snoozeHome runs only if snooze did not act.
            if (mState == UNKNOWN) snoozeHome();
        }

        releaseLocks();
    }

    /**
     * Stopping the window cancels the klaxon check and runs scheduleRestart, so leaving an
     * undecided alarm brings it back through snoozeHome.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogSD.log("Klaxon Stop", Thread.currentThread().getStackTrace(), false);
        kmHandler.removeMessages(CHECK_KLAXON);
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        Log.d("AlarmAlert.onStop()");
        scheduleRestart();
    }

    /**
     * The unregister is wrapped because the receiver is not registered on the notification path,
     * and unregistering it then throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the layout for a new orientation without losing progress: it saves the typed answer
     * and the button states and text, resizes the window, redraws the same problem, then puts the
     * entry and states back.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        super.onConfigurationChanged(config);

        //preserve initial states of the alert buttons
        String currTxt = "";
        // Layouts without an answer box throw here, which leaves the saved entry empty.
        try {
            EditText et = (EditText) findViewById(R.id.inputBox);
            currTxt = et.getText().toString();
        } catch (Exception e

                ) {

        }

        // Read from the old buttons before updateLayout replaces them.
        boolean snoozeEnabled = mSnoozeButton.isEnabled();
        boolean dismissEnabled = mDismissButton.isEnabled();
        CharSequence dismissText = mDismissButton.getText();

        final WindowManager.LayoutParams lp = getWindow().getAttributes();

        // Set the window size according to orientation and screen size
        setWindowSize(lp);
        // The new size must be applied before the layout is rebuilt for that orientation.
        getWindow().setAttributes(lp);

        // False keeps the same problem and choices in ME.
        updateLayout(false);
        //Need to reset the buttons so setEnabled works on reflow
        try {
            // Re-checking the restored entry lets a complete correct answer take effect again on
            // the new buttons.
            EditText et = (EditText) findViewById(R.id.inputBox);
            et.setText(currTxt);
            if (et.getText().toString().length() > 0)
                checkAnswer(Integer.parseInt(et.getText().toString().trim()), false);
        } catch (Exception e

                ) {

        }
        // Restored last, so the saved states override the defaults set by the rebuild.
        mSnoozeButton.setEnabled(snoozeEnabled);
        setDismissEnabled(dismissEnabled);
        mDismissButton.setText(dismissText);

    }

    /**
     * Consumes every key event by returning true without calling super, so keys such as back never
     * reach the default handling. Volume keys press snooze when the rocker option is on and snooze
     * is enabled; the menu key moves to the next song on a ringing music alarm.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        switch (event.getKeyCode()) {
            // Volume keys snooze the alarm when the rocker option is on
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // With the rocker option off, volume keys are still swallowed, so they cannot
                // change the volume.
                if (!snoozeRocker)
                    return true;
                else if (mSnoozeButton.isEnabled())
                    mSnoozeButton.performClick();

                return true;
            case KeyEvent.KEYCODE_MENU:
                // Acts only on key down, so one press skips one song.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d("Menu Button Pressed");
                    if (!fromNot) {
                        // Only a ringing alarm set to play music with a music mode above 0 skips
                        // songs.
                        if (mAlarm.ringMusic == 1 && mAlarm.musicMode > 0) {
                            try {
                                AlarmKlaxon.getInstance().nextSong();
                            } catch (Exception e) {
                                LogSD.log("Error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Re-enables the lock screen only if this window disabled it, then clears the lock so the next
     * disable makes a new one.
     */
    private synchronized void enableKeyguard() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    /**
     * Disables the lock screen at most once per lock object; repeated calls, as from onResume, do
     * nothing while the lock is held.
     */
    private synchronized void disableKeyguard() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock("MAC");
            mKeyguardLock.disableKeyguard();
        }
    }

    /**
     * Release wake lock and re-enable the keyguard
     */
    private synchronized void releaseLocks() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        AlarmAlertWakeLock.releaseCpuLock();
        enableKeyguard();
    }

    /**
     * Snoozes when the phone is shaken hard enough, by pressing the snooze button only if it is
     * enabled.
     */
    private final SensorEventListener shakeListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Medium is the default; if both strengths are enabled, the light threshold of 450
            // wins because it is checked last.
            int shakeThreshhold = SHAKE_THRESHOLD;
            if (settings.getBoolean("cbSnoozeShake", false))
                shakeThreshhold = SHAKE_THRESHOLD;
            if (settings.getBoolean("cbSnoozeShakeLight", false))
                shakeThreshhold = SHAKE_THRESHOLD_LIGHT;


            long curTime = System.currentTimeMillis();
            // Samples are taken at most every 100 ms, and diffTime is the gap in ms since the last
            // one.
            if ((curTime - lastUpdate) >= 100) {
                long diffTime = curTime - lastUpdate;
                lastUpdate = curTime;

                x = event.values[0];
                y = event.values[1];
                z = event.values[2];

                // Speed is the change in the summed axes per ms times 10000. For example a sum
                // moving from 9.8 to 15.8 over 100 ms gives 6 / 100 * 10000 = 600, enough for
                // light (450) but not medium (675).
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed >= shakeThreshhold) {
                    if (mSnoozeButton.isEnabled()) mSnoozeButton.performClick();
                }

                // Saved even when no snooze happens, so each sample is compared with the one
                // before.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    };

    /**
     * Snoozes when the phone is turned over and back. Example: lying face up with z near 9.8,
     * turning it so z drops below -4 arms the flag, and turning it back until z is above 4 presses
     * snooze if enabled.
     */
    private final SensorEventListener flipListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {

            // The first reading fixes the starting side by the sign of z.
            if (!flipValOrigFlag) {
                flipValOrig = event.values[2];
                flipValOrigFlag = true;
                if (event.values[2] > 0)
                    origScreenUp = true;
                else
                    origScreenUp = false;
                midScreenFlag = false;

            } else {
                // Readings on the opposite side with magnitude above 4 arm the gesture and record
                // that side.
                if ((event.values[2] > 0) != origScreenUp)
                    if (Math.abs(event.values[2]) > 4) {
                        midScreenFlag = true;
                        if (event.values[2] > 0)
                            midScreenUp = true;
                        else
                            midScreenUp = false;

                    }

                // Once armed, a reading beyond 4 on the side opposite the recorded one completes
                // the gesture; a flat phone near 0 triggers nothing.
                if (midScreenFlag)
                    if ((event.values[2] > 0) != midScreenUp)
                        if (Math.abs(event.values[2]) > 4)
                            if (mSnoozeButton.isEnabled()) mSnoozeButton.performClick();
            }
        }
    };

    /**
     * Posts an ongoing notification whose tap reopens this window as a ringing alert. It shares
     * the notification id and request code 2 with setNote, so each replaces the other. Any failure
     * is swallowed.
     */
    private void setAlarmingNote(int alarmID, int sCount, int sCountUP, String label) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        try {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int icon = IconPicker.getIconSmall(mContext);
            Notification notification = new Notification(icon, getResources().getString(R.string.alarming),
                    System.currentTimeMillis());

            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            Intent intent = new Intent(this, AlarmAlert.class);
            intent.putExtra("intent.extra.alarm", mAlarm);
            intent.putExtra("fromNot", false);
            intent.putExtra("scountup", sCountUP);

            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code,
            // so the tap always carries the newest extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(this, label, getResources().getString(R.string.click_to_restore_alarm_window),
                    contentIntent);
            manger.notify(YOURAPP_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            // may be viewing app alarm from regular recent app, so just avoid notification
        }
    }

    /**
     * One id for every notification this window posts and cancels, so there is at most one at a
     * time.
     */
    private int YOURAPP_NOTIFICATION_ID = 23427;

    // Display a notification that shows the time of the snoozed alarm
    private void setNote(int alarmID, int sCount, int sCountUP, String label, String displayTime) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        try {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int icon = IconPicker.getIconSmall(mContext);
            Notification notification = new Notification(icon, getResources().getString(R.string.snooze_scheduled),
                    System.currentTimeMillis());

            // Ongoing, so the user cannot swipe it away; killNote or a later notify replaces it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            Intent intent = new Intent(this, AlarmAlert.class);
            intent.putExtra("intent.extra.alarm", mAlarm);
            // fromNot true makes the reopened window a viewer: no klaxon monitor, snooze enabled,
            // and it closes itself at killFromNotTime.
            intent.putExtra("fromNot", true);
            intent.putExtra("scountup", sCountUP);
            intent.putExtra("scountcurrent", sCount);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // The title is the label followed by the snooze word, and the text gives the next
            // alarm prefix and the time passed in.
            notification.setLatestEventInfo(this, label + " " + getResources().getString(R.string.snooze),
                    getResources().getString(R.string.next_alarm_at) + displayTime, contentIntent);
            manger.notify(YOURAPP_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            // may be viewing app alarm from regular recent app, so just avoid notification
        }

    }

    /**
     * Cancels the single notification posted by setNote or setAlarmingNote.
     */
    private void killNote() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manger.cancel(YOURAPP_NOTIFICATION_ID);
    }

    /**
     * True for 10 minutes after the quiet button was pressed. Example: pressed at 7:00, it stays
     * hidden until 7:10; a stored 0 is always outside the window.
     */
    private boolean isQuietButtonDisabled() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings.getLong("quietButtonTime", 0) >= System.currentTimeMillis() - (10 * 60000))
            return true;
        else
            return false;
    }


    // Resize the equation text font if necessary
    private Runnable mUpdateTVSize = new Runnable() {
        // Shrinks the equation one pixel at a time, every 25 ms, until it fits on one line; a line
        // count of 0 or 1 stops it.
        public void run() {
            TextView tvE = (TextView) findViewById(R.id.tvEqu);
            int n = tvE.getLineCount();
            if (n > 1) {
                int tSize = (int) tvE.getTextSize();
                // The current size is read in pixels, so it is set back in pixels to step down by
                // exactly one.
                tvE.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize - 1);
                mHandler.postDelayed(mUpdateTVSize, 25);
            }
        }
    };
    // Resize the title text font if necessary
    private Runnable mUpdateTitleTVSize = new Runnable() {
        // Same loop for the title, which may use two lines before it shrinks.
        public void run() {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            int n = tvTitle.getLineCount();
            if (n > 2) {
                int tSize = (int) tvTitle.getTextSize();
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize - 1);
                mHandler.postDelayed(mUpdateTitleTVSize, 25);
            }
        }
    };
    // Enable the multiple choice buttons
    private Runnable mUpdateTimeTask = new Runnable() {
        // Enables the nine choice buttons after the delay set in updateLayoutMC, walking the ids
        // with the same skip rule used to fill them.
        public void run() {

            int strt = R.id.butMC1;
            int bumpCount = 0;
            for (int x : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}) {

                try {

                    Button but = (Button) findViewById(strt + x + bumpCount);
                } catch (Exception e) {
                    bumpCount++;
                }
                // The id used here must match the one used when the choice was filled, or the
                // wrong view is enabled.
                Button tB = (Button) findViewById(strt + x + bumpCount);
                tB.setEnabled(true);
            }
        }
    };

    // Check if Alarm Killed from notification, but the activity is still visible - if so, kill it
    private Runnable mUpdateKillNotCheck = new Runnable() {
        // Polls every second for a window opened from the notification and finishes it once
        // killFromNotTime is reached. A missing time stops the polling at once.
        public void run() {
            long timeToKillNot;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            timeToKillNot = settings.getLong("killFromNotTime", -1);
            if (timeToKillNot > 0) {
                if (System.currentTimeMillis() >= timeToKillNot) {
                    // Once the time has passed, polling stops; only a notification window removes
                    // the notification and finishes.
                    if (fromNot) {
                        killNote();
                        LogSD.log("Killing from mUpdateKillNotCheck", Thread.currentThread().getStackTrace(), false);
                        finish();
                    }
                } else {
                    kHandler.postDelayed(mUpdateKillNotCheck, 1000);
                }
            }
        }
    };

    /**
     * Buckets display density into 0 below 1, 1 at exactly 1, and 2 above 1; layout code treats 0
     * as a small screen. Any failure gives 1.
     */
    public int getScreenSize() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (dm.density < 1) return 0;
            else if (dm.density == 1) return 1;
            else if (dm.density > 1) return 2;
        } catch (Exception e) {

        }
        return 1;
    }

    /**
     * Runs the klaxon check once a minute while a ringing window is open, and the repeated quiet
     * pause.
     */
    private Handler kmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_KLAXON:
                    klaxonMonitor();
                    // The check re-posts itself only for a ringing window; removing CHECK_KLAXON
                    // elsewhere ends the chain.
                    if (!fromNot)
                        kmHandler.sendEmptyMessageDelayed(CHECK_KLAXON, CHECK_KLAXON_DELAY);
                    break;
                // The second pause request, sent 2.5 seconds after the quiet button, uses the
                // preference value with a default of 30.
                case RESEND_QUIET:
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    int snoozeQuiet = settings.getInt("snoozeQuiet", 30);
                    AlarmKlaxon.getInstance().pauseAlarm(snoozeQuiet);
                    break;
            }
        }
    };

    /**
     * Stops the klaxon monitor when an alarm_killed broadcast reports a timeout for this same
     * alarm, so the monitor does not restart a sound that timed out.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
            if (intent.getAction().equals("com.av.mac.alarm_killed")) {
                if (intent.getBooleanExtra("alarm_timedout", false)) {
                    // The broadcast's alarm extra must be present; other alarms' timeouts leave
                    // the monitor running.
                    if (mAlarm.id == alarm.id) {
                        LogSD.log("removing monitor callback", Thread.currentThread().getStackTrace(), false);
                        LogSD.log("Klaxon Stop", Thread.currentThread().getStackTrace(), false);
                        kmHandler.removeMessages(CHECK_KLAXON);
                    }
                }
            }
        }
    };

    /**
     * Restarts the alarm sound if the klaxon is missing, not playing or throws when checked: it
     * stops the klaxon and the ALARM_ALERT service, then starts the service again with this alarm.
     */
    private void klaxonMonitor() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        boolean restartKlaxon = false;
        try {
            if (AlarmKlaxon.getInstance() == null) {
                LogSD.log("Klaxon is null", Thread.currentThread().getStackTrace(), false);
                restartKlaxon = true;
            } else if (!AlarmKlaxon.getInstance().isPlaying()) {
                LogSD.log("Mediaplayer is not playing", Thread.currentThread().getStackTrace(), false);
                restartKlaxon = true;
            }
        } catch (Exception e) {
            LogSD.log("Exception - " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
            restartKlaxon = true;
        }

        // Each restart step is wrapped and logged on its own so one failure does not skip the
        // next.
        if (restartKlaxon) {
            LogSD.log("Attempting to stop klaxon", Thread.currentThread().getStackTrace(), false);
            try {
                AlarmKlaxon.getInstance().stop(true);
                LogSD.log(".stop worked", Thread.currentThread().getStackTrace(), false);
            } catch (Exception e) {
                LogSD.log(".stop error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
            }
            try {
                stopService(new Intent("com.av.mac.ALARM_ALERT"));
                LogSD.log("stopService worked", Thread.currentThread().getStackTrace(), false);
            } catch (Exception e) {
                LogSD.log("stopService error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
            }
            LogSD.log("Attempting to start klaxon", Thread.currentThread().getStackTrace(), false);
            try {
                // The new service start carries this alarm in the same extra key used throughout
                // this class.
                Intent playAlarm = new Intent("com.av.mac.ALARM_ALERT");
                playAlarm.putExtra("intent.extra.alarm", mAlarm);
                startService(playAlarm);
                LogSD.log("startService worked", Thread.currentThread().getStackTrace(), false);
            } catch (Exception e) {
                LogSD.log("startService error: " + e.getMessage(), Thread.currentThread().getStackTrace(), false);
            }
        }
    }

}
