package net.talveren.asdk.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database of one table, created by the given statement; an upgrade drops and recreates
 * the table.
 */
public class DbHelper extends SQLiteOpenHelper {
    private final String mTableName;
    private final String mCreateSql;

    public DbHelper(Context context, String dbName, int version, String tableName, String createSql) {
        super(context, dbName, null, version);
        mTableName = tableName;
        mCreateSql = createSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(mCreateSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version bump deletes all stored rows, with no migration. The table name goes into
        // the SQL as it is, so it must be a plain identifier.
        db.execSQL("drop table if exists " + mTableName);
        onCreate(db);
    }
}
