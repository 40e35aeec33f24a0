/*
 * Exercises the wallet API against the stub PaymentEndpoints server: Payment's confirm dialog and
 * commit, the deposit redirect when the balance is too low, Shop's item page and single item, and
 * Balance. Each test signs in a new user and resets the stub to two shop items priced 100 and 50,
 * so totals and balances can be checked exactly. Callbacks arrive asynchronously, so each listener
 * stores a value in an AtomicReference, and await polls until that value is set.
 */
package net.talveren.asdk.api.wallet;

import static net.talveren.asdk.core.notifications.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.core.notifications.SignedIn;

import org.apache.http.HeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.platform.PaymentEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    String mUserId;
    Activity mActivity;
    /**
     * Starts null in every test instance and is set by whichever callback fires; tests wait for it
     * to become non-null.
     */
    final AtomicReference<String> mResult = new AtomicReference<String>();

    /**
     * Encodes which callback fired as one string, so a single equality check covers both the
     * outcome and its detail: the consume id on success, the error code on failure.
     */
    final Payment.RequestListener mListener = new Payment.RequestListener() {
        public void onSuccess(String consumeId, PaymentItem[] items) {
            mResult.set("success " + consumeId);
        }

        public void onFailure(String consumeId, PaymentItem[] items, int error) {
            mResult.set("failure " + error);
        }

        public void onCancel(String consumeId, PaymentItem[] items) {
            mResult.set("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        // login returns the new user's id, which keys the deposits and balance lookups on the
        // stub.
        mUserId = SignedIn.login();
        // Clearing first keeps items, balances and consumes from earlier tests out of this one.
        PaymentEndpoints.clear();
        PaymentEndpoints.putShopItem("s1", "Sword", 100);
        PaymentEndpoints.putShopItem("s2", "Shield", 50);
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void paymentShowsItemsTotalAndBalanceThenCommits() throws Exception {
        PaymentEndpoints.deposit(mUserId, 500);
        new Payment(new String[] { "s1", "s2" }).request(mActivity, mListener);
        // The dialog appears only after the server replies, so the test waits until it exists and
        // is showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
        assertTrue(text, text.contains("Sword") && text.contains("Shield"));
        // Sword at 100 plus Shield at 50 gives the total of 150, shown against the 500 deposited
        // above.
        assertTrue(text, text.contains("Total: 150 coins") && text.contains("Balance: 500 coins"));
        // The positive button commits the purchase; on the cleared stub the assertion expects
        // consume id 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> mResult.get() != null);
        assertEquals("success 1", mResult.get());
        // 500 minus the 150 total leaves 350.
        assertEquals(350, PaymentEndpoints.balance(mUserId));
        assertEquals("committed 1 Sword Shield", status("1"));
        // A fresh login switches to another user, for whom the same consume id reads as a failure
        // with the general error code.
        SignedIn.login();
        assertEquals("failure 1 " + Payment.ERROR_CODE_GENERAL, status("1"));
    }

    /** The consume's status as Payment.getStatus reads it for the signed-in user. */
    static String status(String consumeId) throws InterruptedException {
        final AtomicReference<String> status = new AtomicReference<String>();
        Payment.getStatus(consumeId, new Payment.StatusListener() {
            public void onSuccess(String id, PaymentItem[] items) {
                // Reads the names of the first two items, so the consume must hold at least two
                // items, as the one in this test does.
                status.set("committed " + id + " " + items[0].getItemName() + " " + items[1].getItemName());
            }

            public void onFailure(String id, PaymentItem[] items, int error) {
                status.set("failure " + id + " " + error);
            }
        });
        await(() -> status.get() != null);
        return status.get();
    }

    @Test
    public void tooLowBalanceOpensTheDeposit() throws Exception {
        // Nothing was deposited for this user, so the 150 total cannot be paid.
        new Payment(new String[] { "s1", "s2" }).request(mActivity, mListener);
        await(() -> mResult.get() != null);
        assertEquals("failure " + Payment.ERROR_CODE_INSUFFICIENT_COIN, mResult.get());
        // The deposit screen is started for a result, and consume_coin carries the 150 coins the
        // purchase needed.
        Intent deposit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals(150, deposit.getLongExtra("consume_coin", 0));
    }

    @Test
    public void shopLoadsTheServersItems() throws Exception {
        final AtomicReference<Object> page = new AtomicReference<Object>();
        // Offset 0 with limit 1 asks for one item; the stub holds two, so hasMore is true and the
        // page holds Sword, the first item put.
        new Shop().loadItems(0, 1, new Shop.ShopItemsListener() {
            public void onSuccess(int offset, boolean hasMore, int limit, List<PaymentItem> items) {
                page.set(hasMore + " " + items.get(0).getItemName() + " " + items.size());
            }

            public void onFailure(int status, HeaderIterator headers, String body) {
                page.set(status);
            }
        });
        await(() -> page.get() != null);
        assertEquals("true Sword 1", page.get());
    }

    @Test
    public void shopLoadsOneItem() throws Exception {
        final AtomicReference<Object> item = new AtomicReference<Object>();
        new Shop().loadItem("s2", new Shop.ShopItemListener() {
            public void onSuccess(PaymentItem paymentItem) {
                item.set(paymentItem.getItemName() + " " + paymentItem.getUnitPrice());
            }

            public void onFailure(int status, HeaderIterator headers, String body) {
                item.set(status);
            }
        });
        await(() -> item.get() != null);
        // The unit price is a floating-point value, hence 50.0 for the price of 50 put in setUp.
        assertEquals("Shield 50.0", item.get());
    }

    @Test
    public void balanceLoadsTheUsersCoins() throws Exception {
        PaymentEndpoints.deposit(mUserId, 70);
        final AtomicReference<Object> amount = new AtomicReference<Object>();
        new Balance().load(new Balance.BalanceListener() {
            public void onSuccess(long coins) {
                amount.set(coins);
            }

            public void onFailure(int status, HeaderIterator headers, String body) {
                amount.set("failure " + status);
            }
        });
        await(() -> amount.get() != null);
        // load reports the coins as a long, so the expected value is written 70L; an Integer 70
        // would not be equal to it.
        assertEquals(70L, amount.get());
    }
}
