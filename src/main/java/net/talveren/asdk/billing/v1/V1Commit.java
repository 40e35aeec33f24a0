/*
 * Sends signed purchase data to the commit server and records the outcome of each order in the
 * local purchase database. request first parses the signed data with Gson into a
 * PurchaseStateChanged and rejects null, unparseable or order-less data. Only then does it post
 * the data and its signature as JSON. The response's numeric status picks a localized state label
 * for each order, which a background thread writes to the database, and the optional listener
 * hears either onSuccess with the parsed changes or onFailure.
 */
package net.talveren.asdk.billing.v1;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.asdk.billing.BillingUrl;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.PurchaseState;
import net.talveren.asdk.billing.v1.V1BillingService.Order;
import net.talveren.asdk.billing.v1.V1BillingService.PurchaseStateChanged;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V1Commit {
    static final String TAG = V1Commit.class.getSimpleName();

    /**
     * Expected values of the server's "status" field, each mapped to a state label in
     * updatePurchaseState.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_DUPLICATE_ERROR = -1;
    public static final int STATUS_JSON_ERROR = -2;
    public static final int STATUS_FAILURE = -3;

    Context mContext;

    public V1Commit(Context context)
    {
        mContext = context;
    }

    /**
     * Opens and closes a fresh PurchaseDatabase for each write, holding the PurchaseDatabase class
     * lock so that writers using the same lock do not interleave.
     */
    private void updatePurchaseState(String orderId, String state) {
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase purchaseDatabase = new PurchaseDatabase(mContext);
            purchaseDatabase.updatePurchaseState(orderId, state);
            purchaseDatabase.close();
        }
    }

    /**
     * Runs on a new thread, so the database writes finish after request's response callback has
     * returned.
     */
    private void updatePurchaseState(final PurchaseStateChanged psc, final int commitStatus) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Order aOrder : psc.orders) {
                    PurchaseState state = PurchaseState.valueOf(aOrder.purchaseState);
                    String stateString = null;
                    // Only purchased orders depend on the commit status; every other purchase
                    // state is labelled cancelled.
                    if (state == PurchaseState.PURCHASED) {
                        switch (commitStatus) {
                            case STATUS_SUCCESS:
                                stateString = mContext.getString(RR.string("gree_order_state_complete"));
                                break;
                            case STATUS_DUPLICATE_ERROR:
                                // A duplicate commit still counts as complete but adds the order
                                // id, so order "A1" gets the complete label followed by "(A1)".
                                stateString = 
                                        mContext.getString(RR.string("gree_order_state_complete")) +
                                        "(" + aOrder.orderId + ")";
                                break;
                            case STATUS_JSON_ERROR:
                                stateString =
                                        mContext.getString(RR.string("gree_order_state_cancelled"));
                                break;
                            case STATUS_FAILURE:
                                stateString = mContext.getString(
                                        RR.string("gree_order_state_connection_error"));
                                break;
                            default:
                                GLog.w(TAG, "illegal commit status: " + commitStatus);
                                // Returns from run rather than skipping one order, so an unknown
                                // status leaves this order and all later ones in the loop
                                // unwritten.
                                return;
                        }
                    } else {
                        stateString = mContext.getString(RR.string("gree_order_state_cancelled"));
                    }
                    updatePurchaseState(aOrder.orderId, stateString);
                }
            }
        }).start();
    }

    /**
     * Returns true only when the commit was sent, and the server's answer arrives later through
     * the listener. A false return means no HTTP call was made and the listener is never called.
     */
    public boolean request(final String signedData, final String signature,
            final V1CommitListener listener) {
        if (signedData == null || signature == null) {
            return false;
        }

        Gson gson = Injector.getInstance(Gson.class);
        final PurchaseStateChanged psc;
        try {
            psc = gson.fromJson(signedData, PurchaseStateChanged.class);
            if (psc == null) {
                GLog.d(TAG, "signed data is empty (psc is null).");
                return false;
            }
            // Empty data stops the commit here, because there would be no order to update.
            if (psc.orders.length == 0) {
                GLog.d(TAG, "signed data is empty (psc's orders are 0).");
                return false;
            }
        } catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
            return false;
        }

        // The body holds the original signed text, not the parsed object, so the server sees
        // exactly what the signature covers.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("json", signedData);
        params.put("signature", signature);
        JsonClient client = new JsonClient();
        client.http(
                BillingUrl.getCommitUrl(),
                1, 
                BaseClient.toEntityJson(params), 
                false, 
                new OnResponseCallback<String>() {
                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String content) {
                        GLog.d(TAG, "ResponseCode:" + statusCode + " Response:" + content);
                        if (listener != null) {
                            listener.onFailure(statusCode, headers, content);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String content) {
                        GLog.d(TAG, content);
                        // The finally block uses this flag to report onFailure whenever the
                        // success path is not reached: empty body, no "status" key, a non-numeric
                        // status, or malformed JSON.
                        boolean successfulCommit = false;
                        try {
                            if (!TextUtils.isEmpty(content)) {
                                JSONObject jsonObject = new JSONObject(content);
                                if (jsonObject != null && jsonObject.has("status")) {
                                    // "results" is optional and is passed on as null when it is
                                    // missing or not an array.
                                    JSONArray array = jsonObject.optJSONArray("results");
                                    String results = null;
                                    if (array instanceof JSONArray) {
                                        results = array.toString();
                                    }
                                    
                                    // getString also accepts a numeric JSON value, so both
                                    // "status":-1 and "status":"-1" give -1, the duplicate case.
                                    int status = Integer.parseInt(jsonObject.getString("status"));
                                    // The status is not checked against the four constants, so an
                                    // unknown value still counts as a successful commit here, and
                                    // only the background thread logs it.
                                    updatePurchaseState(psc, status);
                                    successfulCommit = true;
                                    if (listener != null) {
                                        listener.onSuccess(psc, status, results);
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            GLog.printStackTrace(TAG, e);
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        } finally {
                            if (!successfulCommit) {
                                GLog.w(TAG, "commit failed.");
                                if (listener != null) {
                                    listener.onFailure(statusCode, headers, content);
                                }
                            }
                        }
                    }
                });
        return true;
    }

    /**
     * onFailure can carry an HTTP success code when the response body could not be used.
     */
    public interface V1CommitListener {
        public void onSuccess(PurchaseStateChanged nowStateChanges, int status, String results);
        public void onFailure(int statusCode, HeaderIterator headers, String content);
    }
}
