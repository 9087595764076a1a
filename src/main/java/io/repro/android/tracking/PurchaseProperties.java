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

    public boolean isContentNameSet() {
        return isSet("content_name");
    }

    public String getContentName() {
        return get("content_name");
    }

    public boolean isContentCategorySet() {
        return isSet("content_category");
    }

    public String getContentCategory() {
        return get("content_category");
    }

    public boolean isNumItemsSet() {
        return isSet("num_items");
    }

    public Integer getNumItems() {
        return get("num_items");
    }
}
