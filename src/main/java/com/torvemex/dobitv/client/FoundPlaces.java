/*
 * Gson target for a place search reply: a status and the matched places, each with a LatLng
 * position.
 */
package com.torvemex.dobitv.client;

import com.google.android.gms.maps.model.LatLng;

public class FoundPlaces {
	public String status;
	public Place[] results;
	
	public static class Place {
		public String id;
		public String name;
		public String reference;
		public LatLng geometry;
	}
	
}
