/*
 * Posts once to the app-start endpoint, signed 3-legged, so it needs a stored access token;
 * AuthorizerCore calls it just after a login's access token is kept. The result is only logged,
 * success at debug and failure at warning with the status code, and nothing is retried or passed
 * back to the caller.
 */
package net.talveren.asdk.core.auth;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * Tells the platform (3-legged) that the logged-in user started the application.
 */
public class AppStart {
    private static final String TAG = "AppStart";

    public void request() {
        new GreeRequest(Url.getApiEndpointWithAction("/appstart/@me/@self/@app"), Constants.HTTP_METHOD.POST)
                .oauth(Constants.OAUTH_TYPE._3LEGGED)
                .request(new StringConverter(), new ResponseHandler<String>(new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                        GLog.d(TAG, "app start recorded");
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String body) {
                        // A failed call leaves the finished login as it is; only this log line
                        // records it.
                        GLog.w(TAG, "app start failed, code: " + statusCode);
                    }
                }));
    }
}
