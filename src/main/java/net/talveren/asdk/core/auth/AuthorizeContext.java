package net.talveren.asdk.core.auth;

import net.talveren.asdk.core.util.DeviceInfo;

/**
 * The user key: the device's id, sent as the "context" parameter of the login pages so the
 * platform knows which device a login is for.
 */
public final class AuthorizeContext {
    private static final String PARAM_CONTEXT = "context";

    private AuthorizeContext() {
    }

    public static String getUserKey() {
        return DeviceInfo.getUuid();
    }

    /** url with "context=userKey" added to its query. */
    public static String appendQueryParameter(String url, String userKey) {
        // Uses & when url already has a query. "a?x=1" with key K gives "a?x=1&context=K"; a null
        // key gives "context=null".
        return url + (url.indexOf('?') < 0 ? "?" : "&") + PARAM_CONTEXT + "=" + userKey;
    }
}
