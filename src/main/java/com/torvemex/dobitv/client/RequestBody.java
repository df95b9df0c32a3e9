/*
 * JSON request body for the shortener call, carrying the long URL.
 */
package com.torvemex.dobitv.client;

public class RequestBody {
	public String longUrl;
	
	public RequestBody(String longUrl_) {
		longUrl = longUrl_;
	}
}
