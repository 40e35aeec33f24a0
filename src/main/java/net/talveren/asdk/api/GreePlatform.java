package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Util;

import org.xmlpull.v1.XmlPullParser;

/**
 * The SDK's entry point. initialize reads the settings xml into CoreData (each child element's name
 * a key, its text the value), then the options it is given and the stored local settings.
 */
public class GreePlatform {
    private static final String TAG = "GreePlatform";
    /** The game's activity, kept weakly, and whether it is in front (resumed). */
    private static WeakReference<Activity> sGameActivity = new WeakReference<Activity>(null);
    private static boolean sGameActivityResumed;

    /**
     * The order sets precedence: an option replaces a same-named key from the xml, and both are in
     * CoreData before Core.initialize runs. A resource id of 0 skips the xml, and a null map skips
     * the options.
     */
    public static void initialize(Context context, int configurationResId, Map<String, Object> options) {
        if (configurationResId != 0) {
            loadConfiguration(context, configurationResId);
        }
        if (options != null) {
            for (Map.Entry<String, Object> option : options.entrySet()) {
                CoreData.put(option.getKey(), option.getValue());
            }
        }
        Core.initialize(context);
        // This is read after Core.initialize. Only "true", in any case, turns debug on; a missing
        // key or any other text leaves it off.
        Util.isDebug = Boolean.parseBoolean(CoreData.get("debug", "false"));
    }

    private static void loadConfiguration(Context context, int resId) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            // The key is the name of the open element directly under the root. It is null at every
            // other depth and after any end tag, so text outside such an element is never stored.
            String key = null;
            int depth = 0;
            // The root is depth 1, so only its children (depth 2) become keys. For example,
            // <config><appId>12</appId></config> puts appId = "12". A deeper element clears the
            // key, so its text is dropped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                    key = depth == 2 ? parser.getName() : null;
                } else if (event == XmlPullParser.TEXT && key != null) {
                    // The value is stored trimmed, so line breaks and indentation around it in the
                    // xml are not kept.
                    CoreData.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                    key = null;
                }
            }
        } catch (Exception e) {
            // A parse error stops the reading. Keys read so far stay in CoreData, and initialize
            // carries on.
            GLog.printStackTrace(TAG, e);
        } finally {
            parser.close();
        }
    }

    /** Tells the SDK (its log) that one of the game's activities was created; the game's is kept. */
    public static void activityOnCreate(Activity activity, boolean isGameActivity) {
        GLog.d(TAG, "activityOnCreate " + activity.getClass().getName() + " game:" + isGameActivity);
        if (isGameActivity) {
            // This is a weak reference, so holding it does not keep a destroyed game activity
            // alive.
            sGameActivity = new WeakReference<Activity>(activity);
        }
    }

    /** Tells the SDK that one of the game's activities came to the front. */
    public static void activityOnResume(Activity activity) {
        // The flag is true only when the resumed activity is the kept game activity. Any other
        // activity, or a game activity already collected, clears it.
        sGameActivityResumed = activity == sGameActivity.get();
    }

    /** Tells the SDK that one of the game's activities left the front. */
    public static void activityOnPause(Activity activity) {
        // Any pause clears the flag, whichever activity it is. The next resume of the game
        // activity sets it again.
        sGameActivityResumed = false;
    }

    /** The game's activity while it is in front, or null: an in-app notification is shown over it. */
    public static Activity getGameActivityInFront() {
        return sGameActivityResumed ? sGameActivity.get() : null;
    }

    /** The unread notifications that a badge shows: the notification board's count. */
    public static int getBadgeValues() {
        return Injector.getInstance(NotificationCounts.class).getNotificationCount(NotificationCounts.TYPE_BOARD);
    }

    /** The logged-in user's id, or null. */
    public static String getLocalUserId() {
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        // When no IAuthorizer is bound, this gives null rather than throwing.
        return authorizer == null ? null : authorizer.getOAuthUserId();
    }

    /**
     * The value goes straight into CoreData. The debug flag is not read again after initialize.
     */
    public static void setOption(String key, String value) {
        CoreData.put(key, value);
    }
}
