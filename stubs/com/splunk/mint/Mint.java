// Small working replacement for the crash/event reporting library, written for this project:
// events and exceptions go to the Android log under the tag "Mint".
package com.splunk.mint;

import android.util.Log;

public final class Mint {
	private static final String TAG = "Mint";

	private Mint() {
	}

	public static void logEvent(String event) {
		Log.i(TAG, event);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "exception", e);
	}

	public static void logExceptionMessage(String key, String value, Throwable e) {
		Log.e(TAG, key + ": " + value, e);
	}
}
