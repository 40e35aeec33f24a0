/*
 * Creates and owns the V1BillingService for one Activity, and holds the intent action names and
 * extra keys that the billing classes use. When it is built, it checks billing support if the
 * activity is a PurchaseActivity and shows that activity's unsupported dialog on failure;
 * otherwise it starts a transaction restore. destroy unbinds the service and drops the activity
 * reference, so the controller should not be used after that.
 */
package net.talveren.asdk.billing.v1;

import android.app.Activity;

import net.talveren.asdk.billing.PurchaseActivity;

import org.apache.http.HeaderIterator;

public class V1Controller {
    static final String ACTION_CONFIRM_NOTIFICATIONS
            = "net.talveren.asdk.billing.CONFIRM_NOTIFICATIONS";
    static final String ACTION_GET_PURCHASE_INFORMATION
            = "net.talveren.asdk.billing.GET_PURCHASE_INFORMATION";
    static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    static final String ACTION_PURCHASE_STATE_CHANGED
            = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    static final String ACTION_RESTORE_TRANSACTIONS
            = "net.talveren.asdk.billing.RESTORE_TRANSACTIONS";
    static final String INAPP_REQUEST_ID = "request_id";
    static final String INAPP_RESPONSE_CODE = "response_code";
    static final String INAPP_SIGNATURE = "inapp_signature";
    static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    static final String NOTIFICATION_ID = "notification_id";

    private Activity mActivity;
    private V1BillingService mService;

    public V1Controller(Activity activity) {
        mActivity = activity;
        mService = new V1BillingService();
        mService.setContext(mActivity);
        
        // The support check runs only for a PurchaseActivity; any other activity goes straight to
        // restoring transactions. When billing is supported, a PurchaseActivity also restores.
        if (mActivity instanceof PurchaseActivity && !V1BillingServiceInvoker.checkBillingSupported(mService)) {
                ((PurchaseActivity)mActivity).showBillingUnsupportedAlertDialog();
        } else {
            V1BillingServiceInvoker.restoreTransactions(mService);
        }
    }

    /**
     * Clears mActivity after unbinding so the controller no longer holds the activity; getService
     * still returns the unbound service.
     */
    public void destroy() {
        mService.unbind();
        mActivity = null;
    }

    /**
     * Service getter
     * @return billing service
     */
    public V1BillingService getService() {
        return mService;
    }

    public interface V1ControllerListener {
        public void onSuccess(int status, String json);
        public void onFailure(int statusCode, HeaderIterator headers, String content);
    }
}
