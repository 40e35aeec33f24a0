/*
 * Reports a request's outcome: success gets the typed body, failure always gets the raw string
 * body.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

public interface OnResponseCallback<T> {
    void onSuccess(int statusCode, HeaderIterator headers, T response);

    void onFailure(int statusCode, HeaderIterator headers, String response);
}
