package inapp;

import io.repro.android.message.Message;
import io.repro.android.message.MessageManager;

public final class InAppMessageSource {

    /**
     * The first message of the session's list not yet shown, or null.
     */
    public static Message next() {
        return MessageManager.getInstance().firstNotShown();
    }
}
