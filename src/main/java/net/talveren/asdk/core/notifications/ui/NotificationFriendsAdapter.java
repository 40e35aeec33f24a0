/*
 * Builds the row list for the friends notification tab. It loads up to seven rows for the friend
 * filter from the storage database, using a rounded default user image for the rows. It adds a
 * loading row when the page is full, or a no-notification row when nothing was found. When the
 * friend count is positive it then asks the server to mark friend notifications read, and on
 * success marks the filter read in the cache on a background executor. The returned count is also
 * stored in mContentCount.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.notifications.CacheReadMarker;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.ui.RoundCornerImage;

import org.apache.http.HeaderIterator;

public class NotificationFriendsAdapter extends NotificationAdapterBase {
    static final String TAG = NotificationFriendsAdapter.class.getName();

    public static final String FILTER_FRIENDS = "notification_friend";

    public NotificationFriendsAdapter(Context context, DisplayMetrics metrics,
            List<NotificationData> objects) {
        super(context, metrics, objects);
    }

    @Override
    public int loadNotifications() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        SQLiteDatabase db = storage.getReadableDatabase();

        Resources resource = getContext().getResources();
        Bitmap defaultImage = BitmapFactory.decodeResource(resource,
                RR.drawable("gree_notification_user_default"));
        RoundCornerImage defaultRoundCorner = new RoundCornerImage(defaultImage);

        mNotificationType = NotificationFragment.NOTIFICATION_FRIENDS;
        // Cleared first so a repeated load replaces the rows instead of appending to them.
        mDisplayObjects.clear();

        int friendCount = loadByFilter(db, FILTER_FRIENDS,
                defaultRoundCorner.getRoundedBitmap(), 7);

        // Seven is the limit passed to loadByFilter, so the loading row appears only on a full
        // page: 7 rows add it, 6 do not.
        if (friendCount >= 7) {
            NotificationData loadingItem = new NotificationData();
            loadingItem.cellType = 3;
            loadingItem.text = resource.getString(RR.string("gree_notification_loading"));
            mDisplayObjects.add(loadingItem);
        }

        mContentCount = friendCount;
        // The empty case gets the no-notification row instead; a zero count never adds the loading
        // row.
        if (friendCount <= 0) {
            addNoNotification();
        }

        // The mark-read request is sent only while the friend count is above zero. The callback
        // runs later, after the list has been returned.
        if (Injector.getInstance(NotificationCounts.class).getNotificationCount(NotificationCounts.TYPE_FRIEND) > 0) {
            markAsRead("friend", new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int statusCode, HeaderIterator responseHeader, String response) {
                    ITaskExecutor taskExecutor = TaskExecutorFactory
                            .getTaskExecutor(2);
                    taskExecutor.execute(new CacheReadMarker(FILTER_FRIENDS));
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator responseHeader, String response) {
                    GLog.e(TAG, response);
                }
            });
        }
        return friendCount;
    }

}
