/*
 * Shows a subclass's page (getEndPoint) in a GreeWebView inside a titleless dialog, loaded by GET
 * or, after setPostData, by POST. The constructor builds the layout, the chrome client that drives
 * the loading indicator, and the cancel and dismiss listeners. show attaches the subclass's web
 * view client and the command listener on its first call only, and on every call sizes the window,
 * loads the page again and sends the opened event. Events reach the caller as bare Messages on the
 * Handler given to setHandler, with what taken from getOpenedEvent, getClosedEvent or
 * getCancelEvent.
 */
package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.TreeMap;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.ui.web.CoreWebChromeClient;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;

import org.json.JSONObject;

/**
 * A dialog showing one platform page (getEndPoint) in a GreeWebView. Its handler gets the opened,
 * closed and cancel events of the subclass.
 */
public abstract class WebViewPopupDialog extends Dialog {
    protected int mClassType;
    /**
     * Taken from Injector when the dialog is built, for subclasses to use.
     */
    protected IAuthorizer mAuthorizer;

    private final GreeWebView mWebView;
    private final View mDismissButton;
    /**
     * Null until setHandler is called; events sent before then are dropped.
     */
    private Handler mHandler;
    /**
     * When non-null, reloadWebView sends it as a POST body instead of a GET.
     */
    private String mPostData;
    /**
     * Set by the first show, so the client and command listener are attached once however often
     * the dialog is shown again.
     */
    private boolean mPrepared;

    public WebViewPopupDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAuthorizer = Injector.getInstance(IAuthorizer.class);
        // The content view must be set before the findViewById calls below can find the frame,
        // indicator and button.
        setContentView(RR.layout("gree_popup_dialog_layout"));
        mWebView = new GreeWebView(context);
        mWebView.setUp();
        FrameLayout frame = (FrameLayout) findViewById(RR.id("gree_dialog_contentFrameLayout"));
        // Index 0 places the web view beneath the frame's other children, so the layout's views
        // draw over it.
        frame.addView(mWebView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.setWebChromeClient(new PopupDialogWebViewChromeClient(
                (ProgressBar) findViewById(RR.id("gree_popup_dialog_loading_indicator"))));
        mDismissButton = findViewById(RR.id("gree_dialogDismissButton"));
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, not dismiss: Dialog.cancel fires the cancel listener and then dismisses,
                // so the cancel event goes out before the closed event.
                cancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendEvent(getCancelEvent());
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // clearParams runs before the closed event is sent.
                clearParams();
                sendEvent(getClosedEvent());
            }
        });
    }

    /** The page the dialog shows. */
    protected abstract String getEndPoint();

    /** Sets the WebViewClient (setWebViewClient) or keeps it for getWebViewClient. */
    protected abstract void createWebViewClient();

    /**
     * Default null; a subclass that calls setWebViewClient inside createWebViewClient keeps this,
     * and show then installs nothing more.
     */
    protected PopupDialogWebViewClient getWebViewClient() {
        return null;
    }

    protected CommandInterface.OnCommandListenerAdapter getOnCommandListener() {
        return new OnPopupCommandListener();
    }

    protected int getOpenedEvent() {
        return 1;
    }

    protected int getClosedEvent() {
        return 2;
    }

    /**
     * By default a cancel reports the same code as a close; a subclass overrides this to tell them
     * apart.
     */
    protected int getCancelEvent() {
        return getClosedEvent();
    }

    protected void setParams(TreeMap<String, Object> params) {
    }

    protected void clearParams() {
    }

    /**
     * Message.obtain takes a pooled message bound to mHandler; it carries only what, with no
     * arguments or object.
     */
    private void sendEvent(int what) {
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, what));
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public GreeWebView getWebView() {
        return mWebView;
    }

    public void setWebViewClient(WebViewClient client) {
        mWebView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        mWebView.setWebChromeClient(client);
    }

    /** Form data posted to the end point instead of a GET, e.g. "app_id=1&a=b". */
    public void setPostData(String postData) {
        mPostData = postData;
    }

    /** Shows or hides the dismiss button; without it the dialog cannot be cancelled. */
    public void switchDismissButton(boolean enabled) {
        mDismissButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        setCancelable(enabled);
    }

    /** Sizes the dialog to these fractions of the screen. */
    public void setProportion(double widthProportion, double heightProportion) {
        // Worked example: a 1080x1920 screen with 0.9 and 0.9 gives a 972x1728 window; the int
        // casts truncate any fraction.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        getWindow().setLayout((int) (metrics.widthPixels * widthProportion),
                (int) (metrics.heightPixels * heightProportion));
    }

    protected void reloadWebView() {
        if (mPostData != null) {
            // getBytes encodes with the platform's default charset.
            mWebView.postUrl(getEndPoint(), mPostData.getBytes());
        } else {
            mWebView.loadUrl(getEndPoint());
        }
    }

    @Override
    public void show() {
        if (!mPrepared) {
            mPrepared = true;
            // createWebViewClient runs before getWebViewClient, so a subclass can build its client
            // there and return it.
            createWebViewClient();
            PopupDialogWebViewClient client = getWebViewClient();
            if (client != null) {
                setWebViewClient(client);
            }
            mWebView.addNewListener(getOnCommandListener());
        }
        // The window is sized after super.show, and the page loads again on every show, so a
        // dialog shown again starts from a fresh load.
        super.show();
        setProportion(0.9, 0.9);
        reloadWebView();
        sendEvent(getOpenedEvent());
    }

    /**
     * Client of the dialog's page: a link to the login page logs in and reloads the dialog.
     */
    public abstract class PopupDialogWebViewClient extends CoreWebViewClient {

        public PopupDialogWebViewClient(Context context) {
            // The indicator is looked up in the enclosing dialog, so this client can only be built
            // once the dialog's content view exists.
            super(context, (ProgressBar) findViewById(RR.id("gree_popup_dialog_loading_indicator")));
        }

        /** Called when the page closes the dialog; url is the page's last one. */
        protected abstract void onDialogClose(String url);

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link to the login URL starts the native login and is not loaded; after a
            // successful login the end point loads again, while cancel and error leave the page as
            // it is.
            return autoLogin(view, url, new Authorizer.AuthorizeListener() {
                @Override
                public void onAuthorized() {
                    reloadWebView();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError() {
                }
            });
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with local HTML holding the string resource's message, so
            // the dialog shows that text instead of the browser's error page.
            view.loadData("<html><body><p>" + getContext().getString(RR.string("gree_async_error_dialog_message"))
                    + "</p></body></html>", "text/html", "UTF-8");
        }
    }

    public static class PopupDialogWebViewChromeClient extends CoreWebChromeClient {
        public PopupDialogWebViewChromeClient(ProgressBar progressBar) {
            super(progressBar);
        }
    }

    /**
     * Commands of the dialog's page: "close" closes the dialog.
     */
    public class OnPopupCommandListener extends CommandInterface.OnCommandListenerAdapter {
        @Override
        public void onCommand(CommandInterface commandInterface, String command, JSONObject params) {
            if ("close".equals(command)) {
                // Posted to the web view's thread, where getUrl and dismissing the dialog belong,
                // since the command may arrive from another thread.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        PopupDialogWebViewClient client = getWebViewClient();
                        if (client != null) {
                            // The client gets the page's URL before dismiss runs the dismiss
                            // listener.
                            client.onDialogClose(mWebView.getUrl());
                        }
                        dismiss();
                    }
                });
            }
        }
    }
}
