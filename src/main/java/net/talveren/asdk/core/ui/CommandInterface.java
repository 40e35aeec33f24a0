/*
 * Bridges a WebView page and native code in both directions. The page calls sendCommand with a
 * command name and JSON params; the params are parsed, and the command goes to each registered
 * listener, with four names routed to their own methods and all others to onCommand.
 * executeCallback goes the other way: it builds a javascript: URL that calls a page function with
 * a JSON result and loads it on the WebView's thread.
 */
package net.talveren.asdk.core.ui;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries commands from the page to the native listeners, and their results back to the page.
 * The page calls {@code GreeCommandInterface.sendCommand(command, jsonParams)}.
 */
public class CommandInterface {
    private static final String TAG = "CommandInterface";
    /**
     * The name under which this object is exposed to the page's JavaScript.
     */
    public static final String JS_NAME = "GreeCommandInterface";

    /**
     * Receives the page's commands; the four named ones have their own method, every other
     * command goes to onCommand.
     */
    public static class OnCommandListenerAdapter {
        public void onCommand(CommandInterface commandInterface, String command, JSONObject params) {
        }

        public void onLogout(CommandInterface commandInterface, JSONObject params) {
        }

        public void onNeedUpgrade(CommandInterface commandInterface, JSONObject params) {
        }

        public void onShowDepositProductDialog(CommandInterface commandInterface, JSONObject params) {
        }

        public void onConfirmDepositOrderSending(CommandInterface commandInterface, JSONObject params) {
        }
    }

    private final WebView mWebView;
    private final List<OnCommandListenerAdapter> mListeners = new ArrayList<OnCommandListenerAdapter>();

    public CommandInterface(WebView webView) {
        mWebView = webView;
    }

    public void addListener(OnCommandListenerAdapter listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /** Called by the page, off the UI thread. */
    @JavascriptInterface
    public void sendCommand(String command, String params) {
        JSONObject json;
        try {
            // Null or empty params become an empty object, so listeners never get null; malformed
            // JSON drops the command and calls no listener.
            json = params == null || params.length() == 0 ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return;
        }
        // Iterating over a copy means a listener that calls addListener during dispatch does not
        // cause a ConcurrentModificationException.
        for (OnCommandListenerAdapter listener : new ArrayList<OnCommandListenerAdapter>(mListeners)) {
            // Each listener gets exactly one call per command: "logout" goes to onLogout, and an
            // unlisted name such as "share" goes to onCommand with that name.
            if ("logout".equals(command)) {
                listener.onLogout(this, json);
            } else if ("need_upgrade".equals(command)) {
                listener.onNeedUpgrade(this, json);
            } else if ("show_deposit_product_dialog".equals(command)) {
                listener.onShowDepositProductDialog(this, json);
            } else if ("confirm_deposit_order_sending".equals(command)) {
                listener.onConfirmDepositOrderSending(this, json);
            } else {
                listener.onCommand(this, command, json);
            }
        }
    }

    /**
     * Calls the page's function named callback with result.
     */
    public void executeCallback(String callback, JSONObject result) {
        // A null or empty function name loads nothing.
        if (callback == null || callback.length() == 0) {
            return;
        }
        // For example, callback "done" with result {"ok":1} gives javascript:done({"ok":1}); a
        // null result passes {}.
        final String script = "javascript:" + callback + "(" + (result == null ? "{}" : result.toString()) + ");";
        // WebView calls must run on its UI thread; posting moves loadUrl there from any calling
        // thread, such as the JavaScript bridge thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(script);
            }
        });
    }
}
