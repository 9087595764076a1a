package io.repro.android.tracking;

/**
 * content_id is passed to the tracking method as an argument and named here only as a
 * standard key.
 */
public class ViewContentProperties extends StandardEventProperties {

    public ViewContentProperties() {
        super("content_id", "value", "currency", "content_name", "content_category");
    }

    @Override
    public ViewContentProperties clone() {
        return (ViewContentProperties) super.clone();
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
}
