/*
 * Standard properties for the add-payment-info event, with the four keys it accepts; all of its
 * getters come from the base class.
 */
package io.repro.android.tracking;

public class AddPaymentInfoProperties extends StandardEventProperties {

    public AddPaymentInfoProperties() {
        super("value", "currency", "content_category", "content_id");
    }

    @Override
    public AddPaymentInfoProperties clone() {
        return (AddPaymentInfoProperties) super.clone();
    }
}
