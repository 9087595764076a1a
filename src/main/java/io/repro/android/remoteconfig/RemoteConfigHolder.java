package io.repro.android.remoteconfig;

import io.repro.android.json.JsonCopier;
import org.json.JSONObject;

/**
 * Holds the remote config of the running session. Opting out turns it off.
 */
public class RemoteConfigHolder {
    private JSONObject remoteConfig;
    private boolean enabled = true;

    public synchronized void setRemoteConfig(JSONObject remoteConfig) {
        this.remoteConfig = JsonCopier.copy(remoteConfig);
    }

    public synchronized void set(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True while a remote config is held and not turned off.
     */
    public synchronized boolean isInAppMessageRefetchable() {
        return enabled && remoteConfig != null;
    }
}
