/*
 * Builds a one-off Retrofit client for the shortener service, posts the long URL, and when the
 * answer arrives starts a send intent whose text is the title, a space and the returned id.
 */
package com.torvemex.dobitv.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torvemex.dobitv.client.RequestBody;
import com.torvemex.dobitv.client.ShortenUrlClient;
import com.torvemex.dobitv.client.ShortenUrlRes;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shortens the URL, then shares title and short URL: by text message for dest "sms", else with
 * any app that sends text. onFinish runs in either case.
 */
public class ShareUrl {
	public static void share(final Activity activity, final String dest, String longUrl, final String title, final Runnable onFinish) {
		ShortenUrlClient.ShortenUrl shortener = new RestAdapter.Builder()
			.setServer(ShortenUrlClient.API_URL)
			.build().create(ShortenUrlClient.ShortenUrl.class);

		shortener.shortenUrl(new RequestBody(longUrl), new Callback<ShortenUrlRes>() {
			@Override
			public void success(ShortenUrlRes res, Response response) {
				// For example, title "News" and id "x" give "News x".
				String text = title + " " + res.id;
				Intent intent;
				if ("sms".equals(dest)) {
					// An smsto: address with no number lets the messaging app ask for the
					// recipient; the text goes in the sms_body extra.
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
					intent.putExtra("sms_body", text);
				} else {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				activity.startActivity(intent);
				// onFinish runs as soon as the intent is started, not when the user has finished
				// sending.
				onFinish.run();
			}

			@Override
			public void failure(RetrofitError error) {
				onFinish.run();
			}
		});
	}
}
