/* Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, not served): a map that keeps its state (markers,
 * camera position, my-location flag, marker listener) without drawing tiles. Tests read the markers with
 * getMarkers() and tap one with clickMarker(Marker). Written from the app's callers (UAMap). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private CameraPosition cameraPosition;
	private boolean myLocationEnabled = false;
	private OnMarkerClickListener onMarkerClickListener;

	/** Made by SupportMapFragment. */
	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/** Moves at once: the stand-in does not animate. */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.getCameraPosition();
	}

	public CameraPosition getCameraPosition() {
		// Null until animateCamera is called; the real map always has a position.
		return cameraPosition;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** For tests: the markers in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/**
	 * For tests: a tap on the marker. The listener gets it first; when there is none or it returns false, the
	 * marker's info window is shown (the default behaviour).
	 *
	 * @return what the listener returned (false without a listener).
	 */
	public boolean clickMarker(Marker marker) {
		boolean consumed = false;
		if (onMarkerClickListener != null) {
			consumed = onMarkerClickListener.onMarkerClick(marker);
		}
		// Unlike Maps, the camera is not centred on the marker.
		if (!consumed) {
			marker.showInfoWindow();
		}
		return consumed;
	}
}
