/*
 * Standard properties for the search event; search_string is a key of its own, read through the
 * checker and getter here.
 */
package io.repro.android.tracking;

public class SearchProperties extends StandardEventProperties {

    public SearchProperties() {
        super("value", "currency", "content_category", "content_id", "search_string");
    }

    @Override
    public SearchProperties clone() {
        return (SearchProperties) super.clone();
    }

    public boolean isSearchStringSet() {
        return isSet("search_string");
    }

    /**
     * Returns null both when the key is unset and when it is stored as null; isSearchStringSet
     * tells the two apart.
     */
    public String getSearchString() {
        return get("search_string");
    }
}
