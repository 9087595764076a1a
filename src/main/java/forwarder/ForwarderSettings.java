package forwarder;

/**
 * The merchant the config names for the forwarder.
 */
public class ForwarderSettings {

    private static volatile String domain;
    private static volatile String merchantId;

    public static void setDomain(String domain) {
        ForwarderSettings.domain = domain;
    }

    public static void setMerchantId(String merchantId) {
        ForwarderSettings.merchantId = merchantId;
    }
}
