package net.talveren.asdk.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper (outside code: the market's billing client and its
 * purchase screen). No market is reached: setup succeeds, the inventory lists the purchases the
 * market holds as owned, and a purchase flow comes back to the activity as the purchase screen's
 * result would. It answers unpaid (the screen is left without paying, -1005) unless a test's own
 * call set a purchase with {@link #setPurchase}.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** Purchases the market holds as owned: bought and not consumed. */
    static final List<Purchase> sOwned = new ArrayList<Purchase>();
    /** What the next purchase flow pays with (order id, sku, signature); null is unpaid. */
    static String[] sNextPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mDisposed = false;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
    }

    /** A test's call: the next purchase flow is paid, giving this order. */
    public static synchronized void setPurchase(String orderId, String sku, String signature) {
        sNextPurchase = new String[] { orderId, sku, signature };
    }

    /**
     * A test's call: the market holds this order as owned, as left by an earlier session, with the
     * developer payload the purchase screen gave it for that user and app.
     */
    public static synchronized void setOwnedPurchase(String orderId, String sku, String signature, String userId, String appId) {
        sOwned.add(newPurchase(orderId, sku, signature, "user_id=" + userId + ",app_id=" + appId));
    }

    /** A test's call: the market holds nothing and the next flow is unpaid. */
    public static synchronized void clear() {
        sOwned.clear();
        sNextPurchase = null;
    }

    static Purchase newPurchase(String orderId, String sku, String signature, String payload) {
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", orderId);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", payload);
            o.put("purchaseToken", "token." + orderId);
            return new Purchase(o.toString(), signature);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void post(Runnable r) {
        mHandler.post(r);
    }

    /**
     * Always succeeds, posted to the main looper. The real helper binds to the market's billing
     * service and can fail.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                if (!mDisposed && listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                synchronized (IabHelper.class) {
                    inv.mPurchases.addAll(sOwned);
                }
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
                }
            }
        });
    }

    /**
     * Opens the market's purchase screen; its answer comes back through the activity's
     * onActivityResult, which hands it to {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(final Activity act, String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        final Intent data = new Intent();
        final int resultCode;
        synchronized (IabHelper.class) {
            if (sNextPurchase != null) {
                Purchase p = newPurchase(sNextPurchase[0], sNextPurchase[1], sNextPurchase[2], extraData);
                sNextPurchase = null;
                sOwned.add(p);
                data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, p.getOriginalJson());
                data.putExtra(RESPONSE_INAPP_SIGNATURE, p.getSignature());
                resultCode = Activity.RESULT_OK;
            } else {
                data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        post(new Runnable() {
            public void run() {
                try {
                    // The real helper starts the market's purchase screen for a result. Here no
                    // activity starts, and the protected onActivityResult is called through
                    // reflection.
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(act, requestCode, resultCode, data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The purchase is accepted unverified, where the real helper checks its signature against
        // the app's public key.
        if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, 0) == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase p = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                        data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                boolean owned = false;
                synchronized (IabHelper.class) {
                    for (Iterator<Purchase> it = sOwned.iterator(); it.hasNext();) {
                        if (it.next().getOrderId().equals(purchase.getOrderId())) {
                            it.remove();
                            owned = true;
                        }
                    }
                }
                if (listener != null) {
                    listener.onConsumeFinished(purchase, owned
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
                }
            }
        });
    }

    public void dispose() {
        mDisposed = true;
        mPurchaseListener = null;
    }
}
