/*
 * Builds the row list for the SNS activity tab in the same way as the friends tab, but with the
 * activity filter. It loads up to seven rows with a rounded default user image and adds a loading
 * row when all seven are filled. With zero rows it adds the no-notification row, and the count is
 * kept in mContentCount. When the activity count is above zero, the server is asked to mark
 * activity notifications read. On success, a CacheReadMarker task marks the filter read in the
 * cache on the executor.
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

public class NotificationSNSAdapter extends NotificationAdapterBase {
    static final String TAG = NotificationSNSAdapter.class.getName();

    public static final String FILTER_ACTIVITY = "notification_activity";

    public NotificationSNSAdapter(Context context, DisplayMetrics metrics,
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

        mNotificationType = NotificationFragment.NOTIFICATION_SNS;
        // Any earlier rows are removed before loading, so each call starts from an empty list.
        mDisplayObjects.clear();

        int activityCount = loadByFilter(db, FILTER_ACTIVITY,
                defaultRoundCorner.getRoundedBitmap(), 7);

        // Reaching the loadByFilter limit of 7 is taken as a full page and adds the loading row; a
        // count of 6 or fewer does not.
        if (activityCount >= 7) {
            NotificationData loadingItem = new NotificationData();
            loadingItem.cellType = 3;
            loadingItem.text = resource.getString(RR.string("gree_notification_loading"));
            mDisplayObjects.add(loadingItem);
        }

        mContentCount = activityCount;
        // With no activity rows, the no-notification row is added and the method returns 0.
        if (activityCount <= 0) {
            addNoNotification();
        }

        // The check reads the activity count, which is separate from the game and friend counts; a
        // zero count sends no request.
        if (Injector.getInstance(NotificationCounts.class).getNotificationCount(NotificationCounts.TYPE_ACTIVITY) > 0) {
            markAsRead("activity", new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int statusCode, HeaderIterator responseHeader, String response) {
                    ITaskExecutor taskExecutor = TaskExecutorFactory
                            .getTaskExecutor(2);
                    taskExecutor.execute(new CacheReadMarker(FILTER_ACTIVITY));
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator responseHeader, String response) {
                    GLog.e(TAG, response);
                }
            });
        }
        return activityCount;
    }
}
