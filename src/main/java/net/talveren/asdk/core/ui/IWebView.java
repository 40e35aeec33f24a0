package net.talveren.asdk.core.ui;

import android.webkit.WebView;

public interface IWebView {
    interface IEventListener {
        /** @return true when the login the page asked for has been taken over */
        boolean onLoginRequired(WebView view, String url);
    }
}
