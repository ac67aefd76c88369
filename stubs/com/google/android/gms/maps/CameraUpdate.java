/* Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, not served): a camera move to a position.
 * Written from the app's callers (UAMap, through CameraUpdateFactory). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}

	/** The camera position this update moves to. */
	public CameraPosition getCameraPosition() {
		return position;
	}
}
