// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
	private final MarkerOptions mOptions;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}
}
