package io.repro.android.tracking;

public class AddPaymentInfoProperties extends StandardEventProperties {

    public AddPaymentInfoProperties() {
        super("value", "currency", "content_category", "content_id");
    }

    @Override
    public AddPaymentInfoProperties clone() {
        return (AddPaymentInfoProperties) super.clone();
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
}
