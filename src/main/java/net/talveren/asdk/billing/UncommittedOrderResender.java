/*
 * Resends purchases in sequence. execute copies the list, and resend takes its head, stores its
 * receipt and a sending-state order in PurchaseDatabase, then commits it. Only the commit's
 * success callback starts the next purchase, so each commit finishes before the next one begins.
 * The listener gets one outcome: onNotFound for a null or empty list, onFailed for the first
 * purchase whose commit fails (the rest stay unsent), or onCompleted once the list is drained.
 */
package net.talveren.asdk.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.apache.http.HeaderIterator;

/**
 * Sends the purchases that the market still holds (paid, never committed and consumed) to the
 * payment server again, one after another, recording each order first.
 */
public class UncommittedOrderResender {
    static final String TAG = UncommittedOrderResender.class.getSimpleName();

    public interface ResendListener {
        void onCompleted();

        void onFailed(Purchase purchase);

        void onNotFound();
    }

    public void execute(final Context context, final IabHelper helper, List<Purchase> purchases,
            final ResendListener listener) {
        if (purchases == null || purchases.isEmpty()) {
            listener.onNotFound();
            return;
        }
        // Copied because resend removes items, which leaves the caller's list untouched.
        resend(context, helper, new ArrayList<Purchase>(purchases), listener);
    }

    private void resend(final Context context, final IabHelper helper, final List<Purchase> rest,
            final ResendListener listener) {
        if (rest.isEmpty()) {
            listener.onCompleted();
            return;
        }
        final Purchase purchase = rest.remove(0);
        GLog.d(TAG, "resend order " + purchase.getOrderId());
        // The receipt row is written first so the order row can refer to its id.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(context);
            long receiptId = db.insertJSON(purchase.getOriginalJson(), purchase.getSignature());
            db.insertOrder(purchase.getOrderId(), purchase.getSku(), ProductList.getName(purchase.getSku()),
                    context.getString(RR.string("gree_order_state_sending")), purchase.getPurchaseTime(), receiptId);
            db.close();
        }
        new Commit(context).request(purchase, helper, new Commit.CommitListener() {
            @Override
            public void onSuccess(int status, String results) {
                // Continues with the same shrinking list, one element shorter each step.
                resend(context, helper, rest, listener);
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String data) {
                listener.onFailed(purchase);
            }
        });
    }
}
