/*
 * Standard properties for the complete-registration event; status is a key of its own, so its
 * checker and getter stand here.
 */
package io.repro.android.tracking;

public class CompleteRegistrationProperties extends StandardEventProperties {

    public CompleteRegistrationProperties() {
        super("value", "currency", "content_name", "status");
    }

    @Override
    public CompleteRegistrationProperties clone() {
        return (CompleteRegistrationProperties) super.clone();
    }

    /**
     * True once the status key is present, even when its value is null.
     */
    public boolean isStatusSet() {
        return isSet("status");
    }

    public String getStatus() {
        return get("status");
    }
}
