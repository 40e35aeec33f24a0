/*
 * Builds a dashboard URL from the games host, a path chosen by the launch code and the app id, and
 * opens it in DashboardActivity. For example, LAUNCH_TYPE_HELP gives the games URL, then
 * "dashboard/help/", then the app id.
 */
package net.talveren.asdk.api.ui;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.Url;

/**
 * Opens the platform's own screens (the dashboard) for this application, by code.
 */
public class Dashboard {
    /**
     * The codes are not contiguous: 7 and 9, among others, fall to the default path.
     */
    public static final int LAUNCH_TYPE_APPLICATION_SETTING = 6;
    public static final int LAUNCH_TYPE_COMMUNITY = 8;
    public static final int LAUNCH_TYPE_HELP = 10;
    public static final int LAUNCH_TYPE_POLICY = 11;
    public static final int LAUNCH_TYPE_PAYMENT_HISTORY = 12;
    public static final int LAUNCH_TYPE_VERSION_INFO = 13;
    public static final int LAUNCH_TYPE_PLATFORM_MENU = 14;

    private Dashboard() {}

    public static void launch(Context context) {
        launch(context, LAUNCH_TYPE_PLATFORM_MENU, null);
    }

    /**
     * Opens the screen for the code (params: none of the callers passes any). An unknown code
     * opens the platform menu.
     */
    public static void launch(Context context, int type, TreeMap<String, Object> params) {
        // The params argument takes no part in the URL.
        DashboardActivity.show(context, Url.getGamesUrl() + getPath(type) + Core.getAppId());
    }

    private static String getPath(int type) {
        switch (type) {
        case LAUNCH_TYPE_APPLICATION_SETTING:
            return "dashboard/setting/";
        case LAUNCH_TYPE_COMMUNITY:
            return "dashboard/community/";
        case LAUNCH_TYPE_HELP:
            return "dashboard/help/";
        case LAUNCH_TYPE_POLICY:
            return "dashboard/policy/";
        case LAUNCH_TYPE_PAYMENT_HISTORY:
            return "dashboard/payment_history/";
        case LAUNCH_TYPE_VERSION_INFO:
            return "dashboard/version/";
        // Any other code, including LAUNCH_TYPE_PLATFORM_MENU, which has no case of its own, maps
        // to the menu path.
        default:
            return "dashboard/menu/";
        }
    }
}
