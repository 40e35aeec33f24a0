/*
 * Handles the two push intents by action and ignores any other. A registration result is written
 * to the private preferences file PREFS. A message with text is shown either as a clickable popup
 * over the game's resumed activity, found through GreePlatform, or as a system notification whose
 * tap starts the app's launch activity.
 */
package net.talveren.asdk.api.notifications.c2dm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.notifications.ui.ClickableNotification;

/**
 * Receives the push service's intents: a registration keeps (or drops) the registration id, and a
 * message is shown as a popup over the game when it is in front, else as a notification that opens
 * the app.
 */
public class GreeC2DMReceiver extends BroadcastReceiver {
    private static final String TAG = GreeC2DMReceiver.class.getSimpleName();
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String PREFS = "gree_c2dm";
    public static final String KEY_REGISTRATION_ID = "registration_id";
    /**
     * One fixed id, so each new message notification replaces the previous one in the status bar.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    protected void onRegistration(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = intent.getStringExtra("registration_id");
        // Checked in this order: an error wins over the other extras, then an unregistration drops
        // the stored id, and only then is a new id kept. An intent with none of them changes
        // nothing.
        if (intent.getStringExtra("error") != null) {
            GLog.e(TAG, "registration failed: " + intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            prefs.edit().remove(KEY_REGISTRATION_ID).commit();
        } else if (id != null) {
            GLog.d(TAG, "registered: " + id);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
    }

    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (message == null) {
            return;
        }
        String title = intent.getStringExtra("title");
        if (title == null) {
            // With no title the application's label is used; only the system notification below
            // shows it, and the popup gets no title.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        // Used in both branches: as the popup's click target and as the notification's tap intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A receiver runs on the UI thread, where the popup is shown.
        Activity game = GreePlatform.getGameActivityInFront();
        if (game != null) {
            String badge = intent.getStringExtra("badge");
            // The badge extra is read as a decimal number, and an absent one counts as 0.
            new ClickableNotification().notify(game, new MessageDescription(message, null, 0,
                    badge == null ? 0 : Integer.parseInt(badge), launch, 0, null), game);
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across messages, while
        // FLAG_IMMUTABLE keeps its intent from being filled in by the sender.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(RR.drawable("gree_notification_logo"))
            .setContentTitle(title)
            .setContentText(message)
            .setTicker(message)
            .setAutoCancel(true)
            .setContentIntent(pintent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
