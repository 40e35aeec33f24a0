package net.talveren.asdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import oauth.signpost.exception.OAuthException;

import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

/** For the purchase, payment and pincode tests: waiting on the main looper, and a lite login. */
public final class BillingTestSupport {
    private BillingTestSupport() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the latest dialog to be of that class and showing. */
    public static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * Logs in as a new lite user through the authorizer, playing the browser's part on the
     * authorize page; returns the user id.
     */
    public static String logIn() throws Exception {
        PlatformServer.start();
        final AuthorizerCore authorizer = (AuthorizerCore) Injector.getInstance(IAuthorizer.class);
        authorizer.setIsLiteUser(true);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        authorizer.retrieveRequestToken(null, new AuthorizerCore.OnOAuthResponseListener<String>() {
            public void onSuccess(String authorizeUrl) {
                result.set(authorizeUrl);
            }

            public void onFailure(OAuthException e) {
                result.set(e);
            }
        });
        await(() -> result.get() != null);
        HttpURLConnection page = (HttpURLConnection) new URL((String) result.get()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        result.set(null);
        authorizer.retrieveAccessToken(null, callback, new AuthorizerCore.OnOAuthResponseListener<Void>() {
            public void onSuccess(Void none) {
                result.set(Boolean.TRUE);
            }

            public void onFailure(OAuthException e) {
                result.set(e);
            }
        });
        await(() -> result.get() != null);
        if (result.get() != Boolean.TRUE) {
            throw (OAuthException) result.get();
        }
        return authorizer.getOAuthUserId();
    }
}
