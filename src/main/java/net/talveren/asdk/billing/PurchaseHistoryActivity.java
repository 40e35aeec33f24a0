/*
 * Shows a scrolling page with two parts. At the top is the history HTML from BillingResource.
 * Below it is one text row per order read from PurchaseDatabase, each row giving the date, the
 * name (or the SKU when there is no name) and the state. launch puts the optional order id into
 * the intent, and onCreate reads it back to choose which row is bold. Reads of the database hold
 * the PurchaseDatabase class lock, the same lock the resenders hold while they write orders.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import net.talveren.asdk.core.RR;

/**
 * The purchase history: the history page that BillingResource fetched, and the orders stored on
 * this device with their states; the order given to launch is shown in bold.
 */
public class PurchaseHistoryActivity extends Activity {
    static final String EXTRA_ORDER_ID = "order_id";

    public static void launch(Context context) {
        launch(context, null);
    }

    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, PurchaseHistoryActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        // Starting an activity from a context that is not an activity, such as a service or the
        // application context, needs a new task, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(RR.string("gree_billing_history_title"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Initialized here, before getInstance is called, so the history data can be read right
        // after.
        BillingResource.initialize();
        WebView page = new WebView(this);
        page.loadDataWithBaseURL(null, BillingResource.getInstance().getHistoryData(), "text/html", "UTF-8", null);
        layout.addView(page);

        String orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        List<PurchaseDatabase.Order> orders;
        // Holding the class lock keeps this read from interleaving with the resenders' inserts.
        // The database is closed inside the lock once the list has been copied out.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(this);
            orders = db.getOrders();
            db.close();
        }
        if (orders.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(RR.string("gree_billing_history_no_history"));
            layout.addView(none);
        }
        for (PurchaseDatabase.Order order : orders) {
            TextView row = new TextView(this);
            row.setText(DateFormat.getDateFormat(this).format(new Date(order.time)) + " "
                    + (order.name != null ? order.name : order.sku) + " " + order.state);
            // When the activity is launched without an order id, orderId is null and equals never
            // matches, so no row is bold.
            if (order.orderId.equals(orderId)) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
            }
            layout.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }
}
