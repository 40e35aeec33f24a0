/*
 * Builds the row list for the apps notification tab by appending to mDisplayObjects in a fixed
 * order: an invite title, the invite row read from the disk cache, a target-app header with up to
 * three rows, an "other" header with up to seven rows, then a loading row. Because every section
 * only appends, the order of the loadInvite, loadTarget and loadOthers calls is the order of rows
 * on screen. The invite and target sections read the same cache entry under
 * NotificationDownloader.CACHE_KEY, and both list sections come from loadByFilter on the storage
 * database. When the game count is positive, the server is asked to mark game notifications read,
 * and on success both filters are marked read in the cache on a background executor.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.notifications.CacheReadMarker;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.ui.RoundCornerImage;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAppsAdapter extends NotificationAdapterBase {
    static final String TAG = NotificationAppsAdapter.class.getName();

    public static final String FILTER_TARGET = "notification_target";
    public static final String FILTER_OTHERS = "notification_other";

    /**
     * Row cap for the target section; reaching it also adds the see-all row in loadTarget.
     */
    private static final int TARGET_LOAD_LIMIT = 3;

    public NotificationAppsAdapter(Context context, DisplayMetrics metrics,
            List<NotificationData> objects) {
        super(context, metrics, objects);
    }

    @Override
    public int loadNotifications() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        SQLiteDatabase db = storage.getReadableDatabase();

        mNotificationType = NotificationFragment.NOTIFICATION_APPS;
        // Cleared first so a second call rebuilds the list instead of appending a duplicate set of
        // rows.
        mDisplayObjects.clear();

        Resources resource = getContext().getResources();
        NotificationData label = new NotificationData();
        // Cell type 1 is the type this class gives every section title row (this one, the app name
        // and the "other" title).
        label.cellType = 1;
        label.text = resource.getString(RR.string("gree_notification_title_invite"));
        mDisplayObjects.add(label);

        Bitmap defaultImage = BitmapFactory.decodeResource(resource,
                RR.drawable("gree_notification_game_default"));
        // The default image is decoded and rounded here and handed to both loaders, so rows
        // without their own image share this bitmap.
        RoundCornerImage defaultRoundCorner = new RoundCornerImage(defaultImage);

        // loadInvite catches its own read and parse failures; only an IOException from closing the
        // cache reaches this catch, and the rows added before it stay in the list.
        try {
            loadInvite(db);
        } catch (IOException e) {
            // a missing invite section is not an error
        }

        int targetCount = 0;
        try {
            // A cache with no entry makes loadTarget return 0, so the no-notification row is
            // added. If loadTarget throws instead, that row is skipped and targetCount stays 0.
            targetCount = loadTarget(db, defaultRoundCorner.getRoundedBitmap());
            if (targetCount <= 0) {
                addNoNotification();
            }
        } catch (IOException e) {
            // a missing target section is not an error
        }

        int othersCount = loadOthers(db, defaultRoundCorner.getRoundedBitmap());

        // Seven matches the limit loadOthers passes to loadByFilter, so a full page gets a loading
        // row: 7 rows loaded adds it, 6 does not.
        if (othersCount >= 7) {
            NotificationData loadingItem = new NotificationData();
            loadingItem.cellType = 3;
            loadingItem.text = resource.getString(RR.string("gree_notification_loading"));
            mDisplayObjects.add(loadingItem);
        }

        // The mark-read request is sent only while the game count is above zero. Its callback runs
        // after this method has already returned.
        if (Injector.getInstance(NotificationCounts.class).getNotificationCount(NotificationCounts.TYPE_GAME) > 0) {
            markAsRead("game", new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int statusCode, HeaderIterator responseHeader, String response) {
                    ITaskExecutor taskExecutor = TaskExecutorFactory
                            .getTaskExecutor(2);
                    // Both filters that this tab shows are marked read, each as its own task on
                    // the executor.
                    taskExecutor.execute(new CacheReadMarker(FILTER_TARGET));
                    taskExecutor.execute(new CacheReadMarker(FILTER_OTHERS));
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator responseHeader, String response) {
                    GLog.e(TAG, response);
                }
            });
        }

        // mContentCount counts only the "other" rows, while the return value adds the target rows:
        // 3 target and 5 other rows give mContentCount 5 and a result of 8.
        mContentCount = othersCount;
        return othersCount + targetCount;
    }

    /**
     * Appends one invite row, of cell type 2, built from the "invite" object of the cached JSON,
     * with its "message" as the text. If there is no cache entry or the JSON fails to parse,
     * nothing is added. The cache is closed in finally, and an IOException from that close reaches
     * the caller.
     */
    private void loadInvite(SQLiteDatabase db) throws IOException {
        File cacheDir = getContext().getDir(NotificationDownloader.CACHE_DIR, Context.MODE_PRIVATE);
        DiskLruCache cache = null;
        NotificationData invite = new NotificationData();
        try {
            cache = DiskLruCache.open(cacheDir, NotificationDownloader.APP_VERSION, 1, NotificationDownloader.CACHE_MAX_SIZE);
            DiskLruCache.Snapshot snapshot = cache.get(NotificationDownloader.CACHE_KEY);
            // No cached entry yet: leave the section empty.
            if (snapshot == null) {
                return;
            }

            String sJson = snapshot.getString(0);
            JSONObject jsonBase = new JSONObject(sJson);
            invite.json = (JSONObject) jsonBase.get("invite");
            invite.text = invite.json.getString("message");
            invite.cellType = 2;
            mDisplayObjects.add(invite);

            snapshot.close();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
    }

    /**
     * Appends a header row holding the cached "app_name", then up to TARGET_LOAD_LIMIT rows from
     * the database, then a see-all row when the limit is reached. It returns the number of rows
     * loadByFilter reported. If there is no cache entry, or "app_name" cannot be read, nothing is
     * added and 0 is returned.
     */
    private int loadTarget(SQLiteDatabase db, Bitmap defaultImage) throws IOException {
        int targetCount = 0;
        File cacheDir = getContext().getDir(NotificationDownloader.CACHE_DIR, Context.MODE_PRIVATE);
        DiskLruCache cache = null;
        NotificationData target = null;
        try {
            cache = DiskLruCache.open(cacheDir, NotificationDownloader.APP_VERSION, 1, NotificationDownloader.CACHE_MAX_SIZE);
            DiskLruCache.Snapshot snapshot = cache.get(NotificationDownloader.CACHE_KEY);
            if (snapshot == null) {
                return targetCount;
            }

            target = new NotificationData();
            String sJson = snapshot.getString(0);
            JSONObject jsonBase = new JSONObject(sJson);
            target.text = jsonBase.getString("app_name");
            target.cellType = 1;
            // The header is added before the rows are loaded, so it stays even when the filter
            // finds nothing.
            mDisplayObjects.add(target);

            targetCount = loadByFilter(db, FILTER_TARGET, defaultImage,
                    TARGET_LOAD_LIMIT);

            // 3 loaded rows add the see-all row and 2 do not. The row's json is the cached
            // "target" object; if that is absent, the JSONException skips the row but targetCount
            // is already set and is still returned.
            if (targetCount >= TARGET_LOAD_LIMIT) {
                Resources resource = getContext().getResources();
                NotificationData seeAllButton = new NotificationData();
                seeAllButton.cellType = 2;
                seeAllButton.json = jsonBase.getJSONObject("target");
                seeAllButton.text = resource
                        .getString(RR.string("gree_notification_see_all"));
                mDisplayObjects.add(seeAllButton);
            }

            snapshot.close();
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
        return targetCount;
    }

    /**
     * Always adds the "other" header row, then up to seven filtered rows. When none are found it
     * adds a cell type 4 row, so the section is never just a bare header.
     */
    private int loadOthers(SQLiteDatabase db, Bitmap defaultImage) {
        Resources resource = getContext().getResources();
        NotificationData other = new NotificationData();
        other.cellType = 1;
        other.text = resource.getString(RR.string("gree_notification_title_other"));
        mDisplayObjects.add(other);

        int othersCount = loadByFilter(db, FILTER_OTHERS, defaultImage, 7);

        if (othersCount <= 0) {
            NotificationData noHistory = new NotificationData();
            noHistory.cellType = 4;
            mDisplayObjects.add(noHistory);
        }
        return othersCount;
    }
}
