/*
 * Shows a number-picker dialog for the snooze duration, limited to 1 through 90, and on OK
 * publishes the value in the static currentSnoozeLength. It can also write the value into a
 * labeled TextView and into the calling SetAlarm screen. showSnoozeLengthPicker resets the label
 * and the save flag, so setUpdateTextview and setSaveAlarm take effect only when called after it.
 */
package com.av.pickers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.av.mac.Log;
import com.av.mac.R;
import com.av.mac.SetAlarm;
import com.av.widgets.NumberPicker;

public class SnoozeLengthPicker {

	static Dialog slpDialog;
	static NumberPicker npSnoozeLength;
	static Button butOK;
	public static int currentSnoozeLength;
	static TextView tvUpdate;
	static Context parentCtx;
	static boolean setSave;
	
	/**
	 * The parameter hides the static field of the same name; the static stays unchanged until
	 * okClicked.
	 */
	public static void showSnoozeLengthPicker(final Context ctx, int currentSnoozeLength) {
        setSave = false;
		parentCtx = ctx;
		tvUpdate = null;
        slpDialog = new Dialog(parentCtx);

        slpDialog.setContentView(R.layout.snooze_length_picker);
        slpDialog.setTitle(R.string.snooze_duration);
        npSnoozeLength = (NumberPicker) slpDialog
                .findViewById(R.id.npSnoozeLength);
        npSnoozeLength.setRange(1, 90);
        npSnoozeLength.setCurrent(currentSnoozeLength);

        butOK = (Button) slpDialog.findViewById(R.id.butOk);
        butOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	okClicked();
            }
        });

        slpDialog.show();
    }

	public static void setSaveAlarm(boolean ssa) {
        setSave = ssa;
    }

    public static void setUpdateTextview(TextView tvIn) {
        tvUpdate = tvIn;
    }

    protected static void okClicked() {
    	npSnoozeLength.validateInputExternal();
    	currentSnoozeLength = npSnoozeLength.getCurrent();
        Log.d("Ok clicked: " + currentSnoozeLength);
        if (tvUpdate != null) {
        	tvUpdate.setText(parentCtx.getResources().getString(R.string.snooze_duration) + ": " + 
                    currentSnoozeLength);
        }
        // Saving casts parentCtx to SetAlarm, so setSaveAlarm(true) is only valid when the picker
        // was opened from a SetAlarm context.
        if (setSave) {
            ((SetAlarm) parentCtx).mSnoozeLength = currentSnoozeLength;
            ((SetAlarm) parentCtx).updateSnoozeLength();
            ((SetAlarm) parentCtx).saveAlarm(false);
        }
        // Clearing the label keeps a later dialog from writing into this one's view.
        tvUpdate = null;
        slpDialog.dismiss();
    }
}
