package net.talveren.asdk.core.notifications;

import org.json.JSONObject;

/**
 * Told when an entry of a notification list is clicked; gets the entry's JSON.
 */
public interface NotificationCallback {
    /**
     * NotificationAdapterBase calls this only for entry cells whose JSON parsed, so data is never
     * null from there.
     */
    void onNotificationClick(JSONObject data);
}
