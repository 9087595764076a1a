package io.repro.android.tracking;

/**
 * content_id is passed to the tracking method as an argument and named here only as a
 * standard key.
 */
public class AddToCartProperties extends StandardEventProperties {

    public AddToCartProperties() {
        super("content_id", "value", "currency", "content_name", "content_category");
    }

    @Override
    public AddToCartProperties clone() {
        return (AddToCartProperties) super.clone();
    }
}
