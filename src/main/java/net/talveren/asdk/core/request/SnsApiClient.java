/*
 * Sends a JSON-typed request whose body is the given string, converting the reply to a String and
 * routing it through SnsResponseHandler so failure messages carry the reason phrase.
 */
package net.talveren.asdk.core.request;

import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.helper.MethodHelper;

import org.apache.http.entity.StringEntity;

public class SnsApiClient extends JsonClient {

    /**
     * call this function when get access token
     *
     * @param url
     * @param method
     * @param headers
     * @param content
     * @param sync
     * @param listener
     */
    public void oauth(String url, int method, Map<String, String> headers, String content, final boolean sync,
            OnResponseCallback<String> listener) {
        // A caller's non-null map is modified in place: Content-Type is added to it, overwriting
        // any existing value.
        if (headers == null) {
            headers = new HashMap<String, String>(1);
        }
        headers.put("Content-Type", "application/json");

        StringEntity entity = null;
        // Null content, or a charset failure, leaves entity null.
        if (content != null) {
            try {
                entity = new StringEntity(content, "UTF-8");
            } catch (UnsupportedCharsetException e) {
                RequestLogger.getInstance().printStackTrace(content, e);
            }
        }
        StringConverter converter = new StringConverter();
        ResponseHandler<String> handler = new SnsResponseHandler(listener);
        // MethodHelper maps the integer method code before the request is built, and the sync flag
        // is passed through unchanged.
        new GreeRequest(url, MethodHelper.parseInt(method)).entity(entity).header(headers).sync(sync).request(converter,
                handler);
    }
}
