package net.talveren.asdk.core.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.PurchaseHistoryActivity;
import net.talveren.asdk.billing.ReceiptData;
import net.talveren.asdk.core.RR;

/**
 * The coin deposit: opens the coin purchase (PurchaseActivity) for the local user, its history,
 * and the question whether to send a pending order again.
 */
public class Deposit {
    /** The request code the coin purchase is started with from an activity; RESULT_OK carries "results". */
    public static final int REQUEST_CODE_DEPOSIT = 3090;

    public interface ResendHandler {
        void onSelect(String orderId);

        void onCancel();
    }

    public static void launchDepositPopup(Context context, String appId) {
        launchDepositPopup(context, appId, 0);
    }

    /** @param coins the coins the caller is short of; 0 when none are asked for */
    public static void launchDepositPopup(Context context, String appId, long coins) {
        launch(context, createIntent(context, appId, coins));
    }

    public static void launchDepositHistory(Context context, String appId) {
        PurchaseHistoryActivity.launch(context);
    }

    /**
     * Asks whether the pending order is to be sent again; yes starts the coin purchase's check of
     * pending orders and answers onSelect(orderId), no answers onCancel. With no pending order it
     * answers onCancel at once.
     */
    public static void showResendingOrderDialog(final Context context, final String appId, final ResendHandler handler) {
        List<ReceiptData> receipts;
        // Holds the PurchaseDatabase class lock while the database is open, so this read does not
        // overlap other code that locks the same class.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(context);
            receipts = db.getUncompletedReceipts();
            db.close();
        }
        if (receipts.isEmpty()) {
            handler.onCancel();
            return;
        }
        // Only the first uncompleted receipt is offered, and its order id fills the message.
        final String orderId = receipts.get(0).getOrderId();
        // Not cancelable, so exactly one of the two buttons answers the handler.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(RR.string("gree_deposit_resend_order_message"), orderId))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No coins are asked for, and check_uncommitted_order_only is set.
                        // onSelect follows the launch at once, before the purchase activity has
                        // done anything.
                        launch(context, createIntent(context, appId, 0).putExtra("check_uncommitted_order_only", true));
                        handler.onSelect(orderId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onCancel();
                    }
                }).create().show();
    }

    static Intent createIntent(Context context, String appId, long coins) {
        // The local user id is read when the intent is built.
        return new Intent(context, PurchaseActivity.class)
                .putExtra("user_id", GreePlatform.getLocalUserId())
                .putExtra("app_id", appId)
                .putExtra("consume_coin", coins);
    }

    static void launch(Context context, Intent intent) {
        // From an activity, the result comes back to its onActivityResult with
        // REQUEST_CODE_DEPOSIT. Any other context gets no result and needs a new task.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_DEPOSIT);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
