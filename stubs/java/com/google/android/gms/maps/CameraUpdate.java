/*
 * Stand-in for Google Maps' CameraUpdate: turns the map's camera into a new one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(CameraPosition current);
}
