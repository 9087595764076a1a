/*
 * Wraps the name of the service that an Order points to.
 */
package model;

public class ServiceInfo {
    private final String serviceName;

    public ServiceInfo(String serviceName) {
        this.serviceName = serviceName;
    }

    public String serviceName() {
        return serviceName;
    }
}
