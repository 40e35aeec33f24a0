package net.talveren.asdk.api.ui;

import android.content.Context;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.Url;

/**
 * Opens the platform's notification board in the dashboard.
 */
public class NotificationBoard {
    private NotificationBoard() {}

    public static void launch(Context context) {
        DashboardActivity.show(context, Url.getNotificationBoardUrl());
    }
}
