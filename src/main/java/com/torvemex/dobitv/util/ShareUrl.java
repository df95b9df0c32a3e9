package com.torvemex.dobitv.util;

import android.app.Activity;

public class ShareUrl {
	public static void share(Activity activity, String dest, String longUrl, String title, Runnable onFinish) {
		onFinish.run();
	}
}
