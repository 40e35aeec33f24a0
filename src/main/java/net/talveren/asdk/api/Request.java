package net.talveren.asdk.api;

import android.net.Uri;

import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

/**
 * A request to the platform's API ("api/rest" on the API host), signed for the logged-in user:
 * the parameters go in the query of a GET or DELETE, and in a JSON body otherwise.
 */
public class Request {
    public Request() {
    }

    /** The settings are those that CoreData already holds; the map is not kept. */
    public Request(Map<String, Object> settings) {
    }

    public void oauthGree(String action, String method, Map<String, Object> params,
            Map<String, String> headers, boolean sync, OnResponseCallback<String> callback) {
        String url = Url.getGreeSecureApiEndpointWithAction(action);
        String body = null;
        // Locale.US keeps the uppercasing the same under every device locale, e.g. "delete" always
        // becomes "DELETE". The method is passed on unchanged.
        String name = method.toUpperCase(Locale.US);
        if (name.equals("GET") || name.equals("DELETE")) {
            if (params != null) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // Keys and values are URL-encoded, and each value is sent as its text. For
                    // example, {"count": 10} gives "?count=10", and a null value gives "null".
                    builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
                }
                url = builder.build().toString();
            }
        } else if (params != null && !params.isEmpty()) {
            body = BaseClient.toEntityJson(params);
        }
        new JsonClient().oauth(url, method, headers, body, sync, callback);
    }
}
