/*
 * A Gson deserializer that maps JSON null to a null Boolean and any primitive to true or false.
 */
package com.torvemex.dobitv;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Reads a Boolean from true/false, 1/0 or their string forms, as the server sends either.
 */
public class BooleanSerializer implements JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // A JSON object or array is not a primitive, so Gson throws here.
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            // Numbers go through getAsInt, so 2 reads as true and 0.5 truncates to 0 and reads as
            // false.
            return value.getAsInt() != 0;
        }
        String text = value.getAsString().trim();
        // Only "true" ignores case. Any other string, such as "yes", "0" or "", reads as false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
