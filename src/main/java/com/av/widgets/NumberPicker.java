/*
 * An integer picker that keeps mCurrent inside mStart..mEnd and mirrors it in the EditText. The
 * buttons, focus loss and setRange all write through setCurrent, which does the clamping. Each
 * button first runs validateInputExternal, so a half-typed entry becomes the base of the step.
 */
package com.av.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.av.mac.R;

/**
 * A number field between an increment and a decrement button (R.layout.my_number_picker). The
 * buttons step by one and wrap around the range; a typed entry is checked by
 * validateInputExternal.
 */
public class NumberPicker extends LinearLayout {

	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;

	private final EditText mText;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.my_number_picker, this, true);

		mText = (EditText) findViewById(R.id.timepicker_input);
		mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateInputExternal();
				}
			}
		});

		Button inc = (Button) findViewById(R.id.increment);
		inc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateInputExternal();
				// Wraps at the top: with range 1 to 90, 90 steps to 1 and 45 steps to 46.
				setCurrent(mCurrent < mEnd ? mCurrent + 1 : mStart);
			}
		});
		Button dec = (Button) findViewById(R.id.decrement);
		dec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateInputExternal();
				// Wraps at the bottom: with range 1 to 90, 1 steps to 90 and 45 steps to 44.
				setCurrent(mCurrent > mStart ? mCurrent - 1 : mEnd);
			}
		});
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Re-clamps the old value into the new range. Until the first call both ends are 0, so
		// every value shows as 0.
		setCurrent(mCurrent);
	}

	/**
	 * A value outside the range is held at the nearer end: with range 1 to 90, 0 gives 1 and 120
	 * gives 90.
	 */
	public void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		mText.setText(String.valueOf(mCurrent));
	}

	public int getCurrent() {
		return mCurrent;
	}

	/**
	 * Takes the typed entry as the current value, held inside the range. An empty or non-numeric
	 * entry keeps the previous value.
	 */
	public void validateInputExternal() {
		try {
			setCurrent(Integer.parseInt(mText.getText().toString().trim()));
		} catch (NumberFormatException e) {
			// Rewrites the text with the last good value, replacing the unparsable entry.
			setCurrent(mCurrent);
		}
	}
}
