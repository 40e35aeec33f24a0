package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/** Asks the market to send again the purchase states of every order of this user. */
public class RestoreTransactions extends V1BillingRequest {
    public RestoreTransactions(V1BillingService service) {
        // A startId of -1 means this runs outside any service start.
        super(service, -1);
    }

    @Override
    protected long run(IMarketBillingService market) throws RemoteException {
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        // Each restore request gets a fresh random nonce.
        request.putLong(BILLING_REQUEST_NONCE, newNonce());
        return requestIdOf(market.sendBillingRequest(request));
    }
}
