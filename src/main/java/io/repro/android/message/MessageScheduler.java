package io.repro.android.message;

public final class MessageScheduler {

    /**
     * Readies the messages for the coming session: the end of the last session turned them off.
     */
    public static void start() {
        MessageManager.getInstance().setEnabled(true);
    }
}
