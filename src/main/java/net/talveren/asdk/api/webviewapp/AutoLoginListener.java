/*
 * Relays an automatic login's outcome to the web view client's listener, when one is set, and
 * passes the saved return URL on success.
 */
package net.talveren.asdk.api.webviewapp;

import net.talveren.asdk.api.auth.Authorizer;

/*package*/ class AutoLoginListener implements Authorizer.AuthorizeListener {
	final WebViewAppWebViewClient webViewClient;
	
	AutoLoginListener (WebViewAppWebViewClient webViewClient) {
		this.webViewClient = webViewClient;
	}
	
	@Override
	public void onAuthorized() {
		if (webViewClient.mListener != null) {
			webViewClient.mListener.onLoginSuccess(webViewClient.mBackToUrl);
		}
		// Cleared even when no listener is set, so a later success does not report this URL again.
		webViewClient.mBackToUrl = "";
	}

	@Override
	public void onCancel() {
		if (webViewClient.mListener != null) {
			webViewClient.mListener.onLoginCancel();
		}
	}

	@Override
	public void onError() {
		if (webViewClient.mListener != null) {
			webViewClient.mListener.onLoginError();
		}
	}
}
