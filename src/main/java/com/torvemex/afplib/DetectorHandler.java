package com.torvemex.afplib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

/**
 * Receives the service's replies to the requests Detector sends with replyTo set, and passes them
 * to the detector's listener. Replies that arrive after unbind are dropped.
 */
final class DetectorHandler extends Handler
{
    private final Detector detector;

    DetectorHandler(Detector detector)
    {
        this.detector = detector;
    }

    @Override
    public void handleMessage(Message msg)
    {
        ISoriListener listener = detector.listener;
        if (listener == null)
            return;

        switch (msg.what)
        {
            case 5:
                // The write end of the service's pipe, for raw PCM.
                listener.onReceiveInputStream((ParcelFileDescriptor) msg.obj);
                break;
            case 10:
            case 12:
            {
                Bundle config = msg.getData();
                listener.onConfig(config.getDouble("silenceRate"), config.getDouble("silenceThreshold"));
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }
}
