/*
 * Drives the login and holds its OAuth state. authorize picks a path; the OAuth calls and the user
 * fetch run on threads of their own and post their results to the UI thread through mUiHandler. A
 * request token comes first, because retrieveRequestToken leaves mConsumer and mProvider for
 * retrieveAccessToken to exchange; finishLogin then starts the app and fetches the user. The
 * running authorize's listeners sit in fields and takeListener hands them out once. Signing reads
 * the token from OAuthStorage on every call, so it uses whatever the last login stored.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.RedirectHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The platform login through OAuth 1.0a (signpost), with the consumer key and secret of the
 * settings. A lite user is entered without UI: the lite-user entry redirects to the
 * start-authorization scheme, the request token's authorize page redirects to the access-token
 * scheme. A normal user logs in on the authorize page shown in a popup WebView, which ends at the
 * access-token scheme too. The access token, its secret and the user id are kept in OAuthStorage.
 */
public class AuthorizerCore implements IAuthorizer {
    private static final String TAG = "AuthorizerCore";

    public interface OnOAuthResponseListener<T> {
        void onSuccess(T response);

        void onFailure(OAuthException exception);
    }

    /**
     * Bound to the main looper, so results posted from the worker threads reach listeners on the
     * UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by a successful retrieveRequestToken and read by retrieveAccessToken; null before
     * any request token and after logout.
     */
    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
    /**
     * Read only when retrieveRequestToken builds its URL, which gets lite=1 while this is true.
     */
    private boolean mIsLiteUser;
    /**
     * True only after a token was issued or confirmed in this process; a stored token alone does
     * not set it, so isAuthorized is false after a restart until authorize confirms the token.
     */
    private boolean mAuthorized;
    /**
     * Listeners of the running authorize; takeListener clears both when one outcome is reported.
     */
    private Authorizer.AuthorizeListener mListener;
    private Authorizer.UpdatedLocalUserListener mUpdatedListener;

    /**
     * A new view on the same preferences on each call, so every read sees the latest commit.
     */
    private static OAuthStorage storage() {
        return new OAuthStorage(Core.getInstance().getContext());
    }

    /** The device's user key, made first when the device has no id yet. */
    private static String userKey() {
        DeviceInfo.updateUuid(null);
        return AuthorizeContext.getUserKey();
    }

    private static OAuthConsumer newConsumer() {
        return new CommonsHttpOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
    }

    @Override
    public boolean isAuthorized() {
        return mAuthorized && hasOAuthAccessToken();
    }

    @Override
    public boolean hasOAuthAccessToken() {
        OAuthStorage storage = storage();
        // A token without its secret counts as no token, since signFor3Legged needs both.
        return storage.getToken() != null && storage.getSecret() != null;
    }

    @Override
    public String getOAuthAccessToken() {
        return storage().getToken();
    }

    @Override
    public String getOAuthUserId() {
        return storage().getUserId();
    }

    @Override
    public void setTokenWithSecret(String token, String secret) {
        OAuthStorage storage = storage();
        storage.setToken(token);
        storage.setSecret(secret);
        // The caller's token is taken as valid without a user fetch, unlike a stored token that
        // authorize finds.
        mAuthorized = true;
    }

    @Override
    public void setIsLiteUser(boolean isLiteUser) {
        mIsLiteUser = isLiteUser;
    }

    @Override
    public void signFor2Legged(HttpUriRequest request) throws OAuthMessageSignerException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        // Signs with the consumer key and secret only; a fresh consumer carries no token from an
        // earlier login.
        newConsumer().sign(request);
    }

    @Override
    public void signFor3Legged(HttpUriRequest request) throws OAuthMessageSignerException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        OAuthStorage storage = storage();
        OAuthConsumer consumer = newConsumer();
        // Token and secret are read from storage at each signing, so a new login or a logout
        // applies from the next request.
        consumer.setTokenWithSecret(storage.getToken(), storage.getSecret());
        consumer.sign(request);
    }

    @Override
    public void authorize(Context context, String scopes, Authorizer.AuthorizeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener) {
        // GRADE_NORMAL: with no stored token this shows the login page.
        authorize(context, scopes, listener, updatedListener, Authorizer.GRADE_NORMAL);
    }

    /**
     * With a kept token it is confirmed by fetching the user; else grade 1 enters a lite user
     * and grade 2 shows the login page.
     */
    @Override
    public void authorize(final Context context, String scopes, Authorizer.AuthorizeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener, int grade) {
        // Replaces the listeners of any authorize still running, so only the latest caller is
        // told.
        mListener = listener;
        mUpdatedListener = updatedListener;
        // A stored token wins over grade; it is checked with confirm true, so a failed user fetch
        // ends in onError.
        if (hasOAuthAccessToken()) {
            fetchUserThenNotify(context, true);
        } else if (grade == Authorizer.GRADE_LITE) {
            // appendQueryParameter always leaves a query, so tz_offset can follow with &: base
            // becomes base?context=KEY&tz_offset=N, where N is the minutes offset Util gives.
            follow(AuthorizeContext.appendQueryParameter(Url.getEnterAsLiteUserWithoutUI(), userKey())
                    + "&tz_offset=" + Util.timezoneOffsetMinutes());
        } else {
            // Every grade other than GRADE_LITE ends up here; the popup opens on the UI thread,
            // where post delivers onSuccess.
            retrieveRequestToken(context, new OnOAuthResponseListener<String>() {
                @Override
                public void onSuccess(String authorizeUrl) {
                    new LoginPopupDialog(context, authorizeUrl).show();
                }

                @Override
                public void onFailure(OAuthException exception) {
                    GLog.printStackTrace(TAG, exception);
                    notifyError();
                }
            });
        }
    }

    /** GETs url and follows its redirects by hand to the two schemes of the login. */
    private void follow(String url) {
        // The login moves on only through redirects, so a response that reaches this callback ends
        // it as an error.
        OnResponseCallback<String> callback = new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                GLog.e(TAG, "No redirect to the login, code: " + statusCode);
                notifyError();
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String body) {
                GLog.e(TAG, "Login refused, code: " + statusCode + " " + body);
                notifyError();
            }
        };
        RedirectHandler.OnRedirectListener redirect = new RedirectHandler.OnRedirectListener() {
            @Override
            public void onRedirect(String location) {
                // First hop of the lite entry: a lite request token is fetched, and its authorize
                // page is followed in turn.
                if (location.startsWith(Scheme.getStartAuthorizationScheme())) {
                    setIsLiteUser(true);
                    // context may be null, since retrieveRequestToken never reads it.
                    retrieveRequestToken(null, new OnOAuthResponseListener<String>() {
                        @Override
                        public void onSuccess(String authorizeUrl) {
                            follow(authorizeUrl);
                        }

                        @Override
                        public void onFailure(OAuthException exception) {
                            GLog.printStackTrace(TAG, exception);
                            notifyError();
                        }
                    });
                    // The token is still lite, because retrieveRequestToken reads mIsLiteUser
                    // while building its URL, before its thread starts; later normal logins then
                    // get no lite=1.
                    setIsLiteUser(false);
                } else if (location.startsWith(Scheme.getAccessTokenScheme())) {
                    // The authorize page's redirect carries the verifier, and the login ends here.
                    finishLogin(location);
                } else {
                    // Any other hop gets a new request: entry to B to the scheme takes two follow
                    // calls, then finishLogin.
                    follow(location);
                }
            }
        };
        new GreeRequest(url, Constants.HTTP_METHOD.GET).oauth(Constants.OAUTH_TYPE._NONE).sync(false)
                .request(new StringConverter(), new RedirectHandler<String>(callback, redirect));
    }

    /** Exchanges the verifier of the access-token scheme's location, then starts the app. */
    private void finishLogin(String location) {
        // Needs the provider left by retrieveRequestToken; without one the failure path runs.
        retrieveAccessToken(null, location, new OnOAuthResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                // The access token is stored by now, so the 3-legged app-start call can be signed.
                new AppStart().request();
                // confirm false: the token was just issued, so the user counts as authorized even
                // if this fetch fails.
                fetchUserThenNotify(Core.getInstance().getContext(), false);
            }

            @Override
            public void onFailure(OAuthException exception) {
                GLog.printStackTrace(TAG, exception);
                notifyError();
            }
        });
    }

    /**
     * Fetches the user on a thread of its own, then tells the listeners on the UI thread that the
     * user is authorized; a failed fetch is an error only when it is to confirm a kept token.
     */
    private void fetchUserThenNotify(final Context context, final boolean confirm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean fetched = new UserInfoUpdater(context).sync(true).request();
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored token and failed fetch: fetched false, confirm true, onError.
                        // Fresh login and failed fetch: confirm false, onAuthorized.
                        if (fetched || !confirm) {
                            notifyAuthorized();
                        } else {
                            notifyError();
                        }
                    }
                });
            }
        }).start();
    }

    /** Marks the user authorized and tells the listeners of the running authorize. */
    public void notifyAuthorized() {
        mAuthorized = true;
        // Read before takeListener clears it; the updated-user listener then runs before
        // onAuthorized.
        Authorizer.UpdatedLocalUserListener updatedListener = mUpdatedListener;
        Authorizer.AuthorizeListener listener = takeListener();
        if (updatedListener != null) {
            updatedListener.onUpdateLocalUser();
        }
        listener.onAuthorized();
    }

    /** The running authorize's listener, which is told once. */
    private Authorizer.AuthorizeListener takeListener() {
        Authorizer.AuthorizeListener listener = mListener;
        mListener = null;
        mUpdatedListener = null;
        // When nothing is waiting, or the outcome was already reported, an empty listener comes
        // back, so callers need no null check and a second report reaches no one.
        return listener != null ? listener : new Authorizer.AuthorizeListener() {
            public void onAuthorized() {
            }

            public void onCancel() {
            }

            public void onError() {
            }
        };
    }

    private void notifyError() {
        AsyncErrorDialog.setPending();
        takeListener().onError();
    }

    private void notifyCancel() {
        takeListener().onCancel();
    }

    /**
     * Gets a request token (for a lite user when setIsLiteUser(true) was called before) and gives
     * the listener, on the UI thread, the URL of its authorize page.
     */
    @Override
    public void retrieveRequestToken(Context context, final OnOAuthResponseListener<String> listener) {
        // context=userKey ties the token to this device; lite=1 is added only while mIsLiteUser is
        // set.
        String url = AuthorizeContext.appendQueryParameter(Url.getOAuthRequestTokenUrl(), userKey())
                + (mIsLiteUser ? "&lite=1" : "");
        final OAuthConsumer consumer = newConsumer();
        // The request-token URL carries this login's query, so each login gets its own provider.
        final OAuthProvider provider = new CommonsHttpOAuthProvider(url, Url.getOAuthAccessTokenUrl(),
                Url.getOAuthAuthorizeUrl());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The access-token scheme is the callback, so the authorize page ends by
                    // loading it; follow and LoginPopupDialog both watch for that scheme.
                    final String authorizeUrl = provider.retrieveRequestToken(consumer,
                            Scheme.getAccessTokenScheme());
                    // Kept only on success, for retrieveAccessToken; a failed request leaves any
                    // pair from an earlier attempt in place.
                    mConsumer = consumer;
                    mProvider = provider;
                    post(listener, authorizeUrl, null);
                } catch (OAuthException e) {
                    post(listener, null, e);
                }
            }
        }).start();
    }

    /**
     * Exchanges the request token and the oauth_verifier of location for the access token, kept
     * with its secret and the user id the server gives.
     */
    @Override
    public void retrieveAccessToken(Context context, String location, final OnOAuthResponseListener<Void> listener) {
        // For a location ending in ?oauth_token=t&oauth_verifier=v this gives v; with no such
        // parameter it gives null.
        final String verifier = Uri.parse(location).getQueryParameter("oauth_verifier");
        // Captured at call time, so a logout or a new request token during the exchange does not
        // change what this thread uses.
        final OAuthConsumer consumer = mConsumer;
        final OAuthProvider provider = mProvider;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No successful retrieveRequestToken since start or logout: the listener gets
                    // a failure instead.
                    if (provider == null) {
                        throw new OAuthExpectationFailedException("No request token to exchange.");
                    }
                    // In OAuth 1.0a mode the exchange sends the verifier along.
                    provider.setOAuth10a(true);
                    provider.retrieveAccessToken(consumer, verifier);
                    OAuthStorage storage = storage();
                    // The user id comes from the server's extra user_id response parameter; token
                    // and secret are the values the exchange set on the consumer.
                    storage.setUserId(provider.getResponseParameters().getFirst("user_id"));
                    storage.setToken(consumer.getToken());
                    storage.setSecret(consumer.getTokenSecret());
                    post(listener, null, null);
                } catch (OAuthException e) {
                    post(listener, null, e);
                }
            }
        }).start();
    }

    /**
     * Runs exactly one callback on the UI thread: onFailure when e is set, else onSuccess with
     * response.
     */
    private <T> void post(final OnOAuthResponseListener<T> listener, final T response, final OAuthException e) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    listener.onFailure(e);
                } else {
                    listener.onSuccess(response);
                }
            }
        });
    }

    @Override
    public void logout() {
        // Token, secret and user id go together, along with the request-token pair below, so the
        // next authorize starts a fresh login.
        storage().clear();
        mAuthorized = false;
        mConsumer = null;
        mProvider = null;
    }

    @Override
    public void logout(Context context, Authorizer.LogoutListener listener,
            Authorizer.AuthorizeListener authorizeListener, Object extra) {
        logout();
        // listener may be null.
        if (listener != null) {
            listener.onLogout();
        }
    }

    /**
     * The service's login page for a request token; its form leads to the access-token scheme.
     */
    class LoginPopupDialog extends WebViewPopupDialog {
        /**
         * The value getCancelEvent returns; the handler set in the constructor calls notifyCancel
         * for a message whose what equals it.
         */
        private static final int CANCELED = 3;
        private final String mAuthorizeUrl;

        LoginPopupDialog(Context context, String authorizeUrl) {
            super(context);
            mAuthorizeUrl = authorizeUrl;
            setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == CANCELED) {
                        notifyCancel();
                    }
                }
            });
        }

        @Override
        protected String getEndPoint() {
            return mAuthorizeUrl;
        }

        @Override
        protected int getCancelEvent() {
            return CANCELED;
        }

        @Override
        protected void createWebViewClient() {
            setWebViewClient(new PopupDialogWebViewClient(getContext()) {
                @Override
                protected void onDialogClose(String url) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The login's own pages load in the WebView as usual.
                    if (!url.startsWith(Scheme.getAccessTokenScheme())) {
                        return false;
                    }
                    // Returning true keeps the WebView from loading the app scheme; the dialog
                    // closes and the verifier in url completes the login.
                    dismiss();
                    finishLogin(url);
                    return true;
                }
            });
        }
    }
}
