package io.repro.android.tracking;

public class SearchProperties extends StandardEventProperties {

    public SearchProperties() {
        super("value", "currency", "content_category", "content_id", "search_string");
    }

    @Override
    public SearchProperties clone() {
        return (SearchProperties) super.clone();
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

    public boolean isSearchStringSet() {
        return isSet("search_string");
    }

    public String getSearchString() {
        return get("search_string");
    }
}
