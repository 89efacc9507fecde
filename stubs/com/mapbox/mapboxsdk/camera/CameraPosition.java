// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class CameraPosition {
	public final LatLng target;
	public final double zoom;
	public final double tilt;

	public CameraPosition(LatLng target, double zoom, double tilt) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
	}

	public static class Builder {
		private LatLng mTarget;
		private double mZoom;
		private double mTilt;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(double zoom) {
			mZoom = zoom;
			return this;
		}

		public Builder tilt(double tilt) {
			mTilt = tilt;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt);
		}
	}
}
