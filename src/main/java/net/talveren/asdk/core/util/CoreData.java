package net.talveren.asdk.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform settings: read by GreePlatform.initialize from res/xml/gree_platform_configuration.xml
 * (each element's name a key, its text the value), then the option map it is given and the local
 * settings.
 */
public class CoreData {
    public static final String UPGRADE_URL = "upgradeUrl";
    public static final String UPGRADE_PACKAGE_NAME = "upgradePackageName";
    public static final String UPGRADE_MESSAGE_TEXT = "upgradeMessageText";
    public static final String UPGRADE_MESSAGE_LINK = "upgradeMessageLink";

    /**
     * Guarded by the class lock. get(key, default) is not synchronized but only calls get(key).
     */
    private static final Map<String, Object> sParams = new HashMap<String, Object>();

    public static synchronized String get(String key) {
        Object value = sParams.get(key);
        // A value of any type is read back through toString. A stored null reads as missing.
        return value == null ? null : value.toString();
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public static synchronized boolean containsKey(String key) {
        // True for a key stored with a null value, even though get returns null for it.
        return sParams.containsKey(key);
    }

    public static synchronized void put(String key, Object value) {
        sParams.put(key, value);
    }

    /** A copy of all settings. */
    public static synchronized Map<String, Object> getParams() {
        // This is a shallow copy: changes to the map do not reach the settings, but the value
        // objects are shared.
        return new HashMap<String, Object>(sParams);
    }
}
