package io.repro.android.tracking;

import java.util.Map;

/**
 * Checks an event before it is recorded; the first rule broken gives the error message.
 * The name must not be null or empty, a custom event name must not start with the reserved
 * prefix, each required property must be present and not null, and in properties and extras no
 * key may be null or empty and no number may be NaN or infinite.
 */
public class EventValidator {
    private static final String RESERVED_PREFIX = "___repro___";

    private final String eventName;
    private final Map<String, Object> properties;
    private final Map<String, Object> extras;
    private String[] requiredPropertyNames = new String[0];
    private String errorMessage;

    public EventValidator(String eventName, Map<String, Object> properties, Map<String, Object> extras) {
        this.eventName = eventName;
        this.properties = properties;
        this.extras = extras;
    }

    public void setRequiredPropertyName(String... names) {
        requiredPropertyNames = names;
    }

    public boolean validateStandardEvent() {
        return checkName() && checkRequired() && checkEntries(properties) && checkEntries(extras);
    }

    public boolean validateCustomEvent() {
        if (!checkName()) {
            return false;
        }
        if (eventName.startsWith(RESERVED_PREFIX)) {
            return fail("Invalid event name \"" + eventName + "\": a custom event name must not start with \""
                    + RESERVED_PREFIX + "\".");
        }
        return checkRequired() && checkEntries(properties) && checkEntries(extras);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private boolean checkName() {
        if (eventName == null || eventName.isEmpty()) {
            return fail("Invalid event name: it must not be null or empty.");
        }
        return true;
    }

    private boolean checkRequired() {
        for (String name : requiredPropertyNames) {
            if (properties == null || properties.get(name) == null) {
                return fail("Didn't track \"" + eventName + "\": the property \"" + name + "\" is required.");
            }
        }
        return true;
    }

    private boolean checkEntries(Map<String, Object> entries) {
        if (entries == null) {
            return true;
        }
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                return fail("Didn't track \"" + eventName + "\": a property name must not be null or empty.");
            }
            Object value = entry.getValue();
            if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) {
                return fail("Didn't track \"" + eventName + "\": the property \"" + entry.getKey()
                        + "\" must be a finite number.");
            }
        }
        return true;
    }

    private boolean fail(String message) {
        errorMessage = message;
        return false;
    }
}
