package io.repro.android.tracking;

public class LeadProperties extends StandardEventProperties {

    public LeadProperties() {
        super("value", "currency", "content_name", "content_category");
    }

    @Override
    public LeadProperties clone() {
        return (LeadProperties) super.clone();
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
