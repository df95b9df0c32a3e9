/*
 * Stand-in for Google Maps' GoogleMap (a renderer): it draws nothing and keeps the markers and
 * the camera it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);

	public void setMyLocationEnabled(boolean enabled) {
		// draws nothing, so there is no location dot to show
	}

	public MarkerOptions addMarker(MarkerOptions options) {
		markers.add(options);
		return options;
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}
}
