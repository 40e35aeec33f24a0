/*
 * Chrome client that answers a page's request to open a new window. It builds a fresh WebView in
 * the activity, with scripted window opening and multiple windows enabled.
 */
package net.talveren.asdk.api.webviewapp;

import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.core.ui.web.CoreWebChromeClient;

public class WebViewAppWebChromeClient extends CoreWebChromeClient {
	private WebViewAppActivity mActivity = null;
	//////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////
	public WebViewAppWebChromeClient(WebViewAppActivity activity, ProgressBar progressBar) {
		super(progressBar);
		mActivity = activity;
	}

	//////////////////////////////////////////////////
	// Method (override)
	//////////////////////////////////////////////////
	@Override
	public boolean onCreateWindow(
			WebView view
			, boolean isDialog
			, boolean isUserGesture
			, Message resultMsg) {
		WebView newWebView = new WebView(mActivity);
		WebSettings settings = newWebView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		// The message carries the engine's WebViewTransport. Setting the new view and sending the
		// message completes window creation, and returning true marks the request as handled.
		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();

		return true;
	}

}
