package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;

/**
 * Holder class for Response.
 *
 * @param <T>
 *            holding result of response.
 */
public class ResponseHolder<T> {

    protected int mStatusCode;
    protected T mResult;
    protected String mReasonPhrase;

    private HeaderIterator mHeaderItor;
    private HttpResponse mResponse;

    /**
     * Constructor for ResponseHolder
     *
     * @param result
     *            of response
     * @param statusCode
     *            of response
     * @param headerItor
     *            of header item
     * @param reasonPhrase
     *            of response
     */
    public ResponseHolder(T result, int statusCode, HeaderIterator headerItor, String reasonPhrase) {
        mResult = result;
        mStatusCode = statusCode;
        mHeaderItor = headerItor;
        mReasonPhrase = reasonPhrase;
    }

    /**
     * Constructor for ResponseHolder with Converter interface and HttpResponse.
     *
     * @param converter
     *            to convert
     * @param response
     *            to be passed
     */
    protected ResponseHolder(IConverter<T> converter, HttpResponse response) {
        if (converter != null) {
            mResult = converter.convert(response);
        }
        if (response != null) {
            // Status and reason come from the status line only when a response exists; otherwise
            // status stays 0.
            mStatusCode = response.getStatusLine().getStatusCode();
            mReasonPhrase = response.getStatusLine().getReasonPhrase();
            // A body that could not be read whole converts to null; it is reported as a failure
            // (status 0), not as a success without a body.
            if (converter != null && mResult == null && response.getEntity() != null) {
                mStatusCode = 0;
            }
        }

        mResponse = response;
    }

    /**
     * Copy constructor for ResponseHolder
     *
     * @param responseHolder
     *            to be copied
     */
    protected ResponseHolder(ResponseHolder<T> responseHolder) {
        mResult = responseHolder.mResult;
        mStatusCode = responseHolder.mStatusCode;
        // The copy shares the same iterator and response objects, not copies of them.
        mHeaderItor = responseHolder.mHeaderItor;
        mReasonPhrase = responseHolder.mReasonPhrase;
        mResponse = responseHolder.mResponse;
    }

    /**
     * Get the iterator for http header.
     *
     * @return header iterator.
     */
    public HeaderIterator getHeaderIterator() {
        // When a response is held, a fresh iterator is created on each call so headers can be read
        // more than once; without one, the stored iterator is returned and may already be used up.
        if (mResponse != null) {
            mHeaderItor = mResponse.headerIterator();
        }
        return mHeaderItor;
    }
}
