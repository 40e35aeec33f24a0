/*
 * Keeps the login's token, secret and user id under fixed keys in a private preferences file; each
 * getter returns null for a value never stored.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the OAuth access token, its secret and the user id across starts.
 */
public class OAuthStorage {
    private static final String PREFS_NAME = "net.talveren.asdk.oauth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_USER_ID = "user_id";

    /**
     * Every setter commits at once, so the value is on disk before the setter returns and a new
     * OAuthStorage on the same context reads it.
     */
    private final SharedPreferences mPrefs;

    public OAuthStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return mPrefs.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        mPrefs.edit().putString(KEY_TOKEN, token).commit();
    }

    public String getSecret() {
        return mPrefs.getString(KEY_SECRET, null);
    }

    public void setSecret(String secret) {
        mPrefs.edit().putString(KEY_SECRET, secret).commit();
    }

    public String getUserId() {
        return mPrefs.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        mPrefs.edit().putString(KEY_USER_ID, userId).commit();
    }

    /**
     * Removes all three keys in one commit.
     */
    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
