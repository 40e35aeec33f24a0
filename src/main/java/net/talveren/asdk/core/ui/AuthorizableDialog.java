/*
 * Shows the dialog only after the subclass hook onShow has run, and first goes through an
 * authorization flow when the opt-out check passes and the authorizer holds no OAuth access token.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.Util;

public abstract class AuthorizableDialog extends WebViewPopupDialog {

	public AuthorizableDialog(Context context) {
		super(context);
	}

	protected abstract void onShow();
	
	protected abstract String getServiceCode();

	@Override
	public void show() {

		if (Util.canOptOutOfGREE() && !mAuthorizer.hasOAuthAccessToken()) {
			mAuthorizer.authorize(getContext(), getServiceCode(), new Authorizer.AuthorizeListener() {

					@Override
					public void onAuthorized() {
						// The dialog is shown on the UI thread, with onShow again going before the
						// superclass show, as in the direct path.
						Util.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onShow();
								AuthorizableDialog.super.show();
							}
						});
					}

					// On error or cancel nothing runs, so the dialog is never shown.
					@Override
					public void onError() {}

					@Override
					public void onCancel() {}
			}, null);
		} else {
			onShow();
			super.show();
		}

	}
}
