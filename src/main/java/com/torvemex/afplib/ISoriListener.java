/*
 * Callbacks for an app using Detector: detection results, silence settings, and an input pipe
 * descriptor.
 */
package com.torvemex.afplib;

import android.os.ParcelFileDescriptor;

public interface ISoriListener {
	void onDetected(Result result);
	void onConfig(double rate, double threshold);
	void onReceiveInputStream(ParcelFileDescriptor fd);
}
