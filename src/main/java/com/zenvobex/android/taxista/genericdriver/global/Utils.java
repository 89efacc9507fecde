package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.zenvobex.android.service.DriverServiceImpl;
import com.oblania.common.users.UserInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {
	/** Two decimals after a dot, whatever the locale, so the text parses back as a double. */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

	public static Icon getCustomIcon(Context context, int drawable) {
		return IconFactory.getInstance(context).fromResource(drawable);
	}

	/** Hides one view and grows the other into its place. */
	public static void startScaleAnimationView(Context context, View viewToShow, View viewToHide) {
		viewToHide.setVisibility(View.GONE);
		viewToShow.setVisibility(View.VISIBLE);
		ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(300);
		viewToShow.startAnimation(grow);
	}

	/** The logged-in driver. */
	public static UserInfo getUserSession() {
		return DriverServiceImpl.getInstance(Global.getContext()).userInfo();
	}
}
