/*
 * Soft assertions log every failure but throw AssertionError only when the configuration asks for
 * a crash. Callers must therefore also handle the case where fail returns normally.
 */
package io.repro.android;

public class ReproAssert {

    public static void fail(String message) {
        SdkLogger.logAssert(message);
        if (ConfigManager.urls.shouldCrashOnSoftAssertionFailed()) {
            throw new AssertionError(message);
        }
    }

    public static void fail(String message, Throwable e) {
        SdkLogger.logAssert(message, e);
        if (ConfigManager.urls.shouldCrashOnSoftAssertionFailed()) {
            throw new AssertionError(message, e);
        }
    }

}
