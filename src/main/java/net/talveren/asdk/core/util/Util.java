package net.talveren.asdk.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.TimeZone;

public class Util {
    public static boolean isDebug = false;

    /**
     * Only one listener is kept. Setting another replaces it, and null clears it.
     */
    private static MigrationResultListener sMigrationResultListener;

    public interface MigrationResultListener {
        void onFailure();
    }

    /** Whether the user may use the app without signing in (the "canOptOutOfGREE" setting). */
    public static boolean canOptOutOfGREE() {
        return Boolean.parseBoolean(CoreData.get("canOptOutOfGREE", "false"));
    }

    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Off the main thread the runnable runs later, so the caller must not count on it having
        // run when this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** The device's offset from UTC now, in minutes (540 for UTC+9). */
    public static int timezoneOffsetMinutes() {
        // getOffset includes daylight saving at this instant. Integer division drops leftover
        // seconds, so UTC+5:45 gives 345.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static void setMigrationResultListener(MigrationResultListener listener) {
        sMigrationResultListener = listener;
    }

    /** An account migration failed: tells the listener set, if any. */
    public static void notifyMigrationFailure() {
        if (sMigrationResultListener != null) {
            sMigrationResultListener.onFailure();
        }
    }
}
