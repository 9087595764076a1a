/*
 * Standard properties for the lead event: value, currency, content_name and content_category, all
 * read through base getters.
 */
package io.repro.android.tracking;

public class LeadProperties extends StandardEventProperties {

    public LeadProperties() {
        super("value", "currency", "content_name", "content_category");
    }

    @Override
    public LeadProperties clone() {
        return (LeadProperties) super.clone();
    }
}
