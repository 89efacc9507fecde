/*
 * Push-to-talk button whose state number selects, by the same index, its text from TEXTS and its
 * background colour from COLORS.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * The push-to-talk button; each state has its own colour and word.
 */
public class RecordButton extends Button {

	/**
	 * These values are indexes into TEXTS and COLORS, so they must stay 0 to 4 in this order;
	 * setState with any other value throws ArrayIndexOutOfBoundsException. Example: SENDING (2)
	 * shows main_mic_sending on the primary colour.
	 */
	public static final int NORMAL = 0, RECORDING = 1, SENDING = 2, SUCCESS = 3, ERROR = 4;
	private static final int[] TEXTS = {R.string.main_mic_normal, R.string.main_mic_recording,
			R.string.main_mic_sending, R.string.main_mic_success, R.string.main_mic_error};
	private static final int[] COLORS = {R.color.gray, R.color.primary_dark, R.color.primary,
			R.color.green_oblania, android.R.color.holo_red_dark};
	private int mState;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces any text given in the layout with the NORMAL word and colour.
		setState(NORMAL);
	}

	public void setState(int state) {
		mState = state;
		setText(TEXTS[state]);
		setBackgroundColor(ContextCompat.getColor(getContext(), COLORS[state]));
	}

	public int getState() {
		return mState;
	}

	/** Dimmed while the radio can't record. */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled button is drawn at half opacity.
		setAlpha(enabled ? 1f : 0.5f);
	}
}
