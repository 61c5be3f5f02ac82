/*
 * Keeps at most one CPU wake lock in a static field while an alarm fires. Acquiring again while
 * one is held does nothing, and releasing drops and clears it so the next acquire makes a fresh
 * one.
 */
package com.av.mac;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one CPU wake lock while an alarm starts and rings.
 */
class AlarmAlertWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    static void acquireCpuWakeLock(Context context) {
        Log.v("Acquiring cpu wake lock");
        if (sCpuWakeLock != null) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        sCpuWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "MAC");
        sCpuWakeLock.acquire();
    }

    static void releaseCpuLock() {
        Log.v("Releasing cpu wake lock");
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
