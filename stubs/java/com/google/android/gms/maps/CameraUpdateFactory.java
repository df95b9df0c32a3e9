/*
 * Stand-in for Google Maps' CameraUpdateFactory. A bounds update centres the box and takes the
 * largest zoom at which its wider side still fits a 256-pixel world tile, less the padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private static final float MAX_ZOOM = 21f;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(target, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
						bounds.northeast.longitude - bounds.southwest.longitude);
				float zoom = MAX_ZOOM;
				if (span > 0) {
					double pixels = Math.max(1, 256 - 2 * padding);
					zoom = (float) Math.min(MAX_ZOOM, Math.log(360.0 * pixels / 256 / span) / Math.log(2));
				}
				return new CameraPosition(bounds.getCenter(), Math.max(0f, zoom));
			}
		};
	}
}
