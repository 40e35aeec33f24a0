/*
 * Marks every cached JSON row stored under one filter value as read. run() queries the json_data
 * table for rows whose _filter matches the constructor argument, sets the "unread" field of each
 * parsed JSON to 0 where it is nonzero, and writes only the changed rows back in a single
 * JSONStorage.replace call after the cursor is closed.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheReadMarker implements Runnable {

	private static final String TAG = CacheReadMarker.class.getName();
	/**
	 * Serves as the single bind argument for the _filter match and is copied unchanged into each
	 * rewritten row.
	 */
	private String mFilter;

	public CacheReadMarker(String filter) {
		this.mFilter = filter;
	}

	@Override
	public void run() {
		final JSONStorage jsonStorage = Injector.getInstance(JSONStorage.class);
		final SQLiteDatabase db = jsonStorage.getReadableDatabase();

		String[] selectionArgs = { this.mFilter };
		final Cursor selectResult = db.query("json_data",
				jsonStorage.getColums(), "_filter = ?",
				selectionArgs, null, null, null, null);

		if (selectResult.getCount() <= 0) {
			selectResult.close();
		} else {
			selectResult.moveToFirst();

			final List<ContentValues> contentValues = new ArrayList<ContentValues>();

			// データを順に取得
			while (selectResult.isAfterLast() == false) {
				ContentValues val;
				// Columns are read by position, so indexes 2 through 6 depend on the column order
				// that getColums() returns.
				final String date = selectResult.getString(2);
				final byte[] byteArray = selectResult.getBlob(3);
				final String jsonString = selectResult.getString(4);
				final String filterSub = selectResult.getString(5);
				final String key = selectResult.getString(6);

				JSONObject json;
				try {
					json = new JSONObject(jsonString);
					// getInt throws JSONException when "unread" is missing or not numeric, so such
					// rows, like unparsable ones, are logged and left as they are.
					final int unreadInt = json.getInt("unread");

					if (unreadInt != 0) {
						json.put("unread", 0);

						val = new ContentValues();
						val.put("_date", date);
						val.put("_image", byteArray);
						val.put("_json_string", json.toString());
						val.put("_filter", this.mFilter);
						val.put("_filtersub", filterSub);
						val.put("_key", key);
						
						GLog.d(TAG, "read : " + key);

						contentValues.add(val);
					}
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}

				selectResult.moveToNext();
			}

			selectResult.close();
			
			// Rows already at unread 0 are never added, so a filter whose rows are all read causes
			// no write.
			if (contentValues.size() > 0) {
				jsonStorage.replace(contentValues);
			}
		}
	}
}
