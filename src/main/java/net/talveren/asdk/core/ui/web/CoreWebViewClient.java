package net.talveren.asdk.core.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.Url;

/**
 * WebViewClient of the platform's pages: shows the progress bar while a page loads and turns the
 * pages' links to the login page into a native login.
 */
public class CoreWebViewClient extends WebViewClient {
    private static final String PARAM_BACKTO = "backto";

    private ProgressBar mProgressBar;

    public CoreWebViewClient(Context context, ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    /**
     * A link to the login page starts the native normal login instead of loading it.
     *
     * @return true when the url was taken over
     */
    protected boolean autoLogin(WebView view, String url, Authorizer.AuthorizeListener listener) {
        // This is a prefix match, so the login URL with extra parameters is still caught. A null
        // URL is left to the WebView.
        if (url == null || !url.startsWith(Url.getIdLoginUrl())) {
            return false;
        }
        Injector.getInstance(IAuthorizer.class).authorize(view.getContext(), null, listener, null);
        return true;
    }

    /**
     * The page to come back to after a login started from url: its backto parameter, else the
     * page shown now.
     */
    protected String getBacktoUrl(WebView view, String url) {
        // url must not be null. Uri decodes the backto value, and a missing parameter gives null.
        String backto = Uri.parse(url).getQueryParameter(PARAM_BACKTO);
        return backto != null ? backto : view.getUrl();
    }

    /** Shows the progress bar while a command from the page runs. */
    public void fireWait() {
        // With no progress bar, showing and hiding it do nothing.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fireWait();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mProgressBar != null) {
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift on
            // each load.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
