/*
 * Shows a clickable in-app notification as a popup across the top or bottom of an activity's
 * window. notify saves the window's current callback, installs a wrapper callback, fills the popup
 * layout from a MessageDescription and shows it. The wrapper puts the original callback back on
 * the first input event and forwards that event, dismissing the popup on a back key or scroll. A
 * click restores the callback, closes the popup and may log the tap and open the notification
 * page. dismiss undoes both the callback swap and the popup, and notify calls it first.
 */
package net.talveren.asdk.core.notifications.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatformSettings;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.notifications.MessageDescription;

public class ClickableNotification {
    private static final String TAG = "ClickableNotification";

    /**
     * mWindow and mCallback hold the activity window and its callback from before the swap; every
     * restore writes mCallback back into mWindow.
     */
    Activity mActivity;
    PopupWindow mPopup;
    Window mWindow;
    Window.Callback mCallback;

    /**
     * Each input method first restores the original callback, then forwards through
     * mWindow.getCallback(), which is by then that original, so the wrapper handles at most one
     * input event per notify. Its return values are fixed (true for key, touch and generic motion,
     * false for shortcut, trackball and accessibility) and do not reflect what the original
     * returned.
     */
    private Window.Callback mWindowCallback = new Window.Callback() {
            public boolean dispatchKeyEvent(KeyEvent event) {
                dispatchBackButton(event);
                mWindow.getCallback().dispatchKeyEvent(event);
                return true;
            }

            public boolean dispatchTouchEvent(MotionEvent event) {
                // A touch only restores the callback; unlike the other input paths it never
                // dismisses the popup.
                mWindow.setCallback(mCallback);
                mWindow.getCallback().dispatchTouchEvent(event);
                return true;
            }

            @TargetApi(12)
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                dispatchBackButton(event);
                mWindow.getCallback().dispatchGenericMotionEvent(event);
                return true;
            }

            @TargetApi(11)
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                dispatchBackButton(event);
                mWindow.getCallback().dispatchKeyShortcutEvent(event);
                return false;
            }

            public boolean dispatchTrackballEvent(MotionEvent event) {
                dispatchBackButton(event);
                mWindow.getCallback().dispatchTrackballEvent(event);
                return false;
            }

            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                mWindow.setCallback(mCallback);
                mWindow.getCallback().dispatchPopulateAccessibilityEvent(event);
                return false;
            }

            // Menu and panel callbacks return false or null and are not forwarded, so the
            // activity's own menu hooks do not run while the wrapper is installed.
            public boolean onPreparePanel(int featureId, View v, Menu menu) {
                return false;
            }

            public boolean onMenuOpened(int featureId, Menu menu) {
                return false;
            }

            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return false;
            }

            // Window events that are not input leave the wrapper in place and reach the
            // activity's own callback.
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                mCallback.onWindowAttributesChanged(attrs);
            }

            public void onContentChanged() {
                mCallback.onContentChanged();
            }

            public void onWindowFocusChanged(boolean hasFocus) {
                mCallback.onWindowFocusChanged(hasFocus);
            }

            @TargetApi(11)
            public void onActionModeStarted(ActionMode mode) {
                mCallback.onActionModeStarted(mode);
            }

            @TargetApi(11)
            public void onActionModeFinished(ActionMode mode) {
                mCallback.onActionModeFinished(mode);
            }

            public void onAttachedToWindow() {
                mCallback.onAttachedToWindow();
            }

            public void onDetachedFromWindow() {
                // The popup is tied to this window, so it is dismissed and released when the
                // window detaches, and the callback is restored and then told of the detach.
                if (mPopup != null) {
                    mPopup.dismiss();
                    mPopup = null;
                }
                mWindow.setCallback(mCallback);
                mCallback.onDetachedFromWindow();
            }

            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return false;
            }

            public View onCreatePanelView(int featureId) {
                return null;
            }

            public boolean onSearchRequested() {
                return false;
            }

            // Action mode requests get null without reaching the activity's callback.
            @TargetApi(11)
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                return null;
            }

            public void onPanelClosed(int featureId, Menu menu) {
            }

            public boolean onSearchRequested(SearchEvent searchEvent) {
                return false;
            }

            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                return null;
            }

            // Restores the callback on any key, but dismisses the popup only for KEYCODE_BACK;
            // other keys leave it showing.
            private void dispatchBackButton(KeyEvent event) {
                mWindow.setCallback(mCallback);
                if (mPopup != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mPopup.dismiss();
                }
            }

            // For motion events the popup is dismissed only on ACTION_SCROLL; any other action
            // just restores the callback.
            private void dispatchBackButton(MotionEvent event) {
                mWindow.setCallback(mCallback);
                if (mPopup != null && event.getAction() == MotionEvent.ACTION_SCROLL) {
                    mPopup.dismiss();
                }
            }
    };

    /**
     * A null description or a null or finishing activity only logs, leaving the window and any
     * popup as they were.
     */
    public void notify(Context context, final MessageDescription description, Activity activity) {
        if (description == null) {
            GLog.d(TAG, "Not found MessageDescription.");
        } else if (activity != null && !activity.isFinishing()) {
            // A popup still up from an earlier call is dismissed and the original callback put
            // back first, so this wrapper is never saved as the original.
            dismiss();
            mActivity = activity;
            mWindow = activity.getWindow();
            // The callback must be read before the wrapper is installed on the next line; in the
            // other order the wrapper would be saved as the original and every restore would leave
            // it in place.
            mCallback = activity.getWindow().getCallback();
            mWindow.setCallback(mWindowCallback);

            // This setting picks bottom placement; otherwise the popup goes at the top, below the
            // visible frame.
            boolean isSlideFromBottom = GreePlatformSettings.isNotificationsAtScreenBottom();

            LayoutInflater inflater = LayoutInflater.from(context);

            final View popupContentsView = inflater.inflate(RR.layout("gree_internal_notification"), null);

            TextView text = (TextView)popupContentsView.findViewById(RR.id("gree_notificationMessageTextView"));
            text.setText(description.getMessage());

            ImageView icon = (ImageView) popupContentsView.findViewById(RR.id("gree_notificationImageView"));
            // A bitmap wins over a resource id; with neither, the icon keeps whatever the layout
            // sets.
            Bitmap bitmap = description.getBitmapIcon();
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            } else if (description.getIconId() > 0) {
                icon.setImageResource(description.getIconId());
            }

            // The badge is capped for display: 42 shows "42", 150 shows "99+", and zero or a
            // negative count hides the view.
            int count = description.getBadge();
            TextView countText = (TextView)popupContentsView.findViewById(RR.id("gree_notificationCountImageView"));
            if (count > 0) {
                countText.setVisibility(View.VISIBLE);
                if (count > 99) {
                    countText.setText("99+");
                } else {
                    countText.setText(count + "");
                }
            } else {
                countText.setVisibility(View.GONE);
            }
            popupContentsView.findViewById(RR.id("gree_notificationCaretImageView")).setVisibility(View.VISIBLE);

            // The click path restores the callback and closes the popup before anything else, so
            // the activity gets input again even when no page opens.
            popupContentsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWindow.setCallback(mCallback);
                        mPopup.dismiss();

                        // The page opens only when a click intent is set; type 2 is logged with no
                        // options, type 4 also logs the uid as user_id, and other types open the
                        // page without logging.
                        if (description.getOnClickIntent() != null) {
                            if (description.getType() == 2) {
                                Logger.recordLog("pg", "http://notice.platform.example/game", "in_game_notification", null);
                            } else if (description.getType() == 4) {
                                TreeMap<String, String> options = new TreeMap();
                                options.put("user_id", description.getUid());
                                Logger.recordLog("pg", "http://notice.platform.example/game", "in_game_notification", options);
                            }
                            NotificationPage.launch(mActivity);
                        }
                    }
                });

            // The popup spans the window width and wraps its content height; with focus off, key
            // events keep going to the activity window, where the wrapper callback sees the back
            // key.
            mPopup = new PopupWindow(popupContentsView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
            mPopup.setContentView(popupContentsView);
            mPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
            mPopup.setTouchable(true);
            mPopup.setFocusable(false);
            mPopup.setOutsideTouchable(true);

            mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
            // Outside touches are consumed here so they do not dismiss the popup, and outside
            // touch still lets them reach the window underneath.
            mPopup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            return true;
                        }
                        return false;
                    }
                });

            View view = activity.getWindow().getDecorView();
            if (isSlideFromBottom) {
                mPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            } else {
                // At the top, the popup is offset by the visible frame's top edge, so with a top
                // of 48 pixels it is shown at y 48, below that area.
                Rect windowFrame = new Rect();
                view.getWindowVisibleDisplayFrame(windowFrame);
                mPopup.showAtLocation(view, Gravity.TOP, 0, windowFrame.top);
            }
        } else {
            GLog.d(TAG, "Activity Finished.");
        }
    }

    /**
     * Safe to call with nothing shown since each step checks for null; mPopup is dismissed but
     * kept, and a later notify replaces it.
     */
    public void dismiss() {
        if (mWindow != null) {
            mWindow.setCallback(mCallback);
        }
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

}
