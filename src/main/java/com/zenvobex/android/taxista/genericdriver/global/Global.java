/*
 * Keeps one static Context, replaced by each setContext call, and uses it for the network check
 * and toasts. The push id and Play services checks use the context they are given instead.
 * setContext must run before isInternetAvailable or showToastMessage.
 */
package com.zenvobex.android.taxista.genericdriver.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.oblania.common.application.CommonSettings;

/**
 * The current screen's context and device checks.
 */
public class Global {
	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false, as does one that exists but is not connected.
		return info != null && info.isConnected();
	}

	/** The stored push id, or empty. */
	public static String getRegistrationId(Context context) {
		// Read from the private preferences named CommonSettings.NAME under "registration_id".
		return context.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE).getString("registration_id", "");
	}

	public static boolean checkPlayServices(Context context) {
		// Any result other than SUCCESS counts as unavailable, including ones the user could
		// resolve.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public static void showToastMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
}
