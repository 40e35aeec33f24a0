/*
 * Sends a completed in-app purchase's original JSON and signature to the commit endpoint and reads
 * the server's status. It records a localized state for the order in PurchaseDatabase, then
 * consumes the purchase through IabHelper unless the status is failure. Once consumption succeeds,
 * it writes the final "complete" state and passes the status and results to the listener. Empty,
 * unparsable or failure responses, HTTP failures and consume failures all go to
 * CommitListener.onFailure with the HTTP data. Database writes are serialized on the
 * PurchaseDatabase class lock.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commit {
    static final String TAG = Commit.class.getSimpleName();

    /**
     * Values of the server's "status" field. STATUS_FAILURE is also the default when no status can
     * be read.
     */
    public static final int STATUS_DUPLICATE_ERROR = -1;
    public static final int STATUS_JSON_ERROR = -2;
    public static final int STATUS_FAILURE = -3;
    public static final int STATUS_SUCCESS = 0;

    public interface CommitListener {
        public void onSuccess(int status, String results);

        public void onFailure(int responseCode, HeaderIterator headers, String data);
    }

    Context mContext;

    public Commit(Context context) {
        mContext = context;
    }

    private void updatePurchaseState(String orderId, String purchaseState) {
        // Locking on the class serializes every state write from this code, so two
        // PurchaseDatabase handles here never update at once.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(mContext);
            db.updatePurchaseState(orderId, purchaseState);
            db.close();
        }
    }

    private void updatePurchaseState(final Purchase purchase, final int commitStatus) {
        // Runs on the calling thread, before the purchase is consumed, so that the consume's
        // complete state is the last one written.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String state = "";
                // Only PURCHASED purchases get a label based on the commit status; any other state
                // is recorded as cancelled. An unknown status is logged and leaves the stored
                // state unchanged.
                PurchaseState purchaseState = PurchaseState.valueOf(purchase.getPurchaseState());
                if (purchaseState == PurchaseState.PURCHASED) {
                    switch (commitStatus) {
                    case STATUS_SUCCESS:
                        state = mContext.getString(RR.string("gree_order_state_complete_sync"));
                        break;

                    case STATUS_DUPLICATE_ERROR:
                        state = mContext.getString(RR.string("gree_order_state_complete_sync")) + "("
                                + purchase.getOrderId() + ")";
                        break;

                    case STATUS_JSON_ERROR:
                        state = mContext.getString(RR.string("gree_order_state_cancelled"));
                        break;

                    case STATUS_FAILURE:
                        state = mContext.getString(RR.string("gree_order_state_connection_error"));
                        break;

                    default:
                        GLog.w(TAG, "illegal commit status: " + commitStatus);
                        return;
                    }
                } else {
                    state = mContext.getString(RR.string("gree_order_state_cancelled"));
                }
                updatePurchaseState(purchase.getOrderId(), state);
            }
        });

        thread.run();
    }

    /**
     * Returns false without sending anything when purchase or helper is null. Otherwise it returns
     * true, meaning only that the request was issued; the outcome arrives through the listener,
     * which may be null.
     */
    public boolean request(final Purchase purchase, final IabHelper helper,
            final CommitListener listener) {
        if (purchase == null) {
            return false;
        }
        if (helper == null) {
            return false;
        }

        GLog.d(TAG, "info: " + purchase.toString());
        // The TreeMap keeps the keys in sorted order ("json" before "signature") in the encoded
        // body.
        TreeMap<String, Object> entity = new TreeMap<String, Object>();
        entity.put("json", purchase.getOriginalJson());
        entity.put("signature", purchase.getSignature());

        JsonClient client = new JsonClient();
        client.http(BillingUrl.getCommitUrl(), 1, BaseClient.toEntityJson(entity),
                false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(final int responseCode, HeaderIterator headers, String data) {
                GLog.d(TAG, data);
                boolean ret = true;
                int status = STATUS_FAILURE;
                String results = null;
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject response = new JSONObject(data);

                        // A body without "status" counts as failure. When "results" is an array,
                        // it is passed on as its JSON string. A non-numeric status throws
                        // NumberFormatException, which also counts as failure.
                        if (response != null && response.has("status")) {
                            final JSONArray jsonArray = response.optJSONArray("results");
                            if (jsonArray instanceof JSONArray) {
                                results = jsonArray.toString();
                            }
                            status = Integer.parseInt(response.getString("status"));
                            // The commit state is written here, before any consumption, for every
                            // parsed status including failure. For example, status "-1" records
                            // the complete-sync label followed by "(orderId)".
                            updatePurchaseState(purchase, status);
                        } else {
                            ret = false;
                        }
                    } catch (NumberFormatException e) {
                        GLog.printStackTrace(TAG, e);
                        ret = false;
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                        ret = false;
                    }
                } else {
                    ret = false;
                }
                int commitStatus = status;
                if (!ret) {
                    GLog.w(TAG, "commit failed.");
                    if (listener != null) {
                        listener.onFailure(responseCode, headers, data);
                    }
                } else {
                    // Any parsed status other than -3 leads to consuming the purchase, including
                    // duplicate (-1) and JSON error (-2). The listener later receives that same
                    // status.
                    if (commitStatus == STATUS_FAILURE) {
                        GLog.w(TAG, "commit status is failed.");
                        if (listener != null) {
                            listener.onFailure(responseCode, headers, data);
                        }
                    } else {
                        final int _commitStatus = commitStatus;
                        final String resStr = results;

                        IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

                            @Override
                            public void onConsumeFinished(Purchase consumedPurchase,
                                    IabResult result) {
                                if (result.isFailure()) {
                                    if (listener != null) {
                                        listener.onFailure(responseCode, headers, data);
                                    }
                                } else {
                                    String state = mContext.getString(RR
                                            .string("gree_order_state_complete"));

                                    // For a duplicate commit, the final label keeps the order id,
                                    // matching the label written at commit time.
                                    if (_commitStatus == Commit.STATUS_DUPLICATE_ERROR) {
                                        state += "(" + purchase.getOrderId() + ")";
                                    }

                                    updatePurchaseState(purchase.getOrderId(), state);

                                    if (listener != null) {
                                        listener.onSuccess(_commitStatus, resStr);
                                    }
                                }
                            }
                        };
                        helper.consumeAsync(purchase, consumeFinishedListener);
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String data) {
                GLog.d(TAG,"ResponseCode:" + responseCode +" Response:" + data);
                if (listener != null) {
                    listener.onFailure(responseCode, headers, data);
                }
            }
        });
        return true;
    }
}
