/*
 * Holds the SDK's process-wide configuration in static state and fills it from two sources.
 * loadConfigFromAssets reads a bundled JSON file once and sets endpoints, credentials and debug
 * flags on urls. fetchConfig then either reads a local asset named by urls or posts device
 * parameters to the configured endpoint on the Scheduler executor. It passes the JSON reply to
 * applyConfig to fill settings and reports trackability through ConfigCallback. Retryable failures
 * are rescheduled through retryConfig with growing delays, sharing one static retry counter that
 * finishConfig resets. fetchConfig reads urls, so anything loaded from the asset must be loaded
 * before the fetch to take effect.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import compression.Scheduler;
import http2.HttpConnection;
import io.repro.android.remoteconfig.RemoteConfigHolder;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager {
    /**
     * Device label sent with config and crash data, in the form "maker,model". When Build.PRODUCT
     * contains "sdk", the suffix ",emulator" is appended, so a PRODUCT of "sdk_phone" gives
     * "maker,model,emulator".
     */
    static final String deviceInfo = Build.MANUFACTURER + "," + Build.MODEL + (Build.PRODUCT.contains("sdk") ? ",emulator" : "");
    static final String osVersion = Build.VERSION.RELEASE;

    /**
     * Receives the end of a fetchConfig cycle, after any retries. trackable is false when
     * configuration failed, or when the server reply marked the app untrackable.
     */
    interface ConfigCallback {
        void onComplete(boolean trackable);
    }

    /**
     * Server-driven settings filled by applyConfig. Every accessor synchronizes on the instance,
     * so the executor thread that writes and the threads that read see consistent values. The
     * field initializers are the defaults, which a separate untouched instance exposes to
     * applyConfig.
     */
    static final class ConfigSettings {
        // insight
        private int appId = 0;
        private boolean trackable = false;
        private boolean inAppMessageRefetchable = true;
        private int imageDownloadTimeout = 0;
        private JSONObject remoteConfigJson = null;
        private int dataUploadInterval = 3000;
        /**
         * Server clock minus local clock in milliseconds, as computed at the end of applyConfig.
         */
        private long serverTimeOffset = 0;
        private String sessionId = "";
        private int settingsId = 0;
        /**
         * One shared object: applyMerchantInfo overwrites its fields in place and getMerchantInfo
         * hands out the same reference, so holders of it see later updates.
         */
        private MerchantInfo merchantInfo = new MerchantInfo();
        private int inAppMessageRefetchInterval = 180000;
        private boolean allowDataCompression = false;

        synchronized int getAppId() {
            return appId;
        }

        synchronized void setAppId(int appId) {
            this.appId = appId;
        }

        synchronized void setServerTimeOffset(long offset) {
            serverTimeOffset = offset;
        }

        synchronized void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        synchronized void setRemoteConfig(JSONObject remoteConfig) {
            remoteConfigJson = remoteConfig;
        }

        synchronized void setAllowDataCompression(boolean allow) {
            allowDataCompression = allow;
        }

        synchronized int getDataUploadInterval() {
            return dataUploadInterval;
        }

        synchronized void setDataUploadInterval(int interval) {
            // Zero or negative values are replaced by the 3000 default rather than stored. A reply
            // with data_upload_interval -5 leaves 3000, while one with 500 stores 500.
            if (interval <= 0) {
                dataUploadInterval = 3000;
            } else {
                dataUploadInterval = interval;
            }
        }

        synchronized void applyMerchantInfo(final JSONObject merchantInfoJson) {
            // optString yields an empty string for a missing key, so an empty object clears both
            // fields rather than keeping the old values.
            merchantInfo.domain = merchantInfoJson.optString("domain");
            merchantInfo.merchantId = merchantInfoJson.optString("merchant_id");
        }

        synchronized void setInAppMessageRefetchable(boolean refetchable) {
            this.inAppMessageRefetchable = refetchable;
        }

        synchronized int getImageDownloadTimeout() {
            return imageDownloadTimeout;
        }

        synchronized void setImageDownloadTimeout(int timeout) {
            imageDownloadTimeout = timeout;
        }

        synchronized void setTrackable(boolean trackable) {
            this.trackable = trackable;
        }

        synchronized int getInAppMessageRefetchInterval() {
            return inAppMessageRefetchInterval;
        }

        synchronized void setInAppMessageRefetchInterval(int interval) {
            inAppMessageRefetchInterval = interval;
        }

        synchronized boolean isInAppMessageRefetchable() {
            return inAppMessageRefetchable;
        }

        synchronized void setSettingsId(int id) {
            this.settingsId = id;
        }

        synchronized int getSettingsId() {
            return settingsId;
        }

        synchronized JSONObject getRemoteConfig() {
            return remoteConfigJson;
        }

        synchronized String getSessionId() {
            return sessionId;
        }

        synchronized MerchantInfo getMerchantInfo() {
            return merchantInfo;
        }

        synchronized long getServerTimeOffset() {
            return serverTimeOffset;
        }

        synchronized boolean isTrackable() {
            return trackable;
        }

        synchronized public boolean isAllowDataCompression() {
            return allowDataCompression;
        }

        static public class MerchantInfo {
            public String domain;
            public String merchantId;
        }
    }
    /**
     * Endpoints, basic-auth credentials and debug flags, set from the bundled asset by
     * loadConfigFromAssets. The field initial values are the defaults, which are also read back
     * through the untouched defaultUrls instance when a key is missing.
     */
    public final static class UrlConfig {
        // endpoints
        private String environment = "production";
        /**
         * A non-empty value makes fetchConfig read that asset instead of calling the network.
         */
        private String localConfigPath = "";
        private String insightConfUrl = "https://api.sdk-service.example/v1/insights/config";
        private String htmlMessageApiUrl = "https://api.sdk-service.example/v1/internal/native/message";
        private String htmlMessageForwarderApiUrl = "https://api.sdk-service.example/v1/internal/native/forwarder";
        private String inAppMessagesUrl = "https://api.sdk-service.example/v3/internal/in_app_messages";
        private String eventChunkUrl = "https://api.sdk-service.example/v2/internal/event-chunks";
        private String logUrl = "https://api.sdk-service.example/v2/internal/sdk/logs";
        private String crashReportUrl = "https://api.sdk-service.example/v2/internal/sdk/crash-logs";
        private String legacyClipUrl = "https://api.sdk-service.example/v2/internal/clips";
        private String newsFeedsUrl = "https://api.sdk-service.example/v1/newsfeeds";

        // authentication
        private String user = "";
        private String password = "";

        /**
         * Debug switches taken from the asset's flags section.
         */
        private boolean inAppArchivable = true;
        private boolean shouldCrashOnSoftAssertionFailed = false;
        private boolean showVerboseLog = false;

        synchronized String getCrashReportUrl() {
            return crashReportUrl;
        }

        synchronized void setCrashReportUrl(String crashReportUrl) {
            this.crashReportUrl = crashReportUrl;
        }

        synchronized void setInAppArchivable(boolean archivable) {
            inAppArchivable = archivable;
        }

        synchronized public String getEventChunkUrl() {
            return this.eventChunkUrl;
        }

        synchronized void setEventChunkUrl(String url) { this.eventChunkUrl = url; }

        synchronized void setShouldCrashOnSoftAssertionFailed(boolean shouldCrash) {
            shouldCrashOnSoftAssertionFailed = shouldCrash;
        }

        synchronized public String getHtmlMessageApiUrl() {
            return htmlMessageApiUrl;
        }

        synchronized void setHtmlMessageApiUrl(String url) {
            htmlMessageApiUrl = url;
        }

        synchronized void setShowVerboseLog(boolean show) {
            showVerboseLog = show;
        }

        synchronized public String getHtmlMessageForwarderApiUrl() {
            return htmlMessageForwarderApiUrl;
        }

        synchronized void setHtmlMessageForwarderApiUrl(String url) {
            htmlMessageForwarderApiUrl = url;
        }

        synchronized boolean isInAppArchivable() {
            return inAppArchivable;
        }

        synchronized void setLegacyClipUrl(String legacyClipUrl) {
            this.legacyClipUrl = legacyClipUrl;
        }

        synchronized String getLegacyClipUrl() {
            return legacyClipUrl;
        }

        synchronized void setLocalConfigPath(String localConfigPath) {
            this.localConfigPath = localConfigPath;
        }

        synchronized String getLocalConfigPath() {
            return localConfigPath;
        }

        synchronized void setLogUrl(String logUrl) {
            this.logUrl = logUrl;
        }

        synchronized String getLogUrl() {
            return logUrl;
        }

        synchronized void setInAppMessagesUrl(String messagesUrl) {
            this.inAppMessagesUrl = messagesUrl;
        }

        synchronized public String getInAppMessagesUrl() {
            return inAppMessagesUrl;
        }

        synchronized void setNewsFeedsUrl(String newsFeedsUrl) {
            this.newsFeedsUrl = newsFeedsUrl;
        }

        synchronized public String getNewsFeedsUrl() {
            return newsFeedsUrl;
        }

        synchronized void setPassword(String password) {
            this.password = password;
        }

        synchronized String getPassword() {
            return password;
        }

        synchronized void setInsightConfUrl(String url) {
            insightConfUrl = url;
        }

        synchronized String getInsightConfUrl() {
            return insightConfUrl;
        }

        synchronized void setEnvironment(String environment) {
            this.environment = environment;
        }

        synchronized void setUser(String user) {
            this.user = user;
        }

        synchronized boolean shouldCrashOnSoftAssertionFailed() {
            return shouldCrashOnSoftAssertionFailed;
        }

        synchronized boolean showVerboseLog() {
            return showVerboseLog;
        }

        synchronized String getEnvironment() {
            return environment;
        }

        synchronized String getUser() {
            return user;
        }
    }

    /**
     * Live settings that applyConfig overwrites on each successful fetch.
     */
    static ConfigSettings settings = new ConfigSettings();
    /**
     * Public and shared: other classes read endpoint URLs from this instance directly.
     */
    public static UrlConfig urls = new UrlConfig();
    static RemoteConfigHolder remoteConfig = new RemoteConfigHolder();

    /**
     * Cached identifiers, read and written through the synchronized static accessors below.
     */
    private static String token = "";
    private static String advertisingId = "";
    private static String userId = "";
    /**
     * Number of retries already scheduled in the current fetch cycle. retryConfig reads it to
     * choose the delay and to stop after three, and finishConfig resets it to 0.
     */
    private static int configRetryCount = 0;
    /**
     * Set in a finally block, so the body of loadConfigFromAssets runs at most once, even when the
     * asset is missing.
     */
    private static boolean configLoaded = false;

    /**
     * Never written in this class. applyConfig and loadConfigFromAssets only call their getters,
     * to obtain the initial field values as fallbacks for missing keys.
     */
    private final static ConfigSettings defaultSettings = new ConfigSettings();
    private final static UrlConfig defaultUrls = new UrlConfig();

    /**
     * Delay before the next attempt in milliseconds, keyed by how many retries came before: 0
     * gives 3 s, 1 gives 10 s and 2 gives 30 s.
     */
    private static long retryDelay(int retryCount) {
        switch(retryCount) {
            case 0: return 3000;
            case 1: return 10000;
            case 2: return 30000;
            default: return 60000;
        }
    }

    synchronized public static String getAdvertisingId() {
        return advertisingId;
    }

    synchronized static void setAdvertisingId(String advertisingId) {
        ConfigManager.advertisingId = advertisingId;
    }

    /**
     * Looks up the host app's versionName. A missing application and an unknown package both end
     * at ReproAssert.fail with a matching reason and an empty result.
     */
    static String getAppVersionName() {
        String failureReason;
        if (ReproUtils.getApplication() != null) {
            failureReason = "versionName was not found";
            try {
                PackageInfo packageInfo = ReproUtils.getApplication().getPackageManager().getPackageInfo(ReproUtils.getApplication().getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {}
        } else {
            failureReason = "Utils.getApplication() should not be null";
        }
        ReproAssert.fail(failureReason);
        return "";
    }

    /**
     * Runs one configuration attempt. With a local config path it works synchronously on the
     * caller's thread and never retries. Otherwise it hands the request to the Scheduler executor
     * and returns at once; the callback fires later from the HTTP callbacks or after retries.
     */
    static void fetchConfig(final ConfigCallback callback) {
        SdkLogger.logDebug("Start configuration (retry: " + configRetryCount + ")");

        if (!urls.getLocalConfigPath().isEmpty()) {
            try {
                JSONObject json = ReproUtils.readJson(ReproUtils.getApplication().getAssets().open(urls.getLocalConfigPath()));
                if (json != null) {
                    SdkLogger.logVerbose("Config: " + json.toString(4));
                }
                // Trackable only when the asset parsed into a valid config and that config sets
                // trackable to true. A null or invalid asset yields false through applyConfig.
                finishConfig(callback, applyConfig(json) && settings.isTrackable());
                return;
            } catch (final Exception e) {
                SdkLogger.logError(e.getLocalizedMessage());
                finishConfig(callback, false);
                return;
            }
        }

        // Everything below runs on an executor thread, so the parameters, including the lazily
        // loaded user ID, are gathered off the caller's thread.
        Scheduler.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The request body is built from an anonymous HashMap subclass whose initializer
                // block fills it.
                final JSONObject param = new JSONObject(new HashMap<String, Object>() { {
                    this.put("token", getToken());
                    this.put("os", "android");
                    this.put("sdk_version", "5.10.0");
                    this.put("idfv", DeviceIdProvider.getDeviceId());
                    this.put("device", deviceInfo);
                    this.put("os_version", osVersion);
                    this.put("locale", getLocale());
                    this.put("user_annotation", getUserId());
                    this.put("is_first_launch", ReproUtils.shouldTrackFirstLaunch());
            } } );

                try {
                    // toString(4) only pretty-prints for the verbose log. If it throws, this
                    // attempt returns before any request is sent.
                    SdkLogger.logVerbose("Parameters: " + param.toString(4));
                } catch (JSONException e1) {
                    SdkLogger.logError("Invalid parameters");
                    return;
                }

                // Posts with a basic-auth header built from the asset credentials; the callbacks
                // below decide between finishing and retrying.
                HttpConnection.post(ConfigManager.urls.getInsightConfUrl(), HttpConnection.basicAuthHeader(ConfigManager.urls.getUser(), ConfigManager.urls.getPassword()), param, new HttpConnection.ResponseCallback() {

                    // Only a throwable whose class is exactly IOException counts. Subclasses such
                    // as socket timeouts or unknown hosts fall through to the general branch.
                    private boolean isUnauthorized(Throwable e) {
                        return e != null && e.getClass() == IOException.class;
                    }

                    @Override
                    public void onFailure(int code, InputStream errStream, final Throwable e) {
                        if (isUnauthorized(e)) {
                            SdkLogger.logError("Config failed: Unauthorized token (" + e.getLocalizedMessage() + ")");
                        } else if (e != null) {
                            SdkLogger.logError("Config failed: " + e.getLocalizedMessage(), e);
                        } else {
                            SdkLogger.logError("Config failed: status: " + code + ", data: " + ReproUtils.readStream(errStream));
                        }

                        // Retries only when there is no error body and the error is not a bare
                        // IOException. A server error that carries a body, or an unauthorized
                        // token, ends the cycle with false. A failure with an IOException subclass
                        // and no body is scheduled again.
                        if (errStream == null && !isUnauthorized(e)) {
                            retryConfig(callback);
                        } else {
                            finishConfig(callback, false);
                        }
                    }

                    @Override
                    public void onSuccess(InputStream response) {
                        JSONObject res;
                        try {
                            // A body that is not a JSON object is treated as transient and
                            // retried.
                            res = new JSONObject(ReproUtils.readStream(response));
                            SdkLogger.logVerbose("Config response received.");
                        } catch (final JSONException e) {
                            SdkLogger.logError("Config: couldn't parse response as json", e);
                            retryConfig(callback);
                            return;
                        }

                        // applyConfig returns false for a reply without an insight object or one
                        // that throws while being applied, and that is retried. Otherwise the
                        // server's trackable flag decides the result.
                        if (applyConfig(res)) {
                            finishConfig(callback, settings.isTrackable());
                        } else {
                            retryConfig(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Invokes the callback first and only then resets the counter, so the next fetchConfig cycle
     * starts again at the 3 s delay.
     */
    private static void finishConfig(ConfigManager.ConfigCallback callback, boolean isTrackable) {
        callback.onComplete(isTrackable);
        configRetryCount = 0;
    }

    /**
     * A null ID is stored as an empty string, the same value loadPushRegistrationId returns when
     * nothing is stored. apply() writes to disk asynchronously.
     */
    synchronized static void savePushRegistrationId(String regId) {
        Context context = ReproUtils.getApplication();
        if (context == null) {
            ReproAssert.fail("Failed to set push registration ID: can't get context.");
            return;
        }

        if (regId == null) {
            regId = "";
        }

        SdkLogger.logDebug("Push Registration ID: " + regId);

        SharedPreferences prefs = context.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id", regId);
        editor.apply();
    }

    /**
     * Copies a config reply into settings. Missing insight keys take the default instance's values
     * rather than the previous fetch's, so each reply fully replaces the insight settings. It
     * returns false when the insight object is absent or anything throws, including a null config,
     * which makes callers retry or finish with false. An exception partway leaves the earlier
     * setters applied.
     */
    private static boolean applyConfig(JSONObject config) {
        SdkLogger.setConfig(config);
        try {
            JSONObject app = config.optJSONObject("insight");
            if (app == null) {
                ReproAssert.fail("Invalid configuration: insight is empty");
                return false;
            }

            // optJSONObject gives null for a missing key, so a reply without remote_config clears
            // any earlier remote config.
            settings.setRemoteConfig(config.optJSONObject("remote_config"));

            // insight value
            {
                ConfigSettings settings = ConfigManager.settings;
                ConfigSettings defaults = defaultSettings;
                settings.setAppId(app.optInt("app_id", defaults.getAppId()));
                settings.setTrackable(app.optBoolean("trackable", defaults.isTrackable()));
                settings.setImageDownloadTimeout(app.optInt("image_download_timeout", defaults.getImageDownloadTimeout()));
                settings.setDataUploadInterval(app.optInt("data_upload_interval", defaults.getDataUploadInterval()));
                settings.setSettingsId(app.optInt("id", defaults.getSettingsId()));
                settings.setInAppMessageRefetchable(app.optBoolean("in_app_message_refetchable", defaults.isInAppMessageRefetchable()));
                settings.setInAppMessageRefetchInterval(app.optInt("in_app_message_refetch_interval", defaults.getInAppMessageRefetchInterval()));
                settings.setAllowDataCompression(app.optBoolean("allow_data_compression", defaults.isAllowDataCompression()));
                // A missing or non-object merchant entry is replaced by an empty object, which
                // clears both merchant fields.
                settings.applyMerchantInfo(app.optJSONObject("silver_egg") == null ? new JSONObject() : app.optJSONObject("silver_egg"));
                // responded_at is in seconds and is scaled to milliseconds before the local time
                // is subtracted. With responded_at 1000 and a local clock of 998500 ms, the offset
                // is 1500. When the key is missing, the fallback is the local time truncated to
                // whole seconds, so the offset lands at about -999 to 0 rather than exactly 0.
                settings.setServerTimeOffset(config.optLong("responded_at", System.currentTimeMillis() / 1000L) * 1000L - System.currentTimeMillis());
            }

            return true;
        } catch (Exception e) {
            ReproAssert.fail("Invalid configuration", e);
            return false;
        }
    }

    static int getDataUploadInterval() {
        return settings.getDataUploadInterval();
    }

    /**
     * Schedules another fetchConfig on the executor while fewer than 3 retries have been made. The
     * delay is looked up before the counter is incremented. For a server that keeps failing, the
     * delays are 3 s, 10 s and 30 s, and the fourth failure finishes with false, four attempts in
     * all.
     */
    private static void retryConfig(final ConfigCallback callback) {
        if (ConfigManager.configRetryCount < 3) {
            Scheduler.getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    // The retry re-enters fetchConfig from the top, so it checks the local config
                    // path again and rebuilds the parameters.
                    fetchConfig(callback);
                }
            }, retryDelay(configRetryCount), TimeUnit.MILLISECONDS);
            ConfigManager.configRetryCount++;
        } else {
            SdkLogger.logError("Failed to retry configuration 3 times");
            finishConfig(callback, false);
        }
    }

    synchronized static void setToken(String token) {
        ConfigManager.token = token;
    }

    /**
     * Returns the application's configured locale, whose toString has the language_COUNTRY form
     * such as en_US.
     */
    static String getLocale() {
        if (ReproUtils.getApplication() == null) {
            ReproAssert.fail("Utils.getApplication() should not be null");
            return "";
        }

        Configuration config = ReproUtils.getApplication().getResources().getConfiguration();
        return config.locale.toString();
    }

    /**
     * Null or empty input is rejected with a warning and keeps the previous ID. The sanitized
     * value is cached and written with commit(), so it is on disk before the method returns.
     */
    synchronized static void setUserId(final String userId) {
        if (userId == null || userId.equals("")) {
            SdkLogger.logWarning("User ID cannot be null or empty");
            return;
        }

        final String sanitizedUserId = SessionProfile.sanitizeUserId(userId);
        
        SdkLogger.logInfo("Set user ID: " + sanitizedUserId);

        ConfigManager.userId = sanitizedUserId;
        SharedPreferences.Editor editor = ReproUtils.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE).edit();
        editor.putString("id", sanitizedUserId);
        editor.commit();
    }

    /**
     * Reads the same preferences file and key that savePushRegistrationId writes.
     */
    synchronized public static String loadPushRegistrationId() {
        Context context = ReproUtils.getApplication();
        if (context == null) {
            ReproAssert.fail("Failed to get push registration ID: can't get context.");
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE);
        return prefs.getString("id", "");
    }

    public static String getSessionId() {
        return settings.getSessionId();
    }

    static long getServerTimeOffset() {
        return settings.getServerTimeOffset();
    }

    synchronized public static String getToken() {
        return token;
    }

    synchronized static String getUserId() {
        // Loads the stored ID lazily on first use. While both the cache and the preferences are
        // empty, it rereads the preferences on every call.
        if (ConfigManager.userId.equals("")) {
            ConfigManager.userId = ReproUtils.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE).getString("id", "");
        }
        return ConfigManager.userId;
    }

    synchronized public static boolean isDataCompressionEnabled() {
        return settings.isAllowDataCompression();
    }

    /**
     * True when the package manager reports a non-empty installer package name; an install with no
     * recorded installer gives false.
     */
    static boolean isInstalledFromStore() {
        if (ReproUtils.getApplication() == null) {
            ReproAssert.fail("Utils.getApplication() should not be null");
            return false;
        }

        String installerPackageName = ReproUtils.getApplication().getPackageManager().getInstallerPackageName(ReproUtils.getApplication().getApplicationInfo().packageName);
        return installerPackageName != null && !installerPackageName.isEmpty();
    }

    /**
     * Reads the bundled config asset once. The top-level env key picks which environment object
     * supplies the server URLs and credentials, while flags sits at the top level. A missing key
     * keeps the default from defaultUrls, so {"env":"staging","staging":{"server":{"logURL":"X"}}}
     * changes only the environment name and the log URL. A missing asset throws IOException, which
     * is swallowed so every default stays in place.
     */
    static void loadConfigFromAssets() {
        if (configLoaded) {
            return;
        }

        try {
            JSONObject json = ReproUtils.readJson(ReproUtils.getApplication().getAssets().open("repro.config.json"));

            UrlConfig defaultEnv = defaultUrls;
            String env = json.optString("env", defaultEnv.getEnvironment());
            // Each missing or non-object section becomes an empty object, so the lookups below
            // fall back to defaults instead of failing.
            JSONObject flags = json.optJSONObject("flags") != null ? json.optJSONObject("flags") : new JSONObject();
            JSONObject envProps = json.optJSONObject(env) != null ? json.optJSONObject(env) : new JSONObject();
            JSONObject server = envProps.optJSONObject("server") != null ? envProps.optJSONObject("server") : new JSONObject();
            JSONObject aws = envProps.optJSONObject("aws") != null ? envProps.optJSONObject("aws") : new JSONObject();

            // This local shadows the static field; every setter below writes to the shared urls
            // instance.
            UrlConfig urls = ConfigManager.urls;
            urls.setEnvironment(env);
            urls.setInsightConfUrl(server.optString("insightConfURL", defaultEnv.getInsightConfUrl()));
            urls.setHtmlMessageApiUrl(server.optString("htmlMessageAPIURL", defaultEnv.getHtmlMessageApiUrl()));
            urls.setHtmlMessageForwarderApiUrl(server.optString("htmlMessageForwarderAPIURL", defaultEnv.getHtmlMessageForwarderApiUrl()));
            urls.setInAppMessagesUrl(server.optString("messageListAPIURL", defaultEnv.getInAppMessagesUrl()));
            urls.setEventChunkUrl(server.optString("eventChunkURL", defaultEnv.getEventChunkUrl()));
            urls.setLogUrl(server.optString("logURL", defaultEnv.getLogUrl()));
            urls.setCrashReportUrl(server.optString("crashReportURL", defaultEnv.getCrashReportUrl()));
            urls.setLegacyClipUrl(server.optString("legacyClipURL", defaultEnv.getLegacyClipUrl()));
            urls.setNewsFeedsUrl(server.optString("newsFeedsAPIURL", defaultEnv.getNewsFeedsUrl()));
            urls.setUser(envProps.optString("user", defaultEnv.getUser()));
            urls.setPassword(envProps.optString("password", defaultEnv.getPassword()));
            // A non-empty localConfig flag switches every later fetchConfig to the asset path.
            urls.setLocalConfigPath(flags.optString("localConfig", defaultEnv.getLocalConfigPath()));
            // Unlike its neighbours, this flag falls back to a literal true, the same value as the
            // field's initializer.
            urls.setInAppArchivable(flags.optBoolean("inAppArchivable", true));
            urls.setShouldCrashOnSoftAssertionFailed(flags.optBoolean("shouldCrashOnSoftAssertionFailed", defaultEnv.shouldCrashOnSoftAssertionFailed()));
            urls.setShowVerboseLog(flags.optBoolean("showVerboseLog", defaultEnv.showVerboseLog()));
        } catch (IOException ignored) {
        } finally {
            configLoaded = true;
        }
    }
}
