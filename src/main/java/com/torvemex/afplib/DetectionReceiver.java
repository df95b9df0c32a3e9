/*
 * Turns the service's NOTIFY_DETECTED broadcast back into a Result and hands it to the bound
 * Detector's listener. Detector.bind registers it and Detector.unbind unregisters it.
 */
package com.torvemex.afplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DetectionReceiver extends BroadcastReceiver {
    final Detector detector;

    DetectionReceiver(Detector detector) {
        this.detector = detector;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Intents with no action, or with any other action, are ignored.
        if (action != null) {
            if (action.equals(DetectorServiceHandler.NOTIFY_DETECTED)) {
                Result r = new Result();
                // A string extra that is missing reads as null, and a missing event flag reads as
                // false. historyUrl is never filled here.
                r.title = intent.getStringExtra("com.torvemex.afplib.DetectorService.FIELD_TITLE");
                r.subtitle = intent.getStringExtra("com.torvemex.afplib.DetectorService.FIELD_SUBTITLE");
                r.url = intent.getStringExtra("com.torvemex.afplib.DetectorService.FIELD_URL");
                r.mainImage = intent.getStringExtra("com.torvemex.afplib.DetectorService.FIELD_MAIN_IMAGE");
                r.event = intent.getBooleanExtra("com.torvemex.afplib.DetectorService.FIELD_EVENT", false);
                r.type = intent.getStringExtra("com.torvemex.afplib.DetectorService.FIELD_TYPE");
                r.code = intent.getStringExtra("com.torvemex.afplib.DetectorService.FIELD_CODE");

                // listener becomes null in Detector.unbind, so a broadcast that arrives after
                // unbinding is dropped.
                if (detector.listener != null)
                    detector.listener.onDetected(r);
                
            }
        }
    }
}
