package net.talveren.asdk.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The platform's WebView: JavaScript on, and the page-command bridge (CommandInterface).
 */
public class GreeWebView extends WebView {
    private CommandInterface mCommandInterface;

    public GreeWebView(Context context) {
        super(context);
    }

    public GreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void setUp() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addJavascriptInterface(getCommandInterface(), CommandInterface.JS_NAME);
    }

    public CommandInterface getCommandInterface() {
        if (mCommandInterface == null) {
            mCommandInterface = new CommandInterface(this);
        }
        return mCommandInterface;
    }

    /** Adds a receiver of the page's commands. */
    public void addNewListener(CommandInterface.OnCommandListenerAdapter listener) {
        getCommandInterface().addListener(listener);
    }
}
