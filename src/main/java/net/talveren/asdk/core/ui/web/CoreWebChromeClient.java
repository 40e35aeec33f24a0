/*
 * Shows a WebView's page-load progress in a ProgressBar, hiding the bar when progress reaches 100
 * and showing it otherwise.
 */
package net.talveren.asdk.core.ui.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class CoreWebChromeClient extends WebChromeClient {

    private static final int PROGRESS_MAX = 100;

    private ProgressBar mProgBar;

    public CoreWebChromeClient(ProgressBar progBar) {
        mProgBar = progBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mProgBar != null) {
            // A null bar is allowed; the bar becomes visible again whenever a new load reports
            // less than 100.
            mProgBar.setVisibility(newProgress == PROGRESS_MAX ? View.INVISIBLE : View.VISIBLE);
            mProgBar.setProgress(newProgress);
        }
    }
}
