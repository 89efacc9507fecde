package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * The trip screen's push-to-talk button: each radio state has its own colour and word.
 */
public class TripRecordButton extends Button {
    public static final int NORMAL = 0;
    public static final int RECORDING = 1;
    public static final int SENDING = 2;
    public static final int SUCCESS = 3;
    public static final int ERROR = 4;

    private static final int[] COLORS = {0xFFF9A825, 0xFF1565C0, 0xFF9E9E9E, 0xFF2E7D32, 0xFFC62828};
    private static final int[] WORDS = {R.string.trip_record_normal, R.string.trip_record_recording,
            R.string.trip_record_sending, R.string.trip_record_success, R.string.trip_record_error};

    private int mState;

    public TripRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(NORMAL);
    }

    public void setState(int state) {
        mState = state;
        setBackgroundColor(COLORS[state]);
        setText(WORDS[state]);
    }

    public int getState() {
        return mState;
    }
}
