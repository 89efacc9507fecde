// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
	void onMapReady(MapboxMap mapboxMap);
}
