/*
 * Gson deserializer that builds a LatLng from JSON, taking the lat and lng pair either from a
 * "location" member or from the object itself.
 */
package com.torvemex.dobitv;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a place's geometry, {"location": {"lat": .., "lng": ..}}, as a LatLng.
 */
public class LatLngSerializer implements JsonDeserializer<LatLng> {
    @Override
    public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        // With no "location" member, the object itself must hold lat and lng; if either is absent,
        // get returns null and the call below fails.
        if (obj.has("location")) {
            obj = obj.getAsJsonObject("location");
        }
        return new LatLng(obj.get("lat").getAsDouble(), obj.get("lng").getAsDouble());
    }
}
