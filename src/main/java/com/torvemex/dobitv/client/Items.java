/*
 * Gson target for one page of a list reply: the page number, a has_more flag, and items that each
 * carry an id, titles, an event flag, a link, a $type tag and an image.
 */
package com.torvemex.dobitv.client;

import com.google.gson.annotations.SerializedName;

public class Items {
	public int page;
	@SerializedName("has_more")
	public boolean hasMore;
	public Item[] collection;
	public Boolean success;
	
	public static class ImageInfo {
		public String url;		
		@SerializedName("$type")
		public String type;				
	}
	public static class Item {
		public String id;
		public String title;
		public String subtitle;
		@SerializedName("has_event")
		public Boolean hasEvent;
		public String url;
		@SerializedName("$type")
		public String type;		
		public ImageInfo image;
	}
}
