/*
 * Standard properties for the share event; it has no value or currency key, and service_name is a
 * key of its own.
 */
package io.repro.android.tracking;

public class ShareProperties extends StandardEventProperties {

    public ShareProperties() {
        super("content_category", "content_name", "content_id", "service_name");
    }

    @Override
    public ShareProperties clone() {
        return (ShareProperties) super.clone();
    }

    public boolean isServiceNameSet() {
        return isSet("service_name");
    }

    /**
     * Returns null both when the key is unset and when it is stored as null; isServiceNameSet
     * tells the two apart.
     */
    public String getServiceName() {
        return get("service_name");
    }
}
