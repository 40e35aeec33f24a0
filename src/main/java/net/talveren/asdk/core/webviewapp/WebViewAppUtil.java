package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * WebViewAppの共通ユーティリティクラス
 */
public class WebViewAppUtil {

  public static float getDisplayScale(Context ctx) {
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();

    wm.getDefaultDisplay().getMetrics(metrics);

    // scaledDensity includes the user's font scale. For example, density 2.0 with font scale 1.15
    // gives 2.3.
    return metrics.scaledDensity;
  }

  /**
   * The dialog title as given, or "" when there is none.
   */
  public static String getTitle(String title) {
    return title == null ? "" : title;
  }

  /**
   * Whether a network is connected; with showError a toast tells the user when none is.
   */
  public static boolean isNetworkConnecting(Context ctx, boolean showError) {
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    boolean connected = info != null && info.isConnected();
    if (!connected && showError) {
      Toast.makeText(ctx, "No network connection", Toast.LENGTH_LONG).show();
    }
    return connected;
  }
}
