package io.repro.android.tracking;

/**
 * content_id, value and currency are passed to the tracking method as arguments and named here only as
 * standard keys.
 */
public class PurchaseProperties extends StandardEventProperties {

    public PurchaseProperties() {
        super("content_id", "value", "currency", "content_name", "content_category", "num_items");
    }

    @Override
    public PurchaseProperties clone() {
        return (PurchaseProperties) super.clone();
    }
}
