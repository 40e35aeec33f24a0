/*
 * Supplies WebChromeClient behaviour for the web view activity on top of CoreWebChromeClient,
 * which receives the progress bar. Pop-up window requests are answered with a fresh WebView.
 * Geolocation prompts go through a prompt object that is fetched from the activity on first use
 * and reused afterwards.
 */
package net.talveren.asdk.webview;

import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.core.ui.web.CoreWebChromeClient;

/**
 * WebViewおよびActivityにWebChromeClientを設定するクラス
 */
public class WebViewAppWebChromeClient extends CoreWebChromeClient {

  /** Activity */
  private WebViewAppActivity mActivity = null;

  /** GeolocationPermissionsPrompt */
  private GeolocationPermissionsPrompt mGeolocationPermissionsPrompt = null;

  /**
   * コンストラクタ
   * @param activity Activity
   * @param progress ProgressBar
   */
  public WebViewAppWebChromeClient(WebViewAppActivity activity, ProgressBar progress) {
    super(progress);
    mActivity = activity;
  }

  /**
   * ウィンドウ作成時の挙動
   * @param view WebView
   * @param isDialog isDialog
   * @param isUserGesture isUserGesture
   * @param resultMsg resultMsg
   * @return 成否の結果
   */
  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
    Message resultMsg) {

    // 新しいWebViewを生成して、transportを生成し、 WebView,resultMsgをセット
    WebView newWebView = new WebView(mActivity);

    newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    newWebView.getSettings().setSupportMultipleWindows(true);

    // The new WebView is handed back through the WebViewTransport carried in resultMsg, and
    // sending the message delivers it. Returning true tells the caller that a window was created.
    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
    transport.setWebView(newWebView);
    resultMsg.sendToTarget();

    return true;
  }

  /**
   * 位置情報許可プロンプトを非表示にする。
   */
  @Override
  public void onGeolocationPermissionsHidePrompt() {
    if (mGeolocationPermissionsPrompt != null) {
      mGeolocationPermissionsPrompt.hide();
    }
  }

  /**
   * 位置情報許可プロンプトを表示する。
   * （未取得の場合はActivityの getGeolocationPermissionsPrompt()メソッドを呼ぶ）
   * @param origin origin
   * @param callback callback
   */
  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    if (mGeolocationPermissionsPrompt != null) {
      mGeolocationPermissionsPrompt.show(origin, callback);
    } else if (mActivity != null) {
      // The prompt is fetched only once, and later show and hide calls reuse it. With no activity,
      // the request gets no prompt.
      mGeolocationPermissionsPrompt = mActivity.getGeolocationPermissionsPrompt();
      mGeolocationPermissionsPrompt.show(origin, callback);
    }
  }

}
