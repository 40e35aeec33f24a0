/*
 * setup keeps the listener in a static field and starts the caller's intent with the URL as an
 * extra, which onCreate reads back. The page runs in a WebView filling the screen, with a cancel
 * button above it when a subclass asks for one. finishWith hands the listener its outcome once and
 * closes the screen. Subclasses decide per URL through needDismissButton and needUuid.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;

/**
 * A web screen for a setup step on the platform's pages (log in again, log out). It loads the URL
 * given to setup and reports through the listener: success when the page leads back to the app's
 * own scheme, cancel on back or the dismiss button, error when the page cannot be loaded.
 */
public class SetupActivity extends Activity {
    public interface SetupListener {
        void onSuccess();

        void onCancel();

        void onError();
    }

    static final String EXTRA_URL = "url";
    private static final int SUCCESS = 0;
    private static final int CANCEL = 1;
    private static final int ERROR = 2;

    /**
     * One listener for the whole class: a second setup before the first screen ends replaces it.
     */
    private static SetupListener sListener;

    public static void setup(Context context, Intent intent, String url, SetupListener listener) {
        sListener = listener;
        intent.putExtra(EXTRA_URL, url);
        // A non-activity context has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Hooks for subclasses; both are false here.
     */
    protected boolean needDismissButton(String url) {
        return false;
    }

    protected boolean needUuid(String url) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (needDismissButton(url)) {
            Button dismiss = new Button(this);
            dismiss.setText(android.R.string.cancel);
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(CANCEL);
                }
            });
            layout.addView(dismiss);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(Scheme.getCurrentAppScheme() + "://")) {
                    finishWith(SUCCESS);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                finishWith(ERROR);
            }
        });
        // Height 0 with weight 1 makes the WebView take all the space left under the optional
        // button.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // The uuid query parameter is added only when the subclass asks for it and the device has
        // one.
        if (needUuid(url) && DeviceInfo.getUuid() != null) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("uuid", DeviceInfo.getUuid()).build().toString();
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        finishWith(CANCEL);
    }

    /** The listener is told once; it may start another setup. */
    final void finishWith(int result) {
        SetupListener listener = sListener;
        // Cleared before the callback, so a later back press or load error reaches no one, and a
        // setup started from inside the callback keeps its new listener.
        sListener = null;
        finish();
        if (listener == null) {
            return;
        }
        if (result == SUCCESS) {
            listener.onSuccess();
        } else if (result == CANCEL) {
            listener.onCancel();
        } else {
            listener.onError();
        }
    }
}
