/*
 * Builds a status-bar button that shows the combined board and friend notification count as a
 * badge. A plain button, a badge button and a count label are stacked in this FrameLayout, and
 * setCount switches which of them is visible. During construction the view registers itself as a
 * listener with the shared NotificationCounts instance. It then calls onUpdate once to draw the
 * initial state. Both buttons share one click handler.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.NotificationBoard;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.util.CoreData;

/**
 * ステータスバーの情報窓ボタン
 */
public final class WebViewAppNotificationButton
    extends FrameLayout
    implements NotificationCounts.Listener {

  // バッジ数の文字サイズ
  private static final int BADGE_NUMBER_TEXT_SIZE = 7;

  // 振動時間
  private static final int VIBRATE_TIME = 100;

  /** デフォルトのボタン */
  ImageButton mDefaultButton = null;

  /** 未読通知があるときのボタン */
  ImageButton mBudgeButton = null;

  /** 未読数を表すテキスト */
  TextView mBudgeText = null;

  /** 前回表示した数 */
  int mPreviousCount = -1;

  /** コンストラクタ */
  public WebViewAppNotificationButton(Context context) {
    super(context);
    initNotificationListTextView();
  }

  /** コンストラクタ */
  public WebViewAppNotificationButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNotificationListTextView();
  }

  /** 初期化 */
  private void initNotificationListTextView() {

    // ボタンの作成
    mDefaultButton = new ImageButton(getContext());
    mBudgeButton = new ImageButton(getContext());

    // ボタンのクリックイベント
    final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    // Each tap vibrates for 100 ms. It then shows the error dialog when
    // AsyncErrorDialog.shouldShowErrorDialog returns true, and otherwise launches the notification
    // board.
    OnClickListener clickListener = new OnClickListener() {
      public void onClick(View v) {
        vibrator.vibrate(VIBRATE_TIME);
        if (AsyncErrorDialog.shouldShowErrorDialog(getContext())) {
          new AsyncErrorDialog(getContext()).show();
        } else {
          NotificationBoard.launch(getContext());
        }
      }
    };
    mDefaultButton.setOnClickListener(clickListener);
    mBudgeButton.setOnClickListener(clickListener);

    // ステータスバーの背景色により、画像を変える
    String statusBarColor = CoreData.get("statusBarColor", CoreData.get("status_bar_color"));
    // The colour is read from CoreData under two key spellings. Only a case-insensitive white
    // selects the white drawables; any other value, including null, selects the dark ones.
    if (statusBarColor != null && statusBarColor.toLowerCase().equals("white")) {
      mDefaultButton.setBackgroundResource(R.drawable.webview_sb_w_info_selector);
      mBudgeButton.setBackgroundResource(R.drawable.webview_sb_w_budge_selector);
    } else {
      mDefaultButton.setBackgroundResource(R.drawable.webview_sb_b_info_selector);
      mBudgeButton.setBackgroundResource(R.drawable.webview_sb_b_budge_selector);
    }
    // ボタンの追加
    addView(mDefaultButton);
    // The badge button is added after the plain one so it is drawn on top, and the label is added
    // last so the number sits above both.
    addView(mBudgeButton);

    // バッジ数の文字表示
    mBudgeText = new TextView(getContext());
    mBudgeText.setTextColor(getResources().getColor(R.color.status_info_badge_number));
    mBudgeText.setGravity(Gravity.CENTER);
    addView(mBudgeText);

    // 未読数のイベントリスナー設定
    Injector.getInstance(NotificationCounts.class).addListener(this);
    // 文字サイズの変更
    updateFontSize();

    // This runs after the listener is registered and all three views exist, since setCount touches
    // each of them.
    onUpdate();
  }

  /**
   * 未読数量の表示を切り替える
   * @param count
   */
  private void setCount(int count) {
    // mPreviousCount starts at -1, so the first update applies visibility and text even for a
    // count of 0. Later identical counts are skipped.
    if (mPreviousCount != count) {
      mPreviousCount = count;
      if (mPreviousCount <= 0) {
        // 0件の場合バッジの表示を無くす
        mDefaultButton.setVisibility(View.VISIBLE);
        mBudgeButton.setVisibility(View.INVISIBLE);
        mBudgeText.setVisibility(View.INVISIBLE);
      } else {
        // 1件以上の場合、バッジの表示を付ける
        mDefaultButton.setVisibility(View.INVISIBLE);
        mBudgeButton.setVisibility(View.VISIBLE);
        mBudgeText.setVisibility(View.VISIBLE);
      }

      // 99件超える場合文字列を変更する
      if (mPreviousCount < 100) {
        mBudgeText.setText(String.valueOf(mPreviousCount));
      } else {
        mBudgeText.setText("99+");
      }
    }
  }

  /**
   * 文字サイズを画面解像度に合わせて変更する
   */
  private void updateFontSize() {
    float scale = WebViewAppUtil.getDisplayScale(getContext());
    float fontScale = Settings.System.getFloat(getContext().getContentResolver(),
        Settings.System.FONT_SCALE, 1.0f);
    // Multiplies the display scale by the base size 7 and divides by the system font scale. Scale
    // 2.0 with font scale 1.0 gives 14; with font scale 1.5 it gives about 9.3.
    mBudgeText.setTextSize(scale * BADGE_NUMBER_TEXT_SIZE / fontScale);
  }

  /**
   * 未読数を更新する
   */
  public void onUpdate() {
    NotificationCounts counts = Injector.getInstance(NotificationCounts.class);
    int actCount = counts.getNotificationCount(NotificationCounts.TYPE_BOARD);
    int incCount = counts.getNotificationCount(NotificationCounts.TYPE_FRIEND);
    // The badge shows the sum: 60 board plus 45 friend notifications is 105, which displays as
    // 99+.
    int totalCount = actCount + incCount;
    setCount(totalCount);
  }
}
