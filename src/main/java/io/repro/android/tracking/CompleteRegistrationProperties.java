package io.repro.android.tracking;

public class CompleteRegistrationProperties extends StandardEventProperties {

    public CompleteRegistrationProperties() {
        super("value", "currency", "content_name", "status");
    }

    @Override
    public CompleteRegistrationProperties clone() {
        return (CompleteRegistrationProperties) super.clone();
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

    public boolean isStatusSet() {
        return isSet("status");
    }

    public String getStatus() {
        return get("status");
    }
}
