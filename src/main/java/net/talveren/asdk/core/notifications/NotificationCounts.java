package net.talveren.asdk.core.notifications;

import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unread notification counts the server reports, by type: 0 the board (activity and games),
 * 1 activity, 2 games, 3 friends. Listeners are told when they change.
 */
public class NotificationCounts {
    private static final String TAG = NotificationCounts.class.getSimpleName();
    public static final int TYPE_BOARD = 0;
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_GAME = 2;
    public static final int TYPE_FRIEND = 3;

    public interface Listener {
        void onUpdate();
    }

    private final int[] mCounts = new int[4];
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    public int getNotificationCount(int type) {
        return type >= 0 && type < mCounts.length ? mCounts[type] : 0;
    }

    public void addListener(Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void clearCounts() {
        for (int i = 0; i < mCounts.length; i++) {
            mCounts[i] = 0;
        }
        notifyListeners();
    }

    /**
     * Asks the server for the counts; listeners are told when they arrive.
     */
    public void updateCounts() {
        new OsRequest().requestGet(null, "/notification/@app/@count", new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    JSONObject entry = new JSONObject(response).getJSONObject("entry");
                    mCounts[TYPE_ACTIVITY] = entry.optInt("activity");
                    mCounts[TYPE_GAME] = entry.optInt("game");
                    mCounts[TYPE_FRIEND] = entry.optInt("friend");
                    mCounts[TYPE_BOARD] = mCounts[TYPE_ACTIVITY] + mCounts[TYPE_GAME];
                    notifyListeners();
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                GLog.e(TAG, "counts: " + statusCode + " " + response);
            }
        });
    }

    private void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.onUpdate();
        }
    }
}
