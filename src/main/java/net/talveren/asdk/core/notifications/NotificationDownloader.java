package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles downloading of notifications.
 */
public class NotificationDownloader {

    /**
     * The <code>DiskLruCache</code> version when using
     * <code>Notification</code> only.
     */
    public static final int APP_VERSION = 1;

    /**
     * The cache key used when using <code>Notifications</code> only.
     */
    public static final String CACHE_KEY = "notification_json_all";

    /**
     * The maximum cache size in bytes when using
     * <code>Notifications</code> only.
     */
    public static final long CACHE_MAX_SIZE = 1024 * 1024;

    /**
     * The cache directory when using <code>Notifications</code> only.
     */
    public static final String CACHE_DIR = "notification";

    /**
     * The log tag.
     */
    static final String TAG = NotificationDownloader.class.getName();

    /**
     * Upper bound on stored rows per filter kind, enforced by deleteFrom after each full save.
     */
    private static final int MAXIMUM_SAVE_ENTRY_COUNT = 50;

    /**
     * The request interface.
     */
    OnResponseCallback<String> mListener;

    /**
     * The context.
     */
    Context mContext;

    /**
     * The cache done interface.
     */
    OnDBCached mOnDBCached;

    /**
     * The image download done interface.
     */
    OnImageDownload mOnImageDownload;

    /**
     * Creates a new notification downloader object.
     *
     * @param context context object used for this object throughout its lifetime
     */
    public NotificationDownloader(Context context) {
        init(context, null, null, null);
    }

    /**
     * Creates a new notification downloader object with a request callback.
     *
     * @param context context object used for this object throughout its lifetime
     * @param listener request interface
     */
    public NotificationDownloader(Context context, OnResponseCallback<String> listener) {
        init(context, listener, null, null);
    }

    /**
     * Creates a new notification downloader object with a request callback
     * and cache complete callback.
     *
     * @param context context object used for this object throughout its lifetime
     * @param listener request interface
     * @param onCached cache complete interface
     */
    public NotificationDownloader(Context context, OnResponseCallback<String> listener, OnDBCached onCached) {
        init(context, listener, null, onCached);
    }

    /**
     * Creates a new notification downloader object with a request callback,
     * cache complete callback and download complete callback.
     *
     * @param context context object used for this object throughout its lifetime
     * @param listener request interface
     * @param onCached cache complete interface
     * @param onImageDownload download complete interface
     */
    public NotificationDownloader(Context context, OnResponseCallback<String> listener,
            OnDBCached onCached, OnImageDownload onImageDownload) {
        init(context, listener, onImageDownload, onCached);
    }

    /**
     * Initializes the notification downloader.
     *
     * @param context context object used for this object throughout its lifetime
     * @param listener request interface
     * @param onImageDownload download complete interface
     * @param onCached cache complete interface
     */
    private void init(Context context, OnResponseCallback<String> listener,
            OnImageDownload onImageDownload, OnDBCached onCached) {
        mListener = listener;
        mContext = context;
        mOnImageDownload = onImageDownload;
        mOnDBCached = onCached;
    }

    /**
     * Requests and downloads notifications in the background.
     *
     * @param data optional request data or null
     */
    public void execute(Map<String, Object> data) {
        GLog.d(TAG, "start download notification");

        OsRequest osRequest = new OsRequest();
        // Only a request that names its own fields skips the disk-cache save, because such a
        // response may hold only part of the data.
        final boolean hasFields = data != null && data.containsKey("fields");
        osRequest.requestGet(data, "/notification/@app", new OnResponseCallback<String>() {

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String data) {
                GLog.e(TAG, data);

                if (mListener != null) {
                    mListener.onFailure(statusCode, headers, data);
                }
            }

            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String data) {
                // The caller's listener gets the raw response before any parsing, so it runs even
                // if the background processing later fails on bad JSON.
                if (mListener != null) {
                    mListener.onSuccess(statusCode, headers, data);
                }

                // Parsing, image downloads and database writes go to a worker thread so the
                // response callback thread is not blocked.
                TaskExecutorFactory.getTaskExecutor(2)
                        .execute(new ResponseProcessor(mContext, data, mOnImageDownload, mOnDBCached, hasFields));
            }
        });
    }

    /**
     * Listener for when cache is complete.
     */
    public interface OnDBCached {

        /**
         * Called when cache complete interface.
         */
        void onCached();
    }

    /**
     * Listener for when images are downloaded.
     */
    public interface OnImageDownload {

        /**
         * Called when an image is downloaded.
         *
         * @param key notification key
         * @param bitmap downloaded bitmap
         */
        void onDownload(String key, Bitmap bitmap);
    }

    /**
     * Task thread which processes notification data on a background thread.
     */
    static class ResponseProcessor implements Runnable {

        /**
         * The handler.
         */
        private Handler mHandler = new Handler();

        /**
         * The response data.
         */
        private String mResponse;

        /**
         * The response processed entries.
         */
        private List<ContentValues> mEntries;

        /**
         * The cache interface.
         */
        OnDBCached mOnCached;

        /**
         * The image download interface.
         */
        OnImageDownload mOnImageDownload;

        /**
         * The context.
         */
        private Context mContext;

        /**
         * Overwritten by the constructor, so the initial value never takes effect.
         */
        private boolean mHasFields = true;

        /**
         * Creates a new response processor.
         *
         * @param context current context
         * @param data response data
         * @param onImageDownload download interface or null
         * @param onDBCached cache interface or null
         * @param hasFields if fields specified
         */
        public ResponseProcessor(Context context, String data, OnImageDownload onImageDownload,
                OnDBCached onDBCached, boolean hasFields) {
            mResponse = data;
            mEntries = new ArrayList<ContentValues>();

            mContext = context;
            mOnImageDownload = onImageDownload;
            mOnCached = onDBCached;
            mHasFields = hasFields;
        }

        /**
         * Delete the oldest data of a particular type from storage.
         *
         * @param storage storage containing the notification data
         * @param tableName table name of the table containing notifications
         * @param filter notification filter
         * @param maxCount maximum number of notifications objects to keep
         */
        private void deleteFrom(JSONStorage storage, String tableName, String filter, int maxCount) {
            StringBuilder sb = new StringBuilder();
            String kind = "notification_" + filter;
            SQLiteDatabase db = storage.getReadableDatabase();

            // Selects rows of one kind oldest first, so that a LIMIT appended later picks exactly
            // the rows to drop.
            sb.append("select ").append("rowid").append(" from ")
                    .append(tableName).append(" where ").append("_filter").append("=")
                    .append(DatabaseUtils.sqlEscapeString(kind)).append(" order by ").append("_date")
                    .append(" asc");

            Cursor cursor = db.rawQuery(sb.toString(), null);
            int count = cursor.getCount();
            GLog.d(TAG, "kind " + filter + " have count " + count);

            // At or under the limit nothing is deleted; the cursor is used only for its count.
            if (count <= maxCount) {
                cursor.close();
                return;
            }

            cursor.close();
            // Limit is the surplus: with 57 rows and maxCount 50 the 7 oldest rows are deleted.
            sb.append(" limit ").append(count - maxCount);

            StringBuilder deleteSql = new StringBuilder();
            // Deletion by rowid through a subquery, because the LIMIT has to apply to the ordered
            // select and not to the delete itself.
            deleteSql.append("delete from ").append(tableName).append(" where ")
                    .append("rowid").append(" in( ").append(sb.toString()).append(" );");

            String statement = deleteSql.toString();
            db.execSQL(statement);
            GLog.d(TAG, "delete with " + statement);
        }

        /**
         * Download append images in notification.
         *
         * @param entry notification
         */
        private void downloadImage(ContentValues entry) {
            String entryString = entry.getAsString("_json_string");

            try {
                final JSONObject entryJSONObject = new JSONObject(entryString);
                // getString throws when "image" is absent, which the JSONException catch logs, so
                // an entry without an image key is skipped like an empty one.
                String imageUrl = entryJSONObject.getString("image");

                if (TextUtils.isEmpty(imageUrl)) {
                    return;
                }

                HttpGet request = new HttpGet(imageUrl);
                final HttpResponse response = GreeHttpExecuterFactory.getExecutor().execute(request);
                // Any status other than 200 leaves the entry without an "_image" value, and no
                // callback is made.
                if (200 == response.getStatusLine().getStatusCode()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());

                    // Stored on the same ContentValues later written by storage.replace, so the
                    // image is saved with its row. A null bitmap from a failed decode stores null.
                    entry.put("_image", getByteFromBitmap(bitmap));

                    final String feedKey = entryJSONObject.getString("feed_key");
                    // The listener is called on the handler's thread, not on the worker thread
                    // doing the download.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnImageDownload != null) {
                                mOnImageDownload.onDownload(feedKey, bitmap);
                            }
                        }
                    });
                }
                EntityUtils.consume(response.getEntity());
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        /**
         * Get the bytes of a bitmap object.
         *
         * @param bitmap bitmap image object
         * @return bytes of a bitmap
         */
        private byte[] getByteFromBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return outputStream.toByteArray();
        }

        /**
         * Records notification state info.
         *
         * @param storage storage containing the notification data
         * @param json notification object
         * @param filter notification filter
         * @throws JSONException cannot parse notification
         */
        private void processJSON(JSONStorage storage, JSONObject json, String filter) throws JSONException {
            if (!json.has(filter)) {
                GLog.d(TAG, "entry don't have " + filter);
                return;
            }

            JSONObject context = json.getJSONObject(filter);
            JSONArray entries = context.getJSONArray("entries");

            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Rows are only collected here; they reach the database in run after every filter
                // is parsed and the images are fetched.
                ContentValues backupValues = new ContentValues();

                // adding secondary key(kind) into DB,
                // the json object received from server not has this key
                backupValues.put("_filter", "notification_" + filter);
                backupValues.put("_json_string", entry.toString());
                backupValues.put("_key", entry.getString("feed_key"));
                Calendar calendar = Calendar.getInstance();
                // Built for each entry because SimpleDateFormat keeps parse state.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // The server's times are UTC.
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    calendar.setTime(formatter.parse(entry.getString("date")));
                } catch (ParseException e) {
                    // An unparseable date becomes the current time, so the entry sorts as newest
                    // and is the last to be trimmed.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }

                // Stored as epoch milliseconds in text form; deleteFrom orders by this column.
                backupValues.put("_date", String.valueOf(calendar.getTimeInMillis()));
                mEntries.add(backupValues);
            }
        }

        /**
         * Caches notification data to temporary storage.
         *
         * @param response notification data
         * @throws IOException cannot save data
         */
        private void saveJSON(JSONObject response) throws IOException {
            DiskLruCache cache = null;
            File directory = mContext.getDir(CACHE_DIR, Context.MODE_PRIVATE);
            DiskLruCache.Editor editor = null;

            try {
                // One value per entry (valueCount 1), so the whole "entry" object is written at
                // index 0 under the single CACHE_KEY.
                cache = DiskLruCache.open(directory, APP_VERSION, 1, CACHE_MAX_SIZE);
                editor = cache.edit(CACHE_KEY);
                // Null when another edit of this key is in progress; the early return still closes
                // the cache through finally but skips the trimming below.
                if (editor == null) {
                    GLog.e(TAG, "editor of " + CACHE_KEY + " is null");
                    return;
                }
                editor.set(0, response.toString());
                cache.flush();
                // Flush happens before commit here; the commit still finishes the edit so the
                // value becomes readable.
                editor.commit();
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e1) {
                        GLog.printStackTrace(TAG, e1);
                    }
                }
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e1) {
                        GLog.printStackTrace(TAG, e1);
                    }
                }
            } finally {
                if (cache != null) {
                    cache.close();
                }
            }

            JSONStorage storage = Injector.getInstance(JSONStorage.class);
            // Trimming runs after this response's rows are stored. "invite" is never trimmed.
            deleteFrom(storage, "json_data", "target", MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(storage, "json_data", "other", MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(storage, "json_data", "activity", MAXIMUM_SAVE_ENTRY_COUNT);
            deleteFrom(storage, "json_data", "friend", MAXIMUM_SAVE_ENTRY_COUNT);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            JSONStorage storage = Injector.getInstance(JSONStorage.class);

            try {
                JSONObject response = new JSONObject(mResponse);
                JSONObject jsonObject = response.getJSONObject("entry");

                try {
                    processJSON(storage, jsonObject, "invite");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(storage, jsonObject, "target");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(storage, jsonObject, "other");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(storage, jsonObject, "activity");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(storage, jsonObject, "friend");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                // A failed image download must not stop the remaining entries
                for (ContentValues entry : mEntries) {
                    try {
                        downloadImage(entry);
                    } catch (RuntimeException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }

                // Reached even when every filter failed to parse; mEntries may then be empty.
                storage.replace(mEntries);

                // Without a fields restriction the response is taken as complete, so it is cached
                // to disk and old rows are trimmed.
                if (mHasFields == false) {
                    try {
                        saveJSON(jsonObject);
                    } catch (IOException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }

                // onCached fires only when the top-level "entry" object parsed; a JSONException
                // there skips storage and the callback completely.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mOnCached != null) {
                            mOnCached.onCached();
                        }

                    }
                });
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }
}
