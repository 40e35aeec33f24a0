/*
 * Stores JSON strings, optional image bytes, filter tags and a unique key as rows of one SQLite
 * table, with a read-write lock that lets reads share access and makes writes exclusive. Writes go
 * through insert, which refuses rows that carry an _id, or through replace, which looks up a row
 * by _key and overwrites it in place or inserts a new one. Reads come back as cursors over all
 * seven columns in the fixed order of getColums, so the COLUM_INDEX constants stay valid.
 * setSubFilterList must run before getSubFilterList, which returns only the list it stored.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.talveren.asdk.core.GLog;

public class JSONStorage {
	private final static String DB_NAME = "json_data.db";
	public final static String TABLE_NAME = "json_data";
	private final static String TAG = "JSONStorage";

	/**
	 * The index constants must match the position of each name in getColums, because cursors here
	 * are read by index, not by name.
	 */
	public final static String COLUM_ID = "_id";
	public final static int COLUM_INDEX_ID = 0;

	public final static String COLUM_FILTER = "_filter";
	public final static int COLUM_INDEX_FILTER = 1;

	public final static String COLUM_DATE = "_date";
	public final static int COLUM_INDEX_DATE = 2;

	public final static String COLUM_BLOB = "_image";
	public final static int COLUM_INDEX_BLOB = 3;

	public final static String COLUM_JSON = "_json_string";
	public final static int COLUM_INDEX_JSON = 4;

	public final static String COLUM_FILTER_SUB = "_filtersub";
	public final static int COLUM_INDEX_FILTER_SUB = 5;

	public final static String COLUM_KEY = "_key";
	public final static int COLUM_INDEX_KEY = 6;

	private DbHelper mDbHelper;

	/**
	 * Because _key is unique, a plain insert with a key already stored fails, which is why replace
	 * looks the key up first and reuses that row's _id.
	 */
	private String mCreateTableQuery = "create table if not exists json_data("
			+ "_id integer primary key autoincrement," + "_filter text,"
			+ "_date text," + "_image blob," + "_json_string text,"
			+ "_filtersub text," + "_key text unique" + ");";

	/**
	 * Null until setSubFilterList has run once.
	 */
	private String[] mFilter;

	private ReadWriteLock mLock = new ReentrantReadWriteLock();

	public JSONStorage(Context context) {
		mDbHelper = new DbHelper(context, DB_NAME, 1, TABLE_NAME,
				mCreateTableQuery);
	}

	/**
	 * The "if not exists" clause lets this run again safely, for example to rebuild the table
	 * after dropTable.
	 */
	public void createTable() {
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			db.execSQL(mCreateTableQuery);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public int delete(String where, String[] selectionArgs) {
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			return db.delete(TABLE_NAME, where, selectionArgs);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	public void dropTable() {
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			db.execSQL("drop table if exists json_data;");
		} finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Returns null for a null bitmap. The output is PNG, which is lossless, so Android ignores the
	 * quality value for this format.
	 */
	public byte[] getByteFromBitmap(Bitmap bitmap, int quality) {
		byte[] bytes = null;

		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
			bytes = stream.toByteArray();
		}
		return bytes;
	}

	public String[] getColums() {
		return new String[] { COLUM_ID, COLUM_FILTER, COLUM_DATE, COLUM_BLOB,
				COLUM_JSON, COLUM_FILTER_SUB, COLUM_KEY };
	}

	/**
	 * This overload reads without taking the lock. selectionArgs must not be null, since its
	 * length is used for logging before the query runs. On a SQLException it returns null instead
	 * of a cursor.
	 */
	public Cursor getDataFilterCursor(String where, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = null;

		GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
		for (int i = 0; i < selectionArgs.length; ++i) {
			GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selectionArgs[i]);
		}

		try {
			cursor = db.query(TABLE_NAME, getColums(), where, selectionArgs,
					null, null, null);

		} catch (SQLException e) {
			GLog.printStackTrace(TAG, e);
		}
		return cursor;
	}

	/**
	 * The limit is passed to SQLite as text, so a limit of 10 becomes "10". The lock covers only
	 * creating the cursor, not reading it, and the caller must close it.
	 */
	public Cursor getDataFilterCursor(String where, String[] selectionArgs,
			int limit) {
		Cursor cursor = null;

		try {
			mLock.readLock().lock();
			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
			for (int i = 0; i < selectionArgs.length; ++i) {
				GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selectionArgs[i]);
			}

			try {
				cursor = db.query(TABLE_NAME, getColums(), where,
						selectionArgs, null, null, null, String.valueOf(limit));

			} catch (SQLException e) {
				GLog.printStackTrace(TAG, e);
			}
		} finally {
			mLock.readLock().unlock();
		}

		return cursor;
	}

	public Cursor getDataFilterCursor(String where, String[] selectionArgs,
			String orderBy, int limit) {
		Cursor cursor = null;

		try {
			mLock.readLock().lock();

			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
			for (int i = 0; i < selectionArgs.length; ++i) {
				GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selectionArgs[i]);
			}

			try {
				cursor = db.query(TABLE_NAME, getColums(), where,
						selectionArgs, null, null, orderBy,
						String.valueOf(limit));
			} catch (SQLException e) {
				GLog.printStackTrace(TAG, e);
			}
		} finally {
			mLock.readLock().unlock();
		}

		return cursor;
	}

	public SQLiteDatabase getReadableDatabase() {
		return mDbHelper.getReadableDatabase();
	}

	public String[] getSubFilterList() {
		return mFilter;
	}

	public SQLiteDatabase getWritableDatabase() {
		return mDbHelper.getWritableDatabase();
	}

	/**
	 * The caller must already hold the write lock. Returns 0 when the values contain an _id and -1
	 * when SQLite rejects the row, so only a result above 0 means a new row was added.
	 */
	private long insert(ContentValues values, SQLiteDatabase db) {
		long ret = 0;
		if (values.containsKey(COLUM_ID)) {
			GLog.e(TAG, "Culom _id is autoincrement.");
		} else {
			ret = db.insert(TABLE_NAME, null, values);
			if (ret > 0) {
				GLog.i(TAG, "[Insert] success:" + ret);
			} else {
				GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
			}
		}
		return ret;
	}

	/**
	 * Counts only rows inserted successfully. Three values whose second key already exists give 2.
	 */
	public int insert(List<ContentValues> valuesList) {
		int ret = 0;
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			for (ContentValues values : valuesList) {
				long new_id = insert(values, db);
				if (new_id > 0) {
					ret++;
				}
			}
		} finally {
			mLock.writeLock().unlock();
		}

		return ret;
	}

	/**
	 * Makes the same _id check as the private insert but takes the write lock itself, so replace
	 * can call it while holding that lock, because the lock is reentrant.
	 */
	public long insert(ContentValues values) {
		long ret = 0;
		try {
			mLock.writeLock().lock();

			if (values.containsKey(COLUM_ID)) {
				GLog.e(TAG, "Culom _id is autoincrement.");
			} else {
				SQLiteDatabase db = mDbHelper.getWritableDatabase();

				ret = db.insert(TABLE_NAME, null, values);
				if (ret > 0) {
					GLog.i(TAG, "[Insert] success:" + ret);
				} else {
					GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
				}
			}

		} finally {
			mLock.writeLock().unlock();
		}

		return ret;
	}

	/**
	 * Puts the current time, in milliseconds, into the caller's ContentValues as decimal text,
	 * overwriting any _date already there.
	 */
	public long insertWithCurrentDate(ContentValues values) {
		long timestamp = System.currentTimeMillis();
		String date = String.valueOf(timestamp);
		values.put(COLUM_DATE, date);

		return insert(values);
	}

	public void logRecord(Cursor cursor) {
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);

			GLog.i(TAG, "[RECORD] " + "|" + cursor.getInt(COLUM_INDEX_ID) + "|"
					+ cursor.getString(COLUM_INDEX_FILTER) + "|"
					+ cursor.getString(COLUM_INDEX_DATE) + "|"
					+ cursor.getBlob(COLUM_INDEX_BLOB).length + "|"
					+ cursor.getString(COLUM_INDEX_JSON) + "|"
					+ cursor.getString(COLUM_INDEX_FILTER_SUB) + "|"
					+ cursor.getString(COLUM_INDEX_KEY) + "|");
		}
	}

	/**
	 * Returns the number of distinct row ids produced, not the number of values given. Two entries
	 * with the same _key both end on one row, so they count as 1.
	 */
	public int replace(List<ContentValues> valuesList) {
		Map<Long, Boolean> ids = new HashMap<Long, Boolean>();
		Cursor cursor = null;
		String[] selectionArgs;
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			for (ContentValues values : valuesList) {
				selectionArgs = new String[1];
				selectionArgs[0] = values.getAsString(COLUM_KEY);

				cursor = db.query(JSONStorage.TABLE_NAME, getColums(),
						JSONStorage.COLUM_KEY + " = ?", selectionArgs, null,
						null, null);

				// Setting _id to the found row's id makes SQLite's REPLACE overwrite that row, so
				// it keeps its id and no second row with the same key is added.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					values.put(COLUM_ID, (long) cursor.getInt(COLUM_INDEX_ID));
					ids.put(db.replace(JSONStorage.TABLE_NAME, null, values),
							true);
				} else {
					ids.put(insert(values, db), true);
				}

				// Each cursor is closed inside the loop. The finally block closes only the last
				// one, and only if an exception left it open.
				cursor.close();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			mLock.writeLock().unlock();
		}

		return ids.size();
	}

	public long replace(ContentValues values) {
		long ret = 0;
		Cursor cursor = null;
		String[] selectionArgs;
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			selectionArgs = new String[1];
			selectionArgs[0] = values.getAsString(COLUM_KEY);

			cursor = db.query(TABLE_NAME, getColums(), COLUM_KEY + " = ?",
					selectionArgs, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				values.put(COLUM_ID, (long) cursor.getInt(COLUM_INDEX_ID));
				ret = db.replace(TABLE_NAME, null, values);
			} else {
				// Goes through the public insert, which takes the write lock again. This works
				// because the lock is reentrant.
				ret = insert(values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			mLock.writeLock().unlock();
		}

		return ret;
	}

	/**
	 * Collects each distinct non-empty _filtersub from rows whose _filter equals filter, or from
	 * every row when filter is null, keeping first-seen order. Rows (a,x), (b,y), (a,x), (a,"")
	 * with filter "a" give ["x"].
	 */
	public void setSubFilterList(String filter) {
		Cursor cursor = null;
		List<String> filterList = new ArrayList<String>();
		try {
			mLock.readLock().lock();

			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			cursor = db.query(TABLE_NAME, getColums(), null, null, null,
					null, null);

			for (int i = 0; i < cursor.getCount(); ++i) {
				cursor.moveToPosition(i);

				if (filter == null
						|| cursor.getString(COLUM_INDEX_FILTER).equals(
								filter)) {
					String filtersub = cursor
							.getString(COLUM_INDEX_FILTER_SUB);
					if (filtersub.length() > 0
							&& !filterList.contains(filtersub)) {
						GLog.i(TAG, "[Filter_List] add:" + filtersub);

						filterList.add(filtersub);
					}
				}
			}

			// The new array replaces the previous list even when it is empty.
			mFilter = filterList.toArray(new String[0]);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			mLock.readLock().unlock();
		}
	}
}
