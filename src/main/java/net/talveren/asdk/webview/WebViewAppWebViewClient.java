/*
 * Handles page events for the app's WebView. Each navigation is offered to autoLogin first, and
 * only URLs that autoLogin does not take are loaded, either directly or through an iframe wrapper
 * URL. Login results, page starts and page finishes are passed on to a single listener. After
 * setNetworkCheck(true), the next loaded resource triggers a one-time network error check.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;
import net.talveren.asdk.core.util.CoreData;

/**
 * WebViewAppのwebkitイベントを制御するクラスです。 WebViewClientをextendしています。 WebViewにセットして利用します。
 * 
 */
public class WebViewAppWebViewClient extends CoreWebViewClient {
  /**
   * メインロジックの実装のためのインターフェースです。 Webkitイベント発生時にcall backします。
   */
  public interface OnWebViewClientListener {
    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    /**
     * 自動ログイン処理が成功したときに呼ばれるメソッドです。
     * 
     * @param backToUrl 凱旋後のユーザーリダイレクトURL
     */
    void onLoginSuccess(String backToUrl);

    void onLoginError();

    void onLoginCancel();
  }

  /**
   * On success, passes the mBackToUrl saved by shouldOverrideUrlLoading and then clears it. Error
   * and cancel leave it set.
   */
  private Authorizer.AuthorizeListener mAutoLoginListener = new Authorizer.AuthorizeListener() {
    @Override
    public void onAuthorized() {
      if (mListener != null) {
        mListener.onLoginSuccess(mBackToUrl);
      }
      mBackToUrl = "";
    }

    @Override
    public void onError() {
      if (mListener != null) {
        mListener.onLoginError();
      }
    }

    @Override
    public void onCancel() {
      if (mListener != null) {
        mListener.onLoginCancel();
      }
    }
  };
  protected OnWebViewClientListener mListener = null;
  /**
   * Set only when shouldOverrideUrlLoading logs in, and never reset here. Once it is set,
   * onPageStarted stops calling autoLogin.
   */
  private boolean mAutoLoggedIn = false;
  private boolean mNetworkCheck = false;
  /**
   * True means inline frames are off. If "enableInlineFrame" is missing it defaults to "true",
   * which makes this false, so iframe URLs are used.
   */
  private boolean mIframeFlag = false;

  String mBackToUrl = "";

  public WebViewAppWebViewClient(Context context, ProgressBar bar) {
    super(context, bar);
    mIframeFlag = !Boolean.valueOf(CoreData.get("enableInlineFrame", "true"));
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    // Both the error check and the enableModelessAlert setting must pass before loading stops and
    // the dialog shows.
    if (mNetworkCheck) {
      if (AsyncErrorDialog.shouldShowErrorDialog(view.getContext())) {
        if (Boolean.valueOf(CoreData.get("enableModelessAlert", "true"))) {
          view.stopLoading();
          AsyncErrorDialog dialog = new AsyncErrorDialog(view.getContext());
          dialog.show();
        }
      }
    }
    // The flag is cleared whatever the result, so each setNetworkCheck(true) arms one check.
    setNetworkCheck(false);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (mListener != null) {
      mListener.onPageFinished(view, url);
    }
  };

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    if (!mAutoLoggedIn) {
      autoLogin(view, url, mAutoLoginListener);
    }
    if (mListener != null) {
      mListener.onPageStarted(view, url, favicon);
    }
  };

  /**
   * リスナーを設定します。
   */
  public void setListener(OnWebViewClientListener listener) {
    mListener = listener;
  }

  public void setNetworkCheck(boolean status) {
    mNetworkCheck = status;
  }

  /**
   * HardwareKeyイベントをオーバーライドするメソッドです。 キーリピート時はイベントを処理済みとします。
   * 
   */
  @Override
  public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
    // A repeated key event (count above zero) is consumed, so only the first press reaches the
    // base handling.
    boolean isMultiple = (event.getRepeatCount() > 0);
    if (isMultiple) {
      // このイベントは処理済みとする
      return true;
    } else {
      return super.shouldOverrideKeyEvent(view, event);
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean ret = true;
    // When autoLogin takes the URL, this returns true so the WebView does not load it, and the
    // return URL is saved for onAuthorized.
    if (autoLogin(view, url, mAutoLoginListener)) {
      mAutoLoggedIn = true;
      mBackToUrl = getBacktoUrl(view, url);
    } else {
      ret = urlLoadingImpl(view, url);
    }
    return ret;
  }

  /**
   * 自動ログイン対象外のURL読み込みを処理します。 インラインフレームが有効な場合はiframe用URLを読み込みます。
   */
  protected boolean urlLoadingImpl(WebView view, String url) {
    boolean ret = false;
    // Returning false lets the WebView load the URL itself. Otherwise the iframe wrapper URL is
    // loaded and true blocks the original load.
    if (mIframeFlag) {
      return ret;
    } else {
      String iframeUrl = WebViewAppInfo.getIframeUrl(url);
      view.loadUrl(iframeUrl);
      ret = true;
    }
    return ret;
  }
}
