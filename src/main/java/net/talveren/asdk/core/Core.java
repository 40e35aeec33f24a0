package net.talveren.asdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.talveren.asdk.billing.BillingUrl;
import net.talveren.asdk.core.util.CoreData;

/**
 * The SDK's process-wide state: the application context, the app id and the local settings, which
 * persist in preferences and are loaded into CoreData at start.
 */
public class Core {
    private static final String PREFS_LOCAL_SETTINGS = "gree_local_settings";
    private static Core sInstance;

    private final Context mContext;

    private Core(Context context) {
        mContext = context;
    }

    /**
     * Calling this again replaces the instance and drops every service made so far.
     */
    public static synchronized Core initialize(Context context) {
        // The application context is kept, so an activity passed in is not held for the life of
        // the process.
        sInstance = new Core(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        // The services made so far hold the previous context.
        Injector.reset();
        // Each stored value is loaded as its string form; for example, a stored boolean true
        // becomes "true".
        for (Map.Entry<String, ?> e : sInstance.getLocalSettings().getAll().entrySet()) {
            CoreData.put(e.getKey(), String.valueOf(e.getValue()));
        }
        // the hosts of Url and BillingUrl, from the settings as loaded
        BillingUrl.initialize();
        return sInstance;
    }

    public static Core getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    private SharedPreferences getLocalSettings() {
        return mContext.getSharedPreferences(PREFS_LOCAL_SETTINGS, Context.MODE_PRIVATE);
    }

    public void storeLocalSetting(String key, String value) {
        // commit writes synchronously. CoreData is updated too, so reads see the value at once.
        getLocalSettings().edit().putString(key, value).commit();
        CoreData.put(key, value);
    }

    public static String getAppId() {
        return CoreData.get("applicationId");
    }

    /** Whether this SDK runs inside the platform's own app (the "isGreeApp" setting). */
    public static boolean isGreeApp() {
        // A missing setting reads as "false". Only "true", in any case, gives true.
        return Boolean.parseBoolean(CoreData.get("isGreeApp", "false"));
    }
}
