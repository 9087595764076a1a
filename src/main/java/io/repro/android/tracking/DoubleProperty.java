package io.repro.android.tracking;

/**
 * A standard property passed on its own. null leaves it unset.
 */
public class DoubleProperty {
    private final Double value;

    public DoubleProperty(Double value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    public Double getValue() {
        return value;
    }
}
