/*
 * Stores purchase receipts and orders in a SQLite file with two tables joined by receipt_id. The
 * writable database is opened once in the constructor and held until close, after which it must
 * not be used. Uncompleted orders are found by comparing the state column with localized strings
 * from resources. The state text written by insertOrder or updatePurchaseState must therefore be
 * those same strings.
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.RR;

/**
 * The purchases on this device: each receipt (signed data and signature) and the order made from
 * it, with its product, name, time and state text. Callers lock on this class.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    /**
     * Raising the version calls onUpgrade, which leaves the existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    static final String RECEIPT_TABLE = "receipts";
    static final String ORDER_TABLE = "orders";

    /** One stored order, as the history lists it. */
    public static class Order {
        public String orderId;
        public String sku;
        public String name;
        public String state;
        public long time;
    }

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mContext = context;
        // onCreate runs only when the database file does not exist yet.
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + RECEIPT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " signed_data TEXT, signature TEXT)");
                // order_id is the primary key, which is what lets insertWithOnConflict replace an
                // earlier row with the same id.
                db.execSQL("CREATE TABLE " + ORDER_TABLE + " (order_id TEXT PRIMARY KEY, sku TEXT,"
                        + " name TEXT, state TEXT, purchase_time INTEGER, receipt_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase creates or opens the file on the calling thread, so the constructor
        // does disk I/O.
        mDb = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
    }

    public long insertJSON(String signedData, String signature) {
        ContentValues values = new ContentValues();
        values.put("signed_data", signedData);
        values.put("signature", signature);
        // Returns the new row's _id, or -1 on failure; that id is what insertOrder expects as
        // receiptId to link an order to its receipt.
        return mDb.insert(RECEIPT_TABLE, null, values);
    }

    /** A second insert of the same order replaces the first. */
    public void insertOrder(String orderId, String sku, String name, String state, long time, long receiptId) {
        ContentValues values = new ContentValues();
        values.put("order_id", orderId);
        values.put("sku", sku);
        values.put("name", name);
        values.put("state", state);
        values.put("purchase_time", time);
        values.put("receipt_id", receiptId);
        mDb.insertWithOnConflict(ORDER_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updatePurchaseState(String orderId, String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // An unknown orderId updates no row and raises nothing.
        mDb.update(ORDER_TABLE, values, "order_id = ?", new String[] { orderId });
    }

    /** Uncompleted: still sending, or stopped by a connection error. */
    private static final String UNCOMPLETED = "(o.state = ? OR o.state LIKE ?)";

    private String[] uncompletedArgs() {
        // Bound to the two placeholders in order. The sending state must match exactly, while the
        // connection-error text is a prefix because of the trailing %, so any state that begins
        // with it counts.
        return new String[] { mContext.getString(RR.string("gree_order_state_sending")),
                mContext.getString(RR.string("gree_order_state_connection_error")) + "%" };
    }

    public boolean hasUncompletedOrder() {
        // The inner join drops an order whose receipt_id matches no receipt, so such an order
        // never counts as uncompleted.
        Cursor c = mDb.rawQuery("SELECT 1 FROM " + ORDER_TABLE + " o JOIN " + RECEIPT_TABLE
                + " r ON o.receipt_id = r._id WHERE " + UNCOMPLETED + " LIMIT 1", uncompletedArgs());
        try {
            // True exactly when at least one row matched.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The receipts of the uncompleted orders, oldest first. */
    public List<ReceiptData> getUncompletedReceipts() {
        List<ReceiptData> list = new ArrayList<ReceiptData>();
        Cursor c = mDb.rawQuery("SELECT o.order_id, r.signed_data, r.signature FROM " + ORDER_TABLE
                + " o JOIN " + RECEIPT_TABLE + " r ON o.receipt_id = r._id WHERE " + UNCOMPLETED
                + " ORDER BY o.purchase_time", uncompletedArgs());
        try {
            while (c.moveToNext()) {
                // Columns are read by position, in the SELECT's order: order id, signed data,
                // signature.
                list.add(new ReceiptData(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The orders, newest first. */
    public List<Order> getOrders() {
        List<Order> list = new ArrayList<Order>();
        Cursor c = mDb.query(ORDER_TABLE, new String[] { "order_id", "sku", "name", "state", "purchase_time" },
                null, null, null, null, "purchase_time DESC");
        try {
            while (c.moveToNext()) {
                Order order = new Order();
                order.orderId = c.getString(0);
                order.sku = c.getString(1);
                order.name = c.getString(2);
                order.state = c.getString(3);
                order.time = c.getLong(4);
                list.add(order);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
