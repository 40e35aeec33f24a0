/*
 * A WebView that puts an extra user-agent header on every loadUrl call and forwards touch and
 * window-focus events to a listener. It also runs small JavaScript snippets against the loaded
 * page, wraps the pause and resume calls, and applies its settings in setUp. Header values come
 * from WebViewAppInfo, and configuration values come from CoreData.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * WebViewにカスタマイズを加えたクラスです。 カスタムとしては次があります。
 * 
 * @li タッチイベントおよびwindow focusの変化をリスナーに通知する
 * @li 全てのリクエストにX-GREE-User-Agentヘッダーを付加する
 * 
 */
public class WebViewAppWebView extends GreeWebView {
  /**
   * Built on the first header-adding load and reused after that, so the header value is read only
   * once.
   */
  HashMap<String, String> mExtraHeaders = null;
  /**
   * While this is null, touch and focus events are not forwarded.
   */
  OnInternalTouchListener mListener = null;
  InternalListener mInternalListener = null;

  /**
   * Told of the page's plugin calls; {@link #setInternalListener(InternalListener)} sets it.
   */
  public interface InternalListener {
    void onPlugin(String base, String name, List<String> args);
  }

  /**
   * WebViewAppWebViewのインターフェースです。{@link #setInternalListener(OnInternalTouchListener)}
   * にわたします。
   * 
   * 
   */
  public interface OnInternalTouchListener {
    /**
     * WebViewがタッチされた場合に呼ばれます。
     */
    void onInternalTouchEvent(MotionEvent ev);

    /**
     * window focusが変化した場合に呼ばれます。
     */
    void onInternalWindowFocusChanged(boolean hasWindowFocus);
  }

  public WebViewAppWebView(Context context) {
    super(context);
  }

  public WebViewAppWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WebViewAppWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Calls super.loadUrl directly so the overridden two-argument loadUrl does not put the header
   * into this map a second time.
   */
  private void loadUrlWithAdditionalHeader(String url) {
    if (mExtraHeaders == null) {
      mExtraHeaders = new HashMap<String, String>();
      mExtraHeaders.put("X-GREE-User-Agent",
          WebViewAppInfo.getWebViewAdditionalHeader(getContext()));
    }
    super.loadUrl(url, mExtraHeaders);
  }

  /**
   * 指定したidの要素の位置とbodyの高さをnoiframeScrollに通知します。
   */
  public void getCallbackElement(String id) {
    // Reads the body's scroll height and the offsetTop of the element with this id, then passes
    // both to the page's noiframeScroll object. If no element has that id, getElementById returns
    // null and the script stops before either callback runs.
    String js = "javascript:var elem_max = document.body.scrollHeight;"
        + "var elem_pos = document.getElementById(\"" + id + "\").offsetTop;"
        + "noiframeScroll.onBodyScrollHeight(elem_max);"
        + "noiframeScroll.onElementOffsetTop(elem_pos);";
    // Goes through super so this javascript: URL skips the header-adding override.
    super.loadUrl(js);
  }

  @Override
  public void loadUrl(String url) {
    loadUrlWithAdditionalHeader(url);
  }

  @Override
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    // The header is put into the caller's own map and replaces any value already stored under that
    // key. A null map falls back to the cached header map.
    if (additionalHttpHeaders != null) {
      additionalHttpHeaders.put("X-GREE-User-Agent",
          WebViewAppInfo.getWebViewAdditionalHeader(getContext()));
      super.loadUrl(url, additionalHttpHeaders);
    } else {
      loadUrlWithAdditionalHeader(url);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The listener sees the event before the WebView handles it, and the WebView's own result is
    // returned.
    if (mListener != null) {
      mListener.onInternalTouchEvent(ev);
    }
    return super.onTouchEvent(ev);
  }

  /**
   * The base WebView handles the focus change first; then the listener is told.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (mListener != null) {
      mListener.onInternalWindowFocusChanged(hasWindowFocus);
    }
  }

  /**
   * setInternalListener()で指定したリスナーに通知されるタイミングで呼び出すことを想定しています。
   * Android OSのバージョンによる差異を吸収して利用者が WebViewのonPause()に相当する処理を呼ぶことができます。
   * 
   */
  public void pause() {
    // onPause is looked up and called by reflection. Any of the four caught exceptions is printed
    // and ignored, so pauseTimers still runs.
    try {
      // WebView.onPause()を呼び出す
      WebView.class.getMethod("onPause").invoke(this);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    // pauseTimers pauses JavaScript timers for every WebView in the process, not only this one.
    pauseTimers();
  }

  /**
   * iframe内容を再読み込みします。
   */
  public void reloadIframe() {
    // If an element with id "app_" plus the applicationId exists (for example "app_123"), the
    // script asks the container to reload and logs any error. Otherwise it reloads the whole page.
    StringBuilder builder = new StringBuilder();
    builder
        .append("javascript:if(document.getElementById('app_" + CoreData.get("applicationId"))
        .append(
            "')!=null){try{GREE.container({method:'reload'});}catch(e){console.log(e);}}else{location.reload()}");
    super.loadUrl(builder.toString());
  }

  /**
   * setInternalListener()で指定したリスナーに通知されるタイミングで呼び出すことを想定しています。
   * Android OSのバージョンによる差異を吸収して利用者が WebViewのonResume()に相当する処理を呼ぶことができます。
   * 
   */
  public void resume() {
    // Timers restart before onResume, which is the reverse of the order in pause().
    resumeTimers();
    try {
      // WebView.onResume()を呼び出す
      WebView.class.getMethod("onResume").invoke(this);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }

  /**
   * リスナーを設定します。 リスナーは、WebViewがタッチされた場合、または、window focusが変化した場合に呼び出されます。
   * 
   * @param li
   */
  public void setInternalListener(OnInternalTouchListener li) {
    mListener = li;
  }

  /**
   * A call with a null literal does not compile here, because it matches both overloads. Cast the
   * null to one listener type.
   */
  public void setInternalListener(InternalListener li) {
    mInternalListener = li;
  }

  /**
   * WebViewの設定をします。 WebViewの設定には次が含まれています。
   * 
   * @li 自動ログインの除外URLパターンの設定
   * @li cacheの初期化, cookieの設定
   * @li Geolocation , Databaseの設定
   * @li ポップアップウィンドウの設定
   */
  @SuppressWarnings("deprecation")
  @Override
  public void setUp() {
    super.setUp();
    // 自動ログインから除外するときのUrlPattern
    String defaultExcludeUrlPattern = "^" + Url.getCoinUrl().replace("/", "\\/").replace(".", "\\.")
        + ".*";
    String key = WebViewAppInfo.getExcludeUrlPatternKey();
    String excludeUrlPattern = CoreData.get(key, defaultExcludeUrlPattern);
    boolean debug = Boolean.parseBoolean(CoreData.get("debug", "false"));
    // The toast appears only in debug mode, and only when a stored pattern overrides the default.
    if (debug && !defaultExcludeUrlPattern.equals(excludeUrlPattern)) {
      Toast.makeText(getContext(), "url pattern:" + excludeUrlPattern, Toast.LENGTH_LONG).show();
    }
    // An empty stored pattern leaves the exclude pattern unset. An invalid regex throws
    // PatternSyntaxException out of setUp.
    if (excludeUrlPattern.length() > 0) {
      WebViewAppInfo.setExcludeUrlPattern(Pattern.compile(excludeUrlPattern));
    }
    // Boolean.valueOf is true only for "true", in any letter case. A missing value counts as
    // "true", so the cache is cleared.
    if (Boolean.valueOf(CoreData.get("enableClearCache", "true"))) {
      clearCache(true);
    }

    CookieStorage.setOriginalCookie("mdVersion", WebViewAppInfo.getVersion(getContext()));
    CookieStorage.setOriginalCookie("mdName", WebViewAppInfo.getName());

    WebSettings websettings = getSettings();
    // getDir creates the private directory if it does not exist yet.
    websettings.setGeolocationDatabasePath(getContext().getDir("geolocation",
        Context.MODE_PRIVATE).getPath());
    websettings.setGeolocationEnabled(true);
    websettings.setDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());
    websettings.setDatabaseEnabled(true);
    // add for Popup Window setting
    websettings.setJavaScriptCanOpenWindowsAutomatically(true);
    websettings.setSupportMultipleWindows(true);
  }

}
