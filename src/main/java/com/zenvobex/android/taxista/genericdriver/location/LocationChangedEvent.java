/*
 * Carries one Location, fixed when the event is created, to
 * LocationEventListener.onLocationChanged.
 */
package com.zenvobex.android.taxista.genericdriver.location;

import android.location.Location;

public class LocationChangedEvent {
	private final Location mLocation;

	public LocationChangedEvent(Location location) {
		mLocation = location;
	}

	public Location getLocation() {
		return mLocation;
	}
}
