// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
	private static final String KEY_CAMERA = "mapview_camera";
	private final MapboxMap mMap = new MapboxMap();
	private boolean mResumed;
	private boolean mDestroyed;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Restores the camera kept by onSaveInstanceState. */
	public void onCreate(Bundle savedInstanceState) {
		mDestroyed = false;
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CAMERA)) {
			double[] c = savedInstanceState.getDoubleArray(KEY_CAMERA);
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(c[0], c[1]), c[2], c[3])));
		}
	}

	public void onResume() {
		mResumed = true;
	}

	public void onPause() {
		mResumed = false;
	}

	public void onLowMemory() {
		// Nothing is cached by this stand-in.
	}

	public void onDestroy() {
		mResumed = false;
		mDestroyed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition p = mMap.getCameraPosition();
		if (p != null && p.target != null) {
			outState.putDoubleArray(KEY_CAMERA, new double[] { p.target.getLatitude(), p.target.getLongitude(), p.zoom, p.tilt });
		}
	}

	/** Hands the map to the callback on the main thread, unless the view is destroyed by then. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed) {
					callback.onMapReady(mMap);
				}
			}
		});
	}
}
