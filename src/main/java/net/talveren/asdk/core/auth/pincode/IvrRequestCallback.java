/*
 * Forwards the result of a requestIVR call to the caller's listener and touches no state; a null
 * listener silently ignores both outcomes.
 */
package net.talveren.asdk.core.auth.pincode;

import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;

class IvrRequestCallback implements OnResponseCallback<String>{

    final Pincode pincode;
    final Pincode.RequestListener listener;

    IvrRequestCallback(Pincode pincode, Pincode.RequestListener listener) {
        this.pincode = pincode;
        this.listener = listener;
    }

    @Override
    public void onFailure(int statusCode, HeaderIterator headers, String response) {
        if (listener != null) {
            listener.onFailure(statusCode, headers, response);
        }
    }

    @Override
    public void onSuccess(int statusCode, HeaderIterator headers, String response) {
        if (listener != null) {
            listener.onSuccess();
        }
    }
};
