/*
 * Lists the products of ProductList's static sProductList as buttons, polling on the main thread
 * until that list is set. onStart runs the loader at once and onStop removes it, so polling
 * happens only while the dialog is started. A button tap hands off to PurchaseActivity, which
 * shows progress and purchases by product id.
 */
package net.talveren.asdk.billing;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;

import net.talveren.asdk.core.RR;

/**
 * The coin purchase dialog: one button per product of the product list; choosing one shows the
 * progress and starts the purchase. Until the list has arrived it shows the progress message.
 */
public class PurchaseDialog extends Dialog {
    /**
     * In milliseconds. A list that arrives 1.2 s after onStart is shown on the third retry, at 1.5
     * s.
     */
    private static final int RELOAD_INTERVAL = 500;

    final PurchaseActivity mActivity;
    final LinearLayout mProducts;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    final Runnable mLoader = new Runnable() {
        @Override
        public void run() {
            if (!showProducts()) {
                mHandler.postDelayed(this, RELOAD_INTERVAL);
            }
        }
    };

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);
        mActivity = activity;
        mProducts = new LinearLayout(activity);
        mProducts.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(mProducts);
        setContentView(scroll);
    }

    /** Type 0: the coin purchase title. */
    public void setTitleType(int type) {
        if (type == 0) {
            setTitle(getContext().getString(RR.string("gree_billing_purchase_title")));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLoader.run();
    }

    @Override
    protected void onStop() {
        // Without this, a pending retry would keep running and rebuilding views after the dialog
        // has stopped.
        mHandler.removeCallbacks(mLoader);
        super.onStop();
    }

    /** Returns false while the product list has not arrived. */
    final boolean showProducts() {
        // The container is cleared first, so repeated calls replace the loading text or buttons
        // instead of stacking them.
        mProducts.removeAllViews();
        ProductList.Response list = ProductList.sProductList;
        if (list == null || list.mProducts == null) {
            TextView loading = new TextView(getContext());
            // setText with a resource id resolves the string itself.
            loading.setText(RR.string("gree_billing_progress_message"));
            mProducts.addView(loading);
            return false;
        }
        for (final ProductList.Product product : list.mProducts) {
            Button button = new Button(getContext());
            button.setText(getContext().getString(RR.string("gree_billing_product_format"),
                    product.mDisplayName, NumberFormat.getInstance().format(product.mTotalPrice)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showProgressDialog("gree_billing_progress_message");
                    mActivity.purchase(product.mProductId, null);
                }
            });
            mProducts.addView(button);
        }
        return true;
    }
}
