/*
 * Runs when DetectApi posts a detect answer to the main thread. It copies the answer's fields into
 * a Result and posts that to the service handler.
 */
package com.torvemex.afplib;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import com.torvemex.form.JsonCallback;

/**
 * Turns a detect answer into a Result message (what 3) for the service handler. An answer that
 * found nothing posts nothing.
 */
final class ResultParser extends JsonCallback {
    /**
     * The handler is held weakly, so a late answer does not keep it reachable. Once it has been
     * collected, answers are dropped.
     */
    WeakReference<Handler> handlerRef = null;

    public ResultParser(Handler handler) {
        handlerRef = new WeakReference<Handler>(handler);
    }

    @Override
    public final void onResponse(JSONObject obj) {
        // A missing "detected" field counts as false.
        if (!obj.optBoolean("detected", false))
            return;

        Result r = new Result();
        r.title = obj.optString("title", null);
        r.subtitle = obj.optString("subtitle", null);
        r.url = obj.optString("url", null);
        r.mainImage = obj.optString("image", null);
        r.event = obj.optBoolean("event", false);
        r.type = obj.optString("type", null);
        r.code = obj.optString("code", null);

        Handler handler = handlerRef.get();
        // A Result is sent only when both type and code are present; title, url and the other
        // strings may still be null.
        if (handler != null && r.type != null && r.code != null) {
            Message msg = handler.obtainMessage(3, r);
            handler.sendMessage(msg);
        }
    }
}
