package net.talveren.asdk.core.analytics;

import java.util.Map;

import net.talveren.asdk.core.GLog;

/**
 * Records what the user viewed or tapped ("pg" page views) in the log.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void recordLog(String type, String name, String from, Map<String, String> params) {
        // type must not be null, since StringBuilder(null) throws; null name, from, keys or values
        // print as "null".
        StringBuilder sb = new StringBuilder(type).append(',').append(name).append(',').append(from);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                sb.append(',').append(param.getKey()).append('=').append(param.getValue());
            }
        }
        GLog.i(TAG, sb.toString());
    }
}
