package net.talveren.asdk.core.notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's unread notification counts by type.
 */
public class NotificationCounts {
    private final Map<Integer, Integer> mCounts = new HashMap<Integer, Integer>();

    /** Drops every count, as when the user changes. */
    public synchronized void clearCounts() {
        mCounts.clear();
    }
}
