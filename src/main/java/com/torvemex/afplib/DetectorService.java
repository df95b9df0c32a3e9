/*
 * Background service that runs audio capture through AudioDetector and filters the candidates it
 * gets back. onStartCommand checks a package-scoped permission and posts the intent extras to
 * DetectorServiceHandler as message 1. startCapture then picks raw stream, microphone or channel
 * polling from the "mode" extra. Candidate pairs pass through processCandidates, which sends a
 * query only after a title has repeated enough times. isDuplicate uses seenCodes to spot results
 * already seen. pending, seenCodes and mode are plain fields, so they assume every caller runs on
 * the handler's thread.
 */
package com.torvemex.afplib;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetectorService extends Service {
    static final String tag = DetectorService.class.getSimpleName();

    DetectorServiceHandler handler = null;
    AudioDetector controller = null;

    Messenger messenger = null;

    /**
     * Created in onCreate; raw mode streams from index 0, the read end. It stays null if creating
     * the pipe fails.
     */
    ParcelFileDescriptor[] pipe = null;

    int mode = CAPTURE_MODE_NONE;
    /** Microphone mode: when not empty, only candidates on this channel are queried. */
    String restrictedChannel = null;
    /**
     * Candidates with the same title as pending.get(0), collected over consecutive responses; the
     * list is cleared when a response matches neither title.
     */
    List<Candidate> pending = new ArrayList<Candidate>(10);
    /**
     * Maps "episode" (for every type ranked above 1) or the type itself to the last code seen.
     */
    HashMap<String, String> seenCodes = new HashMap<String, String>();

    static String broadcastPermission(DetectorService service) {
        return service.getPackageName() + ".permission.SORI.BROADCAST";
    }

    final void stopCapture() {
        // Only a running controller is stopped, using the stop call that fits the current mode;
        // mode is reset in every case.
        if (controller.running) {
            switch (mode) {
                case CAPTURE_MODE_RAW:
                    controller.halt();
                    break;
                case CAPTURE_MODE_MIC:
                    controller.stop();
                    break;
                case CAPTURE_MODE_CH_POLLING:
                    controller.stopPolling();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        mode = CAPTURE_MODE_NONE;
    }

    static void startCapture(DetectorService service, Bundle bundle) {
        // A start that arrives while capture is already running is ignored, along with its new
        // settings.
        if (!service.controller.running) {
            service.mode = bundle.getInt("mode", CAPTURE_MODE_NONE);
            DetectApi.setCredentials(bundle.getString("appId"), bundle.getString("secretKey"));
            String userId = bundle.getString("userId");
            // A missing or empty user id falls back to the device id.
            DetectApi.setUserId(userId == null || userId.isEmpty() ? DeviceIdProvider.getDeviceId(service) : userId);
            // Only the microphone mode's start carries it; the other modes leave it null.
            service.restrictedChannel = bundle.getString("restrictedChannel");
            switch (service.mode) {
                case CAPTURE_MODE_RAW:
                    service.controller.startStream(service.pipe[0]);
                    break;
                case CAPTURE_MODE_MIC: {
                    service.controller.startMic();
                    break;
                }
                case CAPTURE_MODE_CH_POLLING: {
                    String channel = bundle.getString("channel");
                    service.controller.startPolling(channel);
                    break;
                }
                default:
                    throw new IllegalStateException();
            }
        }
    }

    // A candidate is queried once it has matched the first pending candidate
    // as often as its type rank requires.
    static void processCandidates(DetectorService service, Candidate[] candidates) {
        Candidate first = candidates[0];
        Candidate second = candidates[1];
        Candidate matched = null;
        // Trace with type "live" (rank 3). The 1st response has pending empty, so it is only
        // added. The 2nd matches with count 2, below 3, and is added. The 3rd has count 3, so both
        // pending and the match are queried. The 4th has count 5, so only the match is queried.
        if (!service.pending.isEmpty()) {
            Candidate previous = service.pending.get(0);
            // Only the oldest pending title is compared, against the top candidate first and then
            // the runner-up.
            if (previous.title.equals(first.title)) {
                matched = first;
            } else if (second != null && previous.title.equals(second.title)) {
                matched = second;
            }
            if (matched != null) {
                int required = typeRank(matched.type);
                int count = service.pending.size() + 1;
                // Past the required count, only the newest match is queried; the earlier ones were
                // already sent when the count was reached.
                if (count > required) {
                    service.sendCandidateQuery(matched);
                } else if (count == required) {
                    for (Candidate each : service.pending) {
                        service.sendCandidateQuery(each);
                    }
                    service.sendCandidateQuery(matched);
                }
            } else {
                service.pending.clear();
            }
        }
        // With no match or an empty list, the top candidate starts a new run. A rank-1 title is
        // therefore first queried on its second consecutive response, when count is 2.
        if (matched == null) {
            matched = first;
        }
        service.pending.add(matched);
    }

    final void sendCandidateQuery(Candidate cand)
    {
        // Candidates scoring -30.0 or lower, or off the restricted channel, are never queried.
        if (cand.score > -30.0 && (restrictedChannel == null || restrictedChannel.isEmpty()
                || restrictedChannel.equals(cand.channel)))
        {
            // The position goes out as a millisecond string; the reply is handed to ResultParser
            // with the service's handler.
            DetectApi.detect(
                    cand.type, cand.title, String.valueOf(cand.positionMs),
                    cand.channel, new ResultParser(handler)
            );
        }

    }

    static boolean isDuplicate(DetectorService service, Result result) {
        HashMap<String, String> codes = service.seenCodes;
        String type = result.type;
        // put stores the new code and returns the old one. A "live" code followed by the same code
        // as "epg" is a duplicate, because both types share the key "episode".
        String previous = codes.put(typeRank(type) > 1 ? "episode" : type, result.code);
        // A null previous code, meaning the first result for that key, is never a duplicate.
        boolean duplicated = previous != null && previous.equals(result.code);
        return duplicated;
    }

    private void checkPermission(String permission) {
        // Permission names are prefixed with the package, so callers pass only the suffix. Outside
        // an IPC call this sees the service's own process; other apps are kept out by the
        // manifest's android:permission on the service.
        String required = getPackageName() + permission;
        boolean granted = checkCallingOrSelfPermission(required) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            throw new SecurityException();
        }
    }

    /**
     * Maps a type to the number of consecutive matching responses needed before it is queried: 3
     * for epg and live, 2 for episode and pg, and 1 for anything else.
     */
    static int typeRank(String t) {
        if (t.equals("epg") || t.equals("live")) {
            return 3;
        } else if (t.equals("episode") || t.equals("pg")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding from this process without the permission throws SecurityException.
        this.checkPermission(".permission.SORI.BIND");

        // Clients talk to the service only through this Messenger, served by handler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        handler = new DetectorServiceHandler(this);
        messenger = new Messenger(handler);

        controller = new AudioDetector(this, handler);
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued messages so none run after the fields are cleared below.
        handler.removeCallbacksAndMessages(null);

        // Must run before controller is set to null, since it reads controller.running.
        stopCapture();

        handler = null;
        controller = null;
        messenger = null;
        try {
            if (pipe != null) {
                pipe[0].close();
                pipe[1].close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            pipe = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.checkPermission(".permission.SORI.DETECT");

        // The start is handed to the handler as message 1 rather than run here, so startCapture
        // runs on the handler's thread.
        Message msg = handler.obtainMessage(1);
        msg.setData(intent.getExtras());
        handler.sendMessage(msg);

        // The system will not restart the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopCapture();
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    final static int CAPTURE_MODE_NONE = 0;
    final static int CAPTURE_MODE_RAW = 1;
    final static int CAPTURE_MODE_MIC = 2;
    final static int CAPTURE_MODE_CH_POLLING = 3;
}
