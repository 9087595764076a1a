package io.repro.android.tracking;

import java.util.HashMap;
import java.util.Map;

/**
 * The typed properties of a standard event, kept under their JSON keys, and the extras sent
 * with them. A property is set when its key is present. The getters of the properties that
 * several events share stand here; an event's own ones stand in its class.
 */
public abstract class StandardEventProperties implements Cloneable {
    private final String[] standardKeys;
    HashMap<String, Object> values = new HashMap<>();
    HashMap<String, Object> extras;

    StandardEventProperties(String... standardKeys) {
        this.standardKeys = standardKeys;
    }

    public String[] getStandardKeys() {
        return standardKeys.clone();
    }

    public Map<String, Object> getExtras() {
        return extras;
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

    boolean isSet(String key) {
        return values.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String key) {
        return (T) values.get(key);
    }

    /**
     * The copy has its own value and extras maps, so later changes to the original leave it as
     * it is.
     */
    @Override
    protected StandardEventProperties clone() {
        try {
            StandardEventProperties copy = (StandardEventProperties) super.clone();
            copy.values = new HashMap<>(values);
            copy.extras = extras != null ? new HashMap<>(extras) : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
