/*
 * Holds a process-wide set of regular-expression URL filters, together with a callback and a
 * metadata Bundle used for opening URLs. Patterns arrive through addUrlPattern, either directly or
 * from a semicolon-separated manifest meta-data entry read by loadUrlPatternsFromManifest.
 * matchesUrlPattern reports whether a URL contains a match for any of them. The callback and
 * metadata are only stored and returned.
 */
package io.repro.android;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenUrlFilter {

    /**
     * Created by getInstance on its first call; later callers get the same instance and share its
     * patterns and callback.
     */
    private static OpenUrlFilter instance;
    private Bundle metadata;
    private Repro.OpenUrlCallback openUrlCallback;

    /**
     * A set, so adding the same pattern twice keeps one copy. Iteration order is not defined,
     * which affects only which pattern the match log names.
     */
    private final Set<String> urlPatterns = new HashSet<>();

    private OpenUrlFilter() { }

    public static OpenUrlFilter getInstance() {
        if (instance == null) {
            instance = new OpenUrlFilter();
        }
        return instance;
    }

    public void setMetadata(Bundle metadata) {
        this.metadata = metadata;
    }

    public void setOpenUrlCallback(Repro.OpenUrlCallback callback) {
        openUrlCallback = callback;
    }

    public void addUrlPattern(String pattern) {
        // Null and empty patterns are rejected with a debug log. Other strings are stored without
        // compiling, so a syntax error surfaces only in matchesUrlPattern as a
        // PatternSyntaxException.
        if (pattern == null || pattern.isEmpty()) {
            SdkLogger.logDebug("OpenUrlFilter cannot be null or empty");
            return;
        }
        SdkLogger.logInfo("URL pattern '" + pattern + "' is set in OpenUrlFilter.");
        urlPatterns.add(pattern);
    }

    public Bundle getMetadata() {
        return metadata;
    }

    public boolean matchesUrlPattern(String url) {
        if (url == null || url.isEmpty()) return false;
        // Each pattern is compiled on every call and tested with find, which matches anywhere in
        // the URL: the pattern "item/\d+" accepts "shop/item/7/detail". Use ^ and $ to require a
        // whole-URL match. Returns at the first hit, and an empty set gives false.
        for (String pattern : urlPatterns) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(url);
            if (m.find()) {
                SdkLogger.logDebug("The executed URL '" + url + "' matched the URL filter pattern '" + pattern + "'.");
                return true;
            }
        }
        SdkLogger.logDebug("The URL executed did not match the URL filter.");
        return false;
    }

    public Repro.OpenUrlCallback getOpenUrlCallback() {
        return openUrlCallback;
    }

    public void loadUrlPatternsFromManifest() {
        Bundle metaData = ReproUtils.getMetaData();

        // A null meta-data Bundle skips loading without a log.
        if (metaData != null) {
            String regExList = metaData.getString("io.repro.android.OpenUrlFilterRegExList");
            if (regExList == null) {
                SdkLogger.logDebug("OpenUrlFilter is not set in AndroidManifest. Skip loading.");
                return;
            }
            // Entries are separated by ";". An empty entry, such as the middle of "a;;b", is
            // dropped by addUrlPattern, and split already removes trailing empty entries.
            String[] patterns = regExList.split(";");
            for (String pattern : patterns) {
                addUrlPattern(pattern);
            }
        }
    }
}
