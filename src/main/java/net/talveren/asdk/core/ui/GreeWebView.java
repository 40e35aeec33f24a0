package net.talveren.asdk.core.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The platform's WebView: JavaScript on, and the page-command bridge (CommandInterface). While
 * attached to its window it reloads on the broadcast PurchaseActivity sends after a committed purchase.
 */
public class GreeWebView extends WebView {
    private CommandInterface mCommandInterface;

    /**
     * Reloads the current page on each broadcast. It is registered only while the view is
     * attached.
     */
    private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public GreeWebView(Context context) {
        super(context);
    }

    public GreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The page sees the interface only after its next load, so call this before loadUrl.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void setUp() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addJavascriptInterface(getCommandInterface(), CommandInterface.JS_NAME);
    }

    public CommandInterface getCommandInterface() {
        // Created on first use and then kept, so setUp and addNewListener share one bridge
        // whichever runs first.
        if (mCommandInterface == null) {
            mCommandInterface = new CommandInterface(this);
        }
        return mCommandInterface;
    }

    /** Adds a receiver of the page's commands. */
    public void addNewListener(CommandInterface.OnCommandListenerAdapter listener) {
        getCommandInterface().addListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter;
        try {
            // Matches ACTION_SEND with this MIME type. The catch only turns the checked exception
            // into an unchecked one.
            filter = new IntentFilter(Intent.ACTION_SEND, "GREEApp/Reload");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        // From Android 14 (the manifest's target) a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mReloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mReloadReceiver, filter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Paired with the registration in onAttachedToWindow. Unregistering a receiver that was
        // never registered throws.
        getContext().unregisterReceiver(mReloadReceiver);
        super.onDetachedFromWindow();
    }
}
