/*
 * Chrome client that records the latest page-load percentage, so MainWebViewClient's poller can
 * read it through getProgress. It also mirrors the percentage onto an optional progress bar.
 */
package jp.co.norvitra.millionliveapk;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.api.webviewapp.WebViewAppWebChromeClient;

class ProgressWebChromeClient extends WebViewAppWebChromeClient{
	Activity activity = null;
	WebView webView = null;
	/**
	 * Stays 0 until the first callback, then keeps the last reported value until the next load
	 * reports; the poller treats 100 as finished.
	 */
	int progress = 0;
	ProgressBar progressBar = null;

	/**
	 * The progress bar given here goes only to the superclass; the field used in onProgressChanged
	 * stays null until setProgressBar is called.
	 */
	public ProgressWebChromeClient(WebViewAppActivity activity, ProgressBar progressBar) {
		super(activity, progressBar);
	}
	
	public int getProgress() {
		return this.progress;
	}
	
	public void setViews(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}
	
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);

		progress = newProgress;
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

}
