package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.talveren.asdk.R;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickableNotificationTest {
    @Test
    public void popupShowsMessageAndTapOpensNotificationPage() throws Exception {
        SignedIn.login();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDescription message = new MessageDescription("Your friend joined", null, 0, 120, new Intent(), 1, null);
        new ClickableNotification().notify(activity, message, activity);

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView text = (TextView) popup.getContentView().findViewById(R.id.gree_notificationMessageTextView);
        assertEquals("Your friend joined", text.getText().toString());
        assertEquals("99+", ((TextView) popup.getContentView().findViewById(R.id.gree_notificationCountImageView)).getText().toString());

        popup.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NotificationPage.getNotificationPlatformAppListUrl(), started.getStringExtra(DashboardActivity.EXTRA_URL));
    }
}
