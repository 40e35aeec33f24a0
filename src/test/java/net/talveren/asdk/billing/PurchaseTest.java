/*
 * Runs the coin purchase flow end to end against two stubs: PaymentEndpoints as the server and
 * IabHelper as the store billing helper. Deposit.launchDepositPopup starts PurchaseActivity for a
 * result. openDeposit replays that intent in a real activity and waits for the PurchaseDialog,
 * whose product buttons come from the server's product list. The tests cover a purchase with
 * nothing paid, a paid purchase, an order pending from before, missing extras, the resend
 * question, the order history and a logged-out user. setUp gives each test a signed-in user, one
 * product, an empty helper and a caller activity.
 */
package net.talveren.asdk.billing;

import static net.talveren.asdk.core.notifications.SignedIn.await;
import static net.talveren.asdk.core.notifications.SignedIn.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.wallet.Deposit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.platform.PaymentEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The same product id is used by the stub server's product and by the helper's purchases, so
     * both sides name the same product.
     */
    static final String SKU = "coin100";
    String mUserId;
    Activity mCaller;

    @Before
    public void setUp() throws Exception {
        mUserId = SignedIn.login();
        PaymentEndpoints.clear();
        // The paid-purchase test expects a balance of 100 after buying this product.
        PaymentEndpoints.putProduct(SKU, "100 coins", 120, 100);
        // clear is a static call, so it drops purchases set by an earlier test whatever helper
        // instance set them.
        IabHelper.clear();
        mCaller = Robolectric.setupActivity(Activity.class);
    }

    /** Deposit's intent, started as the purchase activity; the caller sees its result. */
    PurchaseActivity startPurchase(Intent intent) {
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, intent);
        // setup drives the activity through create, start and resume before it is returned.
        return controller.setup().get();
    }

    PurchaseActivity openDeposit() throws Exception {
        Deposit.launchDepositPopup(mCaller, "58737");
        // The shadow only records the started intent; the test checks it and then replays it in a
        // real activity.
        Intent intent = shadowOf(mCaller).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mUserId, intent.getStringExtra("user_id"));
        PurchaseActivity activity = startPurchase(intent);
        // The dialog appears asynchronously, so openDeposit waits for it before returning.
        awaitDialog(PurchaseDialog.class);
        return activity;
    }

    Button productButton(PurchaseActivity activity) throws Exception {
        // The product rows are filled in after the server answers; until then the first child is
        // not a Button.
        await(() -> activity.mDialog.mProducts.getChildAt(0) instanceof Button);
        return (Button) activity.mDialog.mProducts.getChildAt(0);
    }

    List<PurchaseDatabase.Order> orders() {
        // Reads the orders stored in the local database, closing the handle after each read.
        PurchaseDatabase db = new PurchaseDatabase(mCaller);
        List<PurchaseDatabase.Order> orders = db.getOrders();
        db.close();
        return orders;
    }

    @Test
    public void depositShowsTheServersProducts() throws Exception {
        PurchaseActivity activity = openDeposit();
        assertTrue(productButton(activity).getText().toString().contains("100 coins"));
        // Billing readiness is awaited separately from the dialog's products.
        await(() -> BillingResource.getInstance().isReady());
    }

    @Test
    public void unpaidPurchaseCommitsNothing() throws Exception {
        PurchaseActivity activity = openDeposit();
        // No purchase was set in IabHelper, so the store flow yields nothing to commit.
        productButton(activity).performClick();
        // One lock release with no progress dialog showing marks the end of the aborted flow; only
        // then are the database, balance and result code checked.
        await(() -> PaymentEndpoints.lockReleases() == 1 && !activity.isShowingProgressDialog());
        assertTrue(orders().isEmpty());
        assertEquals(0, PaymentEndpoints.balance(mUserId));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void paidPurchaseIsRecordedCommittedConsumedAndReturned() throws Exception {
        // The helper will report this order as bought; its id is then traced to the server, the
        // result intent and the local database.
        IabHelper.setPurchase("GPA.1001", SKU, "signed");
        PurchaseActivity activity = openDeposit();
        productButton(activity).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(RR.string("gree_purchase_complete_title")), shadowOf(complete).getTitle());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("results").contains("GPA.1001"));
        assertNotNull(PaymentEndpoints.order("GPA.1001"));
        assertEquals(100, PaymentEndpoints.balance(mUserId));
        // The local order state is polled until it equals the complete label; orders() reopens the
        // database on each poll.
        await(() -> !orders().isEmpty() && orders().get(0).state.equals(activity.getString(RR.string("gree_order_state_complete"))));
        final Integer[] owned = new Integer[1];
        // An empty inventory afterwards shows the helper's purchase was consumed.
        new IabHelper(activity).queryInventoryAsync((result, inventory) -> owned[0] = inventory.getAllPurchases().size());
        await(() -> owned[0] != null);
        assertEquals(0, (int) owned[0]);
    }

    @Test
    public void resendThatFindsNoOrderLeavesNoProgressShowing() throws Exception {
        PurchaseActivity activity = openDeposit();
        activity.resendUncommitedOrder(new ArrayList<Purchase>());
        assertFalse(activity.isShowingProgressDialog());
    }

    @Test
    public void pendingOrderIsResentOnTheNextStart() throws Exception {
        // An owned but unconsumed purchase models an order that was paid for but never committed.
        IabHelper.setOwnedPurchase("GPA.1002", SKU, "signed", mUserId, "58737");
        Intent intent = new Intent(mCaller, PurchaseActivity.class).putExtra("user_id", mUserId)
                .putExtra("app_id", "58737").putExtra("check_uncommitted_order_only", true);
        PurchaseActivity activity = startPurchase(intent);
        await(() -> PaymentEndpoints.order("GPA.1002") != null && ShadowAlertDialog.getLatestAlertDialog() != null
                && !activity.isShowingProgressDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity reports the outcome in a broadcast of this type; the state is 1 here, while
        // the logged-out test sees 2.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("GREEApp/CheckUncommittedOrder", broadcast.getType());
        assertEquals(1, broadcast.getIntExtra("uncommitted_order_state", -1));
        assertTrue(activity.isFinishing());
        // The resent order credits the same 100 coins as a direct purchase.
        assertEquals(100, PaymentEndpoints.balance(mUserId));
    }

    @Test
    public void missingExtrasShowTheErrorDialog() throws Exception {
        // Without user_id and app_id extras the activity shows the system error alert and never
        // creates its purchase dialog.
        PurchaseActivity activity = startPurchase(new Intent(mCaller, PurchaseActivity.class));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(RR.string("gree_alert_system_error_message")), shadowOf(error).getMessage());
        assertNull(activity.mDialog);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects run through the main looper, so it is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    void storeOrder(String orderId, String state) {
        PurchaseDatabase db = new PurchaseDatabase(mCaller);
        // The state column holds the localized label looked up by resource name, so tests compare
        // it against the same getString result; the value insertJSON returns becomes the order's
        // last field.
        db.insertOrder(orderId, SKU, "100 coins", mCaller.getString(RR.string(state)), 1L, db.insertJSON("{}", "signed"));
        db.close();
    }

    @Test
    public void resendQuestionStartsTheCheckOfThePendingOrder() throws Exception {
        // An order left in the connection-error state is what the resend question offers.
        storeOrder("GPA.1003", "gree_order_state_connection_error");
        final String[] selected = new String[1];
        Deposit.showResendingOrderDialog(mCaller, "58737", new Deposit.ResendHandler() {
            public void onSelect(String orderId) {
                selected[0] = orderId;
            }

            public void onCancel() {
                selected[0] = "cancelled";
            }
        });
        // Accepting passes the stored order id to onSelect and also starts PurchaseActivity in
        // check-only mode.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPA.1003", selected[0]);
        Intent intent = shadowOf(mCaller).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("check_uncommitted_order_only", false));
    }

    @Test
    public void historyListsTheStoredOrders() throws Exception {
        storeOrder("GPA.1004", "gree_order_state_complete");
        Deposit.launchDepositHistory(mCaller, "58737");
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                shadowOf(mCaller).getNextStartedActivity()).setup().get();
        ViewGroup content = history.findViewById(android.R.id.content);
        // The rows sit in the first child of the content's first layout, and the test reads the
        // row at index 1 as the stored order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        String row = ((TextView) rows.getChildAt(1)).getText().toString();
        assertTrue(row, row.contains("100 coins") && row.contains(history.getString(RR.string("gree_order_state_complete"))));
    }

    @Test
    public void loggedOutPurchaseAsksToLogInAgainAndReportsTheCancel() throws Exception {
        // Logging out after setUp's login keeps the user id in the intent but leaves no session.
        Injector.getInstance(IAuthorizer.class).logout();
        Intent intent = new Intent(mCaller, PurchaseActivity.class).putExtra("user_id", mUserId)
                .putExtra("app_id", "58737").putExtra("check_uncommitted_order_only", true);
        PurchaseActivity activity = startPurchase(intent);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingSetupActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is opened with a relogin URL.
        assertTrue(login.getStringExtra("url").contains("action=relogin&context="));
        BillingSetupActivity setup = Robolectric.buildActivity(BillingSetupActivity.class, login).setup().get();
        ViewGroup content = setup.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(2, broadcast.getIntExtra("uncommitted_order_state", -1));
        assertTrue(activity.isFinishing());
    }
}
