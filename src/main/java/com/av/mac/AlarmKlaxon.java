/*
 * Plays one alarm at a time: each start intent stops whatever was sounding, then play starts the
 * sound, the vibration, the volume phase-in and the timeout. All timing runs through one Handler
 * on the main thread. The timeout, the once-a-second volume steps and the end of a pause therefore
 * arrive as messages, which stop removes together. sInstance lets other code reach the running
 * service to pause it, skip songs or stop it, and mPlaying is the flag that those calls and the
 * resume step check. Sound comes from a MediaPlayer on the alarm stream, replaced song by song,
 * with a bundled sound as fallback.
 */
package com.av.mac;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import com.av.mac.audio.AudioUtils;
import com.av.mac.prefs.Prefs;

/**
 * Service started with action com.av.mac.ALARM_ALERT: plays the sound of the alarm in
 * intent.extra.alarm, rising to the alarm's volume over the phase-in time, vibrates, and stops
 * itself after the alarm's timeout.
 */
public class AlarmKlaxon extends Service {

    private static final int TIMEOUT_ID = 1000;
    private static final int PHASE_IN_ID = 1001;
    private static final int RESUME_ID = 1002;

    // Seconds for the positions of R.array.alarm_phase_in
    private static final int[] PHASE_IN_SECONDS = {0, 15, 30, 60, 120, 300};
    /**
     * 500 ms off, then 500 ms on, repeating from index 0 until cancel().
     */
    private static final long[] sVibratePattern = new long[]{500, 500};

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance; null
     * while no klaxon service exists.
     */
    private static AlarmKlaxon sInstance = null;

    private boolean mPlaying = false;
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    private Alarm mCurrentAlarm;
    private float mMaxVolume;
    private float mVolume;
    private int mPhaseInSteps;

    public static AlarmKlaxon getInstance() {
        return sInstance;
    }

    // Timeout, phase-in steps (one a second) and the end of a Quiet pause
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT_ID:
                    LogSD.log("Alarm timed out", Thread.currentThread().getStackTrace(), false);
                    sendKillBroadcast((Alarm) msg.obj);
                    stop(true);
                    break;
                case PHASE_IN_ID:
                    // Each tick adds one step. With the default 30 steps the volume starts at
                    // max/30 and reaches max after 29 more ticks; the clamp catches any overshoot
                    // and ends the rescheduling.
                    mVolume += mMaxVolume / mPhaseInSteps;
                    if (mVolume >= mMaxVolume) {
                        mVolume = mMaxVolume;
                    } else {
                        mHandler.sendEmptyMessageDelayed(PHASE_IN_ID, 1000);
                    }
                    if (mMediaPlayer != null) mMediaPlayer.setVolume(mVolume, mVolume);
                    break;
                case RESUME_ID:
                    // A resume after stop does nothing. The player may be null after an error or a
                    // failed fallback, and vibration restarts only when the alarm asks for it.
                    if (mPlaying) {
                        if (mMediaPlayer != null) mMediaPlayer.start();
                        if (mCurrentAlarm.vibrate) mVibrator.vibrate(sVibratePattern, 0);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        sInstance = this;
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        // Releases the player and cancels vibration and timers without stopSelf, since the service
        // is already ending.
        stop(false);
        if (sInstance == this) sInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the service brings no intent, and then there is nothing to play.
        Alarm alarm = null;
        if (intent != null) alarm = intent.getParcelableExtra("intent.extra.alarm");
        if (alarm == null) {
            Log.v("AlarmKlaxon failed to parse the alarm from the intent");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Clears any alarm still sounding, so a second start replaces it rather than layering two
        // players and two timeouts.
        stop(false);
        play(alarm);
        // If the process dies, START_STICKY can bring a restart with a null intent, which ends at
        // the check above.
        return START_STICKY;
    }

    private void sendKillBroadcast(Alarm alarm) {
        // Tells listeners the alarm ended by timing out rather than by the user; the
        // alarm_timedout extra marks that.
        Intent alarmKilled = new Intent("com.av.mac.alarm_killed");
        alarmKilled.putExtra("intent.extra.alarm", alarm);
        alarmKilled.putExtra("alarm_timedout", true);
        sendBroadcast(alarmKilled);
    }

    private void play(Alarm alarm) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        mCurrentAlarm = alarm;

        // The volume rises from one step to the alarm's volume over the phase-in time.
        SharedPreferences settings = getSharedPreferences(AlarmAlert.PREFS_NAME, MODE_PRIVATE);
        // Index into PHASE_IN_SECONDS, default 2 (30 seconds). Index 0, or one outside the table,
        // leaves a single step, so the first volume is already the maximum and no phase-in message
        // is sent.
        int phaseIn = settings.getInt(Prefs.VOLUME_PHASE_IN, 2);
        mPhaseInSteps = 1;
        if (phaseIn > 0 && phaseIn < PHASE_IN_SECONDS.length) mPhaseInSteps = PHASE_IN_SECONDS[phaseIn];
        mMaxVolume = AudioUtils.convertVolume(alarm.alarmVol);
        mVolume = mMaxVolume / mPhaseInSteps;

        // A silent alarm or ringMusic -1 gets no player at all, but vibration and the timeout
        // still run and mPlaying still turns true.
        if (!alarm.silent && alarm.ringMusic != -1) {
            playSong();
            if (mPhaseInSteps > 1) mHandler.sendEmptyMessageDelayed(PHASE_IN_ID, 1000);
        }

        if (alarm.vibrate) mVibrator.vibrate(sVibratePattern, 0);

        if (alarm.timeout > 0) {
            // The timeout is in minutes: 20 becomes 20 * 60 * 1000 = 1,200,000 ms, with the last
            // multiply done in long. A timeout of 0 or less never fires.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT_ID, alarm),
                    alarm.timeout * 60 * 1000L);
        }
        mPlaying = true;
    }

    /**
     * Plays the alarm's sound, or the built-in one when it fails. A song that does not loop is
     * followed by another when it completes.
     */
    private void playSong() {
        // Makes a new player on each call; nextSong releases the old one first. startAlarm applies
        // the current mVolume, so phase-in carries on from where it was.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogSD.log("Error occurred while playing audio.", Thread.currentThread().getStackTrace(), false);
                mp.stop();
                mp.release();
                mMediaPlayer = null;
                // Not playing any more, so the alert window's monitor restarts the klaxon.
                mPlaying = false;
                return true;
            }
        });
        try {
            String alertURI = AudioUtils.getAlarmString(this, mCurrentAlarm);
            LogSD.log("Attempting to play: " + alertURI, Thread.currentThread().getStackTrace(), false);
            // Null or empty text jumps to the fallback through the catch below.
            if (alertURI == null || alertURI.equals("")) {
                throw new Exception();
            }
            mMediaPlayer.setDataSource(this, Uri.parse(alertURI));
            startAlarm(mMediaPlayer, AudioUtils.getLooping());
        } catch (Exception ex) {
            LogSD.log("Using the fallback ringtone", Thread.currentThread().getStackTrace(), false);
            try {
                // reset returns the player to idle, so a second data source can be set after a
                // failed first one.
                mMediaPlayer.reset();
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.macbeepbeep);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // The fallback always loops, so it never triggers nextSong.
                startAlarm(mMediaPlayer, true);
            } catch (Exception ex2) {
                Log.e("Failed to play fallback ringtone", ex2);
                // With no playable sound mMediaPlayer stays null; the Handler and the other
                // methods check for that.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    private void startAlarm(MediaPlayer player, boolean looping) throws Exception {
        // The stream type must be set before prepare; it routes the sound through the alarm volume
        // stream.
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setLooping(looping);
        // Only a song that does not loop moves on at completion.
        if (!looping) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    nextSong();
                }
            });
        }
        player.setVolume(mVolume, mVolume);
        // prepare blocks the calling thread until the source is ready.
        player.prepare();
        player.start();
    }

    /**
     * Moves on to another song of the alarm's music.
     */
    public void nextSong() {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        // Does nothing after stop or when no player exists, so a completion arriving after stop is
        // ignored.
        if (!mPlaying || mMediaPlayer == null) return;
        mMediaPlayer.stop();
        mMediaPlayer.release();
        playSong();
    }

    /**
     * True from the start of the alarm until it is stopped, also while it is paused or silent.
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Silences the sound and the vibration for the given number of seconds.
     */
    public void pauseAlarm(int seconds) {
        LogSD.log("pause for " + seconds, Thread.currentThread().getStackTrace(), false);
        if (!mPlaying) return;
        // The paused player keeps its position for RESUME_ID's start().
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.pause();
        mVibrator.cancel();
        // A second pause replaces the first's resume, so the wait restarts from now. Timeout and
        // phase-in messages keep running during the pause.
        mHandler.removeMessages(RESUME_ID);
        mHandler.sendEmptyMessageDelayed(RESUME_ID, seconds * 1000L);
    }

    /**
     * Stops the sound, the vibration and the timers; with stopService the service ends too.
     */
    public void stop(boolean stopService) {
        LogSD.log("", Thread.currentThread().getStackTrace(), false);
        // mPlaying goes false first, so a late completion cannot start another song.
        mPlaying = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mVibrator.cancel();
        mHandler.removeMessages(TIMEOUT_ID);
        mHandler.removeMessages(PHASE_IN_ID);
        mHandler.removeMessages(RESUME_ID);
        if (stopService) stopSelf();
    }
}
