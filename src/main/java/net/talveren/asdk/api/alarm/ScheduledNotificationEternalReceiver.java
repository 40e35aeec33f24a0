/*
 * Turns an alarm broadcast into a status-bar notification. For a matching action it reads the id,
 * title, message and ticker text from the extras, picks an intent that opens this app, wraps it in
 * an immutable PendingIntent, posts the notification under that id and then passes the id to
 * LocalNotificationRegister.notified.
 */
package net.talveren.asdk.api.alarm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.LocalNotificationRegister;

public class ScheduledNotificationEternalReceiver extends BroadcastReceiver {
    private static final String TAG = ScheduledNotificationEternalReceiver.class.getName();
    
    /**
     * Maximum number of recent tasks scanned when looking for one of this app's tasks.
     */
    protected static final int CHECK_TASK_NUM = 50;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Substring match, so any action containing this prefix is handled; other actions are
        // ignored.
        if(action.contains("net.talveren.asdk.api.alarm")) {
            // A missing extra gives 0, so all such notifications share id 0 and replace one
            // another.
            Integer notifyId = intent.getIntExtra("notifyId", 0);
            GLog.d(TAG, "-----------Receiving Broadcast for Notification------- with id:" + notifyId);
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title =  intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            String barMessage = intent.getStringExtra("barMessage");
            
            // Reuse the base intent of an existing task of this app, else fall back to the launch intent.
            Intent launchIntent = null;
            PackageManager packageManager = context.getPackageManager();
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> tasks = activityManager.getRecentTasks(CHECK_TASK_NUM, 0);
            for (Iterator<ActivityManager.RecentTaskInfo> iter = tasks.iterator(); iter.hasNext(); ) {
                ActivityManager.RecentTaskInfo task = iter.next();
                // Matches on the package of the task's base component; the first matching task in
                // list order wins.
                if(task.baseIntent.getComponent().getPackageName().equals(context.getPackageName())) {
                    launchIntent = task.baseIntent;
                    break;
                }
            }
            if(launchIntent == null) {
                launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            }
            // Request code 0 is used every time, so an equal intent reuses one PendingIntent,
            // which FLAG_UPDATE_CURRENT refreshes to the latest extras.
            PendingIntent pintent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(RR.drawable("gree_notification_logo"))
                .setContentTitle(title)
                .setContentText(message);
            builder.setTicker(barMessage);
            builder.setContentIntent(pintent);
            // Posting with an id already shown replaces that notification.
            manager.notify(notifyId.intValue(), builder.build());
            
            // Called only after notify, so the register is told about ids that were actually
            // posted.
            LocalNotificationRegister.notified(notifyId);
        }
    }
}
