/*
 * Collects timed measurement points for one run of a flow and turns them into comma-separated
 * lines. record looks up a point name in the flow's point map, tags it with the current network
 * type and time, and appends it to a queue. output later removes the oldest item and formats it
 * with the flow ordinal and this object's run number. init must run first to load the flow's point
 * map, or every record call is dropped as an unknown name.
 */
package net.talveren.asdk.core.analytics.performance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.asdk.core.GLog;

/**
 * カウントアップ用データ保持クラス
 *
 */
public class PerformanceData {
    private static final String TAG = "PerformanceData";

    /**
     * The flow's enum constant; the point map belongs to the constant itself, so it is shared with
     * every other data object of the same flow.
     */
    private PerformanceIndexMap.PerformanceFlowIndex mIndex;
    /**
     * Run number assigned by the manager when this object is created; it becomes the third column
     * of each output line.
     */
    private int mCount;

    private Context mContext;

    /**
     * Items wait here in record order until output removes them; count reads its size without
     * taking this object's lock.
     */
    private final BlockingQueue<PerformanceLineItem> queue = new LinkedBlockingQueue<PerformanceLineItem>();

    /**
     * Only the ordinal is written, so NONE, MOBILE and WIFI appear in logs as 0, 1 and 2.
     */
    enum NetworkStatus {
        NONE,
        MOBILE,
        WIFI
    };

    private class PerformanceLineItem {
        private int mPointIndex;
        private long mTime;
        private int mNwStatus;

        /**
         * コンストラクタ
         * @param point
         * @param nwStatus
         */
        public PerformanceLineItem(int point,int nwStatus) {
            mPointIndex = point;
            // The timestamp is taken when the point is recorded, not when the line is written, so
            // a delayed flush does not shift the measured times.
            mTime = System.currentTimeMillis();
            mNwStatus = nwStatus;
        }

        /**
         * ネットワーク接続状況の返却
         * @return mNwStatus nwStatus
         */
        public int getNwStatus() {
            return mNwStatus;
        }

        /**
         * 現在のポイントインデックスの返却
         * @return mPointIndex point
         */
        public int getPointIndex() {
            return mPointIndex;
        }

        /**
         * 現在のタイムスタンプの返却
         * @return mTime time
         */
        public long getTime() {
            return mTime;
        }
    }

    public PerformanceData(Context context, PerformanceIndexMap.PerformanceFlowIndex index, int count) {
        mContext = context;
        mIndex = index;
        mCount = count;
    }

    /**
     * FIFO化の為、キューの取り出し処理は排他制御する
     * とりだしできない場合は、NULLを返却
     * @return PerformanceLineItem
     */
    private synchronized PerformanceLineItem dequeue() {
        PerformanceLineItem item = null;
        try {
            // poll() does not wait, so an empty queue returns null.
            item = queue.poll();
        } catch (Exception e) {
            item = null;
        }
        return item;
    }

    /**
     * データキューサイズの取得
     *
     * @return size
     */
    public int count() {
        return queue.size();
    }

    /**
     * インデックスタイプの取得
     *
     * @return インデックスタイプ
     */
    public int getIndexType() {
        return mIndex.getFlowIndex();
    }

    /**
     * 計測データの初期化
     */
    public void init() {
        mIndex.loadPointMap();
    }

    /**
     * 計測データの初期化. OSアクセス用
     * 
     * @param startIndex インデックス
     */
    public void init(int startIndex) {
        mIndex.loadPointMap(startIndex);
    }

    /**
     * 一行分の書き込みデータを出力(排他化されたキューから取り出し,文字列に連結)
     *
     * @return 書き込み文字列 キュー取り出し失敗時は、NULL
     */
    protected String output() {
        String ret;
        PerformanceLineItem item = dequeue();
        // A null item means the queue was empty when polled; the caller gets null instead of a
        // line.
        if (item == null) {
            GLog.e("PerformanceItem", "tmp item is null.");
            ret = null;
        } else {
            // Example: LOGIN (ordinal 0), point url_load_end (3), run 2, time T and WiFi give
            // "0,3,2,T,2" plus a newline; the manager later inserts the memory column just before
            // that newline.
            ret = mIndex.getFlowIndex()+","+item.getPointIndex() + "," + mCount + "," + Long.toString(item.getTime()) + "," + item.getNwStatus() + "\n";
        }
        return ret;
    }

    /**
     * 計測ポイントの書き込
     *
     * @param point 計測ポイント
     */
    public synchronized void record(String point) {
        // Network type is read on every call, before the key check, and any active type other than
        // WiFi or mobile stays NONE.
        int nwType = NetworkStatus.NONE.ordinal();
        ConnectivityManager cn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cn.getActiveNetworkInfo();
        if (info != null) {
            if (info.getTypeName().compareToIgnoreCase("wifi") == 0) {
                nwType = NetworkStatus.WIFI.ordinal();
            } else if (info.getTypeName().compareToIgnoreCase("mobile") == 0) {
                nwType = NetworkStatus.MOBILE.ordinal();
            }
        }

        // Unknown names are logged and dropped, which also covers a flow whose map was never
        // loaded or is empty.
        if (mIndex.isExistPointMapKey(point) == false) {
            GLog.v(TAG, "Not found map key:" + point);
            return;
        } else {
            PerformanceLineItem item = new PerformanceLineItem(mIndex.getPointMapKeyData(point),nwType);
            queue.add(item);
        }
    }

}
