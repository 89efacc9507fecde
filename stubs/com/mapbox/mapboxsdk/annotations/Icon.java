// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
	private final Bitmap mBitmap;

	Icon(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
