/*
 * Holds the shortener base URL, read from dobitv.shortener_url with a fallback, and a Retrofit
 * interface that posts a RequestBody and returns a ShortenUrlRes. No adapter is built in this
 * class.
 */
package com.torvemex.dobitv.client;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public class ShortenUrlClient {
	public static final String API_URL = System.getProperty("dobitv.shortener_url", "https://www.googleapis.com");
	public static final String API_KEY = "YOUR_API_KEY";
	
	public interface ShortenUrl {
		//POST https://www.googleapis.com/urlshortener/v1/url
		@POST("/urlshortener/v1/url?key=" + ShortenUrlClient.API_KEY)
		@Headers("Accept: application/json")
		void shortenUrl(@Body RequestBody longUrl, Callback<ShortenUrlRes> cb);
	}
}
