package io.repro.android.tracking;

/**
 * A standard property passed on its own. null leaves it unset.
 */
public class StringProperty {
    private final String value;

    public StringProperty(String value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    public String getValue() {
        return value;
    }
}
