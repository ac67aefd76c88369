/* Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model, not served): the image of a marker.
 * Written from the app's callers (UAMap, through BitmapDescriptorFactory). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** For tests: the bitmap this descriptor was made from. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
