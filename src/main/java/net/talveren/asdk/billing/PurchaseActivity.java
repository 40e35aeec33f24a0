/*
 * Runs in-app purchasing and the recovery of purchases whose receipts never reached the server.
 * start() sets up the billing helper and the v1 controller. A successful setup queries the
 * inventory, resends any owned v3 purchases through UncommittedOrderResender, and then resends v1
 * orders from PurchaseDatabase through UncommittedV1OrderResender. After that it either broadcasts
 * a state code to the deposit app and finishes (check-only mode) or opens the purchase dialog.
 * purchase() launches the billing flow, saves the order on a worker thread, commits it to the
 * server and shows the completion dialog. The callbacks share mProgressDialog, mDialog,
 * mNeedCheckOnly, mHelper and mV1Controller, and treat a non-null progress dialog as a sign that
 * the activity still drives a foreground flow.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Inventory;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.billing.v1.UncommittedV1OrderResender;
import net.talveren.asdk.billing.v1.V1Controller;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Scheme;

import org.apache.http.HeaderIterator;

public class PurchaseActivity extends AbstractAuthorizeActivity {
    final static String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Id handed to showDialog; onCreateDialog builds a PurchaseDialog only for this id.
     */
    private static final int PURCHASE_DIALOG_ID = 0;

    /** Show progress dialog */
    ProgressDialog mProgressDialog;

    /** Dialog for purchasing. */
    PurchaseDialog mDialog;

    /** if true, activity will query inventory and finish */
    boolean mNeedCheckOnly = false;

    /**
     * In-app Billing v1 API controller
     */
    private V1Controller mV1Controller = null;

    /** Callbacks for setup. */
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            // A failed setup ends in the unsupported alert, whose OK button calls error(), so
            // check-only callers receive state 3.
            if (!result.isSuccess()) {
                showBillingUnsupportedAlertDialog();
                return;
            }

            // This inventory query differs from mGotInventoryListener only when nothing is
            // pending. Here that outcome reports state 0 or opens the purchase dialog, while the
            // retry listener shows the resend-completed dialog instead.
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    GLog.d(TAG, "Query inventory finished.");
                    if (result.isFailure()) {
                        GLog.d(TAG, "Failed to query inventory: " + result);
                        error();
                        return;
                    } else {
                        GLog.d(TAG, "Query inventory was successful.");
                        List<Purchase> purchases = inventory.getAllPurchases();
                        // Every purchase the inventory still reports goes to the v3 resender. v1
                        // orders from the local database are checked only when the inventory holds
                        // no purchase at all.
                        if (purchases.size() > 0) {
                            // get uncommitted orders and re-send
                            resendUncommitedOrder(purchases);
                        } else {
                            if (checkResendUncompletedV1Order()){
                                resendUncommitedV1Order();
                            } else {
                                if (mNeedCheckOnly) {
                                    // State 0 is reported because neither v3 nor v1 has anything
                                    // pending, and the activity ends without showing any UI.
                                    sendBroadcastToDeposit(0);
                                    finish();
                                } else {
                                    // show dialog for purchasing
                                    showDialog(PURCHASE_DIALOG_ID);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Query inventory to check uncommitted order. If uncommitted order exists,
     * activity resend receipt
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Used by the retry button of the commit error dialog and by onNewIntent in check-only
            // mode. It reruns the same v3-then-v1 resend chain as the setup listener.
            GLog.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                GLog.d(TAG, "Failed to query inventory: " + result);
                error();
                return;
            } else {
                GLog.d(TAG, "Query inventory was successful.");
                List<Purchase> purchases = inventory.getAllPurchases();
                if (purchases.size() > 0) {
                    // get uncommitted orders and re-send
                    resendUncommitedOrder(purchases);
                } else {
                    if (checkResendUncompletedV1Order()){
                        resendUncommitedV1Order();
                    } else {
                        // Reached when a retry finds nothing left to send. The completed dialog's
                        // OK button then reports state 1 or opens the purchase dialog.
                        showResendCompletedDialog();
                    }
                }
            }
        }
    };

    /**
     * Check unsend v1 purchases exists.
     * @return true if unsend v1 purchases exists. Otherwise false.
     */
    final boolean checkResendUncompletedV1Order() {
        // A database is opened and closed on every call. Because && short-circuits, the v1 service
        // is asked about support only when the database holds an uncompleted order. The call
        // dereferences mV1Controller, which start() assigns.
        PurchaseDatabase db = new PurchaseDatabase(this);
        boolean isV1BillingSupported = (db.hasUncompletedOrder() && mV1Controller.getService().isV1BillingSupported());
        db.close();
        return isV1BillingSupported;
    }

    /**
     * Create Error Message Html
     * @param url purchase history url embedded in the message
     * @return error message as html
     */
    private Spanned createResendErrorHtml(String url) {
        // The purchase history URL is put into the localized message with String.format, so the
        // link shown is the exact string that the click listener in showCommitErrorAlertDialog
        // compares against.
        return Html.fromHtml("<html><body><br>"
                + String.format(getString(RR.string("gree_alert_resend_uncommitted_order_error_message")), url)
                + "</body></html>");
    }

    /**
     * Get order state by Purchase State
     *
     * @param purchasedState
     *            State of purchased
     */
    final String getOrderState(PurchaseState purchasedState) {
        // Any state other than PURCHASED is labelled cancelled. Only PURCHASED maps to the sending
        // text that storeOrderInformation saves.
        int mStringId = RR.string("gree_order_state_cancelled");
        if (purchasedState == PurchaseState.PURCHASED) {
            mStringId = RR.string("gree_order_state_sending");
        }
        return getString(mStringId);
    }

    final void handleSystemError() {
        // The spinner is closed first so it does not stay on top of the error alert.
        dismissProgressDialog();
        showSystemError();
    }

    /**
     * resend uncommited orders
     */
    final void resendUncommitedOrder(List<Purchase> purchases) {
        // The spinner stays up while the resender runs. Each listener branch closes it through
        // showResendCompletedDialog, showCommitErrorAlertDialog or dismissProgressDialog, or hands
        // it on to the v1 resend. Because showProgressDialog reuses an existing instance, no
        // second spinner appears.
        showProgressDialog("gree_resend_uncommitted_order_progress");
        new UncommittedOrderResender().execute(this, mHelper, purchases,
                new UncommittedOrderResender.ResendListener() {
                    @Override
                    public void onCompleted() {
                        // Once every v3 purchase is committed, any v1 orders are resent next. The
                        // completed dialog is shown only after both kinds are done.
                        if (checkResendUncompletedV1Order()){
                            resendUncommitedV1Order();
                        } else {
                            showResendCompletedDialog();
                        }
                    }

                    @Override
                    public void onFailed(Purchase purchase) {
                        // The order id of the failing purchase is carried into the error dialog,
                        // so its history link can open that order.
                        showCommitErrorAlertDialog(purchase.getOrderId());
                    }

                    @Override
                    public void onNotFound() {
                        // Nothing to resend on the v3 side, so the v1 check decides whether this
                        // is still a resend or ends the check.
                        if (checkResendUncompletedV1Order()){
                            resendUncommitedV1Order();
                        } else {
                            dismissProgressDialog();
                            if (mNeedCheckOnly) {
                                sendBroadcastToDeposit(0);
                                // A null mDialog means the purchase dialog was never created. When
                                // it exists, its dismiss listener already finishes the activity,
                                // so finish() is not called directly.
                                if (mDialog == null) {
                                    finish();
                                }
                            } else {
                                // Normal mode opens the purchase dialog, as when no order was
                                // found at all.
                                if (mDialog == null) {
                                    showDialog(PURCHASE_DIALOG_ID);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * resend uncommited V1 orders.
     */
    final void resendUncommitedV1Order() {
        // Reuses the spinner left by the v3 resend if it is still shown, because
        // showProgressDialog only creates one when none exists.
        showProgressDialog("gree_resend_uncommitted_order_progress");
        new UncommittedV1OrderResender().execute(
                mV1Controller.getService(),
                new UncommittedV1OrderResender.V1ResendListener() {
                    @Override
                    public void onCompleted() {
                        showResendCompletedDialog();
                    }

                    @Override
                    public void onFailed(ReceiptData receiptData) {
                        // A failed v1 receipt leads to the same commit error dialog as a v3
                        // purchase, keyed by the receipt's order id.
                        showCommitErrorAlertDialog(receiptData.getOrderId());
                    }

                    @Override
                    public void onNotFound() {
                        dismissProgressDialog();
                        // Like the v3 path: check-only mode reports and ends, normal mode opens
                        // the purchase dialog.
                        if (mNeedCheckOnly) {
                            sendBroadcastToDeposit(0);
                            if (mDialog == null) {
                                finish();
                            }
                        } else {
                            if (mDialog == null) {
                                showDialog(PURCHASE_DIALOG_ID);
                            }
                        }
                    }
                });
    }

    /**
     * send broadcast about result to Deposit application
     *
     * "uncommitted_order_state" means result of checking uncommitted order.
     * <ul>
     * <li>0: no uncommitted order</li>
     * <li>1: uncommitted orders were resent</li>
     * <li>2: cancelled</li>
     * <li>3: error</li>
     * </ul>
     *
     * @param state
     *            STATE after uncommited orders were checked
     */
    final void sendBroadcastToDeposit(int state) {
        GLog.d(TAG, "sendBroadcast for Deposit (state : " + state + ")");
        // Receivers recognise this ACTION_SEND broadcast by its MIME type. The state code travels
        // as the uncommitted_order_state extra.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("GREEApp/CheckUncommittedOrder");
        intent.putExtra("uncommitted_order_state", state);
        sendBroadcast(intent);
    }

    /**
     * Show error dialog when failure retry
     */
    final void showCommitErrorAlertDialog(final String orderId) {

        final String purchaseHistoryUrl = new StringBuilder(Scheme.getCurrentAppScheme()).append(
                "://").append(Scheme.getWalletDepositHistoryHost()).toString();

        ListenableLinkMovementMethod movement = new ListenableLinkMovementMethod();
        movement.setOnUrlClickListener(new ListenableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {
                // Clicks on any link other than the history URL are ignored and leave the dialog
                // open.
                if (!uri.toString().equals(purchaseHistoryUrl)) {
                    return;
                }
                // Leaving for the history screen counts as cancelled (2) for a check-only caller.
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(2);
                }
                finish();

                // The activity finishes before the history screen is launched with the failing
                // order id, so backing out of history does not return here.
                PurchaseHistoryActivity.launch(PurchaseActivity.this, orderId);
            }
        });
        TextView error = new TextView(this);
        error.setMovementMethod(movement);
        error.setText(createResendErrorHtml(purchaseHistoryUrl));

        // create dialog
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(error)
                .setPositiveButton(RR.string("gree_button_retry_commit_order"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry queries the inventory again. mGotInventoryListener then resends
                        // whatever is still pending, v3 before v1.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Check-only mode reports cancelled (2) and ends. Normal mode dismisses
                        // the purchase dialog if one exists, and its dismiss listener finishes the
                        // activity; otherwise it finishes directly.
                        if (mNeedCheckOnly) {
                            sendBroadcastToDeposit(2);
                            finish();
                        } else {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            } else {
                                finish();
                            }
                        }
                    }

                }).setCancelable(false).create();

        // The spinner is closed just before the non-cancelable dialog appears, so only its buttons
        // or the history link can move on.
        dismissProgressDialog();
        dialog.show();
    }

    /**
     * Dismiss progress dialog and show connection error
     */
    final void showConnectionError() {
        // A null progress dialog is taken to mean the request ran while nothing was shown in the
        // foreground, and then no alert is raised. runOnUiThread lets the callback arrive on any
        // thread.
        boolean wasProgressShowing = mProgressDialog != null ? true
                : false;
        dismissProgressDialog();
        if (wasProgressShowing) { // no need to show error dialog on background
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlertDialog(android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            RR.string("gree_alert_connection_error_message"),
                            null);
                }
            });
        }
    }

    /**
     * show purchase complete alert dialog
     */
    final AlertDialog showPurchaseCompletedDialog() {
        // Both buttons dismiss mDialog, so this dialog assumes the purchase dialog exists. That
        // dismissal finishes the activity through the listener set in onCreateDialog.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(RR.string("gree_purchase_complete_title")))
                .setMessage(
                        getString(RR.string("gree_purchase_complete_message")))
                .setPositiveButton(
                        getString(RR.string("gree_button_purchase_history")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseHistoryActivity.launch(PurchaseActivity.this);
                                mDialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog.dismiss();
                            }
                        }).setCancelable(false).create();

        dialog.show();
        return dialog;
    }

    /**
     * show resend uncommitted order completed
     */
    final void showResendCompletedDialog() {
        // The spinner from the resend is closed before the completion message appears.
        dismissProgressDialog();

        new AlertDialog.Builder(this)
        .setMessage(
                RR.string("gree_alert_resend_uncommitted_order_completed_message"))
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A check-only caller is told the orders were resent (1). If no purchase dialog
                // exists yet, normal mode opens one at this point.
                if (mNeedCheckOnly) {
                    sendBroadcastToDeposit(1);
                    if (mDialog == null) {
                        finish();
                    }
                } else {
                    if (mDialog == null) {
                        showDialog(PURCHASE_DIALOG_ID);
                    }
                }
            }
        }).create().show();
    }

    /**
     * show system error alert dialog
     */
    private void showSystemError() {
        // The OK button routes through error(), which reports state 3 to check-only callers and
        // finishes.
        showAlertDialog(android.R.drawable.ic_dialog_alert,
                RR.string("gree_alert_error_title"),
                RR.string("gree_alert_system_error_message"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        error();
                    }
                });
    }

    /**
     * @see net.talveren.asdk.billing.AbstractAuthorizeActivity#cancel()
     */
    @Override
    protected void cancel() {
        // Check-only callers receive state 2 before the activity ends. Normal mode only finishes.
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(2);
        }
        finish();
    }

    public void dismissProgressDialog() {
        // Nulling the field lets the next showProgressDialog create a fresh dialog. It also makes
        // the wasProgressShowing checks treat the activity as no longer in a foreground flow.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * @see net.talveren.asdk.billing.AbstractAuthorizeActivity#error()
     */
    @Override
    protected void error() {
        if (mNeedCheckOnly) {
            // error confirm for check uncommitted orders
            sendBroadcastToDeposit(3);
        }
        finish();
    }

    public boolean isShowingProgressDialog() {
        // A dialog that was created but later hidden reports false, just like having no dialog at
        // all.
        if (mProgressDialog == null) {
            return false;
        }
        return mProgressDialog.isShowing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper consumes the result of its own purchase flow, which was started with
        // RC_REQUEST in purchase(). Any other request goes to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            GLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PURCHASE_DIALOG_ID:
                // Activity.showDialog caches dialogs per id, so this runs on the first show only.
                // mDialog therefore keeps the one instance that other methods check for null.
                mDialog = new PurchaseDialog(this);
                mDialog.setTitleType(0);
                // Dismissing the purchase dialog, from its own UI or from the completion and error
                // dialogs, ends the activity.
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            default:
                break;
        }
        // For any other id this returns whatever mDialog already holds, which may be null.
        return mDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is released and the field cleared after the superclass has torn down.
        if (mV1Controller != null) {
            mV1Controller.destroy();
        }
        mV1Controller = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent to the running activity replaces the flag. Only check-only mode starts a
        // fresh inventory pass; a normal-mode intent changes nothing else.
        mNeedCheckOnly = intent.getBooleanExtra("check_uncommitted_order_only", false);
        if (mNeedCheckOnly) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    /**
     * run Inapp Billing v3 purchase flow
     * @param inappPurchaseCode product id for inapp-purchase
     * @param blpPurchaseCode product id for blp-purchase
     */
    public void purchase(final String inappPurchaseCode, String blpPurchaseCode) {
        // This request code is what mHelper.handleActivityResult matches when onActivityResult
        // receives the billing flow's result.
        final int RC_REQUEST = 370;
        final String payload = CallerInfo.getDeveloperPayload();
        mHelper.launchPurchaseFlow(this, inappPurchaseCode, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchaseResult) {
                GLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchaseResult);
                if (result.isFailure()) {
                    // Response -1005 sends a TransactionLock delete request. Its success only
                    // closes the spinner, while its failure, like any other failed response, shows
                    // the system error.
                    if (result.getResponse() == -1005) {
                        new TransactionLock().delete(new OnResponseCallback<String>() {
                            @Override
                            public void onSuccess(int statusCode, HeaderIterator headers, String entity) {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onFailure(int statusCode, HeaderIterator headers,
                                    String entity) {
                                handleSystemError();
                            }
                        });
                    } else {
                        handleSystemError();
                    }
                    return;
                } else {
                    GLog.d(TAG, "Purchase successful.");
                    // A purchase whose SKU differs from the one requested gets no further handling
                    // here: it is not stored and not committed.
                    if (purchaseResult.getSku().equals(inappPurchaseCode)) {
                        // The order is written to the database on a worker thread before the
                        // commit request goes out. The two run in parallel.
                        storeOrderInformation(purchaseResult);
                        new Commit(PurchaseActivity.this).request(purchaseResult, mHelper, new Commit.CommitListener() {
                            @Override
                            public void onFailure(int statusCode, HeaderIterator headers,
                                    String entity) {
                                GLog.d(TAG, "response code: " + statusCode + ", body: " + entity);
                                // A null mHelper is treated as the activity having been destroyed,
                                // so no error dialog is raised on it.
                                if (mHelper == null) {
                                    // when the activity was destroyed
                                    GLog.e(TAG, "Activity is already destoryed.");
                                    dismissProgressDialog();
                                    return;
                                }
                                showConnectionError();
                            }

                            @Override
                            public void onSuccess(int statusCode, final String body) {
                                if (mHelper == null) {
                                    // when the activity was destroyed
                                    GLog.e(TAG, "Activity is already destoryed.");
                                    dismissProgressDialog();
                                } else {
                                    // Only a flow that still shows its spinner updates the result
                                    // and the UI. A commit that finishes after the spinner was
                                    // closed changes nothing visible.
                                    boolean wasShowingProgressDialog = mProgressDialog != null ? true
                                            : false;
                                    dismissProgressDialog();

                                    if (wasShowingProgressDialog) {

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // A non-empty server response body is returned to
                                                // the caller as the "results" extra. An empty or
                                                // null body gives a plain RESULT_OK.
                                                if (!TextUtils.isEmpty(body)) {
                                                    final Intent intent = new Intent();
                                                    intent.putExtra("results", body);
                                                    setResult(RESULT_OK, intent);
                                                } else {
                                                    setResult(RESULT_OK);
                                                }

                                                GLog.d(TAG, "sendBroadcast for GreeWebView");
                                                // Tells listening web views to reload before the
                                                // completion dialog is shown.
                                                sendBroadcast(new Intent(Intent.ACTION_SEND)
                                                        .setType("GREEApp/Reload"));

                                                // show "purchase completed" UI
                                                showPurchaseCompletedDialog();
                                            }
                                        });
                                    } // no need to update on background
                                }
                            }
                        });
                    }
                }
            }
        }, payload);
    }

    /**
     * @see net.talveren.asdk.billing.AbstractAuthorizeActivity#setup()
     */
    @Override
    protected boolean setup() {
        boolean result = false;
        // When CallerInfo rejects the launching intent, an error dialog finishes the activity and
        // setup() returns false.
        if (!CallerInfo.initialize(getIntent())) {
            CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            final Intent intent = getIntent();
            // The check-only flag is read only after the intent passed validation.
            mNeedCheckOnly = intent.getBooleanExtra("check_uncommitted_order_only", false);
            result = true;
        }
        return result;
    }

    AlertDialog showAlertDialog(final int iconId, final int titleId, final int messageId,
            DialogInterface.OnClickListener listener) {
        // Resolves the message resource and delegates to the String overload.
        return showAlertDialog(iconId, titleId, getString(messageId), listener);
    }

    AlertDialog showAlertDialog(final int iconId, final int titleId, final String message,
            DialogInterface.OnClickListener listener) {
        // Non-cancelable, so only OK closes it. With a null listener OK just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(iconId)
                .setTitle(getString(titleId))
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setCancelable(false)
                .create();

        dialog.show();
        return dialog;
    }

    /**
     * show alert dialogs that in-app purchase not supported.
     *
     * @return the shown dialog
     */
    public AlertDialog showBillingUnsupportedAlertDialog() {
        return showAlertDialog(android.R.drawable.ic_dialog_alert,
                RR.string("gree_alert_error_title"),
                RR.string("gree_billing_not_supported_message"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        error();
                    }
                });
    }

    /**
     * show progress dialog
     *
     * @param message name of the string resource to show
     */
    public void showProgressDialog(String message) {
        // The message is set only when the dialog is created. A later call with another resource
        // key reshows the existing dialog with its old text.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(RR.string(message)));
            mProgressDialog.show();
        } else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * @see net.talveren.asdk.billing.AbstractAuthorizeActivity#start()
     */
    @Override
    protected void start() {
        // The helper is created first because the setup callback and every later inventory query
        // use it. Setup completes asynchronously, and the v1 controller and the catalog request
        // are started right after it.
        mHelper = new IabHelper(this);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(mSetupFinishedListener);

        // v1 initialize
        mV1Controller = new V1Controller(this);

        // request catalog
        ProductList.requestUntilSuccess();
    }

    /**
     * Store purchased order information into database
     *
     * @param purchase purchased order
     */
    final void storeOrderInformation(final Purchase purchase
) {
        // purchase store
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the PurchaseDatabase class serializes these writes with any other
                // block in the process that takes the same lock.
                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase db = new PurchaseDatabase(PurchaseActivity.this);
                    // The row id returned for the stored JSON and signature links the order row
                    // inserted next to its receipt.
                    long purchaseId = db.insertJSON(purchase.getOriginalJson(), purchase.getSignature());
                    // The product name is looked up in ProductList by SKU, and the state text
                    // comes from getOrderState, for example the sending label for a PURCHASED
                    // purchase.
                    db.insertOrder(purchase.getOrderId(), purchase.getSku(),
                            ProductList.getName(purchase.getSku()), getOrderState(PurchaseState.valueOf(purchase.getPurchaseState())),
                            purchase.getPurchaseTime(), purchaseId);
                    db.close();
                }
            }
        }).start();
    }
}
