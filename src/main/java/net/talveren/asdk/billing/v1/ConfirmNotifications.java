/*
 * Collects the notification ids once, in the constructor, then sends them all in a single
 * CONFIRM_NOTIFICATIONS request.
 */
package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import com.android.vending.billing.IMarketBillingService;

/**
 * Tells the market that notifications were handled: the given id, or else the notification ids
 * of the committed orders.
 */
public class ConfirmNotifications extends V1BillingRequest {
    private final String[] mNotifyIds;

    public ConfirmNotifications(V1BillingService service, int startId,
            V1BillingService.PurchaseStateChanged psc, String notifyId) {
        super(service, startId);
        List<String> ids = new ArrayList<String>();
        // An explicit id wins, and the orders of psc are then ignored. Without one, orders that
        // have no notification id are skipped, so the array may end up empty.
        if (notifyId != null) {
            ids.add(notifyId);
        } else if (psc != null && psc.orders != null) {
            for (V1BillingService.Order order : psc.orders) {
                if (order.notificationId != null) {
                    ids.add(order.notificationId);
                }
            }
        }
        mNotifyIds = ids.toArray(new String[ids.size()]);
    }

    @Override
    protected long run(IMarketBillingService market) throws RemoteException {
        // With no ids, nothing is sent and no response is awaited.
        if (mNotifyIds.length == 0) {
            return NO_REQUEST_ID;
        }
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
        return requestIdOf(market.sendBillingRequest(request));
    }
}
