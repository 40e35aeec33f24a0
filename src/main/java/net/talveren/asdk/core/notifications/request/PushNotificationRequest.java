/*
 * Builds and sends a push notification request for the current user's outbox. Callers set the
 * body, recipients and any extra parameters through chainable setters, then call exec. exec merges
 * them into one JSON object whose keys are in sorted order. The JSON text is sent through an OAuth
 * call on JsonClient to the push outbox endpoint, and the callback logs the status, headers and
 * response before handing them to the optional listener.
 */
package net.talveren.asdk.core.notifications.request;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push通知API
 */

public class PushNotificationRequest {

    static final String TAG = PushNotificationRequest.class.getSimpleName();

    private Map<String, Object> mParams = null;
    private String              mBody = null;
    private JSONArray           mRecipients = null;

    public PushNotificationRequest() {
    }

    /**
     * Receives the outcome of exec; both methods get the status code, the header iterator and the
     * response text exactly as the client callback delivered them.
     */
    public interface PushNotificationRequestListener {
        void onSuccess(int responseCode, HeaderIterator iterator, String response);
        void onFailure(int responseCode, HeaderIterator iterator, String response);
    }

    /**
     * リクエスト実行
     * 必須パラメータを指定していない場合IllegalStateExceptionを投げる
     */
    public void exec(final PushNotificationRequestListener listener) {
        // TreeMapにキーをソートしつつ格納
        Map<String, Object> params = null;
        // Copying into a TreeMap sorts the keys and keeps the puts below from changing the map the
        // caller gave to setParams.
        if (mParams != null) {
            params = new TreeMap(mParams);
        } else {
            params = new TreeMap();
        }

        // The body may come from the extra params or from setBody; a non-empty mBody overrides a
        // params body, so params body "a" plus setBody("b") sends "b".
        if (! params.containsKey("body")) {
            if (TextUtils.isEmpty(mBody)) {
                throw new IllegalStateException("body is not specified");
            }
        }

        // Recipients may likewise come from params; a null or empty array given to setRecipients
        // leaves mRecipients as it was, so this check fails unless params carries them.
        if (! params.containsKey("recipients")) {
            if (mRecipients == null) {
                throw new IllegalStateException("recipients is not specified");
            }
        }

        if (! TextUtils.isEmpty(mBody)) {
            GLog.d(TAG, "set body : " + mBody);
            params.put("body", mBody);
        }

        if (mRecipients != null) {
            GLog.d(TAG, "set recipients : " + mRecipients);
            params.put("recipients", mRecipients);
        }

        JSONObject jsonParams = new JSONObject();
        Set<Map.Entry<String, Object>> set = params.entrySet();
        for (Iterator<Map.Entry<String, Object>> it = set.iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            // An entry the JSONObject rejects is logged and left out, while the other entries are
            // still sent.
            try {
                jsonParams.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
        // The JSON text is the request body; the callback only logs and forwards, so with a null
        // listener the result is only logged.
        new JsonClient().oauth(
                Url.getApiEndpointWithAction("/push/@me/@outbox"),
                BaseClient.methods[1],
                null,
                jsonParams.toString(),
                false,
                new OnResponseCallback<String>() {
            public void onFailure(int responseCode, HeaderIterator iterator, String response) {
                GLog.d(TAG, "responseCode : " + responseCode);
                GLog.d(TAG, "headers : " + iterator);
                GLog.d(TAG, "response : " + response);

                if (listener != null) {
                    listener.onFailure(responseCode, iterator, response);
                }
            }

            public void onSuccess(int responseCode, HeaderIterator iterator, String response) {
                GLog.d(TAG, "responseCode : " + responseCode);
                GLog.d(TAG, "headers : " + iterator);
                GLog.d(TAG, "response : " + response);

                if (listener != null) {
                    listener.onSuccess(responseCode, iterator, response);
                }
            }
        });

    }

    /**
     * 通知メッセージを指定する
     */
    public PushNotificationRequest setBody(String pBody) {
        mBody = pBody;
        return this;
    }

    /***
     * 追加パラメータ
     */
    public PushNotificationRequest setParams(Map<String, Object> params) {
        // The map is kept by reference, so changes the caller makes before exec are still picked
        // up when exec copies it.
        mParams = params;
        return this;
    }

    /**
     * 送信先
     */
    public PushNotificationRequest setRecipients(String[] recipients) {
        // A non-empty array replaces any earlier recipients with a new JSONArray in the same
        // order; null or empty leaves the earlier value in place.
        if (recipients != null && recipients.length > 0) {
            mRecipients = new JSONArray();
            for (String s : recipients) {
                mRecipients.put(s);
            }
        }
        return this;
    }

}
