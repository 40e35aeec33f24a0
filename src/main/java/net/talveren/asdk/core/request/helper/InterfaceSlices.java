/*
 * Declares OauthCall, one method that takes a url, a method name, headers and a gzip flag, and
 * delivers its result to a listener as a Bitmap.
 */
package net.talveren.asdk.core.request.helper;

import android.graphics.Bitmap;

import java.util.Map;

import net.talveren.asdk.core.request.OnResponseCallback;

public class InterfaceSlices {
    public interface OauthCall {
        void oauth(String url, String method, Map<String, String> headers, boolean isGzipEnabled,
                OnResponseCallback<Bitmap> listener);
    }
}
