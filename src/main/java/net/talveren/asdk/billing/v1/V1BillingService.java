/*
 * Runs the v1 billing flow for commands delivered as start intents. handleCommand dispatches each
 * action either to V1BillingServiceInvoker, which queues a market request, or to
 * purchaseStateChanged, which records and commits orders. The market stub and the support flag are
 * static, so every instance shares them, including one given a context through setContext. Binding
 * is asynchronous: requests queued while unbound run in onServiceConnected, and a disconnect
 * clears the stub so later requests bind again.
 */
package net.talveren.asdk.billing.v1;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import net.talveren.asdk.billing.BillingUrl;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.PurchaseState;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;

/**
 * In-app billing v1: binds to the market's billing service and runs the requests queued in
 * V1BillingServiceInvoker. Started by V1BillingReceiver with the market's messages, or used by
 * V1Controller with the activity as its context. Where the market's service cannot be bound, v1
 * is unsupported.
 */
public class V1BillingService extends Service implements ServiceConnection {
    private static final String TAG = V1BillingService.class.getSimpleName();
    static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    static final String MARKET_PACKAGE = "com.android.vending";

    /**
     * Null while unbound. Set on connect; cleared on disconnect, on a remote failure, or when the
     * bind yields no stub.
     */
    static IMarketBillingService sMarket;
    /**
     * Set by CheckBillingSupported and reset to false when the bind yields no stub.
     */
    static boolean sV1BillingSupported = false;

    /** Gson target of the market's signed data. */
    public static class PurchaseStateChanged {
        public long nonce;
        public Order[] orders;
    }

    public static class Order {
        public String notificationId;
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
    }

    public V1BillingService() {
        super();
    }

    /**
     * Lets an instance that the system did not start use another context for binding, resources
     * and the package name.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    /** Started by the system for the market's messages: the payment URLs follow the settings. */
    @Override
    public void onCreate() {
        super.onCreate();
        BillingUrl.initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind; commands arrive only as start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleCommand(intent, startId);
        }
        // Not sticky, so the system does not recreate the service just to redeliver a command. The
        // null check above still guards a null intent.
        return START_NOT_STICKY;
    }

    final void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        GLog.d(TAG, "handleCommand() action: " + action);
        if (V1Controller.ACTION_CONFIRM_NOTIFICATIONS.equals(action)) {
            V1BillingServiceInvoker.confirmNotifications(this, startId, null,
                    intent.getStringExtra(V1Controller.NOTIFICATION_ID));
        } else if (V1Controller.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            V1BillingServiceInvoker.getPurchaseInformation(this, startId,
                    new String[] { intent.getStringExtra(V1Controller.NOTIFICATION_ID) });
        } else if (V1Controller.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(V1Controller.INAPP_SIGNED_DATA),
                    intent.getStringExtra(V1Controller.INAPP_SIGNATURE));
        } else if (V1Controller.ACTION_RESPONSE_CODE.equals(action)) {
            // The id matches the one stored by runIfConnected. The entry is removed whether or not
            // a request was found.
            long requestId = intent.getLongExtra(V1Controller.INAPP_REQUEST_ID, -1);
            V1BillingRequest request = V1BillingServiceInvoker.getSentRequest(requestId);
            if (request != null) {
                request.responseCodeReceived(intent.getIntExtra(V1Controller.INAPP_RESPONSE_CODE, 0));
            }
            V1BillingServiceInvoker.removeSentRequest(requestId);
        }
    }

    /**
     * Records the orders of the signed data, commits them to the payment server and, once
     * committed, confirms their notifications to the market.
     */
    final void purchaseStateChanged(final int startId, String signedData, String signature) {
        final PurchaseStateChanged psc;
        // Malformed JSON is logged and dropped; a parse that gives no orders stores nothing.
        try {
            psc = Injector.getInstance(Gson.class).fromJson(signedData, PurchaseStateChanged.class);
        } catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
            return;
        }
        if (psc == null || psc.orders == null) {
            return;
        }
        // The receipt row is stored first, and each order row refers to its id, all under the
        // shared class lock.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(this);
            long receiptId = db.insertJSON(signedData, signature);
            for (Order order : psc.orders) {
                // Example: purchaseState 0 maps to PURCHASED and the sending state. Values 1 and
                // 2, or any out-of-range value, give the cancelled state.
                String state = getString(RR.string(PurchaseState.valueOf(order.purchaseState) == PurchaseState.PURCHASED
                        ? "gree_order_state_sending" : "gree_order_state_cancelled"));
                db.insertOrder(order.orderId, order.productId, null, state, order.purchaseTime, receiptId);
            }
            db.close();
        }
        // Notifications are confirmed only after the commit succeeds, so a failed commit leaves
        // them unconfirmed and the receipt uncompleted.
        new V1Commit(this).request(signedData, signature, new V1Commit.V1CommitListener() {
            @Override
            public void onSuccess(PurchaseStateChanged nowStateChanges, int status, String results) {
                if (status != V1Commit.STATUS_FAILURE) {
                    // Passing no single id makes ConfirmNotifications use the ids of the orders in
                    // the server's reply, not the orders parsed above.
                    V1BillingServiceInvoker.confirmNotifications(V1BillingService.this, startId, nowStateChanges, null);
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String content) {
                GLog.w(TAG, "commit failed; the order stays uncompleted.");
            }
        });
    }

    public boolean bindToMarketBillingService() {
        try {
            // Pinned to the market's package so that only its service can answer the bind.
            Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE);
            if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
        } catch (SecurityException e) {
            // A permission refusal is reported as false, the same as a failed bind.
            GLog.printStackTrace(TAG, e);
        }
        GLog.w(TAG, "could not bind to the market's billing service.");
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sMarket = IMarketBillingService.Stub.asInterface(service);
        if (sMarket == null) {
            // No market service answered the bind: v1 is unsupported and nothing queued can run.
            GLog.w(TAG, "no market billing service; v1 is unsupported.");
            sV1BillingSupported = false;
            V1BillingServiceInvoker.sPendingRequests.clear();
            return;
        }
        // Runs the requests that runRequest queued while the bind was in progress.
        V1BillingServiceInvoker.runPendingRequests(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        sMarket = null;
    }

    public boolean isV1BillingSupported() {
        return sV1BillingSupported;
    }

    public void unbind() {
        try {
            // Unbinding a connection that was never bound throws, and that is ignored.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // not bound
        }
    }
}
