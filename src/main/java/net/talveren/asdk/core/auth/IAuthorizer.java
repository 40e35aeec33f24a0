package net.talveren.asdk.core.auth;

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
    boolean hasOAuthAccessToken();

    String getOAuthUserId();

    void setTokenWithSecret(String token, String secret);

    void setIsLiteUser(boolean isLiteUser);

    void logout();

    void signFor3Legged(HttpUriRequest request) throws OAuthCommunicationException,
            OAuthExpectationFailedException, OAuthMessageSignerException;

    void signFor2Legged(HttpUriRequest request) throws OAuthCommunicationException,
            OAuthExpectationFailedException, OAuthMessageSignerException;
}
