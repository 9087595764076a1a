package io.repro.android.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.repro.android.ConfigManager;
import io.repro.android.EventTracker;
import io.repro.android.InAppWebViewClient;
import io.repro.android.SdkLogger;
import io.repro.android.UserProfileBuilder;
import model.Order;
import model.ServiceInfo;
import org.json.JSONArray;

/**
 * Keeps the session's in-app messages and shows one at a time in a dialog holding a WebView,
 * which loads the message's HTML from the base URL.
 */
public final class MessageManager {
    private static final MessageManager instance = new MessageManager();

    private final List<Message> messages = new ArrayList<>();
    private final Set<String> shownIds = new HashSet<>();
    private String baseUrl;
    private boolean enabled = true;
    private boolean loading = false;
    private Dialog dialog;

    public static MessageManager getInstance() {
        return instance;
    }

    /**
     * A refetched list replaces the session's list once that has finished loading. null, from a
     * failed fetch, keeps the list.
     */
    public synchronized void loadMessages(JSONArray list) {
        if (!loading && list != null) {
            setMessages(list);
        }
    }

    /**
     * Starts loading the list of a new session.
     */
    public synchronized void reset() {
        messages.clear();
        loading = true;
    }

    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Entries without an id are left out. null leaves no messages.
     */
    public synchronized void setMessages(JSONArray list) {
        messages.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            Message message = list.optJSONObject(i) != null ? new Message(list.optJSONObject(i)) : null;
            if (message != null && !message.getId().isEmpty()) {
                messages.add(message);
            }
        }
    }

    public synchronized void finishLoading() {
        loading = false;
    }

    /**
     * Closes the message on screen. Dialog.dismiss may be called from any thread.
     */
    public void stop() {
        final Dialog shown;
        synchronized (this) {
            shown = dialog;
            dialog = null;
        }
        if (shown != null) {
            shown.dismiss();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Forgets the session's messages and which of them were shown.
     */
    public synchronized void clear() {
        messages.clear();
        shownIds.clear();
    }

    public synchronized Message firstNotShown() {
        for (Message message : messages) {
            if (!shownIds.contains(message.getId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Marks the message shown and opens it on the activity's UI thread. The URL is the base URL
     * with the message id appended and the SDK token as the "token" query parameter.
     */
    public void showMessage(final Activity activity, final Message message) {
        final String url;
        synchronized (this) {
            if (message == null || !enabled || baseUrl == null) {
                SdkLogger.logVerbose("didn't show in-app message: no message, or messages are disabled");
                return;
            }
            shownIds.add(message.getId());
            url = Uri.parse(baseUrl).buildUpon()
                    .appendPath(message.getId())
                    .appendQueryParameter("token", ConfigManager.getToken())
                    .build().toString();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                open(activity, message, url);
            }
        });
    }

    /**
     * A Silver Egg payload of the page goes to the forwarder with the message id as the encoded
     * id and the variant group id as the campaign id.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void open(Activity activity, Message message, String url) {
        final Dialog shown = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InAppWebViewClient(new CtaHandler(activity, shown, message),
                new Order(message.getId(), new ServiceInfo("silver_egg")), message.getVariantGroupId()));
        webView.addJavascriptInterface(new UserProfileBuilder.ProfileBridge(null), "repro");
        shown.setContentView(webView);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                synchronized (MessageManager.this) {
                    if (dialog == shown) {
                        dialog = null;
                    }
                }
            }
        });
        stop();
        synchronized (this) {
            dialog = shown;
        }
        shown.show();
        webView.loadUrl(url);
        EventTracker.trackShowInAppMessage(message.toJson());
    }
}
