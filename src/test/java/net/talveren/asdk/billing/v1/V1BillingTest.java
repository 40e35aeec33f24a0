/*
 * Runs the older market billing path. A notify broadcast reaches the app's receiver, which starts
 * BillingService, and the test plays the system's part by binding the stub MarketBillingService
 * and creating each started service itself. The stub purchase carries the order, the product and a
 * developer payload naming the user and app. The test waits until the server holds the order and
 * the stub's purchase is gone, then checks the coins. The market binding lives in static fields of
 * V1BillingService, so the @After method resets it.
 */
package net.talveren.asdk.billing.v1;

import static net.talveren.asdk.core.notifications.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.market.MarketBillingService;
import stub.platform.PaymentEndpoints;

@RunWith(RobolectricTestRunner.class)
public class V1BillingTest {

    /** Plays the system's part: runs the billing service with each intent the receiver started it with. */
    static void runStartedServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent command;
        // Start requests are drained from the shadow's queue until it is empty; requests for other
        // services are skipped.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (command.getComponent() != null && command.getComponent().getClassName().equals(BillingService.class.getName())) {
                // startCommand with flags 0 and start id 1 delivers the intent as a real start
                // would, and idling afterwards runs whatever the service posted.
                Robolectric.buildService(BillingService.class, command).create().startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void notifiedV1OrderIsCommittedAndConfirmed() throws Exception {
        String userId = SignedIn.login();
        PaymentEndpoints.clear();
        PaymentEndpoints.putProduct("coin100", "100 coins", 120, 100);
        Application app = RuntimeEnvironment.getApplication();
        // bindService calls that match this intent are answered with the stub binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
        MarketBillingService.setPurchase("{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"V1.3001\","
                + "\"productId\":\"coin100\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"developerPayload\":\"user_id=" + userId + ",app_id=58737\"}]}", "signed");

        app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app.getPackageName())
                .putExtra("notification_id", "n1"));
        runStartedServices(app);
        // The test treats the stub's purchase being cleared as the purchase's confirmation.
        await(() -> PaymentEndpoints.order("V1.3001") != null && MarketBillingService.purchase() == null);
        assertEquals(100, PaymentEndpoints.balance(userId));
    }

    /** The market binding is process-wide; later tests start without it. */
    @After
    public void unbindMarket() {
        V1BillingService.sMarket = null;
        V1BillingService.sV1BillingSupported = false;
    }
}
