/*
 * Sends CHECK_BILLING_SUPPORTED and records in the shared flag whether the market answered
 * RESULT_OK. A null reply or a missing code counts as unsupported.
 */
package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/** Asks the market whether v1 billing is supported; the answer sets isV1BillingSupported. */
public class CheckBillingSupported extends V1BillingRequest {
    public CheckBillingSupported(V1BillingService service) {
        super(service, -1);
    }

    @Override
    protected long run(IMarketBillingService market) throws RemoteException {
        Bundle response = market.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
        V1BillingService.sV1BillingSupported = response != null
                && response.getInt(BILLING_RESPONSE_RESPONSE_CODE, -1) == RESULT_OK;
        // The answer is read synchronously, so no request id is kept for a later response.
        return NO_REQUEST_ID;
    }
}
