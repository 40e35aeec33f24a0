/*
 * Robolectric tests of OnlineImageView inside a 400x400 frame. They cover loading, zoom and pan
 * applied to the image matrix, and saving to external storage. They also check that a slow earlier
 * load cannot undo a newer one. viewOnScreen starts PlatformServer, mounts external storage and
 * lays out the view; the tests then treat mImageView turning visible as the sign that a load has
 * finished.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineImageViewTest {

    private static final String IMAGE = "http://open-sb.talveren.net/core/image/200x100/3366cc.png";

    @Test
    public void loadsZoomsPansAndSavesAnImage() throws InterruptedException {
        final OnlineImageView view = viewOnScreen();
        Activity activity = (Activity) view.getContext();

        view.load(IMAGE);
        // isShownError also ends the wait, so a failed load fails the assertion below instead of
        // leaving the test waiting.
        SignedIn.await(() -> view.mImageView.getVisibility() == View.VISIBLE || view.isShownError());
        assertEquals(View.VISIBLE, view.mImageView.getVisibility());

        view.scale(2.0f);
        view.translate(30, 10);
        float[] values = new float[9];
        view.mImageView.getImageMatrix().getValues(values);
        // The expected 4.0 is the 2.0 zoom on top of a fit scale of 2, which a 200-pixel-wide
        // image needs to fill 400 pixels.
        assertEquals(4.0f, values[Matrix.MSCALE_X], 0.001f);
        // At scale 4 the image is 800 pixels wide; centred in 400 that gives -200, and the pan of
        // 30 makes -170.
        assertEquals(-170.0f, values[Matrix.MTRANS_X], 0.001f);
        // The scaled height of 400 equals the view's height, and the expected vertical offset
        // stays 0 even after the pan of 10.
        assertEquals(0.0f, values[Matrix.MTRANS_Y], 0.001f);

        view.save();
        // The second load starts while the save is running, yet the save must still finish and
        // store exactly one file.
        view.load("http://open-sb.talveren.net/core/image/100x100/cc3366.png"); // while the save runs
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        SignedIn.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The photo has been saved.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one non-empty .jpg must appear in the download directory, and its path must be
        // handed to the media scanner.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "download").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void anOlderLoadEndingLastLeavesTheNewerImage() throws Exception {
        OnlineImageView view = viewOnScreen();
        // With backlog 1 and no accept, the request connects but never gets a reply, so this load
        // stays pending.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        view.load("http://127.0.0.1:" + slow.getLocalPort() + "/slow.png");
        view.load(IMAGE);
        SignedIn.await(() -> view.mImageView.getVisibility() == View.VISIBLE);

        // Closing the socket ends the old load, now after the newer one has finished.
        slow.close();
        // Gives the failing load time to end in the background before idling the main looper runs
        // its callbacks.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, view.mImageView.getVisibility());
    }

    private static OnlineImageView viewOnScreen() {
        PlatformServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.setupActivity(Activity.class);
        OnlineImageView view = new OnlineImageView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(frame);
        // Idling lets the layout pass run, so the view gets its 400x400 size before a load.
        shadowOf(activity.getMainLooper()).idle();
        return view;
    }
}
