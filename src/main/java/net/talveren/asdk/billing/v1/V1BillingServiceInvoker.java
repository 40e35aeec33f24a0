/*
 * Keeps the shared state for billing requests and runs them against a V1BillingService. Requests
 * wait in a FIFO pending queue until they can run, and requests already sent are kept in a map by
 * request id so later lookups can find them. The static helpers for checking support, confirming
 * notifications, getting purchase information and restoring transactions each build one request
 * object and return what its runRequest call reports. runPendingRequests drains the queue from the
 * head and stops the service once every queued request has run.
 */
package net.talveren.asdk.billing.v1;

import java.util.HashMap;
import java.util.LinkedList;

import net.talveren.asdk.core.GLog;

public class V1BillingServiceInvoker {
    private static final String TAG = V1BillingServiceInvoker.class.getSimpleName();
    /**
     * FIFO queue shared by all callers: addPendingRequest appends at the tail, while
     * peekOfPendingRequests and removePendingRequests work on the head.
     */
    static LinkedList<V1BillingRequest> sPendingRequests = new LinkedList<>();
    /**
     * Requests that were sent, keyed by request id; getSentRequest returns null for an id that was
     * never stored or was already removed.
     */
    static HashMap<Long, V1BillingRequest> sSentRequests = new HashMap<>();

    public static void addPendingRequest(V1BillingRequest request) {
        sPendingRequests.add(request);
    }

    public static boolean checkBillingSupported(V1BillingService billingService)
    {
        return new CheckBillingSupported(billingService).runRequest();
    }

    public static boolean confirmNotifications(V1BillingService billingService, int startId,
                                               V1BillingService.PurchaseStateChanged psc,
                                               String notifyId)
    {
        return new ConfirmNotifications(billingService, startId, psc, notifyId).runRequest();
    }

    public static boolean getPurchaseInformation(V1BillingService billingService, int startId,
                                                 String[] notifyIds)
    {
        return new GetPurchaseInformation(billingService, startId, notifyIds).runRequest();
    }

    public static V1BillingRequest getSentRequest(long requestId) {
        return sSentRequests.get(requestId);
    }

    public static V1BillingRequest peekOfPendingRequests() {
        return sPendingRequests.peek();
    }

    public static void putSentRequest(long requestId, V1BillingRequest sentRequest) {
        sSentRequests.put(requestId, sentRequest);
    }

    public static void removePendingRequests() {
        sPendingRequests.remove();
    }

    public static void removeSentRequest(long requestId) {
        sSentRequests.remove(requestId);
    }

    public static boolean restoreTransactions(V1BillingService billingService)
    {
        return new RestoreTransactions(billingService).runRequest();
    }

    /**
     * A request leaves the queue only after runIfConnected succeeds, so a request that cannot run
     * stays at the head to be tried again.
     */
    public static void runPendingRequests(V1BillingService billingService)
    {
        int maxStartId = -1;
        V1BillingRequest request;
        while ((request = V1BillingServiceInvoker.peekOfPendingRequests()) != null) {
            // Tracks the largest start id among the requests that ran; for example, start ids 3, 7
            // and 5 give 7.
            if (request.runIfConnected()) {
                V1BillingServiceInvoker.removePendingRequests();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                // The head request could not run, so the loop asks the service to bind and returns
                // at once, leaving that request and the rest queued and skipping the stop below.
                billingService.bindToMarketBillingService();
                return;
            }
        }

        // maxStartId stays -1 when the queue was empty, so the service is stopped only when at
        // least one request ran.
        if (maxStartId >= 0) {
            GLog.d(TAG, "stopping service, startId: " + maxStartId);
            billingService.stopSelf(maxStartId);
        }
    }
}
