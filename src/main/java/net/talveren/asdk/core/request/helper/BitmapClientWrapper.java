/*
 * Adapts a BitmapClient to the InterfaceSlices.OauthCall interface by handing each oauth call to
 * the wrapped client unchanged, with the same arguments and callback.
 */
package net.talveren.asdk.core.request.helper;

import android.graphics.Bitmap;

import java.util.Map;

import net.talveren.asdk.core.request.BitmapClient;
import net.talveren.asdk.core.request.OnResponseCallback;

public class BitmapClientWrapper implements InterfaceSlices.OauthCall {

    /**
     * Set once in the constructor and never checked. A null client is accepted but makes every
     * oauth call throw NullPointerException.
     */
    private BitmapClient client;

    public BitmapClientWrapper(BitmapClient client) {
        this.client = client;
    }

    @Override
    public void oauth(String url, String method, Map<String, String> headers,
            boolean isGzipEnabled, OnResponseCallback<Bitmap> callback) {
        client.oauth(url, method, headers, isGzipEnabled, callback);
    }
}
