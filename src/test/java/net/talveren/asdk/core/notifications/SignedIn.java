package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.platform.NotificationEndpoints;
import stub.platform.PlatformServer;

/** Starts the platform stand-in and signs a lite user in through the authorizer. */
public class SignedIn {
    public static void login() throws InterruptedException {
        PlatformServer.start();
        // The device is on wifi (Robolectric's default network has no type name).
        ConnectivityManager connectivity = (ConnectivityManager) Core.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        NotificationEndpoints.clear();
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
        await(() -> done[0]);
        assertTrue(Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken());
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
