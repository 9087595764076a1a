/*
 * Standard properties for the add-to-wishlist event, with its five keys; every getter it needs
 * comes from the base class.
 */
package io.repro.android.tracking;

public class AddToWishlistProperties extends StandardEventProperties {

    public AddToWishlistProperties() {
        super("value", "currency", "content_name", "content_category", "content_id");
    }

    @Override
    public AddToWishlistProperties clone() {
        return (AddToWishlistProperties) super.clone();
    }
}
