package io.repro.android.tracking;

public class InitiateCheckoutProperties extends StandardEventProperties {

    public InitiateCheckoutProperties() {
        super("value", "currency", "content_name", "content_category", "content_id", "num_items");
    }

    @Override
    public InitiateCheckoutProperties clone() {
        return (InitiateCheckoutProperties) super.clone();
    }

    public boolean isValueSet() {
        return isSet("value");
    }

    public Double getValue() {
        return get("value");
    }

    public boolean isCurrencySet() {
        return isSet("currency");
    }

    public String getCurrency() {
        return get("currency");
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

    public boolean isContentIdSet() {
        return isSet("content_id");
    }

    public String getContentId() {
        return get("content_id");
    }

    public boolean isNumItemsSet() {
        return isSet("num_items");
    }

    public Integer getNumItems() {
        return get("num_items");
    }
}
