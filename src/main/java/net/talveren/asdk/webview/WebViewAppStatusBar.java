/*
 * Lays out a status bar as a FrameLayout with a logo on the left and two buttons on the right.
 * Every size is a base value multiplied by the display's scaled density. initView creates the
 * board and notification buttons and places them through setRightButton and setSecondRightButton.
 * It then picks the background and logo drawables from the status bar colour in CoreData and adds
 * the logo. onCountUpdate passes count refreshes on to the notification button.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import net.talveren.asdk.core.util.CoreData;

/**
 * ステータスバー
 */
public final class WebViewAppStatusBar extends FrameLayout {

  private static final int LOGO_PADDING_LEFT = 5;
  private static final int PADDING_VERTICAL = 2;
  private static final int PADDING_HORIZONTAL = 10;

  private static final int LOGO_GREE_WIDTH = 86;
  private static final int LOGO_GREE_HEIGHT = 30;

  private static final int BUTTON_WIDTH = 30;
  private static final int BUTTON_HEIGHT = 30;

  /**
   * ステータスバーの利用ボタンの種類を指定する列挙型
   */
  public enum Buttons {
    BOARD, Notification;
  }

  private WebViewAppBoardButton mBoardButton = null;
  private WebViewAppNotificationButton mNotificationButton = null;
  private View mRightButton = null;
  private View mSecondRightButton = null;

  public WebViewAppStatusBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  public WebViewAppStatusBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public WebViewAppStatusBar(Context context) {
    super(context);
    initView();
  }

  /**
   * Maps an enum value to a button created in initView, so initView must create both buttons
   * before placing either.
   */
  private View getButtonObj(Buttons buttons) {
    View buttonObj = null;

    switch (buttons) {
    case BOARD:
      buttonObj = mBoardButton;
      break;
    case Notification:
      buttonObj = mNotificationButton;
      break;
    }

    return buttonObj;
  }

  /** 初期化 */
  private void initView() {
    Context context = getContext();
    float scale = WebViewAppUtil.getDisplayScale(context);

    // Buttonの作成
    mBoardButton = new WebViewAppBoardButton(context);
    mNotificationButton = new WebViewAppNotificationButton(context);

    // ボタンの表示
    setRightButton(Buttons.BOARD);
    setSecondRightButton(Buttons.Notification);

    // Logoの表示
    ImageButton gree = new ImageButton(context);

    // フォーカス不可
    gree.setFocusable(false);

    // ステータスバー背景色変更
    String statusBarColor = CoreData.get("statusBarColor", CoreData.get("status_bar_color"));
    // This follows the same rule as the notification button: only a case-insensitive white selects
    // the white background and logo.
    if (statusBarColor != null && statusBarColor.toLowerCase().equals("white")) {
      setBackgroundResource(R.drawable.webview_sb_w_bg);
      gree.setBackgroundResource(R.drawable.webview_sb_w_logo);
    } else {
      setBackgroundResource(R.drawable.webview_sb_b_bg);
      gree.setBackgroundResource(R.drawable.webview_sb_b_logo);
    }

    // With a scale of 2.0 the logo is 172 by 60 pixels, with a 10-pixel left margin and 4-pixel
    // top and bottom margins.
    int width = (int) (LOGO_GREE_WIDTH * scale);
    int height = (int) (LOGO_GREE_HEIGHT * scale);
    FrameLayout.LayoutParams greeParam = new FrameLayout.LayoutParams(width, height, Gravity.LEFT);

    int top = (int) (PADDING_VERTICAL * scale);
    int bottom = (int) (PADDING_VERTICAL * scale);
    int left = (int) (LOGO_PADDING_LEFT * scale);
    int right = 0;
    greeParam.setMargins(left, top, right, bottom);

    addView(gree, greeParam);
  }

  /**
   * ボタンを配置する
   * @param button
   * @param gravity
   * @param left
   * @param right
   * @param top
   * @param bottom
   */
  private void setButton(View button, int gravity, int left, int right, int top, int bottom) {
    float scale = WebViewAppUtil.getDisplayScale(getContext());
    int width = (int) (BUTTON_WIDTH * scale);
    int height = (int) (BUTTON_HEIGHT * scale);
    // Margins arrive in unscaled units and are multiplied here. With scale 2.0 a button is 60 by
    // 60 pixels and a margin of 10 becomes 20.
    FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams(width, height, gravity);
    buttonParam.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
    addView(button, buttonParam);
  }

  /**
   * 右端のボタンを設定する
   * @param buttons
   */
  private void setRightButton(Buttons buttons) {
    // Removing the previous button first keeps the bar from holding two right-hand buttons in this
    // slot.
    if (mRightButton != null) {
      removeView(mRightButton);
    }

    mRightButton = getButtonObj(buttons);
    setButton(mRightButton, Gravity.RIGHT | Gravity.CENTER_VERTICAL, PADDING_HORIZONTAL, PADDING_HORIZONTAL,
              PADDING_VERTICAL, PADDING_VERTICAL);
  }

  /**
   * 2つ目のボタンを設定する
   * @param buttons
   */
  private void setSecondRightButton(Buttons buttons) {
    if (mSecondRightButton != null) {
      removeView(mSecondRightButton);
    }

    mSecondRightButton = getButtonObj(buttons);

    // A right margin of 50 units puts this button to the left of the first one. The first takes 10
    // units of margin plus 30 of width, which leaves a 10-unit gap between them.
    setButton(mSecondRightButton, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 50, PADDING_VERTICAL, PADDING_VERTICAL);
  }

  /**
   * カウントを更新する
   */
  public void onCountUpdate() {
    mNotificationButton.onUpdate();
  }

  /**
   * 表示可否を切り替え
   * @param isVisible
   */
  public void setVisibility(boolean isVisible) {
    // Hiding uses GONE, so the bar also gives up its layout space. This boolean overload calls the
    // int version of setVisibility.
    setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }
}
