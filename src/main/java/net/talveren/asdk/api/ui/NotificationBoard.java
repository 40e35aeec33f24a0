/*
 * Opens the notification board through NotificationPage when given an activity. Otherwise it shows
 * the board's app-list URL directly in DashboardActivity, so a plain application context still
 * works.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.content.Context;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.ui.NotificationPage;

/**
 * Opens the platform's notification board in the dashboard.
 */
public class NotificationBoard {
    private NotificationBoard() {}

    public static void launch(Context context) {
        if (context instanceof Activity) {
            NotificationPage.launch((Activity) context);
        } else {
            DashboardActivity.show(context, NotificationPage.getNotificationPlatformAppListUrl());
        }
    }
}
