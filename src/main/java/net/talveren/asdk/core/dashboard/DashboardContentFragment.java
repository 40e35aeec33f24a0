package net.talveren.asdk.core.dashboard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The dashboard's content: a WebView showing the platform page whose URL is in the arguments.
 */
public class DashboardContentFragment extends Fragment {
    static final String ARG_URL = "url";

    private WebView mWebView;
    private String mCurrentUrl;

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
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mCurrentUrl = url;
            }
        });
        if (getActivity() instanceof DashboardActivity) {
            ((DashboardActivity) getActivity()).addBridge(mWebView);
        }
        mCurrentUrl = getArguments().getString(ARG_URL);
        mWebView.loadUrl(mCurrentUrl);
        return mWebView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public String getCurrentUrl() {
        return mCurrentUrl;
    }
}
