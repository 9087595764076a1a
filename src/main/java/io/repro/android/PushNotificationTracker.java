/*
 * Records push-notification opens so that each notification ID yields one open event, and fetches
 * the device push token. When a session is ACTIVE, trackNotification sends the open event at once
 * and remembers the ID in the in-memory trackedIds list. Otherwise it saves the ID and tap date in
 * the default SharedPreferences. At the next session start, Session calls
 * restoreTrackedNotifications, which replays the saved entries with their saved dates and then
 * wipes them; Session empties trackedIds when it saves session info. fetchPushToken prefers
 * FirebaseMessaging, reached by reflection, falls back to FirebaseInstanceId, and reports the
 * token later through TokenCallback.
 */
package io.repro.android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This class tracks built-in push notification activities such as "tapping push notification".
 * <p>
 * This class calls internal methods like {@link EventTracker} to actually enqueue events.
 */
public final class PushNotificationTracker {

    // -------------------------------------------------------------------------
    // region Public APIs
    // -------------------------------------------------------------------------

    public static synchronized void trackNotification(Context context, String notificationId) {
        // A null context is reported through ReproAssert; nothing is sent or stored.
        if (context == null) {
            ReproAssert.fail("Failed to track notification: Context is null");
            return;
        }

        if (notificationId == null || notificationId.equals("")) {
            SdkLogger.logWarning("Notification ID cannot be null or empty");
            return;
        }

        // The saved list is checked as well as trackedIds, because an open that is saved but not
        // yet replayed is not in trackedIds.
        boolean isAlreadyTapped = TrackedNotificationStore.isOpenedNotification(context, notificationId);

        // Either source counts as a duplicate. For example, an ID tapped while INACTIVE is saved;
        // a second tap before the session starts finds it saved and is dropped, and a tap after
        // replay finds it in trackedIds.
        if (isAlreadyTapped || containsTrackedId(notificationId)) {
            return;
        }

        // Only ACTIVE sends the event now. INACTIVE, ACTIVATING and STOPPING all save the entry so
        // that restoreTrackedNotifications can replay it with the original tap time.
        if (Session.getState() == Session.SessionState.ACTIVE) {
            EventTracker.trackOpenPushNotificationNow(notificationId);
            addTrackedId(notificationId);
        } else {
            // The tap time is the local device time at this call, kept as a compact timestamp
            // string by the store.
            TrackedNotificationStore.saveOpenedNotification(
                    context, new TrackedNotification(notificationId, new Date()));
        }

    }

    // -------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // region Package Private APIs
    // -------------------------------------------------------------------------

    static synchronized void restoreTrackedNotifications() {
        // Uses the Application as the context, so this works without a caller-supplied Context;
        // without it, nothing is replayed or cleared.
        final Application app = ReproUtils.getApplication();
        if (app == null) {
            SdkLogger.logVerbose("PushNotification: failed to get context");
            return;
        }

        // loadOpenedNotifications already drops entries with an empty ID, an empty timestamp or an
        // unparsable date; the check below guards against null values as well.
        for (TrackedNotification entry : TrackedNotificationStore.loadOpenedNotifications(app)) {
            final String notificationId = entry.getNotificationId();
            final Date trackedAt = entry.getTrackedAt();
            if (notificationId == null || notificationId.isEmpty() ||
                    trackedAt == null) {
                SdkLogger.logVerbose("PushNotification: value is null or empty.");
                continue;
            }

            // The saved tap date is passed instead of the current time, so a replayed open keeps
            // the moment of the tap.
            EventTracker.trackOpenPushNotification(notificationId, trackedAt);
            // Adding the ID means a later tap on the same notification in this session is ignored,
            // even after the saved entries are wiped below.
            addTrackedId(notificationId);
        }

        // Runs after the loop and removes every saved entry, skipped ones included, and the count
        // key too; the next save then starts again at index 0.
        TrackedNotificationStore.clearOpenedKeys(app);
    }

    /**
     * The token comes asynchronously, and only on success. If neither library is present, or a
     * fetch fails, cb is never called.
     */
    static void fetchPushToken(final TokenCallback cb) {
        if (hasMessagingLibrary()) {
            SdkLogger.logDebug("FirebaseMessaging found");
            fetchFromMessaging(cb);
        } else if (hasInstanceIdLibrary()) {
            SdkLogger.logDebug("FirebaseInstanceId found");
            fetchFromInstanceId(cb);
        } else {
            SdkLogger.logWarning("FirebaseMessaging & FirebaseInstanceId libraries both not found");
        }
    }

    /**
     * Called when a session ends, so that IDs tracked in one session do not suppress opens in the
     * next. It takes the shared lock because this method is not synchronized on the class.
     */
    static void clearTrackedIds() {
        synchronized (lock) {
            trackedIds.clear();
        }
    }

    // -------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // region Private and Non-Lambda-Friendly APIs
    // -------------------------------------------------------------------------

    static boolean areNotificationsEnabled(Context context) {
        // Asks the system NotificationManager whether notifications are enabled for this app;
        // Session uses the result as "push_enabled".
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Try to fetch the push token from Firebase Messaging via reflection.
     */
    private static void fetchFromMessaging(final TokenCallback cb) {
        // Reflection avoids a compile-time link to FirebaseMessaging. The class is looked up by
        // name, getToken is invoked on the singleton, and the Task it returns is kept for the
        // listener below.
        Task<String> messagingTask;
        try {
            Class<?> messagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Method getInstance = messagingClass.getMethod("getInstance");
            Method getToken = messagingClass.getMethod("getToken");

            Object messagingInstance = getInstance.invoke(null);
            if (messagingInstance == null) {
                SdkLogger.logWarning("FirebaseMessaging.getInstance() was null when accessing via reflection.");
                return;
            }

            Object tokenTaskObj = getToken.invoke(messagingInstance);
            // The instanceof check runs before the unchecked cast, so a non-Task result is logged
            // instead of throwing ClassCastException.
            if (!(tokenTaskObj instanceof Task)) {
                SdkLogger.logWarning(
                        "FirebaseMessaging.getInstance().getToken() was not Task<String> when accessing via reflection.");
                return;
            }

            messagingTask = (Task<String>) tokenTaskObj;
        } catch (ClassNotFoundException e) {
            SdkLogger.logWarning("com.google.firebase.messaging.FirebaseMessaging not found at runtime");
            return;
        } catch (NoSuchMethodException e) {
            SdkLogger.logWarning("Method not found on FirebaseMessaging reflection: " + e);
            return;
        } catch (IllegalAccessException e) {
            SdkLogger.logWarning("IllegalAccessException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (IllegalArgumentException e) {
            SdkLogger.logWarning("IllegalArgumentException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (InvocationTargetException e) {
            SdkLogger.logWarning("InvocationTargetException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (Throwable e) {
            // The final Throwable catch means no failure in the reflective lookup or call reaches
            // the caller. Every catch path logs a warning and returns without calling cb.
            SdkLogger.logWarning("Throwable catched while accessing FirebaseMessaging via reflection: " + e);
            return;
        }

        // The listener runs when the token task completes, and cb gets only a successful, non-null
        // String result.
        messagingTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    SdkLogger.logError("FirebaseMessaging.getInstance().getToken() task failed: " +
                            task.getException());
                    return;
                }

                final String result = task.getResult();
                // isInstance returns false for null, so a null result is also rejected here.
                if (!String.class.isInstance(result)) {
                    SdkLogger.logError("FirebaseMessaging.getInstance().getToken() result is null or " +
                            "not a string type");
                    return;
                }

                SdkLogger.logVerbose("Successfully acquired push token with FirebaseMessaging " +
                        "reflection method");
                cb.onToken(result);
            }
        });
    }

    /**
     * Uses the linked FirebaseInstanceId API directly. A NoSuchMethodError is caught when the
     * library present at runtime has no getInstanceId.
     */
    private static void fetchFromInstanceId(final TokenCallback cb) {
        Task<InstanceIdResult> task;
        try {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            if (instance == null) {
                SdkLogger.logWarning("FirebaseInstanceId Instance is null.");
                return;
            }
            task = instance.getInstanceId();
        } catch (NoSuchMethodError e) {
            SdkLogger.logWarning("Method getInstanceId() not found. Using older versions of 'FirebaseInstanceId'?");
            return;
        }
        task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure the exception is logged and cb is not called.
                if (!task.isSuccessful()) {
                    SdkLogger.logError("getInstanceId failed", task.getException());
                    return;
                }
                InstanceIdResult result = task.getResult();
                if (result == null) {
                    SdkLogger.logError("InstanceIdResult is null");
                    return;
                }
                String token = result.getToken();
                SdkLogger.logVerbose("Successfully acquired push token with FirebaseInstanceId library link legacy method");
                cb.onToken(token);
            }
        });
    }

    // -------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------

    static final Object lock = new Object();

    /**
     * Notification IDs already tracked in the current session, used to avoid duplicate events.
     */
    static ArrayList<String> trackedIds = new ArrayList<>();

    private static boolean containsTrackedId(String id) {
        // Every read and write of trackedIds goes through the shared lock, so these helpers stay
        // consistent with clearTrackedIds.
        synchronized (lock) {
            return trackedIds.contains(id);
        }
    }

    private static void addTrackedId(String id) {
        synchronized (lock) {
            trackedIds.add(id);
        }
    }

    /**
     * Only checks that the class can be loaded; fetchFromInstanceId then calls it directly.
     */
    private static boolean hasInstanceIdLibrary() {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasMessagingLibrary() {
        // Checks that FirebaseMessaging is present and provides "getToken".
        try {
            // Any Throwable, such as a missing class or a missing getToken method, makes this
            // return false, so fetchPushToken falls back to FirebaseInstanceId.
            Class<?> clazz = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Method getToken = clazz.getMethod("getToken");
            return getToken != null;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Implementations are called from the Task completion listener, not from fetchPushToken
     * itself.
     */
    static interface TokenCallback {
        void onToken(String token);
    }

    static {
        // Runs once, when the class is initialised. It removes entries saved under the older key
        // base so they are never replayed; any failure is swallowed by clearLegacyOpenedKeys.
        TrackedNotificationStore.clearLegacyOpenedKeys();
    }

    /**
     * Immutable pair of a notification ID and the date it was tapped.
     */
    private static final class TrackedNotification {
        private final String notificationId;
        private final Date trackedAt;

        TrackedNotification(String notificationId, Date trackedAt) {
            this.notificationId = notificationId;
            this.trackedAt = trackedAt;
        }

        String getNotificationId() {
            return notificationId;
        }

        Date getTrackedAt() {
            return trackedAt;
        }
    }

    /**
     * Stores a list in SharedPreferences as one count key plus indexed keys. For example, two
     * entries under base B give "B.count"=2, "B[0].id", "B[0].tracked_at", "B[1].id" and
     * "B[1].tracked_at".
     */
    private static class TrackedNotificationStore {
        private static final String CURRENT_KEY_BASE = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE_V2";
        private static final String LEGACY_KEY_BASE = "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE";

        private static String countKey(String keyBase) {
            // Locale.US keeps the %d index in ASCII digits whatever the device locale, so the key
            // names stay the same across locales.
            return String.format(Locale.US, "%s.count", keyBase);
        }

        private static String idKey(String keyBase, int index) {
            return String.format(Locale.US, "%s[%d].id", keyBase, index);
        }

        private static String trackedAtKey(String keyBase, int index) {
            return String.format(Locale.US, "%s[%d].tracked_at", keyBase, index);
        }

        static void clearLegacyOpenedKeys() {
            try {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ReproUtils.getApplication());
                final SharedPreferences.Editor edit = pref.edit();
                // A missing count reads as 0, so the loop removes nothing and only the absent
                // count key is removed.
                final int count = pref.getInt(countKey(LEGACY_KEY_BASE), 0);
                for (int i = 0; i < count; i++) {
                    edit.remove(idKey(LEGACY_KEY_BASE, i));
                    edit.remove(trackedAtKey(LEGACY_KEY_BASE, i));
                }
                edit.remove(countKey(LEGACY_KEY_BASE));
                // apply writes asynchronously, while the methods for the current key base use
                // commit, which writes before returning.
                edit.apply();
            } catch (Exception ignored) {
            }
        }

        static synchronized void clearOpenedKeys(Context context) {
            try {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor edit = pref.edit();
                final int count = pref.getInt(countKey(CURRENT_KEY_BASE), 0);
                for (int i = 0; i < count; i++) {
                    edit.remove(idKey(CURRENT_KEY_BASE, i));
                    edit.remove(trackedAtKey(CURRENT_KEY_BASE, i));
                }
                edit.remove(countKey(CURRENT_KEY_BASE));
                // commit writes before returning, so a save made right after sees no count and
                // starts at index 0.
                edit.commit();
            } catch (Exception ignored) {
            }
        }

        static synchronized void saveOpenedNotification(Context context, TrackedNotification entry) {
            try {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor edit = pref.edit();
                final int count = pref.getInt(countKey(CURRENT_KEY_BASE), 0);
                // Appends at index count and then bumps the count. For example, with count 2 it
                // writes "[2].id" and "[2].tracked_at" and stores count 3. No duplicate check is
                // made here; trackNotification makes it first.
                edit.putInt(countKey(CURRENT_KEY_BASE), count + 1);
                edit.putString(idKey(CURRENT_KEY_BASE, count), entry.getNotificationId());
                edit.putString(trackedAtKey(CURRENT_KEY_BASE, count),
                        ReproUtils.formatCompactTimestamp(entry.getTrackedAt()));
                edit.commit();
            } catch (Exception ignored) {
            }
        }

        /**
         * A linear scan over all saved entries. Any exception, including one from a null
         * notificationId, results in false.
         */
        static synchronized boolean isOpenedNotification(Context context, String notificationId) {
            try {
                for (TrackedNotification entry : loadOpenedNotifications(context)) {
                    if (notificationId.equals(entry.getNotificationId())) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }

            return false;
        }

        /**
         * Returns an empty list when nothing is saved or the preferences cannot be read. If an
         * exception occurs mid-loop, the entries collected so far are kept.
         */
        static synchronized ArrayList<TrackedNotification> loadOpenedNotifications(Context context) {
            ArrayList<TrackedNotification> tapped = new ArrayList<>();

            try {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                final int count = pref.getInt(countKey(CURRENT_KEY_BASE), 0);
                for (int i = 0; i < count; i++) {
                    // Missing keys read as "", so a half-written entry falls into the skip below.
                    final String notificationId = pref.getString(idKey(CURRENT_KEY_BASE, i), "");
                    final String trackedAtValue = pref.getString(trackedAtKey(CURRENT_KEY_BASE, i), "");

                    if (notificationId.isEmpty() || trackedAtValue.isEmpty()) {
                        // Incomplete entries are skipped.
                        continue;
                    }

                    // A null parse result means the entry is left out.
                    final Date trackedAt = ReproUtils.parseCompactDate(trackedAtValue);
                    if (trackedAt != null) {
                        tapped.add(new TrackedNotification(notificationId, trackedAt));
                    }
                    // Entries with unparsable dates are skipped.
                }
            } catch (Exception ignored) {
            }

            return tapped;
        }
    }
}
