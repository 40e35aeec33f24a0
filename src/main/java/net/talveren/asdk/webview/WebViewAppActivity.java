/*
 * Hosts a web application inside a WebViewAppWebView, reading its mode flags (inline frame, native
 * footer, progress, POST start page) from CoreData in onCreate, setting mode cookies, then signing
 * the user in before loading either the home page, a POSTed first page or a permitted deep-link
 * URL. Page and login events from the web view client come back through onPageStarted,
 * onPageFinished and the login callbacks. Commands sent from page JavaScript reach
 * OnCommandListener, which drives background music and up to four sound effects on two dedicated
 * HandlerThreads, the navigation bar and deposit dialogs. A NativeFooter is built from JSON
 * settings for the no-iframe layout when enabled. Lifecycle callbacks pause and resume the web
 * view, footer and music, and onDestroy stops all sound and ends both sound threads.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.Task;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.IWebView;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.wallet.Deposit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the context-menu listener for image downloads and as the listener that the web view
 * client reports page and login events to.
 */
public class WebViewAppActivity extends Activity implements View.OnCreateContextMenuListener, WebViewAppWebViewClient.OnWebViewClientListener {
    final static String TAG = WebViewAppActivity.class.getSimpleName();
    /**
     * Request code for the custom login activity, drawn at random once per class load;
     * Math.random() is in [0,1), so the value lands in [5, Integer.MAX_VALUE), which keeps it at 5
     * or above.
     */
    private static final int WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN = (int) ((Math.random() * (Integer.MAX_VALUE - 5)) + 5);

    /**
     * Deep-link prefixes that include the configured application id; checkIntent only honours
     * intent data whose URI starts with one of them.
     */
    private final String GREEAPP_SCHEME = "greeapp" + CoreData.get("applicationId") + "://start";
    private final String GREEAPPOPEN_SCHEME = "greeappopen" + CoreData.get("applicationId") + "://start";

    // ------------------
    // for Native Footer
    // ------------------
    float mDensity;
    /**
     * Null unless the no-iframe mode with a footer is set up in onCreate; every footer call in the
     * activity is guarded by a null check on it.
     */
    NativeFooter mFooter;
    /**
     * Outer scroll container of the no-iframe layout; its touch listener forwards events to the
     * footer and records scrolling.
     */
    ScrollView mScroll;
    /**
     * Set on any ACTION_MOVE and reset in onPageStarted, so onPageFinished skips the scroll-to-top
     * when the user scrolled during the load.
     */
    boolean isScrolling;
    /**
     * Scroll target in pixels, set from JavaScript as page units times mDensity.
     */
    int mScrollMax;

    // BGM再生用ハンドラ
    Handler soundBgmEventHandler;
    // SE再生用ハンドラ
    Handler soundSeEventHandler;

    // 再生できるSEの最大値
    private final int WA_MAX_SE_MANAGER = 4;

    // BGM再生制御クラス
    WebViewAppSoundManager mSoundManager = null;
    // SE再生制御クラス
    private WebViewAppSoundManager[] mSEManagers = new WebViewAppSoundManager[WA_MAX_SE_MANAGER];

    /**
     * Main web view; set once in onCreate and used by nearly every method, so all of them assume
     * onCreate has run.
     */
    protected WebViewAppWebView mWebView;
    protected WebViewAppStatusBar mWebViewStatusBar;
    protected TextView mCurrentUrlViewer;
    protected GeolocationPermissionsPrompt mPrompt;
    /**
     * Inflated from mNaviBarResourceId by addNavigationBar and bound to mWebView.
     */
    protected WebViewAppNavigationButtonManager mNaviButtonManager;

    /**
     * Written by the screen on/off receiver; ACTION_USER_PRESENT is also registered but leaves it
     * unchanged.
     */
    boolean isSleep = false;
    boolean isActivityBackground = false;
    Handler mUiHandler = null;
    private Animation mAnimation = null;
    /**
     * Stays false unless no-iframe mode reads showProgress from CoreData; while false the show and
     * hide helpers do nothing.
     */
    private boolean showProgress;
    private ProgressBar mLoadingProg;
    /**
     * Zero means no navigation bar layout was given, and addNavigationBar then does nothing.
     */
    private int mNaviBarResourceId;
    /**
     * Read once at construction from CoreData, defaulting to false; when true the web view is
     * paused in onStop and resumed in onRestart.
     */
    private boolean mIsEnableStopJSTimerInBackground = Boolean.parseBoolean(CoreData.get("enableStopJSTimerInBackground", "false"));

    boolean isNoIframe = false;
    private boolean isPostType = false;

    private boolean isNoFooter = false;

    private View mDashboardFrame;

    private GreePlatformListener.TaskEventListener mLogoutListener = null;

    /**
     * Set again each time startWebApplication loads a start page without a deep link.
     */
    boolean isLogin = true;

    /**
     * Guards against launching a second deposit popup while one is open.
     */
    boolean isDeposit = false;

    /**
     * Created in setUpWebView and reused by onDestroy to stop sound on the sound threads.
     */
    OnCommandListener mCmdListener = null;

    /**
     * Picks the plain layout unless iframes are off and the footer is on, in which case the
     * no-iframe layout with a footer area is used.
     */
    protected int getWebViewAppLayoutResource() {
        int resource = R.layout.webviewapp_layout;

        if (isNoIframe) {
            if (!isNoFooter) {
                resource = R.layout.webviewapp_noiframe_layout;
            }
        }

        return resource;
    }

    /**
     * Builds the native footer: a column of text lines and a row of up to five banner icons, read
     * from JSON settings by FooterLoader. Settings are loaded off the UI thread, and the views are
     * rebuilt on the UI thread when onTextFooterLoaded fires. isReady marks that views exist,
     * isShow that the root has been added to the page area, and isDown that a text line is
     * currently pressed.
     */
    private class NativeFooter {
        FooterLoader loader = null;

        LayoutInflater inflater = null;
        LinearLayout webviewapp_area = null;
        LinearLayout footer_layout_root = null;
        LinearLayout bar = null;

        LinearLayout.LayoutParams paramsLayout = null;

        Handler footerHandler = null;

        /**
         * Keeps postLooper from queueing the reload runnable twice; removeLooper clears it.
         */
        boolean hasRunnable = false;
        boolean isReady = false;
        boolean isShow = false;
        boolean isDown = false;

        /**
         * Reload step used by postLooper; it reloads settings only while a handler is present.
         */
        Runnable runnable = new Runnable() {
            public void run() {
                if (footerHandler != null) {
                    loader.loadFooterSettings();
                }
            }
        };

        // for handler message factor
        final int LOOP_START = 0;
        final int LOOP_STOP = 1;
        final int LOOP_RESUME = 2;

        // Default Color Setting
        final String FTER_BAK_COLOR = "#F1F2F3"; // back color for footer
        final String LINE_BAK_COLOR = "#FFFFFF"; // back color for text line
        final String LINE_TXT_COLOR = "#334455"; // text color
        final String LINE_PRS_BAK_C = "#00A7E8"; // back color when pushed
        final String LINE_PRS_TXT_C = "#F7F8F9"; // text color when pushed

        /**
         * Text views of the current lines keyed by their index as a string, so notifyTouchAction
         * can reach each line.
         */
        private Map<String, TextView> mTextLine;

        /**
         * Must be constructed after setContentView, since it looks up the page area view in the
         * activity layout.
         */
        public NativeFooter() {
            // Get Main View Root
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            webviewapp_area = (LinearLayout) findViewById(R.id.webviewapp_area);

            footer_layout_root = (LinearLayout) inflater.inflate(R.layout.webviewapp_footer_layout, null);
            bar = (LinearLayout) inflater.inflate(R.layout.footer_migrate_area_layout, null);

            // Shared by every banner bar and text line row; the loaded callback later changes its
            // margins to 0, 0, 0, 5, which then applies to all rows using it.
            paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            paramsLayout.setMargins(10, 5, 10, 5);
            bar.setLayoutParams(paramsLayout);

            // create text line list
            mTextLine = new HashMap<String, TextView>();

            // ------------------------------
            // read settings (json format)
            // ------------------------------
            loader = new FooterLoader();
            // The listener is attached before the loading thread starts, so a fast load cannot
            // finish with no listener to tell.
            loader.setFooterListener(new FooterLoader.FooterListener() {
                public void onTextFooterLoaded() {
                    // Loader callbacks may arrive on a worker thread, and views can only be
                    // changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Create Header
                            if (bar != null) {
                                bar.removeAllViewsInLayout();
                            }
                            // Hide Progress
                            hideWebViewProgress();
                            // Create Text Area
                            if (footer_layout_root != null) {
                                footer_layout_root.removeAllViewsInLayout();
                            }

                            // create view for footer
                            showTextLine();
                            // for adjusted for screen size
                            paramsLayout.setMargins(0, 0, 0, 5);
                            // Add Icons (Banners)
                            showBannerIcon();

                            // Marks views built; showFooter adds the root only once this is true.
                            isReady = true;
                            // If the user is holding a line, adding the footer now is skipped; a
                            // later onPageFinished calls showFooter again.
                            if (!isDown) {
                                showFooter();
                            }
                        }
                    });
                }

                public void onTextFooterFailed() {
                    // Error while load footer , do not show footer tabs/compo
                }
            });

            // Get Footer Information (after the loader and its listener are set)
            new Thread(new Runnable() {
                public void run() {
                    // Get SharedPreferences
                    SharedPreferences settings = getSharedPreferences("TextFooterSet", MODE_PRIVATE);
                    String footerStr = settings.getString("FooterStr", "");

                    // Get Data
                    if (!footerStr.matches("")) {
                        loader.addTextFooter(footerStr);
                    }
                    loader.loadFooterSettings();
                }
            }).start();
        }

        /**
         * Returns true only if Color.parseColor accepts the string; for example "#12345" has five
         * hex digits, throws, and gives false.
         */
        private boolean checkColorString(String color) {
            boolean ret = false;
            try {
                Color.parseColor(color);
                ret = true;
            } catch (Exception e) {
                ret = false;
            }
            return ret;
        }

        final void clearFooter() {
            footer_layout_root.removeAllViewsInLayout();
            bar.removeAllViewsInLayout();
        }

        final void executeFooterCommand(String cmdStr) {
            mWebView.loadUrl("javascript:" + cmdStr);
        }

        /**
         * Each color getter falls back to its default when the settings, their color block, or the
         * field is missing or is not a parsable color, so Color.parseColor on the result cannot
         * throw.
         */
        private String getFooterBackColor() {
            String str = FTER_BAK_COLOR;
            if (loader.getFooterSetting() != null) {
                if (loader.getFooterSetting().color != null) {
                    if (loader.getFooterSetting().color.background != null && checkColorString(loader.getFooterSetting().color.background)) {
                        str = loader.getFooterSetting().color.background;
                    }
                }
            }
            return str;
        }

        final String getLineBackColor() {
            String str = LINE_BAK_COLOR;
            if (loader.getFooterSetting() != null) {
                if (loader.getFooterSetting().color != null) {
                    if (loader.getFooterSetting().color.button_background != null && checkColorString(loader.getFooterSetting().color.button_background)) {
                        str = loader.getFooterSetting().color.button_background;
                    }
                }
            }
            return str;
        }

        final String getLinePressBackColor() {
            String str = LINE_PRS_BAK_C;
            if (loader.getFooterSetting() != null) {
                if (loader.getFooterSetting().color != null) {
                    if (loader.getFooterSetting().color.button_pressed_background != null && checkColorString(loader.getFooterSetting().color.button_pressed_background)) {
                        str = loader.getFooterSetting().color.button_pressed_background;
                    }
                }
            }
            return str;
        }

        final String getLinePressTextColor() {
            String str = LINE_PRS_TXT_C;
            if (loader.getFooterSetting() != null) {
                if (loader.getFooterSetting().color != null) {
                    if (loader.getFooterSetting().color.button_pressed_text != null && checkColorString(loader.getFooterSetting().color.button_pressed_text)) {
                        str = loader.getFooterSetting().color.button_pressed_text;
                    }
                }
            }
            return str;
        }

        final String getLineTextColor() {
            String str = LINE_TXT_COLOR;
            if (loader.getFooterSetting() != null) {
                if (loader.getFooterSetting().color != null) {
                    if (loader.getFooterSetting().color.button_text != null && checkColorString(loader.getFooterSetting().color.button_text)) {
                        str = loader.getFooterSetting().color.button_text;
                    }
                }
            }
            return str;
        }

        /**
         * Schedules one reload after update_interval seconds, converted to milliseconds; for
         * example 30 gives 30000. Nothing is queued without a handler or settings.
         */
        final void postLooper() {
            if (footerHandler != null && loader.getFooterSetting() != null) {
                if (!hasRunnable) {
                    footerHandler.postDelayed(runnable, loader.getFooterSetting().update_interval * 1000);
                    hasRunnable = true;
                }
            }
        }

        final void removeLooper() {
            if (footerHandler != null) {
                footerHandler.removeCallbacks(runnable);
                hasRunnable = false;
            }
        }

        /**
         * Adds banner icons for indexes 0 to 4 at most, since the loop stops at i <= 4 even when
         * more items exist. The view id is set to the index so the click handler can look its item
         * up again.
         */
        final void showBannerIcon() {
            // --------------
            // for Banners
            // --------------
            // loop for banner items
            for (int i = 0; (i < loader.getBannerSetting().items.length) && (i <= 4); i++) {
                FrameLayout ll = (FrameLayout) inflater.inflate(R.layout.footer_migrate_icon_layout, null);
                ImageView iv = (ImageView) ll.findViewById(R.id.migrate_image);
                TextView tv = (TextView) ll.findViewById(R.id.migrate_badge_icon);
                // Set ID of image view
                iv.setId(i);
                // Replace image if exists
                if (loader.getBannerIcon(i) != null) {
                    iv.setImageBitmap(loader.getBannerIcon(i));
                } else {
                    iv.setImageResource(R.drawable.game_controller_icon);
                }
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Handler
                        if (footerHandler != null) {
                            Message msg = new Message();
                            msg.obj = loader.getBannerSetting().items[v.getId()].link_url;
                            if (msg.obj != null) {
                                // Links of five characters or fewer are ignored.
                                if (loader.getBannerSetting().items[v.getId()].link_url.length() > 5) {
                                    mWebView.notifyNativeFooterWindowActive(msg);
                                }
                            }
                        }
                    }

                });
                // Check Icon-Badge is exists or not
                if (loader.getBannerSetting().items[i].icon.length() > 0) {
                    // Set Badge Visible
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(loader.getBannerSetting().items[i].icon);
                }
                bar.addView(ll);
            }
            // The bar is added after the text lines, so banners appear below them.
            footer_layout_root.addView(bar);
        }

        /**
         * Builds at most ten text rows (indexes 0 to 9) and registers each text view in mTextLine.
         * Font size "small" sets 7 and "large" sets 21; any other value keeps the layout's size.
         */
        final void showTextLine() {
            // --------------
            // for Footer
            // --------------
            mTextLine.clear();
            // loop for items in each tab creation
            for (int i = 0; (i < this.loader.getFooterSetting().items.length) && (i <= 9); i++) {
                View lineLayout = inflater.inflate(R.layout.footer_text_layout, null);
                TextView textView = (TextView) lineLayout.findViewById(R.id.footer_text);
                ImageView imgLeft = (ImageView) lineLayout.findViewById(R.id.footer_text_image_left);
                ImageView imgRight = (ImageView) lineLayout.findViewById(R.id.footer_text_image_right);

                lineLayout.setBackgroundColor(Color.parseColor(getLineBackColor()));
                textView.setTextColor(Color.parseColor(getLineTextColor()));
                // Check Font Size and set it
                if (loader.getFooterSetting().items[i].font_size.equals("small")) {
                    textView.setTextSize(7);
                } else if (loader.getFooterSetting().items[i].font_size.equals("large")) {
                    textView.setTextSize(21);
                }
                //set icon
                if (loader.getTextImage(i) != null) {
                    if (loader.getFooterSetting().items[i].image_position.equals("left")) {
                        imgRight.setVisibility(View.VISIBLE);
                        imgRight.setImageBitmap(loader.getTextImage(i));
                    } else {
                        imgLeft.setVisibility(View.VISIBLE);
                        imgLeft.setImageBitmap(loader.getTextImage(i));
                    }
                }
                // Set text
                textView.setText(String.valueOf(loader.getFooterSetting().items[i].text));
                // The index doubles as the view id, which the click handler uses to find the
                // item's link.
                textView.setId(i);
                // Handler
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Handler
                        if (footerHandler != null) {
                            Message msg = new Message();
                            msg.obj = loader.getFooterSetting().items[v.getId()].link_url;
                            if (msg.obj != null) {
                                if (loader.getFooterSetting().items[v.getId()].link_url.length() > 5) {
                                    mWebView.notifyNativeFooterWindowActive(msg);
                                }
                            }
                        }
                    }
                });

                // Tracks press state so a reload does not add the footer under the user's finger;
                // it returns false so the click listener still fires.
                textView.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                isDown = true;
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                isDown = false;
                                break;
                            default:
                                break;

                        }
                        return false;
                    }
                });

                mTextLine.put(String.valueOf(i), textView);

                // create row
                lineLayout.setId(i);
                lineLayout.setLayoutParams(paramsLayout);
                footer_layout_root.addView(lineLayout);
            }
        }

        public boolean isTextLineDown() {
            return isDown;
        }

        public void loadFooter() {
            loader.setUp();
            loader.loadFooterSettings();
        }

        /**
         * Resets the pressed flag and passes the scroll view's event to each line, so a line
         * pressed when scrolling starts gets the same event stream. The loop covers all items, but
         * only indexes with a stored view receive it.
         */
        public void notifyTouchAction(MotionEvent event) {
            isDown = false;
            if (!mTextLine.isEmpty()) {
                for (int i = 0; i < this.loader.getFooterSetting().items.length; i++) {
                    // only the first items get a text line
                    TextView line = mTextLine.get(String.valueOf(i));
                    if (line != null) {
                        line.dispatchTouchEvent(event);
                    }
                }
            }
        }

        /**
         * While an error dialog is due, an already shown footer is made invisible; otherwise it is
         * made visible again. The root is added to the page area exactly once, guarded by isShow,
         * because adding a view that already has a parent throws.
         */
        public void showFooter() {
            footer_layout_root.setBackgroundColor(Color.parseColor(getFooterBackColor()));
            if (isShow && AsyncErrorDialog.shouldShowErrorDialog(getApplicationContext())) {
                footer_layout_root.setVisibility(View.INVISIBLE);
            } else {
                if (footer_layout_root.getVisibility() == View.INVISIBLE && !AsyncErrorDialog.shouldShowErrorDialog(getApplicationContext())) {
                    footer_layout_root.setVisibility(View.VISIBLE);
                }

                if (isReady && !isShow) {
                    if (footer_layout_root.getVisibility() == View.GONE) {
                        footer_layout_root.setVisibility(View.VISIBLE);
                    }
                    webviewapp_area.addView(footer_layout_root);
                    isShow = true;
                }
            }
        }
    }

    /**
     * Handles commands sent from page JavaScript. Sound commands run on the BGM or SE handler
     * thread, so commands of one kind are processed in the order they arrive. Navigation, deposit,
     * logout and upgrade commands are handled here; any other command goes to the adapter.
     */
    public class OnCommandListener extends CommandInterface.OnCommandListenerAdapter {
        /**
         * Last deposit dialog request, read by executeCallbackAfterEvent for its callback name.
         */
        private JSONObject paramBuf = null;
        private CommandInterface prvInterface = null;

        public OnCommandListener() {
        }

        /**
         * Calls the page callback named in data only when that name is non-empty. For result
         * "fail" and message "file not found" it sends
         * {"result":"fail","param":{"data":{"errorMessage":"file not found"}}}; for "success" the
         * data object is empty.
         */
        final void callbackOperation(JSONObject data, CommandInterface commandInterface, String result, String errorMessage) {
            // get error result
            String callback = "";
            if (data.has("callback")) {
                try {
                    callback = data.getString("callback");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // callback check
            if (!callback.equals("")) {
                JSONObject parameterObj = null;
                JSONObject fakeData = null;
                JSONObject errData = null;
                parameterObj = new JSONObject();
                try {
                    parameterObj.put("result", result);
                    errData = new JSONObject();
                    if (!result.equals("success")) {
                        errData.put("errorMessage", errorMessage);
                    }
                    fakeData = new JSONObject();
                    fakeData.put("data", errData);
                    parameterObj.put("param", fakeData);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                commandInterface.executeCallback(callback, parameterObj);
            }
        }

        /**
         * Returns a manager for a raw resource named in data, or null after sending a fail
         * callback. The name must match one or more of letters, digits, underscore or hyphen, so a
         * missing name ("") fails the pattern check; a name with no raw resource gives id 0 and
         * "file not found".
         */
        private WebViewAppSoundManager createSoundManager(JSONObject data, CommandInterface commandInterface) {
            WebViewAppSoundManager ret = null;

            // get fileName
            String fileName = "";
            if (data.has("name")) {
                try {
                    fileName = data.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ret;
                }
            }

            // Check fileName Patten
            if (!fileName.matches("[0-9a-zA-Z_-]+")) {
                callbackOperation(data, commandInterface, "fail", "invalid file name pattern");
                return ret;
            }

            // Get Resource
            int fileID = 0;
            fileID = getResources().getIdentifier(fileName, "raw", getApplicationContext().getPackageName());
            if (fileID == 0) {
                callbackOperation(data, commandInterface, "fail", "file not found");
                return ret;
            }

            ret = new WebViewAppSoundManager(getApplicationContext(), fileID, fileName);
            return ret;
        }

        final String getMethodParam(JSONObject data, String key) {
            String value = "";
            if (data.has(key)) {
                try {
                    value = data.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return value;
        }

        /**
         * Plays the music manager that startSoundPrepare created or kept, after checking
         * parameters. Volume must be in 0.0 to 1.0 and loop at least -1, where -1 is the default;
         * a duration above 0 fades in from silence to the volume, and 0 or no duration plays at
         * once. An out-of-range value sends a fail callback and drops the manager; an unparsable
         * value keeps the default.
         */
        final void startSound(JSONObject data, CommandInterface commandInterface) {
            int loopCount = -1;
            float seVolume = 1.0f;

            // get volume
            if (data.has("volume")) {
                try {
                    seVolume = Float.parseFloat(data.getString("volume"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // check parame
                if ((seVolume > 1.0f) || (seVolume < 0.0f)) {
                    callbackOperation(data, commandInterface, "fail", "invalid parameter");
                    mSoundManager = null;
                    return;
                }
            }

            // get loopCount
            if (data.has("loop")) {
                try {
                    loopCount = Integer.parseInt(data.getString("loop"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // For example loop "-2" fails here, while "-1", "0" and "3" pass to setLoopCount.
                if (loopCount < -1) {
                    callbackOperation(data, commandInterface, "fail", "invalid parameter");
                    mSoundManager = null;
                    return;
                }
            }
            mSoundManager.setLoopCount(loopCount);

            // get duration
            float duration = 0.0f;
            boolean isFading = false;
            if (data.has("duration")) {
                try {
                    duration = Float.parseFloat(data.getString("duration"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // check param
                if (duration < 0.0f) {
                    callbackOperation(data, commandInterface, "fail", "invalid parameter");
                    mSoundManager = null;
                    return;
                }
                if (duration != 0.0f) {
                    isFading = true;
                }
            }
            mSoundManager.setFadeInDuration(duration);

            // Volume is set to zero before play so the fade starts from silence and rises to the
            // requested level.
            if (true == isFading) {
                mSoundManager.soundSetVolume(0.0f, 0.0f);
                mSoundManager.soundPlay();

                mSoundManager.soundSetFadeInTargetVolume(seVolume, seVolume);
                mSoundManager.soundFadeIn();
            } else {
                mSoundManager.soundSetVolume(seVolume, seVolume);
                mSoundManager.soundPlay();
            }
            callbackOperation(data, commandInterface, "success", "");
        }

        /**
         * Finds the first free slot out of four, releasing slots whose player is gone, and plays
         * the effect once in it. With slots 0 and 1 playing and slot 2 released, slot 2 is cleared
         * and reused. With all four still playing, the loop ends at i == 4 and the request fails.
         */
        final void startSoundEffect(JSONObject data, CommandInterface commandInterface) {
            int i = 0;
            for (i = 0; i < WA_MAX_SE_MANAGER; i++) {
                if (null != mSEManagers[i]) {
                    if (null == mSEManagers[i].getMediaPlayer()) {
                        mSEManagers[i] = null;
                    }
                }
                if (null == mSEManagers[i]) {
                    break;
                }
            }

            // 全てSEが再生中
            if (i == WA_MAX_SE_MANAGER) {
                callbackOperation(data, commandInterface, "fail", "exceeded SE channels");
                return;
            }

            mSEManagers[i] = createSoundManager(data, commandInterface);
            if (null != mSEManagers[i]) {

                // Volume is applied only if it parses; a bad value is logged and the effect plays
                // at the manager's default volume.
                if (data.has("volume")) {
                    try {
                        mSEManagers[i].soundSetVolume(Float.parseFloat(data.getString("volume")), Float.parseFloat(data.getString("volume")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mSEManagers[i].setLoopCount(1); // 1 loop only

                mSEManagers[i].soundPlay();

                callbackOperation(data, commandInterface, "success", "");
            }

        }

        /**
         * Makes a music manager ready for a start or pause. A manager whose player is gone is
         * dropped; if the requested name is already loaded it returns -1 with no callback;
         * otherwise the old track is stopped, with a fade-out when duration is given. Then a new
         * manager is created, and -1 is returned if that fails, since createSoundManager has
         * already sent the fail callback.
         */
        final int startSoundPrepare(JSONObject data, CommandInterface commandInterface) {
            // MediaPlayer・SoundManagerが存在ない場合は、消す
            if (null != mSoundManager) {
                if (null == mSoundManager.getMediaPlayer()) {
                    mSoundManager = null;
                }
            }

            // 再生中のsoundManagerが有効な場合、duration取得し、処理停止
            if (null != mSoundManager) {
                // get fileName
                String fileName = "";
                if (data.has("name")) {
                    try {
                        fileName = data.getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
                // 再生中の曲と異なる場合は、停止
                if (fileName.equals(mSoundManager.getCurrentPlayingFileName())) {
                    return -1;
                }

                if (data.has("duration")) {
                    try {
                        mSoundManager.setFadeOutDuration(Float.parseFloat(data.getString("duration")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSoundManager.soundFadeOut();
                    mSoundManager.soundStop();
                    mSoundManager = null;
                } else {
                    mSoundManager.soundStop();
                    mSoundManager = null;
                }
            }

            // 再生準備開始
            // SoundManagerによる音楽再生の準備をする
            mSoundManager = createSoundManager(data, commandInterface);
            if (null == mSoundManager) {
                return -1;
            }
            return 0;
        }

        /**
         * Stops and drops the music manager; a duration sets the fade-out length before the fade
         * and stop. With no manager loaded it does nothing.
         */
        final void stopSound(JSONObject data) {
            if (mSoundManager != null) {
                if (data.has("duration")) {
                    try {
                        mSoundManager.setFadeOutDuration(Float.parseFloat(data.getString("duration")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSoundManager.soundFadeOut();
                    mSoundManager.soundStop();
                    mSoundManager = null;
                } else {
                    mSoundManager.soundStop();
                    mSoundManager = null;
                }
            }
        }

        /**
         * Stops and clears every effect slot; the parameters are not read, which is why onDestroy
         * can pass null for both.
         */
        final void stopSoundEffect(JSONObject data, CommandInterface commandInterface) {
            for (int i = 0; i < WA_MAX_SE_MANAGER; i++) {
                if (null != mSEManagers[i]) {
                    mSEManagers[i].soundStop();
                    mSEManagers[i] = null;
                }
            }
        }

        /**
         * Sends the stored deposit request's callback with an empty object; if no request was
         * stored the lookup throws, is swallowed, and the callback name stays "".
         */
        public void executeCallbackAfterEvent() {
            String callback = "";
            try {
                callback = paramBuf.getString("callback");
            } catch (Exception e) {
            }
            if (prvInterface != null) {
                prvInterface.executeCallback(callback, new JSONObject());
            }
        }

        @Override
        public void onCommand(final CommandInterface commandInterface, final String commandType, final JSONObject data) {
            // Dispatch on commandType; control_sound then splits on data.type into BGM, SE or a
            // fail callback.
            if (commandType.equals("show_wa_navigation_bar")) {
                onShowNavigationBar(data);
            } else if (commandType.equals("control_sound")) {
                final String type = getMethodParam(data, "type");

                if (type.equals("BGM")) {
                    // Posting to the BGM thread keeps music commands ordered and keeps player work
                    // off the UI thread.
                    soundBgmEventHandler.post(new Runnable() {
                        public void run() {
                            String methodParam = getMethodParam(data, "method");

                            // A start also prepares when another track is loaded or the loaded one was released.
                            if (null == mSoundManager || (methodParam.equals("start") && (null == mSoundManager.getMediaPlayer()
                                    || !getMethodParam(data, "name").equals(mSoundManager.getCurrentPlayingFileName())))) {
                                // A start or pause with nothing loaded, or a start of a different
                                // or released track, prepares first. If preparing fails or the
                                // same track is already loaded, the command ends here.
                                if ((methodParam.equals("start")) || (methodParam.equals("pause"))) {
                                    // startSoundPrepare内で再生準備・duration取得を実行
                                    if (startSoundPrepare(data, commandInterface) != 0) {
                                        return;
                                    }
                                }
                            }

                            if (methodParam.equals("start")) {
                                startSound(data, commandInterface);
                            } else if (methodParam.equals("pause")) {
                                stopSound(data);
                                callbackOperation(data, commandInterface, "success", "");
                            } else {
                                callbackOperation(data, commandInterface, "fail", "invalid parameter");
                            }
                        }
                    });
                } else if (type.equals("SE")) {
                    // Effects use their own thread so a slow music change does not delay them.
                    soundSeEventHandler.post(new Runnable() {
                        public void run() {
                            String methodParam = getMethodParam(data, "method");

                            if (methodParam.equals("start")) {
                                startSoundEffect(data, commandInterface);
                            } else if (methodParam.equals("stopAll")) {
                                stopSoundEffect(data, commandInterface);
                                callbackOperation(data, commandInterface, "success", "");
                            } else {
                                callbackOperation(data, commandInterface, "fail", "invalid parameter");
                            }
                        }
                    });
                } else {
                    callbackOperation(data, commandInterface, "fail", "invalid parameter");
                }
            } else {
                super.onCommand(commandInterface, commandType, data);
            }
        }

        @Override
        public void onConfirmDepositOrderSending(final CommandInterface commandInterface, JSONObject data) {
            final String callback;
            try {
                callback = data.getString("callback");
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                return;
            }
            String appId = data.optString("applicationId");

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("param", new JSONObject("{\"sendOrder\":" + (which == AlertDialog.BUTTON_POSITIVE ? "true" : "false") + "}"));
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }

                    commandInterface.executeCallback(callback, result);
                }
            };

            Deposit.showResendingOrderDialog(mWebView.getContext(), appId, clickListener);
        }

        @Override
        public void onLogout(CommandInterface commandInterface, JSONObject data) {
            IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
            authorizer.logout(WebViewAppActivity.this, new GreePlatformListener.AuthorizeCallbackListener() {
                        public void onAuthorized(String result) {
                            WebViewAppActivity.this.onLoginSuccess(null);
                        }
                    }, new GreePlatformListener.AuthorizeCallbackListener() {
                        public void onAuthorized(String result) {
                            WebViewAppActivity.this.finish();
                        }
                    }, null);
        }

        /**
         * Received update notification
         *
         */
        @Override
        public void onNeedUpgrade(final CommandInterface commandInterface, final JSONObject data) {
            // Posted to the UI handler because the notice shows UI and commands may arrive off the
            // UI thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    LauncherWrapper.showUpgradeNotify(getApplicationContext(), data, commandInterface);
                }
            });
        }

        /**
         * Received display deposit dialogue notification
         *
         */
        @Override
        public void onShowDepositProductDialog(CommandInterface commandInterface, final JSONObject data) {
            String appId = "";
            paramBuf = data;
            try {
                appId = data.getString("applicationId");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (!isDeposit) {
                isDeposit = true;
                prvInterface = commandInterface;
                Deposit.launchDepositPopup(mWebView.getContext(), appId);
            }
        }

        /**
         * Reads visible and animation in one try block; if visible is missing both keep their
         * defaults (shown, no animation), and if only animation is missing the visible value is
         * kept. The change is posted to the UI thread.
         */
        public void onShowNavigationBar(final JSONObject data) {
            boolean vis = true;
            boolean anim = false;

            try {
                vis = data.getBoolean("visible");
                anim = data.getBoolean("animation");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            WebViewAppNavigationbarOperator op = new WebViewAppNavigationbarOperator(vis, anim);
            mUiHandler.post(op);
        }
    }

    /**
     * Runnable wrapper so a navigation bar change made from another thread runs on the UI handler.
     */
    protected class WebViewAppNavigationbarOperator implements Runnable {

        private boolean mVisibility;

        private boolean mIsAnimation;

        public WebViewAppNavigationbarOperator(boolean visibility, boolean isAnimation) {
            mVisibility = visibility;
            mIsAnimation = isAnimation;
        }

        @Override
        public void run() {
            setNavigationbarVisibility(mVisibility, mIsAnimation);
        }
    }

    /**
     * Entry point of sign-in. A signed-in user goes straight to the web app; otherwise a stored
     * OAuth access token triggers silent authorization, and without one the login screen opens.
     */
    final void authLogin() {
        if (Authorizer.isAuthorized() != true) {
            //Check ACCESS_TOKEN in case of oAuth2
            final String oAuth2ACCESS_TOKEN = Authorizer.getOAuthAccessToken();

            if (TextUtils.isEmpty(oAuth2ACCESS_TOKEN) == false && oAuth2ACCESS_TOKEN.length() > 0) {
                // auto login with oAuth2
                callAuthorize();
            } else {
                //Invoke login page
                openLoginScreen();
            }
        } else {
            startWebApplication();
        }
    }

    /**
     * Loads the footer settings when the footer is enabled, then opens a permitted deep link from
     * the launch intent if there is one. Otherwise it loads the start page, by POST when in
     * no-iframe POST mode and by GET of the home URL otherwise. The navigation bar is rebuilt in
     * every case.
     */
    final void startWebApplication() {
        if (isNoIframe) {
            if (!isNoFooter) {
                mFooter.loadFooter();
            }
        }

        if (!checkIntent(this.getIntent())) {
            // Stops any load in progress so the start page is not replaced by a late earlier page.
            mWebView.stopLoading();
            if (isNoIframe && isPostType) {
                postWebApplication();
            } else {
                mWebView.loadUrl(this.getHomeUrl());
            }
            isLogin = true;
        }

        addNavigationBar();
    }

    /**
     * Sets three cookies on the main cookie domain and one external domain: the iframe mode, the
     * version and the name from WebViewAppInfo, then syncs cookie storage. It runs in onCreate and
     * again after each login so the cookies are present for the following requests.
     */
    final void setWebViewCookie() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();

        // setting web view load mode
        String mode = null;
        if (isNoIframe) {
            mode = "webviewiframe=off;";
        } else {
            mode = "webviewiframe=on;";
        }
        cookieManager.setCookie(Url.getCookieDomain(), mode);
        cookieManager.setCookie(Url.getCookieExternalDomain("gree.jp"), mode);

        mode = "mdVersion=" + WebViewAppInfo.getVersion(this) + ";";
        cookieManager.setCookie(Url.getCookieDomain(), mode);
        cookieManager.setCookie(Url.getCookieExternalDomain("gree.jp"), mode);

        mode = "mdName=" + WebViewAppInfo.getName() + ";";
        cookieManager.setCookie(Url.getCookieDomain(), mode);
        cookieManager.setCookie(Url.getCookieExternalDomain("gree.jp"), mode);

        CookieStorage.sync();
    }

    /**
     * Builds the POST target and body with PostdataGenerator and loads them; it is used only in
     * no-iframe mode with POST enabled.
     */
    private void postWebApplication() {
        PostdataGenerator postgen = new PostdataGenerator();
        postgen.initialize(this);
        postgen.setupParams();

        mWebView.postUrl(postgen.getPostUrl(), postgen.getPostdataByte());
    }

    private String getHomeUrl() {
        return WebViewAppInfo.getGreePfUrl();
    }

    private String getIFrameUrl(String url) {
        return WebViewAppInfo.getIframeUrl(url);
    }

    /**
     * The first callback loads the URL it is given, or starts the web app if that is empty; the
     * second closes the activity.
     */
    private void callAuthorize() {
        Authorizer.authorize(this, new GreePlatformListener.AuthorizeCallbackListener() {
            @Override
            public void onAuthorized(String url) {
                onLoginSuccess(url);
            }
        }, new GreePlatformListener.AuthorizeCallbackListener() {
            @Override
            public void onAuthorized(String url) {
                onLoginError();
            }
        });
    }

    /**
     * The loginType setting is upper-cased with Locale.US and looked up as an enum name, so
     * "type1" maps to TYPE1, which authorizes directly. Other types open the login activity and
     * hide this window until onActivityResult. A name that is not in the enum makes valueOf throw.
     */
    private void openLoginScreen() {
        WebViewAppLoginActivity.LoginType loginType = WebViewAppLoginActivity.LoginType.valueOf(CoreData.get("loginType", WebViewAppLoginActivity.LoginType.DEFAULT.name()).toUpperCase(Locale.US));

        switch (loginType) {
            case TYPE1:
                callAuthorize();
                break;
            default:
                startActivityForResult(new Intent(this, WebViewAppLoginActivity.class), WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN);
                setVisible(false);
        }
    }

    private boolean checkIntent(Intent intent) {

        if (null != intent) {
            Uri uri = intent.getData();
            if (null == uri) {
                return false;
            }

            String params = uri.toString();
            if (params.startsWith(GREEAPP_SCHEME) || params.startsWith(GREEAPPOPEN_SCHEME)) {
                String greeArgs = intent.getStringExtra("greeArgs");
                if (greeArgs != null) {
                    JSONObject object = null;
                    String url = null;
                    try {
                        object = new JSONObject(greeArgs);
                    } catch (JSONException e) {
                    }

                    if (object != null) {
                        try {
                            if (object.has(".url") && !TextUtils.isEmpty(object.getString(".url"))) {
                                url = object.getString(".url");
                            }

                            if (object.has("url") && !TextUtils.isEmpty(object.getString("url"))) {
                                url = object.getString("url");
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // check URL
                    if (null != url && WebViewAppInfo.checkHttpScheme(url)) {
                        uri = Uri.parse(url);
                        if (null != uri) {
                            // original URL check
                            if (checkPermittedURI(uri)) {
                                mWebView.stopLoading();
                                mWebView.loadUrl(this.getIFrameUrl(uri.toString()));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the bar on first use, because onCreate calls setUpProgress before showProgress is
     * read.
     */
    private void hideWebViewProgress() {
        if (showProgress) {
            if (null == mLoadingProg) {
                setUpProgress();
            }

            mLoadingProg.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a centred, hidden spinner to the root layout; it does nothing while showProgress is
     * false.
     */
    private void setUpProgress() {
        if (showProgress) {
            // Create view for loading layout
            RelativeLayout mainFrame = (RelativeLayout) findViewById(R.id.layout_root);
            // Init loading dialog
            mLoadingProg = new ProgressBar(this);
            // Set layout params
            FrameLayout.LayoutParams loadingParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            loadingParam.gravity = Gravity.CENTER;
            mLoadingProg.setLayoutParams(loadingParam);
            // Visibility
            mLoadingProg.setVisibility(View.GONE);
            // Add Loading layput to root layout view
            mainFrame.addView(mLoadingProg);
        }
    }

    private void showWebViewProgress() {
        if (showProgress) {
            if (null == mLoadingProg) {
                setUpProgress();
            }

            mLoadingProg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the web view: the client from getCustomWebViewClient, the chrome client, the
     * JavaScript command listener, and an internal listener for login-required pages. The client
     * reports page events back to this activity through setListener.
     */
    private void setUpWebView() {
        mWebView.setUp();

        final WebViewAppWebViewClient client = (WebViewAppWebViewClient) getCustomWebViewClient();

        mCmdListener = new OnCommandListener();

        mWebView.setInternalListener(new IWebView.IEventListener() {
            // Returns whether login was started. An empty URL is not handled; a non-http URL is
            // replaced by the home URL before the permission check. The client's page-finished
            // handling runs in every non-empty case so the page state is closed out.
            public boolean onLoginRequired(WebView webView, String url) {
                boolean isHandled = false;

                if (TextUtils.isEmpty(url)) {
                    return isHandled;
                }

                if (!WebViewAppInfo.checkHttpScheme(url)) {
                    url = getHomeUrl();
                }

                // check URL
                if (checkPermittedURI(Uri.parse(url))) {
                    openLoginScreen();
                    isHandled = true;
                }

                client.onPageFinished(webView, url);
                return isHandled;
            }
        });
        mWebView.setWebViewClient(client);
        mWebView.setWebChromeClient(getCustomWebChromeClient());

        mWebView.addNewListener(mCmdListener);

        // receive page and login events from the client
        client.setListener(this);

        // In no-iframe mode the outer ScrollView does the scrolling, so the web view is not a
        // scroll container.
        if (isNoIframe || isNoFooter) {
            mWebView.setScrollContainer(false);
        }
    }

    /**
     * Extension point for subclasses; the base accepts every URI, so deep links and login pages
     * are not filtered.
     */
    protected boolean checkPermittedURI(Uri uri) {
        // please Override method
        return true;
    }

    /**
     * A new launch intent can carry a deep link, which is loaded on top of the current page.
     */
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    protected WebViewClient getCustomWebViewClient() {
        // please Override method
        return new WebViewAppWebViewClient(getApplicationContext(), null);
    }

    protected WebChromeClient getCustomWebChromeClient() {
        // please Override method
        return new WebViewAppWebChromeClient(this, (ProgressBar)findViewById(R.id.progressBar));
    }

    /**
     * Inflated from its ViewStub on first use and cached, since a ViewStub can be inflated only
     * once.
     */
    public GeolocationPermissionsPrompt getGeolocationPermissionsPrompt() {
        if (mPrompt == null) {
            mPrompt = (GeolocationPermissionsPrompt)((ViewStub)findViewById(R.id.geolocation_permissions_prompt)).inflate();
            mPrompt.init();
        }
        return mPrompt;
    }

    protected final void removeAllViewFromNavigationbar() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.navigationbar);
        setNavigationbarVisibility(false, false);
        layout.removeAllViews();
    }

    protected final void addViewToNavigationbar(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.navigationbar);
        setNavigationbarVisibility(true, false);
        layout.addView(v);
    }

    /**
     * Without animation the change applies at once. With animation it starts only if the current
     * visibility differs from the target, any running animation is cancelled first, and the final
     * visibility is set when the new animation ends, so the view is visible while it slides.
     */
    protected final void setNavigationbarVisibility(final boolean visible, boolean withAnimation) {
        final View v = findViewById(R.id.navigationbar);

        if (withAnimation) {
            if (v.getVisibility() != (visible ? View.VISIBLE : View.GONE)) {
                // Set an animation for a View
                if (mAnimation != null) {
                    mAnimation.cancel();
                }
                mAnimation = AnimationUtils.loadAnimation(this, visible ? R.anim.navigation_bar_visible : R.anim.navigation_bar_invisible);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        v.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
                v.startAnimation(mAnimation);
            }
        } else {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setCurrentURLViewerVisibility(int visibility) {
        if (mCurrentUrlViewer != null) {
            mCurrentUrlViewer.setVisibility(visibility);
        }
    }

    /**
     * Subclasses give the navigation bar layout here; if the user is already signed in it is shown
     * at once, and otherwise startWebApplication adds it after login.
     */
    protected final void initNavigationButtonManager(int resourceId) {
        mNaviBarResourceId = resourceId;

        if (Authorizer.isAuthorized()) {
            addNavigationBar();
        }
    }

    /**
     * Replaces any existing bar content with a fresh manager, so calling it again does not stack
     * bars.
     */
    private void addNavigationBar() {
        if (mNaviBarResourceId != 0) {
            removeAllViewFromNavigationbar();
            mNaviButtonManager = (WebViewAppNavigationButtonManager)getLayoutInflater().inflate(mNaviBarResourceId, null);

            mNaviButtonManager.setWebView(mWebView);
            addViewToNavigationbar(mNaviButtonManager);
        }
    }

    protected final boolean isNoIframe() {
        return this.isNoIframe;
    }

    protected final boolean isNoFooter() {
        return this.isNoFooter;
    }

    // --------------------------------------------------------------------------
    // image download class
    // --------------------------------------------------------------------------
    private class Download implements MenuItem.OnMenuItemClickListener, ImageDownloader.OnDownloadResultListener {
        private ProgressDialog mProgressDialog;

        private String mUrl;

        private int mType;

        public Download(String url, int type) {
            mUrl = url;
            mType = type;
        }

        private void finishProgress() {
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        /**
         * MEDIA_SHARED means the card is busy; any other unmounted state gets the no-card message
         * naming the file guessed from the URL.
         */
        private void showSdCardError(String state) {
            int dialogTitle;
            String dialogMsg;

            if (state.equals(Environment.MEDIA_SHARED)) {
                dialogTitle = R.string.download_sdcard_busy_dlg_title;
                dialogMsg = WebViewAppActivity.this.getString(R.string.download_sdcard_busy_dlg_msg);
            } else {
                dialogTitle = R.string.download_no_sdcard_dlg_title;
                dialogMsg = WebViewAppActivity.this.getString(R.string.download_no_sdcard_dlg_msg, URLUtil.guessFileName(mUrl, null, null));
            }
            new AlertDialog.Builder(WebViewAppActivity.this).setTitle(dialogTitle).setMessage(dialogMsg).setPositiveButton(R.string.gree_button_ok, null).show();
        }

        private void startProgress() {
            mProgressDialog = new ProgressDialog(WebViewAppActivity.this);
            mProgressDialog.setMessage(WebViewAppActivity.this.getString(R.string.download_start_msg));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }

        // --------------------------------------------------------------------------
        // Method
        // --------------------------------------------------------------------------

        /*
         * ImageDownloaderから呼ばれる
         */
        public void onFailure(String message) {
            finishProgress();
            new Handler().post(new Runnable() {
                public void run() {
                }
            });
        }


        /**
         * Acts only for image hits; external storage must be mounted, and the progress dialog is
         * shown only when the downloader accepts the URL. A refused URL is handled as a failure.
         * Returning false leaves the menu's own handling of the item in place.
         */
        public boolean onMenuItemClick(MenuItem item) {

            switch (mType) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                    String sdState = Environment.getExternalStorageState();

                    if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
                        showSdCardError(sdState);

                    } else {
                        ImageDownloader downloader = new ImageDownloader(getContentResolver(), this);
                        if (downloader.startDownload(mUrl)) {
                            startProgress();
                        } else {
                            onFailure("Wrong URL");
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            return false;
        }


        /*
         * ImageDownloaderから呼ばれる
         */
        public void onSuccess() {
            finishProgress();
            new Handler().post(new Runnable() {
                public void run() {
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the platform before any configuration is read.
        GreePlatform.activityOnCreate(this, true);

        // Both features default to on; a missing value is read as "true".
        isNoIframe = !Boolean.valueOf(CoreData.get("enableInlineFrame", "true"));
        isNoFooter = !Boolean.valueOf(CoreData.get("enableNativeFooter", "true"));

        // if it is inline-frame off webview , not create Footer
        if (isNoIframe) {
            // Turning iframes off also turns the footer flag off, whatever enableNativeFooter
            // says.
            isNoFooter = isNoIframe;
        }

        // Create window -> Remove Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Get Main View
        setContentView(getWebViewAppLayoutResource());

        mWebView = (WebViewAppWebView) findViewById(R.id.webView);

        // JavaScript bridge: the jsTimerStop callback pauses the web view, stopping its timers,
        // but only on API level HONEYCOMB_MR1 or later and only when enableStopJSTimerInBackground
        // is on.
        mWebView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            public void onCallback(final String name, final String data) {
                if (name.equals("jsTimerStop")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mIsEnableStopJSTimerInBackground) {
                        mWebView.pause();
                    }
                }
            }
        }, "GreePlatformSDK");

        mWebViewStatusBar = (WebViewAppStatusBar) findViewById(R.id.webviewapp_statusbar);

        // for GREE Dashboard
        int buttonStyle = Integer.valueOf(CoreData.get("useSmallStatusBar", "0")).intValue();
        if (buttonStyle > 0 && buttonStyle < 9) {
            try {
                RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.layout_root);
                mDashboardFrame = WebViewAppCustomStatusBarHelper.getStatusButtonView(WebViewAppActivity.this, buttonStyle, mWebView);
                frameLayout.addView(mDashboardFrame);
                // Hide statusbar
                mWebViewStatusBar.setVisibility(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        mCurrentUrlViewer = (TextView) findViewById(R.id.currentUrl);

        setUpProgress();

        mUiHandler = new Handler();

        setWebViewCookie();

        if (isNoIframe) {
            showProgress = Boolean.valueOf(CoreData.get("showProgress", "true"));

            // POST start defaults to on when a first page URL is configured, and enableSamplePost
            // overrides that default.
            isPostType = !CoreData.get("firstPageURL", "").equals("");

            isPostType = Boolean.valueOf(CoreData.get("enableSamplePost", Boolean.toString(isPostType)));

            if (!isNoFooter) {
                mFooter = new NativeFooter();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mDensity = metrics.scaledDensity;

                mScroll = (ScrollView) findViewById(R.id.webviewapp_scroll);
                mScroll.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_MOVE:
                                isScrolling = true;
                                break;
                        }

                        if (mFooter != null) {
                            if (mFooter.isTextLineDown()) {
                                mFooter.notifyTouchAction(event);
                            }
                        }
                        return false;
                    }
                });
                // Scroll bridge for page JavaScript. Bridge methods are called off the UI thread,
                // so the scroll is posted to the UI handler. For example max 500 at density 2.0
                // stores 1000 pixels.
                mWebView.addJavascriptInterface(new Object() {
                    @SuppressWarnings("unused")
                    public void setScrollWebviewMax(int max) {
                        mScrollMax = (int)(max * mDensity);
                    }

                    @SuppressWarnings("unused")
                    public void setScrollWebviewTop() {
                    }

                    @SuppressWarnings("unused")
                    public void setScrollWebviewBottom() {
                        mUiHandler.post(new Runnable() {
                            public void run() {
                                mScroll.scrollTo(0, mScrollMax);
                            }
                        });
                    }
                }, "noiframeScroll");
            }
        }

        setUpWebView();

        // Outside production the current URL is shown for debugging.
        if (!Url.isProduction()) {
            mCurrentUrlViewer.setVisibility(View.VISIBLE);
        }

        registerForContextMenu(mWebView);

        setNavigationbarVisibility(false, false);

        // Watches task events for an INVALIDATE_OAUTH task. The error list is appended to the task
        // list and the first such task decides: if it is UNSENT, onLoginError runs on the main
        // thread and closes the activity; the loop stops at the first one either way.
        mLogoutListener = new GreePlatformListener.TaskEventListener() {
            public void onTasksChanged(final ArrayList<Task> tasks, final ArrayList<Task> errors, boolean isFetchFromServer) {
                tasks.addAll(errors);

                for (int i = 0; i < tasks.size(); i++) {
                    Task task = tasks.get(i);
                    if (task.getType() == Task.Type.INVALIDATE_OAUTH) {
                        if (task.getStatus() == Task.Status.UNSENT) {
                            // authentication error process
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    WebViewAppActivity.this.onLoginError();
                                }
                            });
                        }
                        break;
                    }
                }
            }

            public void onFailedToGetTasks(Throwable error) {

            }

            public void onMediaTasksChanged(ArrayList<Task> tasks, boolean isFetchFromServer) {

            }
        };
        // Registered before authLogin so an invalidation during sign-in is seen; onDestroy
        // unregisters it.
        Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(mLogoutListener, true);

        authLogin();

        // Register receiver to know screen moving from sleeping to awaken
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy, so the two calls stay paired.
        registerReceiver(mReceiver, intentFilter);

        // thread start for BGM (the handlers are set before onCreate returns)
        HandlerThread threadBgmEvent = new HandlerThread("soundBgmEvent");
        threadBgmEvent.start();
        soundBgmEventHandler = new Handler(threadBgmEvent.getLooper());

        // thread start for SE
        HandlerThread threadSeEvent = new HandlerThread("soundSeEvent");
        threadSeEvent.start();
        soundSeEventHandler = new Handler(threadSeEvent.getLooper());
    }

    /**
     * Dashboard results may carry a CloseMessage with a callback URL, which is loaded through the
     * iframe wrapper. In no-iframe mode it is passed as is; otherwise it is URL-encoded as UTF-8
     * first. A login result of OK shows the window again and starts the app; any other result
     * closes the activity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == DashboardActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                CloseMessage message = null;

                try {
                    if (data != null) {
                        message = (CloseMessage)data.getSerializableExtra(CloseMessage.class.getSimpleName());
                    }

                    if (message == null) {
                        return;
                    }

                    String encodedString = CloseMessage.getCallbackUrl(message.getData());

                    if (TextUtils.isEmpty(encodedString)) {
                        return;
                    }

                    if (isNoIframe) {
                        mWebView.loadUrl(WebViewAppInfo.getIframeUrl(encodedString));
                    } else {
                        mWebView.loadUrl(WebViewAppInfo.getIframeUrl(URLEncoder.encode(encodedString, "UTF8")));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN) {
            if (resultCode == RESULT_OK) {
                setVisible(true);
                startWebApplication();
            } else {
                finish();
            }
        }
    }

    /**
     * Back moves through the web view history while it can; at the first page the normal back
     * handling runs, which closes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() == true) {
            mWebView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Pauses music by posting to the BGM thread, so the pause runs after any sound command already
     * queued there.
     */
    public void onPause() {
        super.onPause();

        if (mFooter != null) {
            if (mFooter.footerHandler != null) {
                mFooter.footerHandler.sendEmptyMessage(mFooter.LOOP_STOP);
            }
        }

        // for BGM
        if (soundBgmEventHandler != null) {
            soundBgmEventHandler.post(new Runnable() {
                public void run() {
                    if (mSoundManager != null) {
                        if (mSoundManager.getMediaPlayer() != null) {
                            mSoundManager.soundPause();
                        }
                    }
                }
            });
        }
    }

    /**
     * Resumes music on the BGM thread, skipping a manager whose player has been released.
     */
    public void onResume() {
        super.onResume();

        if (mFooter != null) {
            if (mFooter.footerHandler != null) {
                mFooter.footerHandler.sendEmptyMessage(mFooter.LOOP_RESUME);
            }
        }

        // for BGM
        if (soundBgmEventHandler != null) {
            soundBgmEventHandler.post(new Runnable() {
                public void run() {
                    if (mSoundManager != null) {
                        if (mSoundManager.getMediaPlayer() != null) {
                            mSoundManager.soundResume();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);
        Injector.getInstance(TaskEventDispatcher.class).unRegisterTaskEventListener(mLogoutListener);

        // for BGM and SE: stop and release the players on their threads, then end the threads
        soundBgmEventHandler.post(new Runnable() {
            public void run() {
                mCmdListener.stopSound(new JSONObject());
                Looper.myLooper().quit();
            }
        });
        soundSeEventHandler.post(new Runnable() {
            public void run() {
                mCmdListener.stopSoundEffect(null, null);
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mIsEnableStopJSTimerInBackground) {
            mWebView.resume();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (mIsEnableStopJSTimerInBackground) {
            mWebView.pause();
        }
    }


    public final void onLoginCancel() {
        finish();
    }


    public final void onLoginError() {
        finish();
    }


    public final boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null && menu.getItem(0) != null) {
            menu.getItem(0).setEnabled(true);
        }

        return super.onMenuOpened(featureId, menu);
    }


    /**
     * Refreshes the mode cookies first so the next load carries them; a non-empty URL is loaded
     * directly, and otherwise the web app starts from its start page or deep link.
     */
    public void onLoginSuccess(String url) {
        setWebViewCookie();
        // move url to WebView
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        } else {
            startWebApplication();
        }
    }

    /**
     * Offers view and download items only for image and image-link hits, with the image URL as the
     * menu title; with no hit result or an unknown type, no menu items are added.
     */
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        WebView.HitTestResult result = ((WebViewAppWebView) v).getHitTestResult();
        int type;
        String extra;

        if (result == null) {
            return;
        }

        type = result.getType();
        extra = result.getExtra();

        if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
            return;
        }

        getMenuInflater().inflate(R.menu.webview_image_download_menu, menu);
        menu.setGroupVisible(R.id.image_download_menu, type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);

        switch (type) {
            case WebView.HitTestResult.IMAGE_TYPE:
                /* 画像 */
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                /* 画像リンク */

                menu.setHeaderTitle(extra);

                menu.findItem(R.id.view_image_context_menu_id).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(extra)));
                menu.findItem(R.id.download_context_menu_id).setOnMenuItemClickListener(new Download(extra, type));
                break;

            default:
                break;
        }
    }

    /**
     * The menu with the exit item is used when addMenuAppExit is true; nothing is added if the
     * base class declines the menu.
     */
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean ret;

        ret = super.onCreateOptionsMenu(menu);

        if (ret) {
            // add exit menu
            if (Boolean.valueOf(CoreData.get("addMenuAppExit", "false"))) {
                getMenuInflater().inflate(R.menu.webview_menu_exit, menu);
            } else {
                getMenuInflater().inflate(R.menu.webview_menu, menu);
            }
        }

        return ret;
    }

    /**
     * Back does nothing at the first page, reload refreshes the iframe through the web view, and
     * exit finishes the activity; other items go to the base class.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.webview_menu_back) {
            if (mWebView.canGoBack() == true) {
                mWebView.goBack();
            }
        } else if (id == R.id.webview_menu_reload) {
            mWebView.reloadIframe();
        } else if (id == R.id.webview_menu_exit) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Clears the scrolling flag at each page start so onPageFinished can tell whether the user
     * scrolled during this load.
     */
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        mWebViewStatusBar.onCountUpdate();
        mCurrentUrlViewer.setText(url);

        if (mFooter != null) {
            isScrolling = false;
            showWebViewProgress();
        }
        return;
    }

    /**
     * Footer mode only: shows the footer and hides the spinner. A URL fragment is handed to
     * getCallbackElement; without one the page scrolls to the top unless enableScrollToTop is
     * false or the user scrolled during the load. A URL that java.net.URL cannot parse skips the
     * scroll handling.
     */
    public final void onPageFinished(WebView view, String url) {
        if (mFooter != null) {
            mFooter.showFooter();
            hideWebViewProgress();

            URL requestingUrl;
            try {
                requestingUrl = new URL(url);
                String anchor = requestingUrl.getRef();
                if (anchor != null) {
                    mWebView.getCallbackElement(anchor);
                } else {
                    if (Boolean.valueOf(CoreData.get("enableScrollToTop", "true"))) {
                        if (mScroll != null && !isScrolling) {
                            mScroll.scrollTo(0, 0);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return;
    }

    /**
     * Receiver to know screen moving between sleeping and awaken
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // Reawaken from suspended status
                isSleep = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Going to suspended status
                isSleep = true;
            }
        }
    };

}
