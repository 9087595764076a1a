package model;

/**
 * What a forwarder request is sent for: the encoded id and the service it goes to.
 */
public class Order {
    private final String encodedId;
    private final ServiceInfo serviceInfo;

    public Order(String encodedId, ServiceInfo serviceInfo) {
        this.encodedId = encodedId;
        this.serviceInfo = serviceInfo;
    }

    public String encodedId() {
        return encodedId;
    }

    public ServiceInfo serviceInfo() {
        return serviceInfo;
    }
}
