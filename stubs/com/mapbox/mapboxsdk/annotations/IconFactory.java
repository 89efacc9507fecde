// Plain stand-in for the map SDK (the real one is a native renderer that cannot run here),
// written for this project: it only keeps what it is given.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class IconFactory {
	private final Context mContext;

	private IconFactory(Context context) {
		mContext = context;
	}

	public static IconFactory getInstance(Context context) {
		return new IconFactory(context.getApplicationContext());
	}

	/** Draws the drawable at its intrinsic size (at least 1x1) into a new bitmap. */
	public Icon fromResource(int drawableId) {
		Drawable d = mContext.getDrawable(drawableId);
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bitmap));
		return new Icon(bitmap);
	}

	public Icon fromBitmap(Bitmap bitmap) {
		return new Icon(bitmap);
	}
}
