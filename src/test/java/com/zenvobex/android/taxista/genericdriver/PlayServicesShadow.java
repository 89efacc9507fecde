package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host device has Play services: Robolectric can't pass their signature check.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
