/*
 * Turns an HTTP response into a value of type T.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HttpResponse;

public interface IConverter<T> {
    T convert(HttpResponse response);
}
