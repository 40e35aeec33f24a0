/*
 * Shows a web page in a popup that asks the user to confirm an account migration, and runs the
 * migration from the URLs that page navigates to. The popup's WebView client catches custom-scheme
 * URLs. A migrate-account URL logs out and requests a lite-user entry URL, an access-token URL
 * exchanges tokens, and an ID-login URL starts normal authorization. Server redirects are routed
 * back through request, startAuthorization or retrieveAccessToken until the flow ends. Most
 * outcomes go through mResultListener, which closes the progress spinner and popup and then calls
 * the caller's MigrateListener. Popup open and close events are passed on to the Handler set with
 * setHandler.
 */
package net.talveren.asdk.api.auth.migration;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AppStart;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.RedirectHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;

public class MigrationConfirmDialog {
    /**
     * Event codes sent to mHandler; they share values with ConfirmPopupDialog's OPENED and CLOSED,
     * so popup events can be forwarded unchanged.
     */
    public static final int CLOSED = 2;

    public static final int OPENED = 1;

    private static final String SC_GET = "GET";

    private static final String SC_PARAM_CONTEXT = "&context=";

    private static final String SC_PARAM_TZ_OFFSET = "&tz_offset=";

    private static final String SC_PARAM_USERID = "&user_id=";

    private static final String SC_SELF = "self";

    private static final String SC_TARGET = "target";

    private static final String TAG = "MigrationConfirmDialog";

    /**
     * Stays null until show builds it, and is reset to null when a flow ends so the next show
     * builds a new popup.
     */
    ConfirmPopupDialog mDialog;

    /**
     * Optional receiver of popup events, as Message.what values; set through setHandler.
     */
    Handler mHandler;

    MigrateListener mListener;

    Authorizer.LogoutListener mLogoutListener;

    /**
     * Non-null only while a spinner is up; shouldOverrideUrlLoading reads its showing state as a
     * busy flag.
     */
    ProgressDialog mProgressDialog;

    /**
     * Written by ConfirmPopupDialog's constructor or by reloadWebView, and sent as the context
     * parameter in migrateAccount.
     */
    String mUserKey;

    Context mContext;

    IAuthorizer mAuthorizer;

    public MigrationConfirmDialog(Context context) {
        mContext = context;
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        // The field this assigns is declared further down; every path that ends with a RESULT
        // value reaches the caller through here.
        mResultListener = new OnResultListener() {

            @Override
            public void onResult(RESULT result) {
                // Spinner and popup are closed before any callback runs, so a listener that calls
                // show again gets a fresh popup.
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (result == OnResultListener.RESULT.ERROR) {
                    Util.notifyMigrationFailure();
                }

                if (mListener != null) {
                    switch (result) {
                    case SUCCEEDED:
                        mListener.onSuccess();
                        break;
                    case CANCELED:
                        mListener.onCancel();
                        break;
                    case ERROR:
                        mListener.onError();
                        break;
                    }
                }
            }

        };
    }

    /**
     * Can be called twice in a row; nulling the field lets shouldOverrideUrlLoading see the dialog
     * as idle again.
     */
    final void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Runs standard authorization behind a spinner, bypassing mResultListener, so an error here
     * does not trigger the migration-failure notification.
     */
    final void handleLogin(String url) {
        showProgress();
        Authorizer.AuthorizeListener listener = new Authorizer.AuthorizeListener() {

            @Override
            public void onAuthorized() {
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                if (mListener != null) {
                    mListener.onSuccess();
                }
            }

            // Cancel only hides the spinner and keeps the popup open, so the user can pick another
            // option.
            @Override
            public void onCancel() {
                dismissProgress();
            }

            @Override
            public void onError() {
                dismissProgress();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                if (mListener != null) {
                    mListener.onError();
                }
            }
        };

        mAuthorizer.authorize(mContext, null, listener, null, Authorizer.GRADE_NORMAL);
    }

    /**
     * The dismiss button is turned off so the popup cannot be closed mid-migration, and the
     * session is logged out before the lite-user entry request.
     */
    final void migrateAccount(String userId) {
        mDialog.switchDismissButton(false);
        showProgress();

        mAuthorizer.logout();
        // The parameters start with "&", so the base URL must already carry a query; for userId
        // "42" this appends "&context=<key>&user_id=42&tz_offset=<minutes>".
        StringBuilder url = new StringBuilder(Url.getEnterAsLiteUserWithoutUI());
        url.append(SC_PARAM_CONTEXT).append(mUserKey);
        url.append(SC_PARAM_USERID).append(userId);
        url.append(SC_PARAM_TZ_OFFSET).append(Util.timezoneOffsetMinutes());
        request(url.toString());
    }

    /**
     * Sends an unsigned asynchronous GET; RedirectHandler hands each redirect Location to the
     * listener below, which picks the next step.
     */
    final void request(String url) {
        OnResponseCallback<String> callback = new OnResponseCallback<String>() {

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String body) {
                GLog.e(TAG, "Response failure, code: " + statusCode + " with response: " + body);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                GLog.e(TAG, "Response success, code: " + statusCode + " with response: " + body);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }
        };

        RedirectHandler.OnRedirectListener listener = new RedirectHandler.OnRedirectListener() {

            @Override
            public void onRedirect(String location) {
                GLog.d(TAG, "redirect to : " + location);

                // Start-authorization and access-token schemes are checked first; any other
                // location is fetched again by recursion, so a chain of plain HTTP redirects is
                // followed until one of the two schemes appears.
                if (location.startsWith(Scheme.getStartAuthorizationScheme())) {
                    startAuthorization(location);
                } else if (location.startsWith(Scheme.getAccessTokenScheme())) {
                    retrieveAccessToken(location);
                } else {
                    request(location);
                }
            }
        };

        RedirectHandler<String> handler = new RedirectHandler<String>(callback, listener);
        StringConverter converter = new StringConverter();
        GreeRequest request = new GreeRequest(url, MethodHelper.parseString(SC_GET));
        request.oauth(Constants.OAUTH_TYPE._NONE).sync(false).request(converter, handler);
    }

    /**
     * Entry point used when the popup page itself navigates to an access-token URL instead of
     * reaching it by redirect.
     */
    final void retrieveMigratedAccessToken(String url) {
        mDialog.switchDismissButton(false);
        showProgress();
        retrieveAccessToken(url);
    }

    /**
     * Clearing FLAG_NOT_TOUCH_MODAL makes the spinner take all touches, and setCancelable(false)
     * blocks the back key, so the popup below cannot be used until dismissProgress.
     */
    private void showProgress() {
        mProgressDialog = new ProgressDialog(mContext);
        if (mProgressDialog != null) {
            mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            mProgressDialog.init(null, null, true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Exchanges the token carried in an access-token URL; a null location or a non-empty "denied"
     * query parameter ends the flow as ERROR without contacting the authorizer.
     */
    void retrieveAccessToken(String location) {
        if (location == null) {
            GLog.w(TAG, "Illegal scheme for get-accesstoken.");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
            return;
        }

        Uri uri = Uri.parse(location);

        String denied = uri.getQueryParameter("denied");
        if (!TextUtils.isEmpty(denied)) {
            GLog.d(TAG, "SSO is denied");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
            return;
        }

        mAuthorizer.retrieveAccessToken(null, location, new AuthorizerCore.OnOAuthResponseListener<Void>() {

            @Override
            public void onFailure(OAuthException exception) {
                GLog.e(TAG, "Failed to get access token");
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

            @Override
            public void onSuccess(Void response) {

                // After the token is stored, an app-start request is sent and user info is
                // refreshed synchronously on a worker thread, keeping the blocking call off the UI
                // thread.
                new AppStart().request();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new UserInfoUpdater(mContext).sync(true).request();

                        // Success is reported back on the UI thread and only after the user-info
                        // update returns, so listeners see refreshed user data.
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GLog.e(TAG, "Succeed to get access token");
                                // notifyAuthorized exists only on AuthorizerCore, so other
                                // IAuthorizer implementations skip the notification.
                                if (mAuthorizer instanceof AuthorizerCore) {
                                    ((AuthorizerCore) mAuthorizer).notifyAuthorized();
                                }
                                mResultListener.onResult(OnResultListener.RESULT.SUCCEEDED);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Messages carry OPENED or CLOSED from this class in what.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setLogoutListener(Authorizer.LogoutListener listener) {
        mLogoutListener = listener;
    }

    /**
     * show overwrites this value, so it only matters when set after show.
     */
    void setMigrateListener(MigrateListener listener) {
        mListener = listener;
    }

    /**
     * Uses mDialog without a null check, so show must have been called first.
     */
    public void setProportion(double widthProportion, double heightProportion) {
        mDialog.setProportion(widthProportion, heightProportion);
    }

    /**
     * Reuses a popup that is still open; otherwise it builds one and attaches a handler that turns
     * popup events into results.
     */
    public void show(MigrateListener listener) {
        mListener = listener;
        if (mDialog == null) {
            mDialog = new ConfirmPopupDialog(mContext);
            mDialog.setHandler(new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    int event = msg.what;
                    // The popup's CANCELED value 3 has no matching constant in this class, so it
                    // ends the flow as CANCELED and is forwarded as CLOSED.
                    if (event == ConfirmPopupDialog.CANCELED) {
                        mResultListener.onResult(OnResultListener.RESULT.CANCELED);
                        event = ConfirmPopupDialog.CLOSED;
                    }

                    if (mHandler != null) {
                        mHandler.sendMessage(Message.obtain(mHandler, event));
                    }
                }
            });
        }
        mDialog.show();
    }

    /**
     * Gets a request token as a lite user, then decides from the original location whether the
     * flow continues.
     */
    void startAuthorization(final String location) {
        if (location == null) {
            GLog.w(TAG, "Illegal scheme for start-authorization.");
            mResultListener.onResult(OnResultListener.RESULT.ERROR);
            return;
        }

        mAuthorizer.setIsLiteUser(true);
        // The String passed to onSuccess is used as a URL, either loaded in the popup or requested
        // directly.
        mAuthorizer.retrieveRequestToken(null, new AuthorizerCore.OnOAuthResponseListener<String>() {

            @Override
            public void onFailure(OAuthException exception) {
                OAuthUtil.handleException(exception, mContext, null, null, null);
                mResultListener.onResult(OnResultListener.RESULT.ERROR);
            }

            @Override
            public void onSuccess(String response) {
                Uri uri = Uri.parse(location);
                String target = uri.getQueryParameter(SC_TARGET);
                // Continues only for target=self or a reopen-scheme location; for example
                // "...?target=self" proceeds while "...?target=other" ends as ERROR.
                if (SC_SELF.equals(target) || location.startsWith(Scheme.getReopenScheme())) {
                    // In sandbox the spinner is hidden and the URL is shown in the popup for the
                    // user to handle; otherwise it is requested directly so its redirects drive
                    // the flow.
                    if (Url.isSandbox()) {
                        dismissProgress();
                        if (mDialog != null) {
                            mDialog.loadUrl(response);
                        }
                    } else {
                        request(response);
                    }
                } else {
                    mResultListener.onResult(OnResultListener.RESULT.ERROR);
                }
            }
        });
        mAuthorizer.setIsLiteUser(false);
    }

    OnResultListener mResultListener;

    /**
     * WebView popup that shows the migration form and sends its navigation and commands back into
     * the enclosing class.
     */
    protected class ConfirmPopupDialog extends WebViewPopupDialog {
        public static final int CANCELED = 3;

        public static final int CLOSED = 2;

        public static final int OPENED = 1;

        private static final String SC_USER_ID = "user_id";

        GreeWebView mWebView;

        String mUrl;

        PopupDialogWebViewClient mPopupDialogWebViewClient;

        /**
         * The user key is appended only when a device UUID is known; otherwise mUserKey stays null
         * and reloadWebView gets the UUID before loading.
         */
        public ConfirmPopupDialog(Context context) {
            super(context);
            mClassType = 108;
            mWebView = getWebView();
            mUrl = Url.getMigrationEnterFormUrl();
            if (DeviceInfo.getUuid() != null) {
                mUserKey = AuthorizeContext.getUserKey();
                mUrl = AuthorizeContext.appendQueryParameter(mUrl, mUserKey);
            }
        }

        @Override
        protected void createWebViewClient() {
            // Auto-login is turned off and onDialogClose does nothing, so the popup closes only
            // through the flows of this class.
            mPopupDialogWebViewClient = new PopupDialogWebViewClient(MigrationConfirmDialog.this.mContext) {

                @Override
                protected boolean autoLogin(WebView view, String url, Authorizer.AuthorizeListener listener) {
                    return false;
                }

                @Override
                protected void onDialogClose(String url) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Intercepted URLs return true so the WebView does not load them; while a
                    // spinner shows, every URL is swallowed so a second flow cannot start.
                    boolean shouldOverriding = true;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        GLog.d(TAG, "Can't process for this URL. Currently processing for others.");
                    } else if (url.startsWith(Scheme.getMigrateAccount())) {
                        Uri uri = Uri.parse(url);
                        String userId = uri.getQueryParameter(SC_USER_ID);
                        migrateAccount(userId);
                    } else if (url.startsWith(Scheme.getAccessTokenScheme())) {
                        retrieveMigratedAccessToken(url);
                    } else if (url.startsWith(Url.getIdLoginUrl() + "&ignore_sso=1")) {
                        handleLogin(url);
                    } else {
                        shouldOverriding = super.shouldOverrideUrlLoading(view, url);
                    }

                    return shouldOverriding;
                }

            };

        }

        @Override
        protected int getCancelEvent() {
            return CANCELED;
        }

        @Override
        protected int getClosedEvent() {
            return CLOSED;
        }

        @Override
        protected String getEndPoint() {
            return mUrl;
        }

        @Override
        protected CommandInterface.OnCommandListenerAdapter getOnCommandListener() {
            // Handles the page's logout command on the UI thread, using two listeners: one for the
            // logout itself and one for any login that follows.
            return new OnPopupCommandListener() {

                @Override
                public void onLogout(final CommandInterface commandInterface, final JSONObject params) {
                    Util.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Forwards the result of a later login straight to the migrate
                            // listener, without closing the popup or the spinner.
                            Authorizer.AuthorizeListener authorizeListener = new Authorizer.AuthorizeListener() {

                                @Override
                                public void onAuthorized() {
                                    if (mListener != null) {
                                        mListener.onSuccess();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (mListener != null) {
                                        mListener.onCancel();
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (mListener != null) {
                                        mListener.onError();
                                    }
                                }
                            };

                            Authorizer.LogoutListener listener = new Authorizer.LogoutListener() {

                                // A canceled logout leaves the popup open.
                                @Override
                                public void onCancel() {
                                    if (mLogoutListener != null) {
                                        mLogoutListener.onCancel();
                                    }
                                }

                                // A failed logout closes the popup and is reported to the caller
                                // as a canceled migration.
                                @Override
                                public void onError() {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                        mDialog = null;
                                    }
                                    if (mLogoutListener != null) {
                                        mLogoutListener.onError();
                                    }
                                    if (mListener != null) {
                                        mListener.onCancel();
                                    }
                                }

                                // A completed logout closes the popup but does not call the
                                // migrate listener; only the logout listener hears of it.
                                @Override
                                public void onLogout() {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                        mDialog = null;
                                    }
                                    if (mLogoutListener != null) {
                                        mLogoutListener.onLogout();
                                    }
                                }

                            };

                            mAuthorizer.logout(MigrationConfirmDialog.this.mContext, listener, authorizeListener, null);
                        }
                    });
                }
            };
        }

        @Override
        protected int getOpenedEvent() {
            return OPENED;
        }

        @Override
        protected PopupDialogWebViewClient getWebViewClient() {
            return mPopupDialogWebViewClient;
        }

        /**
         * Used by the sandbox path of startAuthorization to show the authorization page inside the
         * popup.
         */
        public void loadUrl(String url) {
            mWebView.loadUrl(url);
        }

        /**
         * Back first steps through web history; on the first page it cancels the flow, which also
         * dismisses the popup. Back is consumed in both cases.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    mResultListener.onResult(OnResultListener.RESULT.CANCELED);
                }
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
            return ret;
        }

        /**
         * Without a user key, fetches the device UUID first and then retries; once getUserKey
         * returns a non-null key, the retry takes the super branch.
         */
        @Override
        protected void reloadWebView() {
            if (mUserKey == null) {
                showProgress();
                DeviceInfo.updateUuid(new OnResponseCallback<String>() {

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String body) {
                        dismissProgress();
                        // Error code 0 shows the client's error page, and clearing history makes
                        // the next back press cancel rather than return to a stale page.
                        mPopupDialogWebViewClient.onReceivedError(mWebView, 0, null, null);
                        mWebView.clearHistory();
                    }

                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                        dismissProgress();
                        mUserKey = AuthorizeContext.getUserKey();
                        mUrl = AuthorizeContext.appendQueryParameter(mUrl, mUserKey);
                        ConfirmPopupDialog.this.reloadWebView();
                    }

                });
            } else {
                super.reloadWebView();
            }
        }
    }

    /**
     * Internal single point where flow outcomes are collected before they reach MigrateListener.
     */
    interface OnResultListener {
        enum RESULT {
            SUCCEEDED, CANCELED, ERROR
        }

        void onResult(RESULT result);
    }

    /**
     * Caller-facing result callbacks; which one fires depends on whether the flow ended through
     * mResultListener, handleLogin or the logout command.
     */
    public interface MigrateListener {
        void onCancel();

        void onError();

        void onSuccess();
    }
}
