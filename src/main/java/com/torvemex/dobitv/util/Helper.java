package com.torvemex.dobitv.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torvemex.dobitv.client.DobiRestClient;

import java.util.Locale;

import retrofit.RequestInterceptor;
import retrofit.client.Header;
import retrofit.client.Response;

public class Helper {

	/**
	 * Hands the server's session cookies to the web views' cookie store, so pages opened in the
	 * app share the login of the REST calls.
	 */
	public static void setCookieWithResponse(Response response) {
		if (response == null) {
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		for (Header header : response.getHeaders()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getName()) && header.getValue() != null) {
				cookieManager.setCookie(DobiRestClient.API_URL, header.getValue());
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Asks the server for the device's language, as the web views do with the same header.
	 */
	public static void addLocaleIfNeeded(Context ctx, RequestInterceptor.RequestFacade requestFacade) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		if (locale != null && locale.getLanguage().length() > 0) {
			requestFacade.addHeader("Force-Language", locale.getLanguage());
		}
	}

	/**
	 * Opens the link with an app that takes it; false when there is none.
	 */
	public static boolean startActivityWithUri(Activity activity, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
