package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * ナビゲーションボタン管理クラス
 */
public class WebViewAppNavigationButtonManager extends RelativeLayout {

  /** ボタン */
  private NavigationButton[] mButtons = null;
  
  /** URL文字列の配列 */
  private String[] mUrlStrings = null;
  
  /** ターゲットとなるWebView */
  private WebViewAppWebView mWebView = null;
  
  /**
   * コンストラクタ
   * @param context
   */
  public WebViewAppNavigationButtonManager(Context context) {
    super(context);
  }

  /**
   * コンストラクタ
   * @param context
   * @param attrs
   */
  public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // The resource id comes from the "urlStringArray" attribute with no namespace. -1 is the value
    // returned when the attribute is absent; then mUrlStrings stays null and no button is bound.
    int arrayId = attrs.getAttributeResourceValue(null, "urlStringArray", -1);
    if (arrayId != -1) {
      mUrlStrings = getResources().getStringArray(arrayId);
    }
  }
  
  /**
   * 変数と各ボタンの紐づけを行う
   */
  private void setUrlStrings(){
    // Expects the first child to be a LinearLayout whose children are all ImageButtons. They pair
    // with the URL array by position.
    LinearLayout containerLayout   = (LinearLayout) getChildAt(0); 
    int childCount = containerLayout.getChildCount();
   
    // Buttons are bound only when the URL count equals the child count. Otherwise mButtons keeps
    // its earlier value, which is null before the first successful bind.
    if(mUrlStrings != null && childCount == mUrlStrings.length){
      mButtons = new NavigationButton[childCount];
      
      for(int i = 0; i < childCount; i++){
        mButtons[i] = 
            new NavigationButton((ImageButton)containerLayout.getChildAt(i),
                                 mUrlStrings[i]);
      }
    }
  }
  
  /**
   * ウィンドウにアタッチされた時に呼ばれる。
   */
  protected void onAttachedToWindow(){
    super.onAttachedToWindow();
    // Binding happens here rather than in the constructor because inflated children are added only
    // after the constructor returns.
    setUrlStrings();
  }
  
  /**
   * 各ボタンのイメージを設定
   * @param index 変更対象のナビゲーションボタンのインデックス
   * @param resId 変更後のイメージリソースのID
   */
  public final void setNaviButtonImageRsc(int index, int resId){
    // Out-of-range indexes and calls made before binding are ignored without notice.
    if(mButtons != null && index < mButtons.length && index > -1){
      mButtons[index].setButtonImageRes(resId);
    }
  }
  
  /**
   * 各ボタンのURLを変更する
   * @param index 変更対象のナビゲーションボタンのインデックス
   * @param urlString 変更後のURL文字列
   */
  public final void setNaviButtonUrlString(int index, String urlString){
    if(mButtons != null && index < mButtons.length && index > -1){
      mButtons[index].setUrlString(urlString);
    }
  }
  
  /**
   * URL文字列一覧の設定
   * @param urlStrings URL文字列配列
   */
  public final void setUrlStrings(String[] urlStrings){
    mUrlStrings = urlStrings;
    // Rebinds at once. Each bind builds new NavigationButton objects, which replace the click
    // listeners on the same ImageButtons.
    setUrlStrings();
  }
  
  /**
   * NavigationManagerが押されたときに表示するWebViewを設定する
   * @param webView
   */
  public final void setWebView(WebViewAppWebView webView){
    mWebView = webView;
  }
  
  /**
   * NavigationButton
   */
  private class NavigationButton implements View.OnClickListener {  
    /** ボタン */
    private ImageButton mButton = null;
    
    /** URLStrings */
    private String mUrl = "";
    
    /**
     * コンストラクタ
     * @param button ボタン
     * @param urlString URL文字列
     */
    private NavigationButton(ImageButton button, String urlString){
      mButton = button;
      
      if(mButton != null){
        mButton.setOnClickListener(this);
      }
      
      // The stored URL is the result of WebViewAppInfo.getIframeUrl, not the raw string.
      // setUrlString applies the same conversion.
      mUrl = WebViewAppInfo.getIframeUrl(urlString);
    }
    
    /**
     * 画像を変更する
     * @param resId イメージのリソースID
     */
    private void setButtonImageRes(int resId){
      if(mButton != null){
        mButton.setImageResource(resId);
      }
    }
    
    /**
     * URL文字列を変更する
     * @param urlString URL文字列
     */
    private void setUrlString(String urlString){
      mUrl = WebViewAppInfo.getIframeUrl(urlString);
    }

    /**
     * クリックイベント
     */
    public void onClick(View v) {
      // Clicks made before setWebView is called do nothing.
      if(mWebView != null){
        mWebView.loadUrl(mUrl);
      }
    }
  }
}
