package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The trip screen's push-to-talk button, with the states of the main screen's.
 */
public class TripRecordButton extends RecordButton {

    public TripRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
