/*
 * Creates its WebView in onCreateView with JavaScript enabled and has DashboardActivity attach its
 * title and close bridge. It then loads the URL stored by newInstance. As a NotificationCallback
 * it loads a clicked notification's url in the same view.
 */
package net.talveren.asdk.core.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talveren.asdk.core.notifications.NotificationCallback;

import org.json.JSONObject;

/**
 * The dashboard's content: a WebView showing the platform page whose URL is in the arguments.
 */
public class DashboardContentFragment extends Fragment implements NotificationCallback {
    static final String ARG_URL = "url";

    private WebView mWebView;

    public static DashboardContentFragment newInstance(String url) {
        DashboardContentFragment fragment = new DashboardContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading inside this view rather than handing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        ((DashboardActivity) getActivity()).addBridge(mWebView);
        mWebView.loadUrl(getArguments().getString(ARG_URL));
        return mWebView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * A notification entry clicked in the popup: its page is shown here.
     */
    @Override
    public void onNotificationClick(JSONObject data) {
        String url = data.optString("url");
        // optString gives "" for a missing url, so a notification without one, or a click before
        // the view exists, does nothing.
        if (mWebView != null && url.length() > 0) {
            mWebView.loadUrl(url);
        }
    }
}
