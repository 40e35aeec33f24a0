/*
 * Abstract base for a custom toolbar view that drives an app's web view. Navigation, reload and
 * URL loading go to the web view handed in by setWebView, and launch methods open platform
 * screens. Until a non-null web view is attached, the navigation methods do nothing or report
 * false. Most screen launchers also need the network check to pass. The two deposit launchers skip
 * both checks. Subclasses receive page-load events through the three abstract methods.
 */
package net.talveren.asdk.api.webviewapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.api.ui.NotificationBoard;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.core.webviewapp.WebViewAppUtil;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

public abstract class WebViewAppCustomBarBase extends RelativeLayout {
	/**
	 * Set only through setWebView. Null means no web view is attached, which turns most methods
	 * below into no-ops.
	 */
	private WebViewAppWebView mWebView;
	
	//////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////
	public WebViewAppCustomBarBase(Context context) {
		super(context);
	}
	public WebViewAppCustomBarBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WebViewAppCustomBarBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//////////////////////////////////////////////////
	// Method (public)
	//////////////////////////////////////////////////
	public boolean canGoBack() {
		// Gives false rather than throwing when no web view is attached; canGoForward follows the
		// same rule.
		return mWebView == null ? false : mWebView.canGoBack();
	}
	public boolean canGoForward() {
		return mWebView == null ? false : mWebView.canGoForward();
	}
	public int getBadgeValues() {
		// A static platform call, so the count does not depend on whether a web view is attached.
		return GreePlatform.getBadgeValues();
	}
	public boolean hasWebView() {
		return mWebView != null;
	}
	public void goBack() {
		if (mWebView != null) {
			mWebView.goBack();
		}
	}
	public void goForward() {
		if (mWebView != null) {
			mWebView.goForward();
		}
	}
	public void launchApplicationSetting() {
		// The screen opens only when a web view is attached and the network check passes. The
		// other dashboard launchers and the notification board launcher below use this same guard
		// with a different target.
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_APPLICATION_SETTING, null);
		}
	}
	public void launchCommunity() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_COMMUNITY, null);
		}
	}
	public void launchDeposit() {
		// Unlike the other launchers, this opens the deposit popup for the current app id without
		// checking for a web view or the network. launchDepositHistory behaves the same way.
		Deposit.launchDepositPopup(getContext(), Core.getAppId());
	}
	public void launchDepositHistory() {
		Deposit.launchDepositHistory(getContext(), Core.getAppId());
	}
	public void launchHelp() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_HELP, null);
		}
	}
	public void launchNotificationboard() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			NotificationBoard.launch(getContext());
		}
	}
	public void launchPaymentHistory() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_PAYMENT_HISTORY, null);
		}
	}
	public void launchPlatformMenu() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_PLATFORM_MENU, null);
		}
	}
	public void launchPolicy() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_POLICY, null);
		}
	}
	public void launchVersionInfo() {
		if (mWebView != null && WebViewAppUtil.isNetworkConnecting(getContext(), true)) {
			Dashboard.launch(getContext(), Dashboard.LAUNCH_TYPE_VERSION_INFO, null);
		}
	}
	public void loadUrl (String url) {
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}
	public void reload() {
		if (mWebView != null) {
			// Calls reloadIframe on the attached web view, not the plain WebView reload.
			mWebView.reloadIframe();
		}
	}
	public void setWebView(WebViewAppWebView webView) {
		// Accepts null, which detaches the web view and makes navigation and the guarded launchers
		// no-ops again.
		mWebView = webView;
	}

	//////////////////////////////////////////////////
	// Method (public abstract)
	//////////////////////////////////////////////////
	public abstract void onPageLoadFinished (String url);
	/**
	 * Hooks for page-start, page-finish and error events; this class itself never calls them.
	 */
	public abstract void onPageLoadStarted(String url);
	public abstract void onPageLoadError(int errorCode, String description, String failingUrl);

}
