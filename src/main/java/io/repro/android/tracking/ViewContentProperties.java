package io.repro.android.tracking;

/**
 * content_id is passed to the tracking method as an argument and named here only as a
 * standard key.
 */
public class ViewContentProperties extends StandardEventProperties {

    public ViewContentProperties() {
        super("content_id", "value", "currency", "content_name", "content_category");
    }

    @Override
    public ViewContentProperties clone() {
        return (ViewContentProperties) super.clone();
    }
}
