package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.platform.NotificationEndpoints;
import stub.platform.PlatformServer;

/** The tests' support: the device on Wi-Fi, a lite user signed in through the authorizer, waiting on the main looper. */
public class SignedIn {
    /** The device is on Wi-Fi, as a phone's network reports itself (Robolectric's default network has no type name). */
    public static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the field is written directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Starts the platform stand-in and signs a new lite user in through a new authorizer; returns the user id. */
    public static String login() throws InterruptedException {
        PlatformServer.start();
        onWifi();
        // Clears entries stored by earlier tests.
        NotificationEndpoints.clear();
        // A new authorizer for every login, and logout, so no token from an earlier test carries
        // over.
        Injector.bind(IAuthorizer.class, new AuthorizerCore());
        Injector.getInstance(IAuthorizer.class).logout();
        final boolean[] done = {false};
        Injector.getInstance(IAuthorizer.class).authorize(Core.getInstance().getContext(), null,
                new Authorizer.AuthorizeListener() {
                    public void onAuthorized() {
                        done[0] = true;
                    }

                    public void onCancel() {
                    }

                    public void onError() {
                    }
                }, null, Authorizer.GRADE_LITE);
        // The authorize callbacks arrive through the main looper, so it has to be run. onCancel
        // and onError leave done false, which shows up as the timeout.
        await(() -> done[0]);
        assertTrue(Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken());
        return Injector.getInstance(IAuthorizer.class).getOAuthUserId();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline applies to each call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before idling, so a condition that never holds ends in a failure rather than
            // an endless loop.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets background threads make progress between idles.
            Thread.sleep(10);
        }
        // Delivers anything posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests still running on the shared pool of two end and delivers their answers, so none reaches the next test. */
    public static void settle() throws InterruptedException {
        // The count reaches zero only when both pool threads are inside the barrier at once, so
        // neither is still running an earlier request.
        final CountDownLatch bothThreads = new CountDownLatch(2);
        Runnable barrier = () -> {
            bothThreads.countDown();
            try {
                // Each barrier waits for the other, so one thread cannot run both of them in turn.
                bothThreads.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        };
        TaskExecutorFactory.getTaskExecutor(2).execute(barrier);
        TaskExecutorFactory.getTaskExecutor(2).execute(barrier);
        assertTrue(bothThreads.await(10, TimeUnit.SECONDS));
        // Delivers the answers those requests posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest dialog to be of that class and showing. */
    public static <T extends Dialog> T awaitDialog(final Class<T> type) throws InterruptedException {
        // The latest dialog can exist before it is shown, so its showing state is part of the
        // condition.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }
}
