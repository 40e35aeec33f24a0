/*
 * Web view client for the main page that hides the web view while a non-data page loads and shows
 * it once loading ends. onPageStarted registers the NativeInterface JavaScript bridge again and
 * sets the view's visibility. onPageFinished starts a ProgressPoller that checks the chrome
 * client's progress every 500 ms until it reaches 100, then shows the view and hides the progress
 * indicator. On a load error, ShowErrorViewRunnable shows the view at once. Some URL schemes and
 * prefixes are opened by external activities instead of in the view.
 */
package jp.co.norvitra.millionliveapk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.webviewapp.WebViewAppWebViewClient;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

class MainWebViewClient extends WebViewAppWebViewClient {
	/**
	 * Created on first use and reused, so each page start registers the same bridge object.
	 */
	NativeInterface nativeInterface = null;
	MainActivity activity = null;
	WebViewAppWebView webView = null;
	/**
	 * Non-null while a poll chain is pending; onPageFinished checks it so repeated finish events
	 * do not start a second chain.
	 */
	ProgressPoller reloadChecker = null;

	public MainWebViewClient(MainActivity activity, WebViewAppWebView webViewInObj, ProgressBar progressBar) {
		super(activity, progressBar);
		this.activity = activity;
		this.webView = webViewInObj;
	}

	private NativeInterface getNativeInterface() {
		if (nativeInterface == null) {
			nativeInterface = new NativeInterface();
		}
		return nativeInterface;
	}

	private class ProgressPoller implements Runnable {
		@Override
		public void run() {
			// Until progress reaches 100, the poller posts itself again every 500 ms; at 100 it
			// clears reloadChecker, which ends the chain.
			if (activity.chromeClient.getProgress() == 100) {
				webView.setVisibility(View.VISIBLE);
				MainActivity.hideProgress();
				reloadChecker = null;
			} else {
				if (reloadChecker != null) {
					activity.getHandler().postDelayed(reloadChecker, 500);
				}
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if (reloadChecker == null) {
			reloadChecker = new ProgressPoller();
			activity.getHandler().postDelayed(reloadChecker, 500);
		}

		activity.updateTopBar();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The bridge is removed and then added under the same name, so each new page gets it
		// registered once.
		view.removeJavascriptInterface("NativeInterface");
		view.addJavascriptInterface(getNativeInterface(), "NativeInterface");
		// data: URLs stay visible while they load; any other URL stays hidden until the poller or
		// an error handler shows it.
		if( url != null && url.startsWith("data:")) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);	
		}
		MainActivity.refreshWebView();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		activity.runOnUiThread(new ShowErrorViewRunnable(this, view));
	}


	@Override
	protected boolean urlLoadingImpl(WebView view, String url) {
		boolean ret = true;
		// URLs with these two prefixes open in an external activity; the method returns true, so
		// the web view does not load them.
		if (url.startsWith("http://line.me/") ||
			url.startsWith("market://") 	) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.getContext().startActivity(intent);
		} else if(url.startsWith("http://movie/")) {
			String urlPath = url.replace("http://movie/", "");
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setDataAndType( Uri.parse(urlPath), "video/*");
			view.getContext().startActivity(intent);
		}
		else
		{
		ret = super.urlLoadingImpl(view, url);
		}
		return ret;
	}
}
