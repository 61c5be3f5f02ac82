/*
 * A single static slot for the toast on screen: setToast cancels whatever toast it held, so only
 * the newest stays.
 */
package com.av.mac;

import android.widget.Toast;

/**
 * Keeps the toast on screen, so a new one replaces it rather than queueing behind it.
 */
public class ToastMaster {

    private static Toast sToast = null;

    private ToastMaster() {
    }

    public static void setToast(Toast toast) {
        if (sToast != null)
            sToast.cancel();
        sToast = toast;
    }
}
