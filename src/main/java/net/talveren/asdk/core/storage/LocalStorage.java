/*
 * Keeps long values in the app's private SharedPreferences file; a read returns the caller's
 * default when the key is absent.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps on the device between runs, in private preferences.
 */
public class LocalStorage {
    private static final String PREFS_NAME = "gree_local_storage";

    private final SharedPreferences mPrefs;

    public LocalStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // commit writes synchronously, so the value is stored before putLong returns, and the
        // calling thread waits for the write.
        mPrefs.edit().putLong(key, value).commit();
    }
}
