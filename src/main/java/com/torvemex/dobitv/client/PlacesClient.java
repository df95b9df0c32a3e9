/*
 * Builds the Retrofit interface for nearby place search and hands it out through getPlaces. Gson
 * is set up to read LatLng values through LatLngSerializer. Every request carries an
 * Accept-Language header with the device locale's language code, read at request time, so a locale
 * change applies to later calls. The key and sensor flag are fixed in the path, while location,
 * radius and name go in as query values.
 */
package com.torvemex.dobitv.client;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torvemex.dobitv.LatLngSerializer;

import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

@EBean(scope = EBean.Scope.Singleton)
public class PlacesClient {
	public static final String API_URL = System.getProperty("dobitv.places_url", "https://maps.googleapis.com");
	public static final String API_KEY = "YOUR_API_KEY";
	/**
	 * Set only by the constructor, so getPlaces returns null before one runs.
	 */
	private static Places mPlaces;
	
	public PlacesClient(final Context ctx) {
		final GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(LatLng.class, new LatLngSerializer());
		Gson gson = builder.create();
		
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setConverter(new GsonConverter(gson))
			.setServer(API_URL)
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade requestFacade) {
                    requestFacade.addHeader("Accept-Language", ctx.getResources().getConfiguration().locale.getLanguage());
                }
            }).build();
		mPlaces = restAdapter.create(Places.class);
	}
	
	public Places getPlaces() {
		return mPlaces;
	}
	
	public interface Places {
		//https://maps.googleapis.com/maps/api/place/search/json?location=37.499638,127.036440&radius=500&name=학여울역&sensor=true&key= YOUR_API_KEY 
		@GET("/maps/api/place/search/json?sensor=true&key=" + PlacesClient.API_KEY)
		@Headers("Accept: application/json")
		void nearby(@Query("location") String latlng, @Query("radius") int range, @Query("name") String name, Callback<FoundPlaces> cb);
	}
}
