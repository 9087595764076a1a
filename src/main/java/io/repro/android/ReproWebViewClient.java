package io.repro.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.tracking.WebViewStandardEventPropertiesConverter;

import org.json.JSONException;
import org.json.JSONObject;

final class ReproWebViewClient extends WebViewClient {

    /**
     * Compared with String.equals, so only the exact scheme string "repro" is treated as a bridge
     * call.
     */
    private static String SCHEME = "repro";

    /**
     * May be null, in which case each override falls back to the base WebViewClient implementation
     * instead of forwarding.
     */
    private final WebViewClient delegate;

    ReproWebViewClient(WebViewClient delegate) {
        this.delegate = delegate;
    }

    // Handles a call made by the page through a repro:// URL; the host names the SDK method.
    private void dispatchBridgeCall(WebView webView, String method, String data_) {
        // A single catch covers every failure on this path. That includes a JSONException from
        // malformed data or a missing required key, and a NullPointerException when the URL has no
        // host, since switching on a null String throws.
        try {
            switch (method) {
                case "track":
                    trackEvent(new JSONObject(data_));
                    break;
                case "trackViewContent":
                    trackViewContent(new JSONObject(data_));
                    break;
                case "trackSearch":
                    trackSearch(new JSONObject(data_));
                    break;
                case "trackAddToCart":
                    trackAddToCart(new JSONObject(data_));
                    break;
                case "trackAddToWishlist":
                    trackAddToWishlist(new JSONObject(data_));
                    break;
                case "trackInitiateCheckout":
                    trackInitiateCheckout(new JSONObject(data_));
                    break;
                case "trackAddPaymentInfo":
                    trackAddPaymentInfo(new JSONObject(data_));
                    break;
                case "trackPurchase":
                    trackPurchase(new JSONObject(data_));
                    break;
                case "trackShare":
                    trackShare(new JSONObject(data_));
                    break;
                case "trackLead":
                    trackLead(new JSONObject(data_));
                    break;
                case "trackCompleteRegistration":
                    trackCompleteRegistration(new JSONObject(data_));
                    break;
            }
        } catch (Exception e) {
            // When soft assertions are set to crash, this throws out of shouldOverrideUrlLoading
            // and into the WebView callback.
            ReproAssert.fail("Failed to call SDK method via WebView", e);
        }
    }

    /**
     * The name key is required, and getString throws if it is missing, which ends in the assertion
     * in dispatchBridgeCall. properties is optional: optJSONObject gives null when it is absent or
     * not an object, and null is passed on to the tracker.
     */
    private void trackEvent(JSONObject data) throws JSONException {
        // Opt-in is checked before any field is read, so nothing from the page reaches
        // EventTracker while the user is opted out.
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling track method via WebView: end user opted out.");
            return;
        }

        final String name = data.getString("name");
        final JSONObject properties = data.optJSONObject("properties");
        EventTracker.trackCustomEventWithJson(name, properties);
        SdkLogger.logInfo("WebView: track " + name + " with " + properties);
    }

    private boolean isReproScheme(Uri uri) {
        return SCHEME.equals(uri.getScheme());
    }

    /**
     * A missing properties key makes data.get throw JSONException, which escapes to
     * dispatchBridgeCall and becomes a soft assertion. A ConvertException is handled here instead:
     * it is logged as an error and the event is dropped.
     */
    private void trackAddPaymentInfo(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackAddPaymentInfo method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackAddPaymentInfo(
                    WebViewStandardEventPropertiesConverter.convertToAddPaymentInfoProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }

    }

    /**
     * contentId is read from the top level of the data object, while the remaining fields come
     * from its properties member.
     */
    private void trackAddToCart(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackAddToCart method via WebView: end user opted out.");
            return;
        }

        try {
            final String contentId = WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId");
            EventTracker.trackAddToCart(contentId,
                    WebViewStandardEventPropertiesConverter.convertToAddToCartProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Follows the same pattern as trackAddPaymentInfo, with only properties used.
     */
    private void trackAddToWishlist(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackAddToWishlist method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackAddToWishlist(
                    WebViewStandardEventPropertiesConverter.convertToAddToWishlistProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Needs only properties. A conversion failure drops the event with an error log.
     */
    private void trackCompleteRegistration(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackCompleteRegistration method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackCompleteRegistration(
                    WebViewStandardEventPropertiesConverter.convertToCompleteRegistrationProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Same shape as the other properties-only events. A missing properties key escapes as a
     * JSONException.
     */
    private void trackInitiateCheckout(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackInitiateCheckout method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackInitiateCheckout(
                    WebViewStandardEventPropertiesConverter.convertToInitiateCheckoutProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Converts properties and tracks the lead. ConvertException is logged, not rethrown.
     */
    private void trackLead(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackLead method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackLead(
                    WebViewStandardEventPropertiesConverter.convertToLeadProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * contentId sits at the top level, but value and currency are read from inside properties, and
     * the whole properties object is also converted. Example:
     * {"contentId":"c1","properties":{"value":1200,"currency":"JPY"}} yields trackPurchase("c1",
     * 1200.0, "JPY", converted properties).
     */
    private void trackPurchase(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackPurchase method via WebView: end user opted out.");
            return;
        }

        try {
            final String contentId = WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId");
            final double value = WebViewStandardEventPropertiesConverter.getDoubleProperty(data.get("properties"), "value");
            final String currency = WebViewStandardEventPropertiesConverter.getStringProperty(data.get("properties"), "currency");
            EventTracker.trackPurchase(contentId, value, currency,
                    WebViewStandardEventPropertiesConverter.convertToPurchaseProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Properties-only event. Its failure handling matches trackShare and trackLead.
     */
    private void trackSearch(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackSearch method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackSearch(
                    WebViewStandardEventPropertiesConverter.convertToSearchProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Converts properties for a share event. An opted-out user causes an early return before
     * parsing.
     */
    private void trackShare(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackShare method via WebView: end user opted out.");
            return;
        }

        try {
            EventTracker.trackShare(
                    WebViewStandardEventPropertiesConverter.convertToShareProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Like trackAddToCart, it takes contentId from the top level and everything else from
     * properties.
     */
    private void trackViewContent(JSONObject data) throws JSONException {
        if (!OptInManager.isOptedIn()) {
            SdkLogger.logVerbose("Ignore calling trackViewContent method via WebView: end user opted out.");
            return;
        }

        try {
            final String contentId = WebViewStandardEventPropertiesConverter.getStringProperty(data, "contentId");
            EventTracker.trackViewContent(contentId,
                    WebViewStandardEventPropertiesConverter.convertToViewContentProperties(data.get("properties")));
        } catch (WebViewStandardEventPropertiesConverter.ConvertException e) {
            SdkLogger.logError("Didn't track standard event: " + e.getMessage());
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    /**
     * Both onReceivedError overloads are forwarded, because the WebView chooses which one to call
     * and a delegate may implement either.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * The outcome of an SSL error is left entirely to the delegate or the base class; this wrapper
     * adds no handling of its own.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    /**
     * A null return from either path tells the WebView to load the resource itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, request);
        } else {
            return delegate.shouldInterceptRequest(view, request);
        }
    }

    /**
     * The String overload is the one older WebView versions call, so forwarding it keeps delegate
     * behaviour there too.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, url);
        } else {
            return delegate.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        } else {
            return delegate.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        final Uri url = request.getUrl();
        if (isReproScheme(url)) {
            dispatchBridgeCall(webView, url.getHost(), url.getQueryParameter("data"));
            return true;
        }
        if (delegate == null) {
            return super.shouldOverrideUrlLoading(webView, request);
        } else {
            return delegate.shouldOverrideUrlLoading(webView, request);
        }
    }

    /**
     * Parses the string first so the scheme check and dispatch match the WebResourceRequest
     * overload exactly.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        if (isReproScheme(uri)) {
            dispatchBridgeCall(webView, uri.getHost(), uri.getQueryParameter("data"));
            return true;
        }
        if (delegate == null) {
            return super.shouldOverrideUrlLoading(webView, url);
        } else {
            return delegate.shouldOverrideUrlLoading(webView, url);
        }
    }

}
