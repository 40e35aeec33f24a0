/*
 * Drives GreeC2DMReceiver with a registration broadcast and then a message broadcast while the
 * game's main activity is stopped in the background. It then checks that the registration id was
 * saved in the receiver's shared preferences. It also checks that the message became a status-bar
 * notification whose tap opens MainActivity.
 */
package net.talveren.asdk.api.notifications.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.co.norvitra.millionliveapk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreeC2DMReceiverTest {
    @Test
    public void registrationIsKeptAndMessageWithTheGameInTheBackgroundShownInTheStatusBar() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the activity up, then pausing and stopping it, leaves the game in the background
        // when the message arrives, the case the test name covers.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().pause().stop();
        // Both broadcasts target the app's own package and also carry it as their category.
        app.sendBroadcast(new Intent(GreeC2DMReceiver.ACTION_REGISTRATION).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("registration_id", "reg-42"));
        app.sendBroadcast(new Intent(GreeC2DMReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "A new event has started"));
        // Robolectric queues the broadcasts on the main looper, so nothing reaches the receiver
        // until the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("reg-42", app.getSharedPreferences(GreeC2DMReceiver.PREFS, Context.MODE_PRIVATE)
                .getString(GreeC2DMReceiver.KEY_REGISTRATION_ID, null));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new event has started", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent wrapped by the notification's PendingIntent, which
        // shows what a tap would start.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("jp.co.norvitra.millionliveapk.MainActivity", opens.getComponent().getClassName());
    }
}
