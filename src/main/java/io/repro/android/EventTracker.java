/*
 * Builds, validates and records analytics events for the SDK: standard commerce events, custom
 * events, and internal lifecycle and messaging events. Entry points turn typed property objects,
 * maps or JSON into a property map and check it with EventValidator where required. Almost every
 * path then ends in recordEvent, which builds an EventModel.Event, logs it, stores it and hands it
 * to ActivityMediator. Where the event is stored depends on opt-in and on whether Session has a
 * session directory: events recorded before one exists wait in temporaryEvents until
 * flushTemporaryEvents writes them out, and moving to background discards whatever is still
 * waiting. recordEvent, trackEvent, flushTemporaryEvents and clearTemporaryEvents share the class
 * lock, so the buffer is never flushed or cleared partway through an append.
 */
package io.repro.android;

import android.content.Context;

import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.EventValidator;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import upload.EventChunkUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks Repro events.
 */
public final class EventTracker {

    /**
     * In-memory buffer for events recorded while Session has no session directory. recordEvent
     * appends to it, flushTemporaryEvents writes it out and empties it, and clearTemporaryEvents
     * empties it without writing.
     */
    static List<EventModel.Event> temporaryEvents = new ArrayList<>();

    /**
     * Builds the one-entry property map for move_to_foreground, holding whether notifications are
     * enabled for the application context. The double-brace form creates an anonymous HashMap
     * subclass and fills it in its initializer.
     */
    private static Map<String, Object> createPushStatusProperties() {
        final Context context = ReproUtils.getApplication();
        return new HashMap<String, Object>() {{
            put("push_enabled", PushNotificationTracker.areNotificationsEnabled(context));
        }};
    }

    /**
     * Returns a new map of the caller's extras minus any key that the properties class also
     * exposes as a standard property, and logs each dropped key. Example: with extras {"value": 5,
     * "color": "red"} and "value" among getStandardKeys(), the result is {"color": "red"}. Null
     * extras give an empty map, so the result is never null and can go straight to EventValidator
     * and recordEvent.
     */
    private static Map<String, Object> filterExtras(StandardEventProperties props) {
        List<String> standardKeys = Arrays.asList(props.getStandardKeys());
        Map<String, Object> extras = props.getExtras();
        Map<String, Object> filtered = new HashMap<>();
        if (extras == null)
            return filtered;
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            if (standardKeys.contains(entry.getKey())) {
                SdkLogger.logInfo("Ignore \"" + entry.getKey() + "\" key in extras property: " +
                                  "Use \"" + entry.getKey() + "\" property of \"" + props.getClass().getSimpleName() + "\".");
            } else {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * Converts a map to a JSONObject for logging, mapping null values to JSONObject.NULL so the
     * key still appears. A pair that put rejects, such as a non-finite double, is skipped by the
     * empty catch, so the result can have fewer keys than the map.
     */
    static JSONObject toJsonObject(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            try {
                json.put(entry.getKey(), value != null ? value : JSONObject.NULL);
            } catch (JSONException e) {
            }
        }
        return json;
    }

    /**
     * Shorthand for events with no extras and no explicit time; the timestamp becomes the moment
     * recordEvent runs.
     */
    private synchronized static void trackEvent(EventModel.EventTypes.Type type, String eventName, Map<String, Object> properties) {
        recordEvent(type, eventName, properties, null, null, null);
    }

    /**
     * Common sink for tracked events. It builds the event, replacing a null timestamp with the
     * current time and looking up a context by event name, logs it, then stores it according to
     * opt-in and session state. properties must be non-null because toJsonObject iterates it;
     * jsonExtras and extras may be null.
     */
    private synchronized static void recordEvent(EventModel.EventTypes.Type type, String eventName, Map<String, Object> properties, JSONObject jsonExtras, Map<String, Object> extras, Date timestamp) {
        EventModel.Event event = new EventModel.Event.Builder()
                .setName(eventName)
                .setType(type)
                .setProperties(properties)
                .setExtras(extras)
                .setJsonExtras(jsonExtras)
                .setTimestamp(timestamp == null ? new Date() : timestamp)
                .setContext(EventModel.EventContext.forName(eventName))
                .build();
        SdkLogger.logError(event.toJsonString());

        JSONObject propertiesJson = toJsonObject(properties);
        JSONObject extrasJson = extras != null ? toJsonObject(extras) : null;

        try{
            // Names carrying the reserved ___repro___ prefix are logged as "standard" and shown
            // without it, so "___repro___purchase" logs as "Track standard event name=purchase".
            // Internal events carry the same prefix and also log as standard. A JSONException from
            // the indented toString only loses this log line.
            SdkLogger.logDebug(
                new StringBuilder("Track ")
                .append(eventName.startsWith("___repro___") ? "standard" : "custom")
                .append(" event name=")
                .append(eventName.replaceFirst("^___repro___", "")) // Remove reserved prefix from event name
                .append(propertiesJson != null ? " properties=" + propertiesJson.toString(4) : "")
                .append(extrasJson != null ? " extras=" + extrasJson.toString(4) : "")
                .toString()
            );
        } catch (JSONException e) {
            // Failed to write pretty JSON; Do nothing.
        }
        // With a session directory, the event is written at once and the uploader is nudged.
        // Without one, it stays in memory until flushTemporaryEvents. An opted-out user's event is
        // kept for neither.
        if (!OptInManager.isOptedIn()) {
            // The event is not stored for upload, but it still reaches ActivityMediator below.
            SdkLogger.logVerbose("Didn't keep the event for upload: end user opted out.");
        } else if (Session.getSessionDir() != null) {
            // Writes the event into the current session directory, then restarts that directory's
            // uploader if it has stopped, so the new file gets sent.
            EventModel.EventStore.writeEvent(event, Session.getSessionDir());
            retryChunkUpload();
        } else {
            // Held until flushTemporaryEvents runs with a session directory, or lost if
            // clearTemporaryEvents runs first.
            temporaryEvents.add(event);
        }
        // Runs after all three branches, so ActivityMediator receives every recorded event,
        // whether or not the user has opted in.
        ActivityMediator.enqueueEvent(event);
    }

    // Standard events

    static void trackAddPaymentInfo(AddPaymentInfoProperties props) {
        // Every standard-event method below follows the same pattern. A null props becomes an
        // empty instance so the is...Set checks need no null guard; otherwise a clone is read.
        // Only fields marked set go into the map, so unset fields are absent rather than null. If
        // the validator rejects the event, only the error is logged and nothing is recorded.
        if (props == null) {
            props = new AddPaymentInfoProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___add_payment_info";

        Map<String, Object> properties = new HashMap<>();
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            properties.put("content_id", props.getContentId());
        }

        // Extras are filtered before validation, so a standard key passed in extras is dropped
        // with an info log rather than failing the event.
        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Reads the same fields as add_payment_info plus content_name, and registers no required
     * property names.
     */
    static void trackAddToWishlist(AddToWishlistProperties props) {
        if (props == null) {
            props = new AddToWishlistProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___add_to_wishlist";

        Map<String, Object> properties = new HashMap<>();
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            properties.put("content_id", props.getContentId());
        }

        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * The only standard event here that sends status; it reads no content_id or content_category.
     */
    static void trackCompleteRegistration(CompleteRegistrationProperties props) {
        if (props == null) {
            props = new CompleteRegistrationProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___complete_registration";

        Map<String, Object> properties = new HashMap<>();
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isStatusSet()) {
            properties.put("status", props.getStatus());
        }

        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Along with purchase, the only standard event here that carries num_items.
     */
    static void trackInitiateCheckout(InitiateCheckoutProperties props) {
        if (props == null) {
            props = new InitiateCheckoutProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___initiate_checkout";

        Map<String, Object> properties = new HashMap<>();
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            properties.put("content_id", props.getContentId());
        }
        if (props.isNumItemsSet()) {
            properties.put("num_items", props.getNumItems());
        }

        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Reads value, currency, content_name and content_category, with no content_id.
     */
    static void trackLead(LeadProperties props) {
        if (props == null) {
            props = new LeadProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___lead";

        Map<String, Object> properties = new HashMap<>();
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }

        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * search_string is read only by this event, and content_name is not read.
     */
    static void trackSearch(SearchProperties props) {
        if (props == null) {
            props = new SearchProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___search";

        Map<String, Object> properties = new HashMap<>();
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        if (props.isContentIdSet()) {
            properties.put("content_id", props.getContentId());
        }
        if (props.isSearchStringSet()) {
            properties.put("search_string", props.getSearchString());
        }

        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * The only standard event here without value or currency; service_name is read only here.
     */
    static void trackShare(ShareProperties props) {
        if (props == null) {
            props = new ShareProperties();
        } else {
            props = props.clone();
        }

        String eventName = "___repro___share";

        Map<String, Object> properties = new HashMap<>();
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentIdSet()) {
            properties.put("content_id", props.getContentId());
        }
        if (props.isServiceNameSet()) {
            properties.put("service_name", props.getServiceName());
        }

        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * content_id comes from its own argument rather than from props. A null or unset contentId
     * leaves the key out of the map, and content_id is then registered as required with the
     * validator.
     */
    static void trackAddToCart(StringProperty contentId, AddToCartProperties props) {
        if (props == null) {
            props = new AddToCartProperties();
        }else{
            props = props.clone();
        }
        String eventName = "___repro___add_to_cart";
        Map<String, Object> properties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            properties.put("content_id", contentId.getValue());
        }
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        // Must come before validateStandardEvent so that call checks for content_id.
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * content_id, value and currency come from separate arguments and are all registered as
     * required before validation. props supplies only content_name, content_category and
     * num_items.
     */
    static void trackPurchase(StringProperty contentId, DoubleProperty value, StringProperty currency, PurchaseProperties props) {
        if (props == null) {
            props = new PurchaseProperties();
        }else{
            props = props.clone();
        }
        String eventName = "___repro___purchase";
        Map<String, Object> properties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            properties.put("content_id", contentId.getValue());
        }
        if (value != null && value.isSet()) {
            properties.put("value", value.getValue());
        }
        if (currency != null && currency.isSet()) {
            properties.put("currency", currency.getValue());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        if (props.isNumItemsSet()) {
            properties.put("num_items", props.getNumItems());
        }
        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        validator.setRequiredPropertyName("content_id", "value", "currency");
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Same shape as trackAddToCart: content_id comes from its own argument and is required, and
     * the rest comes from props.
     */
    static void trackViewContent(StringProperty contentId, ViewContentProperties props) {
        if (props == null) {
            props = new ViewContentProperties();
        }else{
            props = props.clone();
        }
        String eventName = "___repro___view_content";
        Map<String, Object> properties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            properties.put("content_id", contentId.getValue());
        }
        if (props.isValueSet()) {
            properties.put("value", props.getValue());
        }
        if (props.isCurrencySet()) {
            properties.put("currency", props.getCurrency());
        }
        if (props.isContentNameSet()) {
            properties.put("content_name", props.getContentName());
        }
        if (props.isContentCategorySet()) {
            properties.put("content_category", props.getContentCategory());
        }
        Map<String, Object> extras = filterExtras(props);
        EventValidator validator = new EventValidator(eventName, properties, extras);
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            recordEvent(EventModel.EventTypes.Type.EventTypeStandard, eventName, properties, null, extras, null);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    // Custom events

    public static void trackCustomEvent(String eventName) {
        // TimeUtils.EventNames.format normalizes the name before validation, so the validator and
        // the stored event see the same formatted name. An empty map rather than null is passed so
        // recordEvent can convert it to JSON.
        String formatted = TimeUtils.EventNames.format(eventName, TimeUtils.EventNames.Kind.CustomEventName);
        EventValidator validator = new EventValidator(formatted, null, null);
        if (validator.validateCustomEvent()) {
            trackEvent(EventModel.EventTypes.Type.EventTypeCustom, formatted, Collections.<String, Object>emptyMap());
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    static void trackOpenPushNotification(final String repro, Date timestamp) {
        // Skips EventValidator and calls recordEvent directly so the caller's timestamp is kept; a
        // null timestamp becomes the current time there. A null repro is stored as a null property
        // value, which toJsonObject logs as JSONObject.NULL.
        final String eventName = "___repro___open_push_notification";
        Map<String, Object> properties = new HashMap<String, Object>() {{
            put("repro", repro);
        }};
        recordEvent(EventModel.EventTypes.Type.EventTypeInternalOpenPushNotification, eventName, properties, null, null, timestamp);
    }

    public static void trackCustomEventWithProperties(String eventName, Map<String, Object> properties) {
        // Null properties are validated as null but recorded as an empty map.
        String formatted = TimeUtils.EventNames.format(eventName, TimeUtils.EventNames.Kind.CustomEventName);
        EventValidator validator = new EventValidator(formatted, properties, null);
        if (validator.validateCustomEvent()) {
            trackEvent(EventModel.EventTypes.Type.EventTypeCustom, formatted, properties != null ? properties : Collections.<String, Object>emptyMap());
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    public static void trackCustomEventWithJson(String eventName, JSONObject props) {
        // Copies the top-level keys of the JSON into a map. Nested objects and arrays stay as
        // JSONObject and JSONArray values, and JSON nulls arrive as JSONObject.NULL. If get
        // throws, ReproAssert.fail is called, and the map then holds only the keys copied before
        // the failure.
        Map<String, Object> properties = new HashMap<>();
        if (props != null) {
            Iterator<String> keys = props.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, props.get(key));
                }
            } catch (JSONException e) {
                ReproAssert.fail("Invalid property", e);
            }
        }
        String formatted = TimeUtils.EventNames.format(eventName, TimeUtils.EventNames.Kind.CustomEventName);
        EventValidator validator = new EventValidator(formatted, properties, null);
        if (validator.validateCustomEvent()) {
            trackEvent(EventModel.EventTypes.Type.EventTypeCustom, formatted, properties);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    // Repro internal events

    public static void trackClickInAppMessageButton(Map<String, Object> properties, JSONObject jsonExtras) {
        // Recorded without validation. jsonExtras goes into the event as given, and properties
        // must be non-null for recordEvent's JSON logging.
        recordEvent(EventModel.EventTypes.Type.EventTypeInternalClickInAppMessageButton, "___repro___click_in_app_message_button", properties, jsonExtras, null, null);
    }

    static void trackSetUserProfile(Map<String, Object> properties, boolean overwrite) {
        // With overwrite, the event only goes to ActivityMediator. It is not logged, not stored
        // for upload and not checked against opt-in, and the builder gets no timestamp or context
        // here. Without overwrite, it takes the normal trackEvent path.
        if (overwrite) {
            ActivityMediator.enqueueEvent(new EventModel.Event.Builder()
                    .setType(EventModel.EventTypes.Type.EventTypeInternalSetUserProfile)
                    .setName("___repro___set_user_profile")
                    .setProperties(properties)
                    .build());
        } else {
            trackEvent(EventModel.EventTypes.Type.EventTypeInternalSetUserProfile, "___repro___set_user_profile", properties);
        }
    }

    public static void trackShowInAppMessage(JSONObject jsonExtras) {
        // Carries no properties; the message details travel only in jsonExtras.
        recordEvent(EventModel.EventTypes.Type.EventTypeInternalShowInAppMessage, "___repro___show_in_app_message", Collections.<String, Object>emptyMap(), jsonExtras, null, null);
    }

    // Internal methods

    /**
     * Clears locally stored events.
     */
    static synchronized void clearTemporaryEvents() {
        // Drops buffered events without writing them, under the same class lock as recordEvent and
        // flushTemporaryEvents.
        temporaryEvents.clear();
    }

    /**
     * Tracks an open_push_notification event with the current time as a timestamp.
     *
     * @see #trackOpenPushNotification(String, Date)
     */
    static void trackOpenPushNotificationNow(String repro) {
        // Passing null lets recordEvent substitute the current time.
        trackOpenPushNotification(repro, null);
    }

    /**
     * Tracks a get_remote_config event with the given parameters.
     */
    public static void trackGetRemoteConfig(Map<String, Object> reproParams) {
        String eventName = "___repro___get_remote_config";
        // Validated as a standard event under the get_remote_config name, but recorded with the
        // RemoteConfigActivated type.
        EventValidator validator = new EventValidator(eventName, reproParams, null);
        if (validator.validateStandardEvent()) {
            trackEvent(EventModel.EventTypes.Type.EventTypeInternalRemoteConfigActivated, eventName, reproParams);
        } else {
            SdkLogger.logError(validator.getErrorMessage());
        }
    }

    private static void retryChunkUpload() {
        // Restarts the chunk upload of the session directory if it is not running
        File lastSession = Session.getSessionDir();
        // With no session directory, or one no longer on disk, there is nothing to upload from.
        if (lastSession == null || !lastSession.exists()) {
            return;
        }
        // Uploaders are looked up by the directory's name. If none is registered, or it is still
        // running, nothing happens.
        EventChunkUploader uploader = ChunkUploaderRegistry.get(lastSession.getName());
        if (uploader != null && !uploader.isRunning()) {
            SdkLogger.logVerbose("EventChunkUploader: Restart event chunk upload. uploader session dir name: " + lastSession.getName());
            uploader.start();
        }
    }

    static void trackFirstLaunch() {
        String eventName = "___repro___first_launch";
        // Recorded with no properties; like every trackEvent call, it is buffered if no session
        // directory exists yet.
        trackEvent(EventModel.EventTypes.Type.EventTypeInternalFirstLaunch, eventName, Collections.<String, Object>emptyMap());
    }

    static void trackMoveToBackground() {
        String eventName = "___repro___move_to_background";
        trackEvent(EventModel.EventTypes.Type.EventTypeInternalMoveToBackground, eventName, Collections.<String, Object>emptyMap());
        // Clearing after tracking discards every still-buffered event, including this one when no
        // session directory exists.
        clearTemporaryEvents();
    }

    static void trackMoveToForeground() {
        String eventName = "___repro___move_to_foreground";
        // The event is recorded first, and the new random session id is set only after it.
        trackEvent(EventModel.EventTypes.Type.EventTypeInternalMoveToForeground, eventName, createPushStatusProperties());
        ConfigManager.settings.setSessionId(UUID.randomUUID().toString());
    }

    static synchronized void flushTemporaryEvents() {
        // Without a session directory, the buffer is left intact so a later call can write it.
        if (Session.getSessionDir() == null) {
            SdkLogger.logError("Cannot create files of temporary events without the current session directory.");
            return ;
        }
        // Writes events in the order they were recorded, then empties the buffer; the class lock
        // keeps recordEvent from appending during the loop.
        for (EventModel.Event event: temporaryEvents) {
            EventModel.EventStore.writeEvent(event, Session.getSessionDir());
        }
        clearTemporaryEvents();
    }
}
