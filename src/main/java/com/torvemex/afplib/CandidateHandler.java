/*
 * Receives a JSON response and passes its top one or two candidates to an Android Handler as
 * message 2. The Handler is held weakly, so this callback does not keep it alive.
 */
package com.torvemex.afplib;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvemex.form.JsonCallback;

final class CandidateHandler extends JsonCallback {
    WeakReference<Handler> handlerRef = null;

    public CandidateHandler(Handler handler) {
        handlerRef = new WeakReference<Handler>(handler);
    }

    @Override
    public final void onResponse(JSONObject obj) {
        try {
            // A response without a "candidates" array throws JSONException, which is printed
            // below.
            JSONArray array = obj.getJSONArray("candidates");
            if (array.length() == 0)
                return;

            if (handlerRef != null) {
                Message msg = handlerRef.get().obtainMessage(2);
                // The array always has two slots; the second stays null when the response has only
                // one candidate.
                Candidate[] cands = new Candidate[2];

                cands[0] = new Candidate(array.getJSONObject(0));
                if (array.length() >= 2)
                    cands[1] = new Candidate(array.getJSONObject(1));

                msg.obj = cands;
                handlerRef.get().sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
