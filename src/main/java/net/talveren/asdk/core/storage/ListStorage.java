/*
 * Keeps one ordered list of strings in a SQLite table, one row per element. putListValue replaces
 * the whole stored list and getListValue reads it back in the same order, because rows are sorted
 * by their autoincrement id. A read-write lock lets reads share access while clear and
 * putListValue run alone. Each method closes the database before releasing the lock.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ListStorage {
	private static final String DB_NAME = "gree_list_stroage.db";
	private static final String TABLE_NAME = "list_storage";
	private static final String COLUM_ID = "id";
	private static final String COLUM_VALUE = "value";

	private DbHelper mDbHelper;
	private ReadWriteLock mLock = new ReentrantReadWriteLock();

	public ListStorage(Context context) {
		mDbHelper = new DbHelper(context, DB_NAME, 1, TABLE_NAME,
				"CREATE TABLE " + TABLE_NAME + "(" + COLUM_ID
						+ " integer primary key autoincrement, " + COLUM_VALUE
						+ " text not null)");
	}

	public void clear() {
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
			db.close();
		} finally {
			mLock.writeLock().unlock();
		}
	}

	/**
	 * Appends to the caller's list without clearing it, so items already in the list are kept
	 * ahead of the stored values.
	 */
	public void getListValue(ArrayList<String> valueList) {
		try {
			mLock.readLock().lock();

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cur = db.query(TABLE_NAME, new String[] { COLUM_ID,
					COLUM_VALUE }, null, null, null, null, COLUM_ID);
			while (cur.moveToNext()) {
				// Column 1 is value, the second name in the projection.
				valueList.add(cur.getString(1));
			}
			cur.close();
			db.close();
		} finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Deletes every row first, so the stored list becomes exactly valueList. Rows are inserted one
	 * at a time in list order, which getListValue relies on when it sorts by id.
	 */
	public void putListValue(ArrayList<String> valueList) {
		try {
			mLock.writeLock().lock();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.delete(TABLE_NAME, null, null);

			for (String value : valueList) {
				ContentValues values = new ContentValues();
				values.put(COLUM_VALUE, value);
				db.insert(TABLE_NAME, null, values);
			}
			db.close();
		} finally {
			mLock.writeLock().unlock();
		}
	}
}
