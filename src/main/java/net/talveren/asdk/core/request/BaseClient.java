package net.talveren.asdk.core.request;

import com.google.gson.Gson;

import java.util.Map;

import net.talveren.asdk.core.Injector;

/**
 * The older client's helpers that some callers still use; GreeBaseClient and RequestUtil do the
 * same jobs for the newer ones.
 */
public class BaseClient {
    /** Method names by the numbers MethodHelper.parseInt takes. */
    public static final String[] methods = {"GET", "POST", "PUT", "DELETE"};

    /** The map as a JSON object; "" for a null or empty map. */
    public static String toEntityJson(Map<String, Object> pairs) {
        if (pairs == null || pairs.isEmpty()) {
            return "";
        }
        // The Gson comes from the Injector, so its settings decide how the map's values are
        // written.
        return Injector.getInstance(Gson.class).toJson(pairs);
    }
}
