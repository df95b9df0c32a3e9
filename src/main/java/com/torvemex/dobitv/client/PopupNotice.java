/*
 * Gson target for the popup notice: a page URL and a checksum used as its ignore key.
 */
package com.torvemex.dobitv.client;

public class PopupNotice {
	public String url;
	public String checksum;
}
