// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private Icon mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(Icon icon) {
		mIcon = icon;
		return this;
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
