package net.talveren.asdk.api.ui;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.core.ui.AbsServiceDialog;
import net.talveren.asdk.core.util.Url;

/**
 * The platform's share page in a popup: shows the page with its parameters (e.g. "image", a
 * Bitmap) posted to it.
 */
public class ShareDialog extends AbsServiceDialog {
    public ShareDialog(Context context) {
        super(context);
    }

    @Override
    public void setParams(TreeMap<String, Object> params) {
        // The params are handed to AbsServiceDialog as they are, Bitmaps included.
        super.setParams(params);
    }

    /**
     * The shown URL is always the share endpoint, the same one getEndPoint gives.
     */
    public String getDisplayUrl() {
        return getEndPoint();
    }

    @Override
    protected String getEndPoint() {
        return Url.getServiceShareUrl();
    }

    @Override
    protected String getServiceCode() {
        return "share";
    }
}
