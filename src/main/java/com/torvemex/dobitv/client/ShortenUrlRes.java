/*
 * Gson target for the shortener reply, which is read for its id field.
 */
package com.torvemex.dobitv.client;

public class ShortenUrlRes {
	public String id;
}
