package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;

/**
 * Handler for response.
 *
 * @param <T>
 */
public class ResponseHandler<T> {

    private final static String TAG = ResponseHandler.class.getSimpleName();

    protected Gson gson;
    protected OnResponseCallback<T> mListener;
    /**
     * Defaults to three-legged, which enables server error parsing on failure.
     */
    protected Constants.OAUTH_TYPE mOAuthType = Constants.OAUTH_TYPE._3LEGGED;

    public ResponseHandler(OnResponseCallback<T> listener) {
        this.mListener = listener;
        gson = Injector.getInstance(Gson.class);
    }

    public ResponseHandler<T> oauth(Constants.OAUTH_TYPE oauthType){
        this.mOAuthType = oauthType;
        return this;
    }

    /**
     * onFailure call common point inside ResponseHandler.
     *
     * @param statusCode of response
     * @param headerItor of response
     * @param result of response holding response data.
     * @param reasonPhrase of response
     */
    protected void onFailure(final int statusCode, final HeaderIterator headerItor, final String result,
            String reasonPhrase) {
        if (mListener != null) {
            mListener.onFailure(statusCode, headerItor, result);
        }
    }

    /**
     * onResponse call common point inside ResponseHandler. Handle passed response.
     *
     * @param holder to hold data to be delivered.
     */
    public void onResponse(ResponseHolder<T> holder) {
        if (holder == null) {
            // A missing holder is reported to the listener as a 400 failure.
            onFailure(HttpStatus.SC_BAD_REQUEST, null, null, "holder is null");
            return;
        }
        int status = holder.mStatusCode;
        // Any status from 200 through 399, including redirects, counts as success.
        if (200 <= status && status < 400) {
            onSuccess(status, holder.getHeaderIterator(), holder.mResult);
            return;
        }

        // Only string results are passed on as the failure body; any other type reports null.
        if (holder.mResult instanceof String) {
            String responseStr = (String)holder.mResult;
            // Error bodies are parsed and handled only for three-legged requests, and a parse
            // failure is logged but still reported as a failure.
            if (mOAuthType == Constants.OAUTH_TYPE._3LEGGED && responseStr != null) {
                try {
                    FailureResponse failureResponse = gson.fromJson(responseStr, FailureResponse.class);
                    if (failureResponse != null) {
                        failureResponse.handleError();
                    }
                } catch (JsonSyntaxException e) {
                    GLog.w(TAG, "Failed to parse failure response: "
                        + responseStr + ", exception: " + e.getMessage());
                }
            }

            onFailure(holder.mStatusCode, holder.getHeaderIterator(), responseStr, holder.mReasonPhrase);
        } else {
            onFailure(holder.mStatusCode, holder.getHeaderIterator(), null, holder.mReasonPhrase);
        }
    }

    /**
     * onSuccess call common point inside ResponseHandler.
     *
     * @param statusCode of response
     * @param headerItor of response
     * @param results of response holding response data.
     */
    protected void onSuccess(final int statusCode, final HeaderIterator headerItor, final T results) {
        if (mListener != null) {
            mListener.onSuccess(statusCode, headerItor, results);
        }
    }
}
