// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapboxMap {
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition;
	private String mStyleUrl;
	private boolean mMyLocationEnabled;

	MapboxMap() {
	}

	public void setStyleUrl(String url) {
		mStyleUrl = url;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.getCameraPosition();
	}

	/** No animation here: the camera is set at once. */
	public void animateCamera(CameraUpdate update) {
		mCameraPosition = update.getCameraPosition();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}
}
