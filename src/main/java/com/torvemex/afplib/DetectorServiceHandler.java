/*
 * Dispatches each message to the service by its what code: starting and stopping capture, feeding
 * in candidates and results, handing out the pipe's write end, changing the user id, clearing the
 * seen codes, and reading or setting the silence settings. Answers go back through the sender's
 * replyTo Messenger, so only requests sent with replyTo get one. Results pass the service's
 * duplicate check before they are broadcast.
 */
package com.torvemex.afplib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Runs DetectorService's work on its thread: the commands that Detector sends, the candidates
 * from CandidateHandler and the results from ResultParser. Messages that arrive after the service
 * was destroyed are dropped.
 */
final class DetectorServiceHandler extends Handler {
    static final String NOTIFY_DETECTED = "com.torvemex.afplib.DetectorService.NOTIFY_DETECTED";
    static final String FIELD = "com.torvemex.afplib.DetectorService.FIELD_";

    final DetectorService service;

    DetectorServiceHandler(DetectorService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // A handler that the service has replaced, or a service whose controller is null, drops
        // the message. Every case below relies on this, since they read service.controller without
        // checking it for null.
        if (service.handler != this || service.controller == null)
            return;

        switch (msg.what) {
            case 1:
                DetectorService.startCapture(service, msg.getData());
                break;
            case 2:
                DetectorService.processCandidates(service, (Candidate[]) msg.obj);
                break;
            case 3:
                onResult((Result) msg.obj);
                break;
            case 4:
                service.stopCapture();
                break;
            case 5:
                // pipe[1] is the write end of the pipe; DetectorHandler passes it to the
                // listener's onReceiveInputStream.
                if (service.pipe != null)
                    reply(msg, Message.obtain(null, 5, service.pipe[1]));
                break;
            case 8: {
                // Unlike cases 1 and 12, the user id comes in msg.obj as a Bundle, not in the
                // message's data.
                String userId = ((Bundle) msg.obj).getString("userId");
                // As at start, a missing or empty user id falls back to the device id.
                DetectApi.setUserId(userId == null || userId.isEmpty() ? DeviceIdProvider.getDeviceId(service) : userId);
                break;
            }
            case 9:
                service.seenCodes.clear();
                break;
            case 12: {
                Bundle config = msg.getData();
                AudioCapturer capturer = service.controller.capturer;
                // A key missing from the bundle keeps the current value. For example, a bundle
                // with only silenceThreshold leaves silenceRate unchanged, and the what-12 reply
                // then reports both current values.
                capturer.silenceRate = config.getDouble("silenceRate", capturer.silenceRate);
                capturer.silenceThreshold = config.getDouble("silenceThreshold", capturer.silenceThreshold);
                replyConfig(msg, 12);
                break;
            }
            case 10:
                replyConfig(msg, 10);
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * The reply uses the request's what code, and DetectorHandler treats 10 and 12 alike, so a
     * read and a write both end in onConfig.
     */
    private void replyConfig(Message msg, int what) {
        AudioCapturer capturer = service.controller.capturer;
        Bundle config = new Bundle();
        config.putDouble("silenceRate", capturer.silenceRate);
        config.putDouble("silenceThreshold", capturer.silenceThreshold);
        Message answer = Message.obtain(null, what);
        answer.setData(config);
        reply(msg, answer);
    }

    /**
     * A request without replyTo gets no answer. A RemoteException from send, such as when the
     * receiving process has gone, is printed and otherwise ignored.
     */
    private static void reply(Message msg, Message answer) {
        Messenger to = msg.replyTo;
        if (to == null)
            return;
        try {
            to.send(answer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A result that is not a duplicate goes out as the NOTIFY_DETECTED broadcast, which only
     * holders of the package's SORI.BROADCAST permission receive.
     */
    private void onResult(Result r) {
        if (DetectorService.isDuplicate(service, r))
            return;

        Intent intent = new Intent(NOTIFY_DETECTED);
        intent.putExtra(FIELD + "TITLE", r.title);
        intent.putExtra(FIELD + "SUBTITLE", r.subtitle);
        intent.putExtra(FIELD + "URL", r.url);
        intent.putExtra(FIELD + "MAIN_IMAGE", r.mainImage);
        intent.putExtra(FIELD + "EVENT", r.event);
        intent.putExtra(FIELD + "TYPE", r.type);
        intent.putExtra(FIELD + "CODE", r.code);
        service.sendBroadcast(intent, DetectorService.broadcastPermission(service));
    }
}
