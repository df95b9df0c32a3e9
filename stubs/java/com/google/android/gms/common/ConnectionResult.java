/*
 * Stand-in for Google Play services' ConnectionResult (not served at a version that still has
 * LocationClient): the outcome of connecting to the stand-in services, which always succeed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	public int getErrorCode() {
		return SUCCESS;
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
