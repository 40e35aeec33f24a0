/*
 * Requests the current user's profile from the people endpoint signed with 3-legged OAuth. On
 * success it reads the "id" of the response's "entry" object and stores it through OAuthStorage.
 * request() then returns the flag the success callback sets. An error response or a body that
 * fails to parse only logs.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the logged-in user (3-legged) and keeps its id as the local user's.
 */
public class UserInfoUpdater {
    private static final String TAG = "UserInfoUpdater";

    private final Context mContext;
    /**
     * Handed to the request; set through the chainable sync() before request() is called.
     */
    private boolean mSync;
    /**
     * Set only by the success callback, after the id has been stored. A parse failure or an error
     * response leaves it as it was.
     */
    private boolean mUpdated;

    public UserInfoUpdater(Context context) {
        mContext = context;
    }

    public UserInfoUpdater sync(boolean sync) {
        mSync = sync;
        return this;
    }

    /**
     * @return when sync, whether the user was fetched and kept
     */
    public boolean request() {
        // The path /people/@me/@self is resolved against the API endpoint by Url, and the request
        // is signed with 3-legged OAuth.
        new GreeRequest(Url.getApiEndpointWithAction("/people/@me/@self"), Constants.HTTP_METHOD.GET)
                .oauth(Constants.OAUTH_TYPE._3LEGGED).sync(mSync)
                .request(new StringConverter(), new ResponseHandler<String>(new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                        try {
                            // The body must be a JSON object with an "entry" object holding a
                            // string "id". A missing key throws JSONException, caught below, so
                            // nothing is stored.
                            JSONObject entry = new JSONObject(body).getJSONObject("entry");
                            new OAuthStorage(mContext).setUserId(entry.getString("id"));
                            mUpdated = true;
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String body) {
                        // Only the status code is logged; the stored user id is left untouched.
                        GLog.e(TAG, "User info failed, code: " + statusCode);
                    }
                }));
        // Returns the flag as it stands when the request call comes back.
        return mUpdated;
    }
}
