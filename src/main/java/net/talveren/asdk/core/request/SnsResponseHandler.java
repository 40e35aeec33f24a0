package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/**
 * Handler for response.
 * An extension class of ResponseHandler.
 *
 */
public class SnsResponseHandler extends ResponseHandler<String> {

    public SnsResponseHandler(OnResponseCallback<String> listener) {
        super(listener);
    }

    /**
     * onFailure call common point inside ResponseHandler.
     *
     * @param statusCode of response
     * @param headerItor of response
     * @param result of response holding response data.
     * @param reasonPhrase of response
     */
    @Override
    protected void onFailure(final int statusCode, final HeaderIterator headerItor, final String result,
        final String reasonPhrase) {
        if (mListener != null) {
            // The listener gets the reason phrase and body joined by ':', and a null part shows as
            // "null".
            mListener.onFailure(statusCode, headerItor, reasonPhrase + ":" + result);
        }
    }
}
