package net.talveren.asdk.api;

import net.talveren.asdk.core.util.CoreData;

/**
 * Display settings read from the platform configuration.
 */
public class GreePlatformSettings {
    private GreePlatformSettings() {
    }

    /**
     * True when the configuration's notificationsAtScreenBottom is "true": in-app notifications
     * then slide in at the bottom of the screen instead of the top.
     */
    public static boolean isNotificationsAtScreenBottom() {
        // This is an exact, case-sensitive match: "TRUE" and a missing key both give false.
        return "true".equals(CoreData.get("notificationsAtScreenBottom", "false"));
    }
}
