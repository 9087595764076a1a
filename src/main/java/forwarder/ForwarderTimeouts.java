package forwarder;

/**
 * The forwarder timeout in milliseconds that the config gives.
 */
public class ForwarderTimeouts {

    private static volatile int timeoutMs;

    public static void setTimeout(int timeoutMs) {
        ForwarderTimeouts.timeoutMs = timeoutMs;
    }
}
