/*
 * Copies JSON objects and arrays by printing them to text and parsing that text back, so nested
 * objects and arrays come out as new instances.
 */
package io.repro.android.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep copies through the JSON text. null gives null.
 */
public final class JsonCopier {

    public static JSONObject copy(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            // A parse failure gives null, the same result as null input.
            return null;
        }
    }

    public static JSONArray copy(JSONArray json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
