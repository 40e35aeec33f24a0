package net.talveren.asdk.webview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * WebViewAppの共通ユーティリティクラス
 */
public class WebViewAppUtil {

  public static float getDisplayScale(Context ctx) {
    float scaled;
    WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();

    wm.getDefaultDisplay().getMetrics(metrics);

    // scaledDensity includes the user's font scale. For example, density 2.0 with font scale 1.15
    // gives 2.3.
    scaled = metrics.scaledDensity;

    return scaled;
  }
}
