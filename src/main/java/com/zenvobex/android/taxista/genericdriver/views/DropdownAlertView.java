package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The banner across the top of a screen, e.g. while there is no connection; setText sets its text.
 */
public class DropdownAlertView extends TextView {

	public DropdownAlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}
}
