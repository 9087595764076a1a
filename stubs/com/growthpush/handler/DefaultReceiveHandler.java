// Stand-in for GrowthPush's default receive handler.
package com.growthpush.handler;

public class DefaultReceiveHandler extends BaseReceiveHandler {
    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }
}
