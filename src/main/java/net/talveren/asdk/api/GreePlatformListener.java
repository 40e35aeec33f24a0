/*
 * Reads the integer fields of a platform event's parameter map. Both getters go through getInt,
 * which gives 0 for a null map, a missing key or a value that is not an Integer.
 */
package net.talveren.asdk.api;

import java.util.Map;

/**
 * Platform events: TaskEventDispatcher hands each listener a map holding "classType",
 * "eventType" and "instance".
 */
public class GreePlatformListener {
    public interface TaskEventListener {
        void onEvent(Map<String, Object> params);
    }

    private static int getInt(Map<String, Object> params, String key) {
        Object value = params == null ? null : params.get(key);
        // A Long or a numeric String value also reads as 0.
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public static int getEventType(Map<String, Object> params) {
        return getInt(params, "eventType");
    }

    public static int getClassType(Map<String, Object> params) {
        return getInt(params, "classType");
    }
}
