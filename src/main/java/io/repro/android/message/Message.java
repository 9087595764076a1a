package io.repro.android.message;

import io.repro.android.ReproAssert;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the in_app_messages list, known by its id.
 */
public final class Message {
    private final String id;
    private final String variantGroupId;

    Message(JSONObject entry) {
        id = entry.optString("id");
        variantGroupId = entry.optString("variant_group_id");
    }

    String getId() {
        return id;
    }

    String getVariantGroupId() {
        return variantGroupId;
    }

    /**
     * The ids that the show and click events carry as extras.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("variant_group_id", variantGroupId);
        } catch (JSONException e) {
            ReproAssert.fail("Failed to build in-app message json", e);
        }
        return json;
    }
}
