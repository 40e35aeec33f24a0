package stub.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

/**
 * Stand-in for the market app's v1 billing service (outside code), the binder that a bind to
 * "com.android.vending.billing.MarketBillingService.BIND" gives; a test hands it to the bind.
 * Billing is supported, and it answers unpaid: it holds no order unless a test's own call set
 * one with setPurchase, which restore and purchase-information requests then send back as the
 * market's PURCHASE_STATE_CHANGED broadcast until its notification is confirmed.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
    static String sSignedData;
    static String sSignature;

    final Context mContext;
    long mNextRequestId = 1;

    public MarketBillingService(Context context) {
        mContext = context.getApplicationContext();
    }

    /** A test's call: the market holds this order; null clears it. */
    public static synchronized void setPurchase(String signedData, String signature) {
        sSignedData = signedData;
        sSignature = signature;
    }

    /** The signed data of the order the market holds, or null once its notification is confirmed. */
    public static synchronized String purchase() {
        return sSignedData;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = mNextRequestId++;
        response.putLong("REQUEST_ID", requestId);
        synchronized (MarketBillingService.class) {
            if (("RESTORE_TRANSACTIONS".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)) && sSignedData != null) {
                mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                        .setPackage(packageName).putExtra("inapp_signed_data", sSignedData)
                        .putExtra("inapp_signature", sSignature));
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                sSignedData = null;
                sSignature = null;
            }
        }
        mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", 0));
        return response;
    }
}
