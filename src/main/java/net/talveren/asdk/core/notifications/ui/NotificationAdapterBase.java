/*
 * Backs a notification list whose rows are held in mDisplayObjects, which subclasses fill in
 * loadNotifications using loadByFilter for stored rows and addNoNotification for the empty state.
 * getView builds a new view for each cell type without reusing convertView. isEnabled makes only
 * entry cells (type 2) clickable, and onItemClick hands an entry's JSON to every registered
 * callback in the order they were added. markAsRead posts a read request and refreshes the shared
 * NotificationCounts before it reports success.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.FormatDate;
import net.talveren.asdk.core.notifications.NotificationCallback;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.ui.RoundCornerImage;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification list: the subclass fills mDisplayObjects (cells 1 header, 2 entry, 3 loading,
 * 4 empty) from the stored notifications; a click on an entry hands its JSON to the callbacks.
 */
public abstract class NotificationAdapterBase extends ArrayAdapter<NotificationData>
        implements AdapterView.OnItemClickListener {
    private static final String TAG = NotificationAdapterBase.class.getSimpleName();

    protected int mNotificationType;
    /**
     * This is the list passed to the ArrayAdapter constructor, so rows added here are the rows the
     * adapter shows.
     */
    protected List<NotificationData> mDisplayObjects;
    protected int mContentCount;
    private final DisplayMetrics mMetrics;
    private final List<NotificationCallback> mCallbacks = new ArrayList<NotificationCallback>();
    private String mCurrentPageUrl;

    public NotificationAdapterBase(Context context, DisplayMetrics metrics, List<NotificationData> objects) {
        super(context, 0, objects);
        mMetrics = metrics;
        mDisplayObjects = objects;
    }

    public abstract int loadNotifications();

    public void addCallback(NotificationCallback callback) {
        // Null callbacks are dropped so that onItemClick can call each one without a check; a
        // callback added twice is kept twice and called twice.
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    public void setCurrentPageUrl(String url) {
        mCurrentPageUrl = url;
    }

    protected void addNoNotification() {
        NotificationData empty = new NotificationData();
        // Cell type 4 is drawn as the no-notifications text and cannot be clicked.
        empty.cellType = 4;
        mDisplayObjects.add(empty);
    }

    /**
     * Adds the newest rows stored under the filter, at most limit; returns how many were added.
     */
    protected int loadByFilter(SQLiteDatabase db, String filter, Bitmap defaultImage, int limit) {
        // Rows are ordered by _date cast to an integer so the millisecond strings sort by number,
        // for example "999" before "1000" in ascending order, and limit becomes the query's LIMIT.
        Cursor cursor = db.query("json_data", new String[] {"_date", "_image", "_json_string"},
                "_filter = ?", new String[] {filter}, null, null, "CAST(_date AS INTEGER) DESC",
                String.valueOf(limit));
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                NotificationData data = new NotificationData();
                data.cellType = 2;
                try {
                    // A row whose JSON does not parse is skipped and not counted, so the result
                    // can be smaller than the number of rows read.
                    data.json = new JSONObject(cursor.getString(2));
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    continue;
                }
                data.text = data.json.optString("message");
                Calendar date = Calendar.getInstance();
                // _date holds epoch milliseconds as text; a value that is not a number throws
                // NumberFormatException out of this method, and the finally block still closes the
                // cursor.
                date.setTimeInMillis(Long.parseLong(cursor.getString(0)));
                data.date = new FormatDate(getContext().getResources(), date).getResult();
                byte[] blob = cursor.getBlob(1);
                // A null blob, or one that does not decode to a bitmap, falls back to
                // defaultImage; a decoded image is rounded before it is shown.
                Bitmap image = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
                data.image = image == null ? defaultImage : new RoundCornerImage(image).getRoundedBitmap();
                mDisplayObjects.add(data);
                count++;
            }
        } finally {
            // Closing the cursor in finally means an exception while reading rows does not leave
            // the cursor open.
            cursor.close();
        }
        return count;
    }

    /**
     * Tells the server that the notifications of a kind are read; the counts are then refreshed.
     */
    protected void markAsRead(String kind, final OnResponseCallback<String> callback) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("type", kind);
        new OsRequest().requestPost(params, "/notification/@app/@read", new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                // updateCounts is itself asynchronous, so the counts may not be refreshed yet when
                // callback.onSuccess runs; callback must be non-null.
                Injector.getInstance(NotificationCounts.class).updateCounts();
                callback.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                callback.onFailure(statusCode, headers, response);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationData data = getItem(position);
        // Header, loading and empty cells are ignored, as are entries whose JSON is null.
        if (data.cellType != 2 || data.json == null) {
            return;
        }
        for (NotificationCallback callback : mCallbacks) {
            callback.onNotificationClick(data.json);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Only entry cells report as enabled, so the list does not select or click headers,
        // loading rows or the empty message.
        return getItem(position).cellType == 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationData data = getItem(position);
        Context context = getContext();
        // The padding is 8 dp in pixels; at density 2.0 it is 16 px.
        int pad = (int) (8 * mMetrics.density);
        TextView text = new TextView(context);
        text.setPadding(pad, pad, pad, pad);
        text.setTextColor(Color.BLACK);
        // Any cell type other than 1, 3 or 4 is drawn as an entry row.
        switch (data.cellType) {
        case 1:
            text.setText(data.text);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setBackgroundColor(Color.LTGRAY);
            return text;
        case 3:
            text.setText(data.text);
            text.setTextColor(Color.GRAY);
            return text;
        case 4:
            text.setText(context.getString(RR.string("gree_notification_no_notifications")));
            text.setTextColor(Color.GRAY);
            return text;
        default:
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // An entry whose JSON has a nonzero "unread" value gets the highlighted background.
            if (data.json != null && data.json.optInt("unread") != 0) {
                row.setBackgroundColor(Color.rgb(0xff, 0xf4, 0xd0));
            }
            if (data.image != null) {
                ImageView image = new ImageView(context);
                image.setImageBitmap(data.image);
                // The icon is a 40 dp square; at density 1.5 that is 60 px.
                int size = (int) (40 * mMetrics.density);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
            }
            LinearLayout lines = new LinearLayout(context);
            lines.setOrientation(LinearLayout.VERTICAL);
            text.setText(data.text);
            lines.addView(text);
            // The date line is added only when the entry has a formatted date.
            if (data.date != null) {
                TextView date = new TextView(context);
                date.setPadding(pad, 0, pad, pad);
                date.setTextColor(Color.GRAY);
                date.setText(data.date);
                lines.addView(date);
            }
            row.addView(lines);
            return row;
        }
    }
}
