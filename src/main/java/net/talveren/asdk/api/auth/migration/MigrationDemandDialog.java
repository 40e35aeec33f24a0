/*
 * Shows the migration settings web form in a popup dialog, giving the base dialog its URL, its
 * opened and closed event codes and the web view client it builds.
 */
package net.talveren.asdk.api.auth.migration;

import android.content.Context;

import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Url;

public class MigrationDemandDialog extends WebViewPopupDialog {

    public static final int OPENED = 1;
    public static final int CLOSED = 2;
    /**
     * Computed once, when the class is loaded, and shared by every instance.
     */
    private static final String ENDPOINT = Url.getMigrationSettingFormUrl();
    private PopupDialogWebViewClient mPopupDialogWebViewClient;

    public MigrationDemandDialog(Context context) {
        super(context);
        this.mClassType = 107;
    }

    @Override
    protected void createWebViewClient() {
        mPopupDialogWebViewClient = new PopupDialogWebViewClient(getContext()) {
            protected void onDialogClose(String scheme) {
            }
        };
    }

    protected String getEndPoint() {
        // The user key is read again on each call, so it can change without rebuilding the dialog.
        return AuthorizeContext.appendQueryParameter(ENDPOINT, AuthorizeContext.getUserKey());
    }

    protected int getOpenedEvent() {
        return OPENED;
    }

    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        // Stays null until createWebViewClient has run.
        return mPopupDialogWebViewClient;
    }

}
