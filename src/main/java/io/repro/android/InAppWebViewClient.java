/*
 * Intercepts navigation inside an HTML in-app message WebView and routes it three ways. repro:
 * URLs become SDK actions. URLs matching the OpenUrlFilter pattern go to the app's callback, and
 * anything else is opened through an ACTION_VIEW intent via the CtaHandler. repro: calls carry the
 * action as the host and a JSON payload in the data query parameter. handleHostCall dispatches
 * them to close or CTA handling, and the tapped flag blocks further close or CTA actions once one
 * has succeeded.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import forwarder.ForwarderRequester;
import forwarder.PayloadValidator;
import model.Order;
import io.repro.android.message.CtaHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppWebViewClient extends WebViewClient {
    /**
     * Set from the handler's return value, so a false result leaves the buttons usable; any
     * exception resets it to false.
     */
    private boolean tapped = false;
    private final Order order;
    private final CtaHandler ctaHandler;
    private final String campaignId;

    public InAppWebViewClient(CtaHandler ctaHandler, Order order, String campaignId) {
        this.ctaHandler = ctaHandler;
        this.order = order;
        this.campaignId = campaignId;
    }

    /**
     * Both keys must hold strings; a missing one raises JSONException, which is reported through
     * ReproAssert instead of submitting.
     */
    private void trackSilverEgg(JSONObject data) {
        try {
            final String itemId = data.getString("silverEggProd");
            final String placement = data.getString("silverEggCref");
            ForwarderRequester.submit(order, itemId, placement, campaignId);
        } catch (JSONException e) {
            ReproAssert.fail("InAppWebTracker: Could not get silverEggProd or silverEggCref.", e);
        }
    }

    private boolean isReproScheme(Uri uri) {
        return "repro".equals(uri.getScheme());
    }

    private boolean isHtmlAction(String host) {
        return host.equals("closeDialog") || host.equals("clickCta");
    }

    /**
     * Silver Egg tracking runs first and independently of the CTA. ctaNumber 1 maps to index 0 and
     * 2 to index 1 for onCta. A missing number (default -1) or any other value, such as 3, closes
     * the message; for -1 the error is logged only when no Silver Egg recommendation is present.
     */
    private boolean handleCtaPayload(JSONObject data) {
        if (PayloadValidator.hasSilverEggRecommendation(data)) {
            if (PayloadValidator.isValidSilverEggPayload(data)) {
                trackSilverEgg(data);
            } else {
                SdkLogger.logError("HTML InApp: Received invalid parameters for Silver Egg recommendation. data=" + data.toString());
            }
        }

        final int number = data.optInt("ctaNumber", -1);
        if (number == -1) {
            if (!PayloadValidator.hasSilverEggRecommendation(data)) {
                SdkLogger.logError("HTML InApp: Received invalid CTA number. data=" + data.toString());
            }
            return ctaHandler.onClose();
        } else if (number == 1 || number == 2) {
            SdkLogger.logDebug("HTML InApp: CTA " + number + " button tapped.");
            return ctaHandler.onCta(number - 1);
        } else {
            SdkLogger.logError("HTML InApp: Received invalid CTA number. data=" + data.toString());
            return ctaHandler.onClose();
        }
    }

    /**
     * Only closeDialog and clickCta are guarded by tapped; other hosts are logged and ignored
     * without touching the flag. A data string that isn't valid JSON ends in the catch block.
     */
    void handleHostCall(String host, String data) {
        if (host == null) {
            SdkLogger.logVerbose("InAppWebTracker: Passed host was null.");
            return;
        }

        if (isHtmlAction(host) && tapped) {
            SdkLogger.logVerbose("InAppWebTracker: Already tapped html in app button.");
            return;
        }

        try {
            boolean tapResult;
            switch (host) {
                case "closeDialog":
                    SdkLogger.logDebug("HTML InApp: Close button tapped.");
                    tapResult = ctaHandler.onClose();
                    break;
                case "clickCta":
                    JSONObject json = new JSONObject(data);
                    tapResult =  handleCtaPayload(json);
                    break;
                default:
                    SdkLogger.logVerbose("InAppWebTracker: Passed host name is not supported one, host name: " + host);
                    return;
            }
            tapped = tapResult;
        } catch (Exception e) {
            ReproAssert.fail("Failed to call SDK method via WebView", e);
            tapped = false;
        }
    }

    /**
     * API 24+ variant with the same routing as the String overload. Returns true when the URL was
     * consumed; when no activity handles the intent, the default WebView handling decides.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (isReproScheme(uri)) {
            handleHostCall(uri.getHost(), uri.getQueryParameter("data"));
            return true;
        } else if (OpenUrlFilter.getInstance().matchesUrlPattern(uri.toString())) {
            Repro.OpenUrlCallback callback = OpenUrlFilter.getInstance().getOpenUrlCallback();
            if (callback != null) {
                callback.onOpened(uri);
            }
            return true;
        } else {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ctaHandler.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                // handled below
            }
        }

        return super.shouldOverrideUrlLoading(webView, request);
    }

    /**
     * Pre-API 24 variant, which parses the String URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        if (isReproScheme(uri)) {
            handleHostCall(uri.getHost(), uri.getQueryParameter("data"));
            return true;
        } else if (OpenUrlFilter.getInstance().matchesUrlPattern(url)) {
            Repro.OpenUrlCallback callback = OpenUrlFilter.getInstance().getOpenUrlCallback();
            if (callback != null) {
                callback.onOpened(uri);
            }
            return true;
        } else {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ctaHandler.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                // handled below
            }
        }

        return super.shouldOverrideUrlLoading(webView, url);
    }
}
