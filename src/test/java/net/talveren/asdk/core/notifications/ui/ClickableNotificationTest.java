/*
 * Exercises the popup shown for incoming notifications. The first test signs in, starts the app's
 * launch activity and broadcasts a push message. It checks the popup's text and count, then that
 * tapping the popup closes it and opens DashboardActivity on the notification app-list URL. The
 * next two tests use FocusActivity to show that a second notify dismisses the first popup and that
 * key events and window focus still reach the activity, whose window callback stays the activity
 * itself. The last test checks the URL NotificationPage builds for a message detail.
 */
package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TreeMap;

import jp.co.norvitra.millionliveapk.MainActivity;
import net.talveren.asdk.R;
import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClickableNotificationTest {
    @Test
    public void pushWhileTheGameIsInFrontShowsThePopupAndTapOpensNotificationPage() throws Exception {
        SignedIn.login();
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager's launch intent for this package. setup()
        // takes the activity through create, start and resume, so it is running when the broadcast
        // arrives.
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The intent is aimed at this package and tagged with its name as category. The badge
        // "120" has more than two digits, and the count text below is expected to read "99+".
        app.sendBroadcast(new Intent(GreeC2DMReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "Your friend joined").putExtra("badge", "120"));
        // Delivers the broadcast, and the popup it leads to, from the main looper queue.
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        TextView text = (TextView) popup.getContentView().findViewById(R.id.gree_notificationMessageTextView);
        assertEquals("Your friend joined", text.getText().toString());
        assertEquals("99+", ((TextView) popup.getContentView().findViewById(R.id.gree_notificationCountImageView)).getText().toString());

        // Clicking the content view is the user's tap. The looper is then idled so the dismissal
        // and activity start queued by the click happen before the checks.
        popup.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        // The started intent is taken from the launch activity. It must name DashboardActivity and
        // carry the notification app-list URL as EXTRA_URL.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NotificationPage.getNotificationPlatformAppListUrl(), started.getStringExtra(DashboardActivity.EXTRA_URL));
    }

    /** An activity that keeps the last window focus it was told of. */
    public static class FocusActivity extends Activity {
        /**
         * Written by onWindowFocusChanged. Tests set it to true first, so a later false proves the
         * callback ran.
         */
        boolean focus;

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            focus = hasFocus;
        }
    }

    /**
     * A minimal message with text "hi" and every other argument null or zero, used for both notify
     * tests.
     */
    static final MessageDescription MESSAGE = new MessageDescription("hi", null, 0, 0, null, 0, null);

    @Test
    public void aSecondNotifyDismissesTheFirstPopupAndKeysStillReachTheActivity() {
        FocusActivity activity = Robolectric.buildActivity(FocusActivity.class).setup().get();
        ClickableNotification notification = new ClickableNotification();
        // The same activity is passed both as the first and as the third argument of notify.
        notification.notify(activity, MESSAGE, activity);
        PopupWindow first = shadowOf(activity.getApplication()).getLatestPopupWindow();
        notification.notify(activity, MESSAGE, activity);
        // The earlier popup must have been dismissed by the second notify rather than left
        // showing.
        assertFalse(first.isShowing());
        // A back key is sent through the window callback. Afterwards the callback must still be
        // the activity itself, so notify has not replaced it.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void windowFocusReachesTheActivityWhileThePopupIsUp() {
        ActivityController<FocusActivity> controller = Robolectric.buildActivity(FocusActivity.class).setup();
        // Seeded true so that the false delivered next is a visible change.
        controller.get().focus = true;
        new ClickableNotification().notify(controller.get(), MESSAGE, controller.get());
        // Focus loss is delivered while the popup from notify is up, and the activity must still
        // receive it.
        controller.windowFocusChanged(false);
        assertFalse(controller.get().focus);
    }

    @Test
    public void messageDetailCarriesTheSenderGivenUnderFrom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "info-key" becomes a path segment and "from" a query parameter, as the expected URL
        // shows: games URL + "service/message/detail/m1?from=u2".
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("info-key", "m1");
        params.put("from", "u2");
        // The built URL reaches the started intent as DashboardActivity.EXTRA_URL.
        NotificationPage.launch(activity, NotificationPage.LAUNCH_TYPE_PLATFORMAPP_MESSAGE_DETAIL, params);
        assertEquals(Url.getGamesUrl() + "service/message/detail/m1?from=u2",
                shadowOf(activity).getNextStartedActivity().getStringExtra(DashboardActivity.EXTRA_URL));
    }
}
