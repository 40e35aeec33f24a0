package net.talveren.asdk.core.notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's unread notification counts by type.
 */
public class NotificationCounts {
    /** The notification board's count: what the platform button's badge shows. */
    public static final int TYPE_BOARD = 0;

    private final Map<Integer, Integer> mCounts = new HashMap<Integer, Integer>();

    public synchronized int getNotificationCount(int type) {
        Integer count = mCounts.get(type);
        return count == null ? 0 : count;
    }

    /** Drops every count, as when the user changes. */
    public synchronized void clearCounts() {
        mCounts.clear();
    }
}
