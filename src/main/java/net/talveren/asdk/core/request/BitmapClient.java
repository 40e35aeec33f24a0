/*
 * Starts bitmap requests. Each method pairs a BitmapConverter with a response handler wrapping the
 * caller's callback, builds a request for the URL and method, and sends it. The variants differ in
 * how the method is given (int code or string), whether headers are added, whether the request is
 * forced to sync, and whether the OAuth type is set to none.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;

import java.util.Map;

import net.talveren.asdk.core.request.helper.MethodHelper;

public class BitmapClient {
    
    public void oauth(String url, int method, Object options, boolean isGzipEnabled, OnResponseCallback<Bitmap> callback) {
        BitmapConverter converter = new BitmapConverter();
        ResponseHandler responseHandler = new ResponseHandler<Bitmap>(callback);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseInt(method));
        request.request(converter, responseHandler);
    }
    
    /**
     * Takes the method as a string and attaches the given headers before sending.
     */
    public void oauth(String url, String method, Map<String, String> headers, boolean isGzipEnabled, OnResponseCallback<Bitmap> callback) {
        BitmapConverter converter = new BitmapConverter();
        ResponseHandler responseHandler = new ResponseHandler<Bitmap>(callback);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseString(method));
        request.header(headers).request(converter, responseHandler);
    }
    
    /**
     * Sets sync(true) on the request before sending it, with the default OAuth type.
     */
    public void oauthForceSync(final String url, final int method, final Object options, final OnResponseCallback<Bitmap> callback) {
        BitmapConverter converter = new BitmapConverter();
        ResponseHandler responseHandler = new ResponseHandler<Bitmap>(callback);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseInt(method));
        request.sync(true).request(converter, responseHandler);
    }    
    
    /**
     * Puts the same OAUTH_TYPE._NONE value on both the handler and the request, and also forces
     * sync.
     */
    public void oauthForceSyncNoneAuth(final String url, final int method, final Object options, final OnResponseCallback<Bitmap> callback) {
        BitmapConverter converter = new BitmapConverter();
        Constants.OAUTH_TYPE oauth = Constants.OAUTH_TYPE._NONE;
        ResponseHandler responseHandler = new ResponseHandler<Bitmap>(callback).oauth(oauth);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseInt(method));
        request.sync(true).oauth(oauth).request(converter, responseHandler);
    }

}
