package net.talveren.asdk.billing;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * The payment server's lock on the user's purchase in progress; delete releases it when the
 * purchase is left unpaid.
 */
public class TransactionLock {
    /**
     * The callback gets the server's response. Nothing is retried here.
     */
    public void delete(OnResponseCallback<String> callback) {
        new JsonClient().http(BillingUrl.getTransactionLockUrl(), 3, null, false, callback);
    }
}
