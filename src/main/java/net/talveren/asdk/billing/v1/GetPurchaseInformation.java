/*
 * Sends GET_PURCHASE_INFORMATION for the given notification ids. The returned request id lets the
 * later response code be routed back to this request.
 */
package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/** Asks the market for the signed purchase states of the notified orders. */
public class GetPurchaseInformation extends V1BillingRequest {
    private final String[] mNotifyIds;

    public GetPurchaseInformation(V1BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        mNotifyIds = notifyIds;
    }

    @Override
    protected long run(IMarketBillingService market) throws RemoteException {
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        // A new random nonce is drawn on every run.
        request.putLong(BILLING_REQUEST_NONCE, newNonce());
        request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
        return requestIdOf(market.sendBillingRequest(request));
    }
}
