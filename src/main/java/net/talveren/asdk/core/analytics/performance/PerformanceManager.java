/*
 * Creates per-flow data objects, records points into them and writes their queued lines to a daily
 * text file on external storage. createData numbers each new object with a per-flow run counter
 * and loads its point map, and recordData forwards to PerformanceData.record. flushData hands the
 * object to a background looper thread, which drains its queue in outputFile and appends each line
 * with a memory column added. File writing therefore happens off the caller's thread, and nothing
 * reaches the file until a flush.
 */
package net.talveren.asdk.core.analytics.performance;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Locale;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.GreeLooperThread;

/**
 * パフォーマンス計測データ管理用クラス
 *
 */
public class PerformanceManager extends IPerformanceManager {
    private static final String TAG = "PerformanceManager";
    /**
     * Each day's log goes to this prefix plus the year, month and day digits and ".txt" in the
     * external storage root.
     */
    private static final String DEFAULT_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/log.performance.";
    /**
     * Size of the run counter array, whose entries are addressed by flow ordinal.
     */
    private static final int MAX_FLOW_INDEX_NUM = 16;

    private Context mContext;
    /**
     * Next run number per flow, each starting at 0.
     */
    private int[] mCountList;

    private GreeLooperThread mThread;

    private Runtime mRuntime;

    /**
     * @param context コンテキスト
     */
    public PerformanceManager(Context context) {
        super(context);
        mContext = context;
        mCountList = new int[MAX_FLOW_INDEX_NUM];
        // Each message carries one PerformanceData in obj; handling it on this thread keeps file
        // output off the caller's thread.
        mThread = new GreeLooperThread() {
            @Override
            protected void handleGreeMessage(Message msg) {
                PerformanceData data = (PerformanceData)msg.obj;
                outputFile(data);
            }
        };
        mThread.start();
        mRuntime = Runtime.getRuntime();
    }

    /**
     * メモリ使用量(KB)を1行目の改行の直前に付与
     *
     * @param str 計測ログ文字列
     * @return メモリ使用量を付加した計測ログ文字列
     */
    private String addMemoryUsage(String str) {
        StringBuilder mutable = new StringBuilder(str);
        // Used heap in bytes, converted to KB by integer division, so 1536 bytes become 1.
        long useMemorySize = mRuntime.totalMemory() - mRuntime.freeMemory();
        if (useMemorySize != 0){
            useMemorySize = useMemorySize / 1024;
        }
        //1行目の末尾(改行の直前)にメモリサイズを付与する
        mutable.insert(mutable.indexOf("\n"), ",");
        // After the comma is inserted the newline sits one place further on, so this second lookup
        // puts the number between comma and newline: "0,3,2,T,2" plus newline becomes
        // "0,3,2,T,2,5120" plus newline when 5 MB are in use.
        mutable.insert(mutable.indexOf("\n"), useMemorySize);

        return mutable.toString();
    }

    /**
     * ファイルのオープン
     *
     * @return OpenOutputStreamWriterの書き込みストリーム
     */
    private OutputStreamWriter openFile() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; month and day are padded, so 5 January is "20240105".
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        String filename = DEFAULT_FILE_PATH + String.format(Locale.US, "%d%02d%02d", year, month, day) +".txt";
        GLog.d(TAG, "OpenFile:["+filename+"]");
        File file = new File(filename);
        if(file != null){
            try{
                if( file.exists() == false ){
                    file.createNewFile();
                }
                // Opened in append mode, so every flush on the same day adds to one file; returns
                // null if creating or opening fails.
                return new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename,true)));
            }catch(Exception e){
                GLog.printStackTrace(TAG,e);
            }
        }
        return null;
    }

    /* package local */
    final void outputFile(PerformanceData data){
        if( data != null ){
            GLog.v(TAG, "Data output count:[" + data.count() + "]");
            OutputStreamWriter writer = openFile();
            // Drains until the queue is empty, including points recorded while this loop runs.
            while(data.count() > 0){
                String logline = data.output();
                logline = addMemoryUsage(logline);
                GLog.v(TAG, "Data output:" + logline);
                try {
                    writer.write(logline);
                } catch (Exception e) {
                    GLog.printStackTrace(TAG,e);
                }
            }
            try {
                // Flushing before close pushes out the buffered lines; the file is opened and
                // closed once per flush.
                writer.flush();
                writer.close();
            } catch (Exception e) {
                GLog.printStackTrace(TAG,e);
            }
        }
    }

    @Override
    public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flowIndex){
        // Post-increment: the object gets the current count and the slot moves on, so the first
        // LOGIN object is run 0 and the next is run 1.
        PerformanceData ret = new PerformanceData(mContext, flowIndex, mCountList[flowIndex.getFlowIndex()]++);
        ret.init();
        return ret;
    }

    @Override
    public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flowIndex, int startIndex) {
        PerformanceData ret = new PerformanceData(mContext, flowIndex, mCountList[flowIndex.getFlowIndex()]++);
        // Passes the start index on; only OS uses it, so OS_SUB_INDEX_IMAGE_GET (63) maps points
        // 63 to 65.
        ret.init(startIndex);
        return ret;
    }

    @Override
    public void flushData(PerformanceData data) {
        if( data != null ){
        	Handler handler = mThread.getHandler();
        	// With no handler the flush is only logged, and the data object keeps its queued
        	// items.
        	if (handler == null) {
        		GLog.w(TAG, "plog flush failed.");
        	} else {
        		handler.sendMessage(Message.obtain(handler, 0, data));
        	}
        }
    }

    @Override
    public void recordData(PerformanceData data, String key) {
        if( data != null ){
            // Null data is ignored rather than raising an error.
            data.record(key);
        }
    }

}
