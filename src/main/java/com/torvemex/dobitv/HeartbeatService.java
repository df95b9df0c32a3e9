/*
 * Owns one Detector for its whole lifetime. onCreate sets the credentials and microphone input,
 * then binds and starts it; onDestroy stops it and then unbinds. As the ISoriListener it turns
 * each Result into a live timeline row through TimelineProvider and then sends a local
 * BROADCAST_RESULT. Screens reach the service through HeartbeatBinder.
 */
package com.torvemex.dobitv;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torvemex.afplib.Detector;
import com.torvemex.afplib.ISoriListener;
import com.torvemex.afplib.Result;
import com.torvemex.dobitv.db.Timeline;

/**
 * Listens through the detection library while any screen is bound, puts each detected result at
 * the top of the timeline and tells the screen in front.
 */
public class HeartbeatService extends Service implements ISoriListener {
    private static final String TAG = HeartbeatService.class.getSimpleName();

    /** The app's credentials for the detection server. */
    public static final String APP_ID = "dobitv-android";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Carries no extras; receivers read the new row from the timeline.
     */
    public static final String BROADCAST_RESULT = "com.torvemex.dobitv.BROADCAST_RESULT";

    /**
     * Hands out the service object itself, so only clients in the same process can use it.
     */
    public class HeartbeatBinder extends Binder {
        public HeartbeatService getService() {
            return HeartbeatService.this;
        }
    }

    private final IBinder mBinder = new HeartbeatBinder();
    private Detector mDetector;

    @Override
    public void onCreate() {
        super.onCreate();

        // Credentials are set before start, because Detector.start throws InvalidKeyException
        // without both an app id and a secret key.
        Detector.init(APP_ID, SECRET_KEY);
        Detector.setMicInput();
        mDetector = new Detector();
        mDetector.bind(this, this);
        mDetector.start(this);
    }

    @Override
    public void onDestroy() {
        try {
            // A RemoteException here is only logged, and unbind still runs.
            mDetector.stop();
        } catch (RemoteException e) {
            Log.d(TAG, "detector not connected");
        }
        mDetector.unbind(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void resetDupCheck() {
        try {
            // A RemoteException means the detector is not connected. The call is then only logged
            // and has no effect.
            mDetector.resetDupCheck();
        } catch (RemoteException e) {
            Log.d(TAG, "detector not connected");
        }
    }

    public void setUserId(String userId) {
        Detector.setUserId(userId);
    }

    public void refreshUserId() {
        try {
            mDetector.refreshUserId();
        } catch (RemoteException e) {
            Log.d(TAG, "detector not connected");
        }
    }

    @Override
    public void onDetected(Result result) {
        ContentValues values = new ContentValues();
        // Every detected result is stored as CATEGORY_LIVE, whatever its type.
        values.put(Timeline.COLUMN_CATEGORY, Timeline.CATEGORY_LIVE);
        values.put(Timeline.COLUMN_TITLE, result.title);
        values.put(Timeline.COLUMN_SUBTITLE, result.subtitle);
        values.put(Timeline.COLUMN_IMAGE, result.mainImage);
        values.put(Timeline.COLUMN_URL, result.url);
        values.put(Timeline.COLUMN_EVENT, result.event);
        values.put(Timeline.COLUMN_TYPE, result.type);
        values.put(Timeline.COLUMN_CODE, result.code);
        // The row is inserted before the broadcast, so receivers find it when they reread the
        // timeline.
        getContentResolver().insert(TimelineProvider.CONTENT_URI, values);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RESULT));
    }

    @Override
    public void onConfig(double rate, double threshold) {
    }

    /**
     * The pipe's write end is ignored; with microphone input, no PCM is written to the pipe.
     */
    @Override
    public void onReceiveInputStream(ParcelFileDescriptor fd) {
    }
}
