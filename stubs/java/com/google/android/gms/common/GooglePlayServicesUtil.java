/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services are always
 * there, so no error dialog is ever needed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return errorCode == ConnectionResult.SUCCESS ? null : new Dialog(activity);
	}
}
