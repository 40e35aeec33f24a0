/*
 * Reads the uncompleted receipts from PurchaseDatabase, keeps those whose signed data is v1 JSON,
 * and commits them one at a time through V1Commit. It moves to the next receipt only after a reply
 * whose status is not STATUS_FAILURE. The listener gets one outcome: onNotFound when no v1 receipt
 * exists, onFailed for the first receipt that fails, or onCompleted once all are committed.
 */
package net.talveren.asdk.billing.v1;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.ReceiptData;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commits again, one after another, the v1 receipts whose orders were never completed.
 */
public class UncommittedV1OrderResender {

    public interface V1ResendListener {
        void onCompleted();

        void onFailed(ReceiptData receiptData);

        void onNotFound();
    }

    public void execute(final V1BillingService service, final V1ResendListener listener) {
        List<ReceiptData> receipts = new ArrayList<ReceiptData>();
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(service);
            for (ReceiptData receipt : db.getUncompletedReceipts()) {
                if (isV1Receipt(receipt)) {
                    receipts.add(receipt);
                }
            }
            db.close();
        }
        if (receipts.isEmpty()) {
            listener.onNotFound();
            return;
        }
        resend(service, receipts, listener);
    }

    /** A v1 receipt's signed data holds the orders of one purchase state change. */
    static boolean isV1Receipt(ReceiptData receipt) {
        try {
            // Example: signed data with an orders array counts as v1. Text that is not JSON, or
            // JSON without an orders array, does not.
            return receipt.getSignedData() != null && new JSONObject(receipt.getSignedData()).optJSONArray("orders") != null;
        } catch (JSONException e) {
            return false;
        }
    }

    private void resend(final V1BillingService service, final List<ReceiptData> rest, final V1ResendListener listener) {
        if (rest.isEmpty()) {
            listener.onCompleted();
            return;
        }
        final ReceiptData receipt = rest.remove(0);
        // Each commit's callback resumes the sequence with the remaining receipts.
        boolean sent = new V1Commit(service).request(receipt.getSignedData(), receipt.getSignature(),
                new V1Commit.V1CommitListener() {
                    @Override
                    public void onSuccess(V1BillingService.PurchaseStateChanged nowStateChanges, int status, String results) {
                        // A reply that arrives with STATUS_FAILURE stops the sequence just as a
                        // network failure does, and the remaining receipts stay uncompleted.
                        if (status == V1Commit.STATUS_FAILURE) {
                            listener.onFailed(receipt);
                        } else {
                            resend(service, rest, listener);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String content) {
                        listener.onFailed(receipt);
                    }
                });
        // A false result means the commit could not be sent, and this receipt is reported as
        // failed.
        if (!sent) {
            listener.onFailed(receipt);
        }
    }
}
