/*
 * Schedules a one-shot alarm that later broadcasts a local notification's texts, and cancels the
 * last one scheduled. set checks and parses the map, builds the broadcast intent and keeps its
 * PendingIntent in the instance. cancel therefore acts only on the same object, after a successful
 * set.
 */
package net.talveren.asdk.api.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;

/**
 * A local notification set for a later time: an alarm whose broadcast (notifyId, title, message,
 * barMessage) reaches ScheduledNotificationEternalReceiver, which posts it.
 * Keys of the map given to set: notifyId (required), message (required), interval (seconds from
 * now, required), title and barMessage (optional; barMessage defaults to the message).
 */
public class ScheduledNotification {
    private static final String TAG = ScheduledNotification.class.getSimpleName();
    public static final String ACTION = "net.talveren.asdk.api.alarm.NOTIFY";

    private PendingIntent mPendingIntent;

    public boolean set(Map<String, Object> info) {
        Object message = info.get("message");
        Object interval = info.get("interval");
        // A missing required entry logs a warning and returns false before any alarm is touched.
        if (!info.containsKey("notifyId") || message == null || interval == null) {
            GLog.w(TAG, "notifyId, message and interval are required");
            return false;
        }
        long seconds;
        int notifyId;
        try {
            // Both values are parsed from their text, so the string "60" and the number 60 are
            // both accepted; a non-numeric one returns false.
            seconds = Long.parseLong(interval.toString());
            notifyId = Integer.parseInt(info.get("notifyId").toString());
        } catch (NumberFormatException e) {
            GLog.printStackTrace(TAG, e);
            return false;
        }
        Context context = Core.getInstance().getContext();
        Intent intent = new Intent(ACTION);
        intent.setClass(context, ScheduledNotificationEternalReceiver.class);
        intent.putExtra("notifyId", notifyId);
        intent.putExtra("title", info.get("title") != null ? info.get("title").toString() : null);
        intent.putExtra("message", message.toString());
        intent.putExtra("barMessage", info.get("barMessage") != null ? info.get("barMessage").toString() : message.toString());
        // notifyId is the request code, so a second set with the same id updates the existing
        // PendingIntent's extras. Its alarm then replaces the earlier one instead of adding
        // another.
        mPendingIntent = PendingIntent.getBroadcast(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time that wakes the device: an interval of 60 fires 60000 ms after now.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, mPendingIntent);
        return true;
    }

    public void cancel() {
        if (mPendingIntent != null) {
            AlarmManager alarm = (AlarmManager) Core.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(mPendingIntent);
            // The PendingIntent itself is also cancelled, and clearing the field makes a second
            // cancel do nothing.
            mPendingIntent.cancel();
            mPendingIntent = null;
        }
    }
}
