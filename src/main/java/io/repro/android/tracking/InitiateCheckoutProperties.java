/*
 * Standard properties for the initiate-checkout event, with six keys including num_items; every
 * getter it needs comes from the base class.
 */
package io.repro.android.tracking;

public class InitiateCheckoutProperties extends StandardEventProperties {

    public InitiateCheckoutProperties() {
        super("value", "currency", "content_name", "content_category", "content_id", "num_items");
    }

    @Override
    public InitiateCheckoutProperties clone() {
        return (InitiateCheckoutProperties) super.clone();
    }
}
