package io.repro.android.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import io.repro.android.EventTracker;

/**
 * Acts on the taps in a shown message: closing it, its CTA buttons and the links it opens.
 */
public class CtaHandler {
    private final Activity activity;
    private final Dialog dialog;
    private final Message message;

    CtaHandler(Activity activity, Dialog dialog, Message message) {
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
    }

    public boolean onClose() {
        dialog.dismiss();
        return true;
    }

    /**
     * Tracks the tap on CTA button index (0 or 1), then closes the message.
     */
    public boolean onCta(int index) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("cta_index", index);
        EventTracker.trackClickInAppMessageButton(properties, message.toJson());
        return onClose();
    }

    /**
     * Throws ActivityNotFoundException when no activity takes the intent.
     */
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }
}
