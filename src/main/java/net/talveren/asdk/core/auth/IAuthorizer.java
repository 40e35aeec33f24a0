package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The user's OAuth state and the signing of requests (implemented by the login's AuthorizerCore).
 * The members taking the login's listener types (authorize, logout with listeners,
 * retrieveRequestToken, retrieveAccessToken) come with those types.
 */
public interface IAuthorizer {
    /** True once the kept token has been issued or confirmed in this run. */
    boolean isAuthorized();

    /**
     * Null when no token is kept.
     */
    String getOAuthAccessToken();

    /** Logs in as a normal user (grade 2) unless a token is kept. */
    void authorize(Context context, String scopes, Authorizer.AuthorizeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener);

    /** grade 1 enters a lite user without UI, grade 2 shows the login page. */
    void authorize(Context context, String scopes, Authorizer.AuthorizeListener listener,
            Authorizer.UpdatedLocalUserListener updatedListener, int grade);

    void logout(Context context, Authorizer.LogoutListener listener,
            Authorizer.AuthorizeListener authorizeListener, Object extra);

    /**
     * context may be null; on success the listener gets the authorize page's URL.
     */
    void retrieveRequestToken(Context context, AuthorizerCore.OnOAuthResponseListener<String> listener);

    /**
     * location carries oauth_verifier; a request token from retrieveRequestToken must come first.
     */
    void retrieveAccessToken(Context context, String location, AuthorizerCore.OnOAuthResponseListener<Void> listener);

    boolean hasOAuthAccessToken();

    String getOAuthUserId();

    /**
     * Marks the user authorized with no server check.
     */
    void setTokenWithSecret(String token, String secret);

    void setIsLiteUser(boolean isLiteUser);

    /**
     * Clears the kept credentials locally and tells no one.
     */
    void logout();

    /**
     * Signs with the consumer key and secret plus the kept access token.
     */
    void signFor3Legged(HttpUriRequest request) throws OAuthCommunicationException,
            OAuthExpectationFailedException, OAuthMessageSignerException;

    /**
     * Signs with the consumer key and secret only, with no user token.
     */
    void signFor2Legged(HttpUriRequest request) throws OAuthCommunicationException,
            OAuthExpectationFailedException, OAuthMessageSignerException;
}
