/*
 * Turns actions into API endpoint URLs and builds HTTP request bodies from a stream, a string or a
 * string map. Maps are serialized either to JSON through the injected Gson instance or to a
 * URL-encoded query string. String-based entities use UTF-8, and their content is echoed to
 * RequestLogger, which only emits when request logging is enabled.
 */
package net.talveren.asdk.core.request;

import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.lang.reflect.Type;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.util.Url;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class RequestUtil {
    private static final String TAG = "RequestUtil";

    /**
     * Create URL from action
     * @param action
     * @return endpoint
     */
    public static String action2Url(String action) {
        // Defaults to the non-secure endpoint.
        return action2Url(action, false);
    }

    /**
     * Create URL from action
     * @param action
     * @param isSecure
     * @return endpoint
     */
    public static String action2Url(String action, boolean isSecure) {
        return isSecure ? Url.getSecureApiEndpointWithAction(action) : Url.getApiEndpointWithAction(action);
    }

    /**
     * Create entity from stream
     * @param stream
     * @return entity
     */
    public static HttpEntity generateEntity(InputStream stream) {
        // Wraps the stream with -1 as the length argument; no null check is made here.
        return new GreeChunkedInputStreamEntity(stream, -1);
    }

    /**
     * Create entity from string
     * @param entityString
     * @return entity
     */
    public static HttpEntity generateEntity(String entityString) {
        // Returns null for null input and also when entity creation throws, since entity is only
        // assigned on success.
        HttpEntity entity = null;
        if (entityString == null) {
            return entity;
        }
        try {
            entity = new StringEntity(entityString, "UTF-8");
            RequestLogger.getInstance().d(TAG, "Entity:" + entityString);
        } catch (final UnsupportedCharsetException e) {
            GLog.printStackTrace(TAG, e);
            RequestLogger.getInstance().d(TAG, e.getMessage());
        } catch (ClassCastException e) {
            GLog.printStackTrace(TAG, e);
            RequestLogger.getInstance().d(TAG, e.getMessage());
        }

        return entity;
    }

    /**
     * Create entity from Map
     *
     * @param pairs
     * @return entity
     */
    public static HttpEntity generateEntity(Map<String, String> pairs) {
        HttpEntity entity = null;
        if (pairs == null) {
            return entity;
        }

        // An empty map passes the null check, but toEntityJson returns "" for it, so the result is
        // an entity with an empty body rather than null.
        String entityString = toEntityJson(pairs);
        if (entityString == null) {
            return entity;
        }
        try {
            entity = new StringEntity(entityString, "UTF-8");
            RequestLogger.getInstance().d(TAG, "Entity:" + entityString);
        } catch (final UnsupportedCharsetException e) {
            GLog.printStackTrace(TAG, e);
            RequestLogger.getInstance().d(TAG, e.getMessage());
        } catch (ClassCastException e) {
            GLog.printStackTrace(TAG, e);
            RequestLogger.getInstance().d(TAG, e.getMessage());
        }

        return entity;

    }

    /**
     * Map to json
     * @param pairs
     */
    public static String toEntityJson(Map<String, String> pairs) {
        // The anonymous TypeToken subclass captures the generic Map<String, String> type for Gson.
        Type contentType = new TypeToken<Map<String, String>>() {
        }.getType();
        String jsonString = "";
        if (pairs != null && pairs.size() > 0) {
            jsonString = Injector.getInstance(Gson.class).toJson(pairs, contentType);
        }
        return jsonString;
    }

    /**
     * Map to query string
     * @param pairs
     */
    public static String toQueryString(Map<String, String> pairs) {
        // A null map yields "", the same as an empty map.
        String queryString = "";
        if (pairs == null) {
            return queryString;
        }

        if (pairs.size() > 0) {
            for (Map.Entry<String, String> pair : pairs.entrySet()) {
                // Keys and values are URL-encoded, and order follows the map's iteration order.
                queryString += Uri.encode(pair.getKey()) + "=" + Uri.encode(pair.getValue()) + "&";
            }

            // Each pair leaves a trailing '&'. For example, {a=1, b="x y"} builds "a=1&b=x%20y&",
            // and this cuts it to "a=1&b=x%20y". This line is reached only when at least one pair
            // was appended, so the string is never empty here.
            queryString = queryString.substring(0, queryString.length() - 1);
        }

        return queryString;
    }

}
