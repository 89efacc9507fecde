// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final Icon mIcon;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public Icon getIcon() {
		return mIcon;
	}
}
