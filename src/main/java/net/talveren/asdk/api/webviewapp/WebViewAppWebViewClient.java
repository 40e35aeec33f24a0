/*
 * Web view client that adds auto-login and URL rewriting to the core client and forwards page
 * events to an optional listener. Each page start tries autoLogin until a URL override has
 * triggered it. An override that triggers login records the back-to URL, which AutoLoginListener
 * reports and clears. Other overrides go to urlLoadingImpl, which loads the iframe form of the URL
 * unless configuration turns inline frames off. A one-shot network-check flag lets the next
 * resource load show an error dialog.
 */
package net.talveren.asdk.api.webviewapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;

public class WebViewAppWebViewClient extends CoreWebViewClient {
	/**
	 * Protected and read directly by AutoLoginListener. It may stay null, so every use is
	 * null-checked.
	 */
	protected OnWebViewClientListener mListener = null;
	/**
	 * Bound to this instance, so login results flow back through this client's listener and
	 * mBackToUrl.
	 */
	private Authorizer.AuthorizeListener mAutoLoginListener = new AutoLoginListener(this);
	/**
	 * Set only when autoLogin returns true inside shouldOverrideUrlLoading. Once set,
	 * onPageStarted stops calling autoLogin.
	 */
	private boolean mAutoLoggedIn = false;
	private boolean mNetworkCheck = false;
	
	/**
	 * True disables the iframe rewrite in urlLoadingImpl.
	 */
	private boolean mIframeFlag = false;
	/**
	 * Package-private so AutoLoginListener can read and reset it; starts empty.
	 */
	String mBackToUrl = "";
	//////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////
	public WebViewAppWebViewClient(Context context, ProgressBar progressBar) {
		super(context, progressBar);
		// Boolean.valueOf ignores case and gives false for any other text. For example, "TRUE"
		// keeps the rewrite on, while "no" turns it off.
		final boolean enableInlineFrame = Boolean.valueOf(CoreData.get("enableInlineFrame", "true"));
		if (!enableInlineFrame) {
			mIframeFlag = true;
		}
	}
	//////////////////////////////////////////////////
	// Method (public)
	//////////////////////////////////////////////////
	public void setListener(OnWebViewClientListener listener) {
		mListener = listener;
	}
	public void setNetworkCheck(boolean networkCheck) {
		mNetworkCheck = networkCheck;
	}
	//////////////////////////////////////////////////
	// Inner class/Interface
	//////////////////////////////////////////////////
	public interface OnWebViewClientListener {
		public void onPageFinished(WebView view, String url);
		public void onPageStarted (WebView view, String url, Bitmap favicon);
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
		public void onLoginSuccess (String backTo);
		public void onLoginCancel ();
		public void onLoginError ();
	}
	//////////////////////////////////////////////////
	// Method (override)
	//////////////////////////////////////////////////
	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		// Below Jelly Bean the form is always resubmitted. On newer versions neither message is
		// sent here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			resend.sendToTarget();
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// The flag is cleared after this call whatever the outcome, so only the first resource
		// load after setNetworkCheck(true) is checked.
		if (mNetworkCheck) {
			// エラーダイアログ表示エリア
			if( AsyncErrorDialog.shouldShowErrorDialog( view.getContext() )) {
			  // The dialog also needs enableModelessAlert to read as true, which is the default.
			  // Otherwise loading continues without it.
			  if(Boolean.valueOf(CoreData.get("enableModelessAlert", "true"))) {
				  // エラー表示
					view.stopLoading();
	
					// エラーダイアログ
					Context context = view.getContext();
					AsyncErrorDialog dialog = new AsyncErrorDialog( context );
					dialog.show();
				  }
			}
		}
		setNetworkCheck(false);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mListener != null) {
			mListener.onPageFinished(view, url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The return value is ignored here; only shouldOverrideUrlLoading marks the login as done.
		if (!mAutoLoggedIn) {
			autoLogin(view, url, mAutoLoginListener);
		}
		if (mListener != null) {
			mListener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (mListener != null) {
			mListener.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	// リピートキーの場合は動作させない。
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		boolean override = true;
		// Repeats, meaning a count above zero, get true and never reach the base decision. A first
		// press with count 0 uses the base logic.
		if( event.getRepeatCount() <= 0 ) override = super.shouldOverrideKeyEvent(view, event);
		return override;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Final, so subclasses customise loading through urlLoadingImpl. It returns true when
		// auto-login took over, otherwise urlLoadingImpl's answer.
		boolean result = true;
		
		if (autoLogin(view, url, mAutoLoginListener)) {
			mAutoLoggedIn = true;
			// Saved for AutoLoginListener, which hands it to the listener on success.
			mBackToUrl = getBacktoUrl(view, url);
		} else {
			result = urlLoadingImpl(view, url);
		}
		return result;
	}
	//////////////////////////////////////////////////
	// Method (protected) for subclass
	//////////////////////////////////////////////////
	protected boolean urlLoadingImpl(WebView view, String url) {
		boolean result = false;
		// With inline frames on, a link is rewritten by getIframeUrl and loaded here, and true
		// stops the WebView from loading the original. With them off, false lets the WebView load
		// the URL itself.
		if (!mIframeFlag) {
			url = WebViewAppInfo.getIframeUrl(url);
			view.loadUrl(url);
			result = true;
		}
		return result;
	}
}
