/*
 * Holds one match candidate parsed from a server JSON object: its title, score, duration, playback
 * position, type and channel.
 */
package com.torvemex.afplib;

import org.json.JSONException;
import org.json.JSONObject;

final class Candidate {
    public String title;
    public double score;
    public double duration;
    public int positionMs;
    public String type;
    public String channel;

    /**
     * Each key is required; getString and getDouble throw JSONException when a key is missing.
     */
    public Candidate(JSONObject json) throws JSONException {
        title = json.getString("title");
        score = json.getDouble("score");
        duration = json.getDouble("duration");

        // Converts seconds to milliseconds, truncating toward zero; 12.3456 becomes 12345.
        positionMs = (int) (json.getDouble("position") * 1000);

        type = json.getString("type");
        channel = json.getString("channel");
    }

    /**
     * Leaves every field at its default, null or 0.
     */
    public Candidate() {
    }
}
