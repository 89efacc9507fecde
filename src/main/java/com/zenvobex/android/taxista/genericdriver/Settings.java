package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;

/**
 * The company this build is for.
 */
public enum Settings {
	COMPANY;

	public String getRtaxi(Context context) {
		return context.getString(R.string.rtaxi);
	}
}
