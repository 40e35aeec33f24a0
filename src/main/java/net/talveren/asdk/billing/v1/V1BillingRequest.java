/*
 * Base class for each v1 market request. A subclass builds a Bundle in run and returns the
 * market's request id, or NO_REQUEST_ID when no response needs matching. runRequest runs the
 * request at once on the bound stub; otherwise it starts binding and queues itself for
 * V1BillingServiceInvoker to run on connection. Requests that return an id are stored as sent so a
 * later response code can reach responseCodeReceived.
 */
package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import java.security.SecureRandom;

import com.android.vending.billing.IMarketBillingService;

import net.talveren.asdk.core.GLog;

/**
 * One request to the market's v1 billing service. It runs at once when the service is bound;
 * otherwise it waits in V1BillingServiceInvoker's queue while the service binds.
 */
public abstract class V1BillingRequest {
    private static final String TAG = V1BillingRequest.class.getSimpleName();
    static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    static final String BILLING_REQUEST_NONCE = "NONCE";
    static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    static final int RESULT_OK = 0;
    /**
     * Negative, so the requestId >= 0 check in runIfConnected never stores it.
     */
    static final long NO_REQUEST_ID = -1;
    /**
     * One generator shared by all requests for their nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    protected final V1BillingService mService;
    private final int mStartId;

    public V1BillingRequest(V1BillingService service, int startId) {
        mService = service;
        mStartId = startId;
    }

    public int getStartId() {
        return mStartId;
    }

    /** False only when the market's service is not bound and cannot be bound. */
    public boolean runRequest() {
        if (runIfConnected()) {
            return true;
        }
        // The request is queued only when the bind has started; the connection callback runs the
        // queue.
        if (mService.bindToMarketBillingService()) {
            V1BillingServiceInvoker.addPendingRequest(this);
            return true;
        }
        return false;
    }

    public boolean runIfConnected() {
        IMarketBillingService market = V1BillingService.sMarket;
        if (market == null) {
            return false;
        }
        try {
            long requestId = run(market);
            // Only real request ids are stored.
            if (requestId >= 0) {
                V1BillingServiceInvoker.putSentRequest(requestId, this);
            }
            return true;
        } catch (RemoteException e) {
            GLog.printStackTrace(TAG, e);
            // Clearing the shared stub makes the next runRequest bind again instead of reusing a
            // dead binder.
            V1BillingService.sMarket = null;
        }
        return false;
    }

    protected abstract long run(IMarketBillingService market) throws RemoteException;

    protected void responseCodeReceived(int responseCode) {
        GLog.d(TAG, getClass().getSimpleName() + " response: " + responseCode);
    }

    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST_METHOD, method);
        // Every request declares API version 1.
        request.putInt(BILLING_REQUEST_API_VERSION, 1);
        request.putString(BILLING_REQUEST_PACKAGE_NAME, mService.getPackageName());
        return request;
    }

    static long newNonce() {
        return RANDOM.nextLong();
    }

    /** The request id of a queued request, or NO_REQUEST_ID when the market refused it. */
    static long requestIdOf(Bundle response) {
        // Example: a reply with RESPONSE_CODE 0 and REQUEST_ID 42 yields 42. A code of 3, or a
        // null bundle, yields -1.
        if (response == null || response.getInt(BILLING_RESPONSE_RESPONSE_CODE, -1) != RESULT_OK) {
            return NO_REQUEST_ID;
        }
        return response.getLong(BILLING_RESPONSE_REQUEST_ID, NO_REQUEST_ID);
    }
}
