package forwarder;

/**
 * Holds whether forwarding is enabled for the current session.
 */
public class ForwarderClient {

    private static final ForwarderClient INSTANCE = new ForwarderClient();

    private volatile boolean forwardingEnabled = false;

    public static ForwarderClient getInstance() {
        return INSTANCE;
    }

    public void setForwardingEnabled(boolean forwardingEnabled) {
        this.forwardingEnabled = forwardingEnabled;
    }
}
