/*
 * Feeds widget list rows from JSONStorage rows whose _filter is widget_data. The cursor is opened
 * in the constructor and replaced in onDataSetChanged, narrowed to the chosen sub-filters when
 * setFilter has supplied any. getViewAt reads text and image from the current cursor under the
 * same lock, so it never reads a cursor that is being swapped.
 */
package net.talveren.asdk.core.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import net.talveren.asdk.R;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONException;
import org.json.JSONObject;

class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private static final String TAG = "WidgetRemoteViewsFactory";
	private Context mContext;
	private int mCount = 0;
	private int mAppWidgetId;
	private JSONStorage mWidgetData;
	private Cursor mCursor;
	private String mFilter[];

	WidgetRemoteViewsFactory(Context context, Intent intent, String filter[]) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		mWidgetData = Injector.getInstance(JSONStorage.class);
		mWidgetData.setSubFilterList("widget_data");
		mCursor = mWidgetData.getDataFilterCursor("_filter=?", new String[] { "widget_data" });
		mCount = mCursor.getCount();

		// A null filter becomes an empty array so onDataSetChanged can read its length.
		mFilter = filter != null ? filter : new String[0];
	}

	public void onCreate() {
	}

	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
		}
	}

	public int getCount() {
		GLog.i(TAG, "getCount " + mCount);
		return mCount;
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public RemoteViews getViewAt(int position) {

		String text = null;
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.gree_widget_line_item);

		synchronized (this) {
			// An out-of-range position gives a row with the layout's default text and no image.
			if (mCursor.moveToPosition(position)) {

				try {
					text = mCursor.getString(4);
					// If the column is not valid JSON, the exception leaves text as the raw column
					// value.
					text = new JSONObject(text).get("text").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				byte[] image = mCursor.getBlob(3);
				rv.setTextViewText(R.id.gree_line_text, text);
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				rv.setImageViewBitmap(R.id.gree_line_image, bitmap);
			}
		}

		// The fill-in intent is empty, so a click sends the template set by WidgetProvider as it
		// is.
		Intent fillInIntent = new Intent();
		rv.setOnClickFillInIntent(R.id.gree_line_text, fillInIntent);

		return rv;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public void onDataSetChanged() {
		synchronized (this) {
			mCursor.close();
			if (mFilter.length > 0) {
				StringBuilder whereClause = new StringBuilder();
				whereClause.append("_filtersub=?");
				// One placeholder per filter: [a, b, c] gives "_filtersub=? OR _filtersub=? OR
				// _filtersub=?", bound to a, b and c.
				for (int i = 1; i < mFilter.length; i++) {
					whereClause.append(" OR _filtersub=?");
				}
				mCursor = mWidgetData.getDataFilterCursor(whereClause.toString(), mFilter);
			} else {
				mCursor = mWidgetData.getDataFilterCursor("_filter=?",
						new String[] { "widget_data" });
			}

			mCount = mCursor.getCount();
		}
	}

	public boolean hasStableIds() {
		return false;
	}

	public RemoteViews getLoadingView() {
		// Null lets the system show its default loading view.
		return null;
	}

	public void setFilter(String filter[]) {
		synchronized (this) {
			mFilter = filter;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
