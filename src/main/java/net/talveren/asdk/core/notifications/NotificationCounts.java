/*
 * Holds the unread notification counts for each type, filled by updateCounts from the server's
 * count endpoint. The board count is derived as activity plus game rather than read from the
 * response. getNotificationCount answers 0 for unknown types, and clearCounts zeroes all four. The
 * array is written only inside the success callback, so the counts change only when a response
 * arrives and parses.
 */
package net.talveren.asdk.core.notifications;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unread notification counts the server reports, by type: 0 the board (activity and games),
 * 1 activity, 2 games, 3 friends.
 */
public class NotificationCounts {
    private static final String TAG = NotificationCounts.class.getSimpleName();
    public static final int TYPE_BOARD = 0;
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_GAME = 2;
    public static final int TYPE_FRIEND = 3;

    /**
     * Indexed by the TYPE_ constants 0 to 3.
     */
    private final int[] mCounts = new int[4];

    public int getNotificationCount(int type) {
        // Types out of range, such as -1 or 4, read as 0 instead of throwing.
        return type >= 0 && type < mCounts.length ? mCounts[type] : 0;
    }

    public void clearCounts() {
        for (int i = 0; i < mCounts.length; i++) {
            mCounts[i] = 0;
        }
    }

    /**
     * Asks the server for the counts.
     */
    public void updateCounts() {
        new OsRequest().requestGet(null, "/notification/@app/@count", new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    // A body without an "entry" object throws before any count is written, so all
                    // four stay unchanged; inside entry, a missing key reads as 0 through optInt.
                    JSONObject entry = new JSONObject(response).getJSONObject("entry");
                    mCounts[TYPE_ACTIVITY] = entry.optInt("activity");
                    mCounts[TYPE_GAME] = entry.optInt("game");
                    mCounts[TYPE_FRIEND] = entry.optInt("friend");
                    // For example, activity 3 and game 2 give a board count of 5; friend counts
                    // are not part of the board.
                    mCounts[TYPE_BOARD] = mCounts[TYPE_ACTIVITY] + mCounts[TYPE_GAME];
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
}
