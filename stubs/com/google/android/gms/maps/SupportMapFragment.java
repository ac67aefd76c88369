/* Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps, not served): a support Fragment usable
 * from a layout (<fragment class="com.google.android.gms.maps.SupportMapFragment">) whose view is a plain FrameLayout
 * and whose getMap() gives its GoogleMap (stand-in), available at once. Written from the app's callers (UAMap). */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		// A plain land-coloured surface where the tiles would be
		view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		return view;
	}

	public GoogleMap getMap() {
		// Never null, unlike Maps before its map is ready.
		return map;
	}
}
