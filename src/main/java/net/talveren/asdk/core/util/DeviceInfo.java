package net.talveren.asdk.core.util;

import java.util.UUID;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * The device's UUID, kept in the local settings ("uuid") once made.
 */
public class DeviceInfo {
    private static final String KEY_UUID = "uuid";

    public static String getUuid() {
        return CoreData.get(KEY_UUID);
    }

    /** Makes the UUID when there is none yet, then reports it through the callback. */
    public static void updateUuid(OnResponseCallback<String> callback) {
        // Only a missing UUID makes a new one. An existing one is kept and reported as it is.
        String uuid = getUuid();
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Core.getInstance().storeLocalSetting(KEY_UUID, uuid);
        }
        if (callback != null) {
            // Always reports status 200 with no headers, on the caller's thread, whether the UUID
            // is new or old.
            callback.onSuccess(200, null, uuid);
        }
    }
}
