/*
 * Turns each market broadcast into a command intent for BillingService, copying only the extras
 * that action needs. Unknown actions are logged and dropped.
 */
package net.talveren.asdk.billing.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.GLog;

/**
 * Receives the market's v1 billing messages and hands each to the billing service.
 */
public class V1BillingReceiver extends BroadcastReceiver {
    private static final String TAG = V1BillingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        GLog.d(TAG, "onReceive() action: " + action);
        Intent command;
        if (V1Controller.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            command = new Intent(action);
            command.putExtra(V1Controller.INAPP_SIGNED_DATA, intent.getStringExtra(V1Controller.INAPP_SIGNED_DATA));
            command.putExtra(V1Controller.INAPP_SIGNATURE, intent.getStringExtra(V1Controller.INAPP_SIGNATURE));
        } else if (V1Controller.ACTION_IN_APP_NOTIFY.equals(action)) {
            command = new Intent(V1Controller.ACTION_GET_PURCHASE_INFORMATION);
            command.putExtra(V1Controller.NOTIFICATION_ID, intent.getStringExtra(V1Controller.NOTIFICATION_ID));
        } else if (V1Controller.ACTION_RESPONSE_CODE.equals(action)) {
            command = new Intent(action);
            // A missing request id becomes -1, which matches no sent request. A missing response
            // code becomes 0.
            command.putExtra(V1Controller.INAPP_REQUEST_ID, intent.getLongExtra(V1Controller.INAPP_REQUEST_ID, -1));
            command.putExtra(V1Controller.INAPP_RESPONSE_CODE, intent.getIntExtra(V1Controller.INAPP_RESPONSE_CODE, 0));
        } else {
            GLog.w(TAG, "unexpected action: " + action);
            return;
        }
        // The explicit class makes the command reach this app's service whatever its action string
        // is.
        command.setClass(context, BillingService.class);
        context.startService(command);
    }
}
