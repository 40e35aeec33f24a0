/*
 * Checks the two dashboard buttons. A DashboardButton click starts DashboardActivity with a
 * dashboard menu URL. A ScreenShotButton click opens a ShareDialog, and the dialog's form is
 * posted to its display URL as a browser would post it; the share page must then report an image
 * the size of the button's root view. The second test signs a user in first, and the class runs
 * with native graphics so that views really render.
 */
package net.talveren.asdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardButtonsTest {

    @Test
    public void dashboardButtonOpensTheDashboard() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DashboardButton button = new DashboardButton(activity);
        activity.setContentView(button);
        // performClick runs the click listener synchronously, so the shadow activity has already
        // recorded the started intent.
        button.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra(DashboardActivity.EXTRA_URL).contains("dashboard/menu/"));
    }

    @Test
    public void screenShotButtonSharesTheScreen() throws Exception {
        SignedIn.login();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenShotButton button = new ScreenShotButton(activity);
        activity.setContentView(button);
        // Idling the main looper lets pending layout work run before the click.
        shadowOf(activity.getMainLooper()).idle();
        button.performClick();

        ShareDialog dialog = button.getShareDialog();
        assertTrue(ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
        // The share page is expected to echo the root view's width and height back as the image
        // size.
        View screen = button.getRootView();
        // the browser's part: the page posts the dialog's form to the share page
        HttpURLConnection page = (HttpURLConnection) new URL(dialog.getDisplayUrl()).openConnection();
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            // mPostData is the dialog's private form body; it is read by reflection and sent as
            // UTF-8.
            out.write(((String) ReflectionHelpers.getField(dialog, "mPostData")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, page.getResponseCode());
        String body = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("app 58737: a " + screen.getWidth() + "x" + screen.getHeight() + " image"));
    }
}
