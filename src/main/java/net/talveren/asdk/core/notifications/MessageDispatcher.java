package net.talveren.asdk.core.notifications;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Dispatches the platform's messages; when the notification page opens, the messages shown in the
 * status bar are dismissed.
 */
public class MessageDispatcher {
    public void dismissAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the platform's
        // messages.
        manager.cancelAll();
    }
}
