package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.norvitra.millionliveapk.MainActivity;
import net.talveren.asdk.R;
import net.talveren.asdk.api.notifications.c2dm.GreeC2DMReceiver;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickableNotificationTest {
    @Test
    public void pushWhileTheGameIsInFrontShowsThePopupAndTapOpensNotificationPage() throws Exception {
        SignedIn.login();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        app.sendBroadcast(new Intent(GreeC2DMReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "Your friend joined").putExtra("badge", "120"));
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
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
