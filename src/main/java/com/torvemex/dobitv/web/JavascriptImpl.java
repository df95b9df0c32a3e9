/*
 * Built from an activity and its web view.
 */
package com.torvemex.dobitv.web;

import android.app.Activity;
import android.webkit.WebView;

public class JavascriptImpl {
	public JavascriptImpl(Activity activity, WebView webView) {
	}
}
