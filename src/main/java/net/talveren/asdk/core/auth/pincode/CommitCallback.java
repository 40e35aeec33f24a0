/*
 * Turns the server's reply to a pincode commit into local state and a listener call.
 * Pincode.commit creates one per request, passing the same apiVersion it used to pick the URL. For
 * version 1, a success only updates the stored auth bits. For any other version, it parses OAuth
 * credentials from the JSON body, stores them, hands them to the injected authorizer, and records
 * the session cookie between two dispatched events before reporting success. A reply missing any
 * of the three fields reaches the listener as a failure, with the original status, headers and
 * body.
 */
package net.talveren.asdk.core.auth.pincode;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthStorage;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the commit result. For apiVersion 1 (upgrade) success only sets auth bits; other versions must
 * get OAuth credentials in the response.
 */
class CommitCallback implements OnResponseCallback<String> {

    final Pincode pincode;
    final Pincode.CommitListener listener;
    /**
     * Decides how onSuccess reads the reply, so it must match the version Pincode.commit used to
     * choose the endpoint.
     */
    final int apiVersion;

    CommitCallback(Pincode pincode, int apiVersion, Pincode.CommitListener listener) {
        this.pincode = pincode;
        this.apiVersion = apiVersion;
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
        GLog.d(Pincode.TAG, "commit result received");
        if (apiVersion == 1) {
            pincode.saveAuthBit();
            if (listener != null) {
                listener.onSuccess();

            }
        } else {
            try {
                // getString throws JSONException when a key is absent, so a reply lacking any of
                // the three fields writes nothing to storage and falls to the catch below.
                JSONObject result = new JSONObject(response);
                String token = result.getString("oauth_token");
                String secret = result.getString("oauth_token_secret");
                String userId = result.getString("user_id");

                OAuthStorage storage = new OAuthStorage(Core.getInstance().getContext());
                storage.setToken(token);
                storage.setSecret(secret);
                storage.setUserId(userId);

                // Auth bits are saved only after all three credentials are written, so a parse
                // failure leaves both the credentials and the bits untouched.
                pincode.saveAuthBit();

                // Dispatch Events
                IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
                authorizer.setTokenWithSecret(token, secret);

                TaskEventDispatcher taskEventDispatcher = Injector.getInstance(TaskEventDispatcher.class);
                taskEventDispatcher.dispatchEvent(0, 9, null, null);
                // Runs after the first dispatch and before the second, so the session cookie from
                // this reply is stored by the time the second event is dispatched.
                pincode.saveGssIdFromHeader(headers);
                taskEventDispatcher.dispatchEvent(0, 10, null, null);
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (JSONException e) {
                GLog.printStackTrace(Pincode.TAG, e);
                if (listener != null) {
                    listener.onFailure(statusCode, headers, response);
                }
            }
        }
    }
};
