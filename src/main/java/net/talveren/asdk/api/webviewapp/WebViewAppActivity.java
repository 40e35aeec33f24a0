/*
 * Runs a web app inside a WebView and links its pages to login, deposit dialogs and sound
 * playback. onCreate builds the layout, sets cookies, wires the WebView clients and the command
 * listener, and then calls authLogin. authLogin leads to startWebApplication, which loads a page
 * taken from the launch intent, a POST request or the home URL. Page commands reach
 * OnCommandListener, and sound commands are posted to two HandlerThreads. The music manager is
 * used only on the BGM thread and the effect slots only on the SE thread, so each is touched by
 * one thread. Lifecycle callbacks fire onPause and onResume events into the page, and onDestroy
 * shuts down the sound threads.
 */
package net.talveren.asdk.api.webviewapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import net.talveren.asdk.R;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.core.webviewapp.PostdataGenerator;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;
import net.talveren.asdk.core.webviewapp.WebViewAppSoundManager;
import net.talveren.asdk.core.webviewapp.WebViewAppUtil;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener of its WebViewAppWebViewClient, so page-load and login events come
 * back here. Subclasses change the layout, the clients, the custom bars and URL checks through the
 * protected hooks.
 */
public class WebViewAppActivity extends Activity implements View.OnCreateContextMenuListener,
        WebViewAppWebViewClient.OnWebViewClientListener {
    static final String TAG = WebViewAppActivity.class.getSimpleName();

    /**
     * Intents whose data URI starts with either of these two prefixes are checked by checkIntent.
     * Both prefixes include the configured applicationId, so each app answers only to its own
     * start URIs.
     */
    private final String GREEAPP_SCHEME = "greeapp" + CoreData.get("applicationId") + "://start";
    private final String GREEAPPOPEN_SCHEME = "greeappopen" + CoreData.get("applicationId") + "://start";

    /**
     * Number of sound-effect slots in mSEManagers, which is how many effects can play at once.
     */
    private final int WA_MAX_SE_MANAGER = 4;
    /**
     * The single background-music manager, or null when none is playing. It is read and replaced
     * only on the soundBgmEvent thread.
     */
    WebViewAppSoundManager mSoundManager = null;
    /**
     * A slot is free when it is null or when its manager has no MediaPlayer left. startSoundEffect
     * reclaims such slots before it uses one.
     */
    private WebViewAppSoundManager[] mSEManagers = new WebViewAppSoundManager[WA_MAX_SE_MANAGER];

    /**
     * Request code for the login activity, picked once per class load. (MAX_VALUE - 5) * random()
     * + 5 lies in [5, MAX_VALUE), and the int cast truncates it. For example, random() = 0.5 gives
     * about 1073741826.
     */
    private static final int WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN =
        (int) ((Integer.MAX_VALUE - 5) * Math.random() + 5);
    /**
     * Set by mReceiver: true after the screen turns off and false after it turns on.
     */
    boolean isSleep = false;
    boolean isActivityBackground = false;

    /**
     * These bars are static, so the class holds them for every instance. onDestroy detaches them
     * from this activity's layout.
     */
    protected static WebViewAppCustomBarBase mTopCustomBar = null;
    protected static WebViewAppCustomBarBase mBottomCustomBar = null;

    /**
     * Created in onCreate on the main thread. Posting to it moves work from bridge threads and
     * callbacks onto the UI thread.
     */
    Handler mUiHandler = null;

    protected WebViewAppWebView mWebView = null;
    protected TextView mMarginArea = null;
    protected TextView mCurrentUrlViewer = null;

    /**
     * Read once when the activity is constructed. It decides whether onStop and onRestart pause
     * and resume the WebView's JavaScript timers.
     */
    private boolean mIsEnableStopJSTimerInBackground = Boolean.parseBoolean(CoreData.get("enableStopJSTimerInBackground", "false"));
    /**
     * Both handlers are assigned at the end of onCreate. onResume uses soundBgmEventHandler being
     * non-null as a sign that onCreate has finished.
     */
    Handler soundBgmEventHandler;
    Handler soundSeEventHandler;

    /**
     * When true, startWebApplication opens the app with a POST from PostdataGenerator instead of
     * loading the home URL.
     */
    private boolean isPostType = false;
    /**
     * Stops a second deposit popup from opening. onShowDepositProductDialog sets it, and the
     * deposit result in onActivityResult clears it.
     */
    boolean isDeposit = false;
    OnCommandListener mCmdListener = null;

    /**
     * Layout hook. Any replacement must still contain the view ids that onCreate and onDestroy
     * look up.
     */
    protected int getWebViewAppLayoutResource() {
        return R.layout.webviewapp_layout;
    }

    protected WebChromeClient getCustomWebChromeClient() {
        return new WebViewAppWebChromeClient(this, null);
    }

    /**
     * setUpWebView casts the result to WebViewAppWebViewClient, so an override must return that
     * type or a subclass of it.
     */
    protected WebViewClient getCustomWebViewClient() {
        return new WebViewAppWebViewClient(getApplicationContext(), null);
    }

    /**
     * Returns null, which means no bottom bar and no margin area. A subclass that returns a bar
     * also gets the margin from getWebViewBottomMargin.
     */
    public WebViewAppCustomBarBase getBottomCustomBar() {
        return null;
    }

    /**
     * Unscaled margin height. onCreate multiplies it by the display scale: 50 at scale 2.0 gives
     * 100.
     */
    public int getWebViewBottomMargin() {
        return 0;
    }

    protected WebViewAppCustomBarBase getTopCustomBar() {
        return null;
    }

    /**
     * Picks one of three paths. An authorized user starts the app at once. A stored OAuth token
     * leads to a silent authorize. With no token, the login screen opens.
     */
    final void authLogin() {
        if (Authorizer.isAuthorized() == false) {
            String token = Authorizer.getOAuthAccessToken();
            if ((!TextUtils.isEmpty(token)) && (token.length() > 0)) {
                callAuthorize();
            } else {
                openLoginScreen();
            }
        } else {
            startWebApplication();
        }
    }

    /**
     * If authorization succeeds, the app starts. If it is cancelled or fails, the activity closes.
     * The local-user update callback does nothing.
     */
    private void callAuthorize() {
        Authorizer.authorize(this, new Authorizer.AuthorizeListener() {
            @Override
            public void onAuthorized() {
                startWebApplication();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError() {
                finish();
            }
        }, new Authorizer.UpdatedLocalUserListener() {
            @Override
            public void onUpdateLocalUser() {
            }
        });
    }

    /**
     * Returns true only when it has loaded a URL from the intent. When it returns false, the
     * caller loads the default page.
     */
    private boolean checkIntent(Intent intent) {
        String uri = null;
        if (intent != null) {
            Uri data = intent.getData();
            if(data == null){
                return false;
            }
            uri = data.toString();
  
            // Only the app's own start URIs are handled. Any other data URI returns false.
            if (uri.startsWith(GREEAPP_SCHEME) || uri.startsWith(GREEAPPOPEN_SCHEME)) {
                JSONObject jsonObj = null;
                String greeArgs = intent.getStringExtra("greeArgs");
                String url = null;
                // greeArgs must be a JSON object string. If it does not parse, jsonObj stays null
                // and no URL is taken from it.
                if (greeArgs != null) { 
                    try {
                        jsonObj = new JSONObject(greeArgs);
                    } catch (JSONException e) {
                    }
                    if (jsonObj != null) {
                        try {
                            if (jsonObj.has(".url") && ! TextUtils.isEmpty(jsonObj.getString(".url"))) {
                                url = jsonObj.getString(".url");
                            }
                            // When both keys are present and non-empty, "url" wins over ".url".
                            // For example, {".url":"a","url":"b"} gives b.
                            if (jsonObj.has("url") && ! TextUtils.isEmpty(jsonObj.getString("url"))) {
                                url = jsonObj.getString("url");
                            }
                        } catch (JSONException e) {
                        }
                    }
                    // The URL must pass the HTTP scheme check and checkPermittedURI. Only then
                    // does it replace the current page, wrapped by getIframeUrl.
                    if (url != null) {
                        if (WebViewAppInfo.checkHttpScheme(url)) {
                            Uri uriLink = Uri.parse(url);
                            if (uriLink != null) {
                                if (checkPermittedURI(uriLink)) {
                                    mWebView.stopLoading();
                                    mWebView.loadUrl(getIFrameUrl(uriLink.toString()));
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hook that accepts every URI. A subclass can override it to refuse URLs passed in launch
     * intents.
     */
    protected boolean checkPermittedURI(Uri uri) {
        return true;
    }

    private String getHomeUrl() {
        return WebViewAppInfo.getGreePfUrl();
    }

    private String getIFrameUrl(String url) {
       return WebViewAppInfo.getIframeUrl(url);
    }

    /**
     * loginType comes from CoreData, is upper-cased with Locale.US and then goes through
     * Enum.valueOf. A name that is not in LoginType throws IllegalArgumentException.
     */
    private void openLoginScreen() {
        WebViewAppLoginActivity.LoginType loginType =
        WebViewAppLoginActivity.LoginType.valueOf(
            CoreData.get("loginType", WebViewAppLoginActivity.LoginType.DEFAULT.name()).toUpperCase(Locale.US));

        // TYPE1 authorizes directly. Every other type opens the login activity and hides this
        // window until onActivityResult shows it again.
        switch (loginType) {
        case TYPE1:
            callAuthorize();
            break;
        default:
            startActivityForResult(new Intent(WebViewAppActivity.this, WebViewAppLoginActivity.class),
                                   WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN);
            setVisible(false);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dashboard result may carry a CloseMessage with a callback URL. When it does, that
        // URL is loaded in the iframe wrapper.
        if (requestCode == DashboardActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                CloseMessage message = null;
                if (data != null) {
                    message = (CloseMessage) data.getSerializableExtra("CloseMessage");
                }
                if (message != null) {
                    String url = CloseMessage.getCallbackUrl(message.getData());
                    if (!TextUtils.isEmpty(url)) {
                        mWebView.loadUrl(WebViewAppInfo.getIframeUrl(url));
                    }
                }
            }
        } else if (requestCode == WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN) {
            // When login succeeds, the window is shown again, because openLoginScreen or logout
            // hid it. Any other result closes the activity.
            if (resultCode == Activity.RESULT_OK) {
                setVisible(true);
                startWebApplication();
            } else {
                // onCancelled
                finish();
            }
        } else if (requestCode == Deposit.REQUEST_CODE_DEPOSIT) {
            // Clearing the flag lets the next deposit command open a popup. The stored page
            // callback is then answered.
            isDeposit = false;
            mCmdListener.executeCallbackAfterEvent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the platform layer and marks the launch as coming from the
        // entry activity before any page loads.
        GreePlatform.activityOnCreate(this, true);
        GreePlatform.setOption("isLaunchFromEntry", "true");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set here, because every findViewById below needs it.
        setContentView(getWebViewAppLayoutResource());

        mWebView = (WebViewAppWebView) findViewById(R.id.webView);

        // Exposes requestClose to page scripts as GreePlatformSDK. JavascriptInterface methods run
        // on a WebView background thread, not the UI thread.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void requestClose(String json) {
                String callback = null;
                JSONObject obj;

                // Invalid JSON returns early, so the activity stays open. The debug toast is the
                // only sign that this happened.
                try {
                    obj = new JSONObject(json);
                } catch (JSONException e) {
                    if (Util.isDebug) {
                        Toast.makeText(getApplicationContext(), "json parse error - " + e.toString(), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (obj.has("callback")) {
                    try {
                        callback = obj.getString("callback");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only a non-empty callback sets RESULT_OK with a CloseMessage extra holding
                // {"callback":...} as a string. Without one, the activity closes with its existing
                // result.
                if (callback != null && callback.length() > 0) {

                    JSONObject resJsonObj = new JSONObject();
                    try {
                        resJsonObj.put("callback", callback);

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("CloseMessage", resJsonObj.toString());
                        intent.putExtras(bundle);

                        setResult(RESULT_OK, intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (Util.isDebug) {
                    Toast.makeText(getApplicationContext(), "requestClose received", Toast.LENGTH_LONG).show();
                }
                // Reached whether or not a callback was present, so every request that parses
                // closes the activity.
                finish();
            }
        }, "GreePlatformSDK");

        // Each bar gets the WebView before it is added, so that page events forwarded later find
        // it attached.
        mTopCustomBar = getTopCustomBar();
        if (mTopCustomBar != null) {
            mTopCustomBar.setWebView(mWebView);
            ((LinearLayout)findViewById(R.id.top_custombar)).addView(mTopCustomBar);
        }

        mBottomCustomBar = getBottomCustomBar();
        if (mBottomCustomBar != null) {
            mBottomCustomBar.setWebView(mWebView);
            ((LinearLayout)findViewById(R.id.bottom_custombar)).addView(mBottomCustomBar);

            // The margin area is sized only when a bottom bar exists, using the scaled bottom
            // margin.
            mMarginArea = (TextView) findViewById(R.id.margin_layout);
            mMarginArea.setHeight((int)(getWebViewBottomMargin() * WebViewAppUtil.getDisplayScale(this)));
        }

        mCurrentUrlViewer = (TextView) findViewById(R.id.currentUrl);

        mUiHandler = new Handler();

        // Cookies are set before the WebView is configured and before authLogin can start a load,
        // so the first request carries them.
        setWebViewCookie();

        // POST mode defaults to true when firstPageURL is set. enableSamplePost, when present,
        // overrides that. For example, with firstPageURL "" and enableSamplePost unset, the result
        // is Boolean.valueOf("false"), which is false.
        isPostType = ((CoreData.get("firstPageURL", "").equals("")) ? false : true);
        isPostType = Boolean.valueOf(CoreData.get("enableSamplePost", Boolean.toString(isPostType)));

        setUpWebView();

        if (!Url.isProduction()) {
            mCurrentUrlViewer.setVisibility(View.VISIBLE);
        }

        // authLogin runs only after the WebView and its clients are set up, because it may load a
        // page right away.
        registerForContextMenu(mWebView);
        authLogin();

        // Records screen on and off through mReceiver. It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // sound events run on their own looper threads; the handlers are set before onCreate returns
        HandlerThread threadBgmEvent = new HandlerThread("soundBgmEvent");
        threadBgmEvent.start();
        soundBgmEventHandler = new Handler(threadBgmEvent.getLooper());

        HandlerThread threadSeEvent = new HandlerThread("soundSeEvent");
        threadSeEvent.start();
        soundSeEventHandler = new Handler(threadSeEvent.getLooper());
    }

    /**
     * The generator has to be initialized and have its params set up before its URL and body are
     * read for postUrl.
     */
    private void postWebApplication() {
        PostdataGenerator postdataGenerator = new PostdataGenerator();
        postdataGenerator.initialize(this);
        postdataGenerator.setupParams();
        mWebView.postUrl(postdataGenerator.getPostUrl(), postdataGenerator.getPostdataByte());
    }

    /**
     * The command listener is created here and kept in mCmdListener. Deposit results and onDestroy
     * use it later.
     */
    private void setUpWebView() {

        mWebView.setUp();

        WebViewAppWebViewClient webViewClient = (WebViewAppWebViewClient) getCustomWebViewClient();

        mCmdListener = new OnCommandListener();
        // Every plugin call from the page makes the client call fireWait.
        mWebView.setInternalListener(new WebViewAppWebView.InternalListener() {
            @Override
            public void onPlugin(String base, String name, List<String> args) {
                webViewClient.fireWait();
            }
        });

        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(getCustomWebChromeClient());
        mWebView.addNewListener(mCmdListener);

        Util.setMigrationResultListener(new Util.MigrationResultListener() {
            @Override
            public void onFailure() {
                if(Util.isDebug == true){
                    Toast.makeText(WebViewAppActivity.this, "failed migration", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Routes the client's page and login events to this activity's onPage* and onLogin*
        // methods.
        webViewClient.setListener(this);

        mWebView.setScrollContainer(false);
    }

    /**
     * Each of the three cookies is set on both the main cookie domain and the external domain.
     * CookieStorage.sync then persists them. The method runs again before each app start and after
     * a login with a URL.
     */
    private void setWebViewCookie() {
        CookieSyncManager.createInstance(WebViewAppActivity.this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(Url.getCookieDomain(), "webviewiframe=off;");
        cookieManager.setCookie(Url.getCookieExternalDomain("gree.jp"), "webviewiframe=off;");

        // md_version
        String mobileWidgetStr = "mdVersion=" + WebViewAppInfo.getVersion(WebViewAppActivity.this) + ";";
        cookieManager.setCookie(Url.getCookieDomain(), mobileWidgetStr);
        cookieManager.setCookie(Url.getCookieExternalDomain("gree.jp"), mobileWidgetStr);

        String webViewAppStr = "mdName=" + WebViewAppInfo.getName() + ";";
        cookieManager.setCookie(Url.getCookieDomain(), webViewAppStr);
        cookieManager.setCookie(Url.getCookieExternalDomain("gree.jp"), webViewAppStr);

        CookieStorage.sync();
    }

    public class OnCommandListener extends CommandInterface.OnCommandListenerAdapter {

        /**
         * Holds the parameters of the last deposit command. executeCallbackAfterEvent reads its
         * callback name once the popup returns.
         */
        private JSONObject paramBuf = null;

        // DepositDialogの戻り値を格納しておくためのCommandInterface
        private CommandInterface prvInterface = null;

        /**
         * A missing applicationId leaves an empty string. While isDeposit is set, a new command
         * only replaces paramBuf and opens no second popup.
         */
        @Override
        public void onShowDepositProductDialog(CommandInterface commandInterface, JSONObject obj) {
            String applicationId = ""; 

            paramBuf = obj;
            try{
                applicationId = obj.getString("applicationId");
            }catch (JSONException e) {
                e.printStackTrace();
            }

            if(isDeposit == false){
                isDeposit = true;
                prvInterface = commandInterface;
                Deposit.launchDepositPopup(mWebView.getContext(), applicationId);
            } 
        }

        /**
         * Logs out through the injected authorizer. On success, the UI thread clears the cache and
         * session cookies and then shows the login screen again with the same request code.
         */
        @Override
        public void onLogout(CommandInterface commandInterface, JSONObject obj) {
            Injector.getInstance(IAuthorizer.class).logout(WebViewAppActivity.this,
                new Authorizer.LogoutListener() {
                    @Override
                    public void onLogout() {
                        // The logout callback may arrive off the UI thread. The WebView and
                        // startActivityForResult are therefore used through mUiHandler.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.clearCache(true);

                                CookieSyncManager.createInstance(WebViewAppActivity.this);
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeSessionCookie();
                                CookieStorage.sync();

                                startActivityForResult(new Intent(WebViewAppActivity.this, WebViewAppLoginActivity.class),
                                                       WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN);
                                setVisible(false);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError() {
                    }
                },
                new Authorizer.AuthorizeListener() {
                    @Override
                    public void onAuthorized() {
                        startWebApplication();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onError() {
                        finish();
                    }
                },
                null);
        }

        /**
         * Shows an upgrade dialog with an HTML link built from the CoreData upgrade entries.
         * Closing it with OK opens the store page for UPGRADE_PACKAGE_NAME.
         */
        @Override
        public void onNeedUpgrade(CommandInterface commandInterface, final JSONObject obj) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {

                    StringBuilder builder = new StringBuilder();
                    builder
                        .append(CoreData
                                .get(CoreData.UPGRADE_MESSAGE_TEXT))
                        .append("<a href='")
                        .append(CoreData.get(CoreData.UPGRADE_URL))
                        .append("'>")
                        .append(CoreData
                                .get(CoreData.UPGRADE_MESSAGE_LINK))
                        .append("</a>");

                    final AlertMessage alertMessage = new AlertMessage(
                        WebViewAppActivity.this, obj, WebViewAppUtil
                            .getTitle(getResources().getString(
                                R.string.message_dialog_title)),
                        builder.toString(), AlertMessage.BUTTON_TYPE_OK);
                    // Any exception from starting the store intent is caught and logged. An
                    // example is no app handling the market URI.
                    alertMessage.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (alertMessage.isOk()) {
                                String packageName = CoreData
                                    .get(CoreData.UPGRADE_PACKAGE_NAME);
                                try {
                                    Intent intent = new Intent(
                                        Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id="
                                                + packageName));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    GLog.printStackTrace(TAG, e);
                                }
                            }
                        }
                    });
                    alertMessage.show();
                }
            });
        }

        /**
         * A missing callback ends the command with no reply. Otherwise the resend dialog answers
         * the page once, on select or on cancel.
         */
        @Override
        public void onConfirmDepositOrderSending(CommandInterface commandInterface, JSONObject obj) {
            final String callback;
            try{
                callback = obj.getString("callback");
            }catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                return;
            }

            final String applicationId = obj.optString("applicationId");
            // the page's command arrives off the UI thread, where no dialog can be made
            mUiHandler.post(new Runnable() {
            @Override
            public void run() {
            Deposit.showResendingOrderDialog(
                mWebView.getContext(),
                applicationId,
                new Deposit.ResendHandler() {
                    // The reply is
                    // {"result":"success","param":{"isOK":true,"transactionId":orderID}}.
                    @Override
                    public void onSelect(String orderID) {
                        JSONObject jsonObj = null;
                        JSONObject paramObj = null;
                        jsonObj = new JSONObject();

                        try {
                            paramObj = new JSONObject();
                            paramObj.put("isOK", Boolean.valueOf(true));
                            paramObj.put("transactionId", orderID);
                            jsonObj.put("result", "success");
                            jsonObj.put("param", paramObj);
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                            return;
                        }
                        commandInterface.executeCallback(callback, jsonObj);
                    }

                    // The reply is {"result":"fail","param":{"isOK":false}}.
                    @Override
                    public void onCancel() {
                        JSONObject jsonObj = null;
                        JSONObject paramObj = null;
                        jsonObj = new JSONObject();

                        try {
                            paramObj = new JSONObject();
                            paramObj.put("isOK", Boolean.valueOf(false));
                            jsonObj.put("result", "fail");
                            jsonObj.put("param", paramObj);
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                            return;
                        }
                        commandInterface.executeCallback(callback, jsonObj);
                    }
                });
            }
            });
        }

        /**
         * Returns an empty string when the key is missing. Callers compare the result with equals
         * without checking for null.
         */
        final String getMethodParam(JSONObject obj, String key) {
            String value = "";
            if (obj.has(key)) {
                try {
                    value = obj.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return value;
        }

        /**
         * Sends nothing when obj has no callback. Otherwise it sends
         * {"result":r,"param":{"data":{...}}}, where errorMessage is added only when r is not
         * "success". For example, fail with "file not found" gives
         * {"result":"fail","param":{"data":{"errorMessage":"file not found"}}}.
         */
        final void callbackOperation(JSONObject obj, CommandInterface commandInterface, String result, String errorMsg) {
            String callback = "";
            if (obj.has("callback")) {
                try {
                    callback = obj.getString("callback");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!callback.equals("")) {
                JSONObject resJsonObj = new JSONObject();
                try {
                    resJsonObj.put("result", result);

                    JSONObject param = new JSONObject();
                    if (!result.equals("success")) {
                        param.put("errorMessage", errorMsg);
                    }

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("data", param);

                    resJsonObj.put("param", jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                commandInterface.executeCallback(callback, resJsonObj);
            }
        }

        /**
         * Returns null when the name is invalid or has no raw resource. In both of these cases the
         * page has already received a fail callback.
         */
        private WebViewAppSoundManager createSoundManager(JSONObject obj, CommandInterface commandInterface) {
            WebViewAppSoundManager soundManager = null;

            String soundName = "";
            if (obj.has("name")) {
                try {
                    soundName = obj.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // A missing name stays empty, so it fails this pattern and gets "invalid file name
            // pattern". The pattern allows only letters, digits, "_" and "-".
            if (!soundName.matches("[0-9a-zA-Z_-]+")) {
                callbackOperation(obj, commandInterface, "fail", "invalid file name pattern");
            } else {
                // The name is looked up as a raw resource of this package. getIdentifier returns 0
                // when no such resource exists.
                int resID =
                    getResources().getIdentifier(soundName, "raw", getApplicationContext().getPackageName());

                if (resID == 0) {
                    callbackOperation(obj, commandInterface, "fail", "file not found");
                } else {
                    soundManager =
                        new WebViewAppSoundManager(getApplicationContext(), resID, soundName);
                }
            }

            return soundManager;
        }

        /**
         * Needs mSoundManager to have been created by startSoundPrepare. Volume must be in [0,1],
         * loop must be at least -1 and duration must be at least 0. A value that does not parse
         * falls back to its default, but an out-of-range value drops the manager and sends a fail.
         */
        final void startSound(JSONObject obj, CommandInterface commandInterface) {
            int loopCount = -1;
            float volume = 1.0f;
            float duration = 0.0f;
            boolean isFade = false;

            if (obj.has("volume")) {
                try {
                    volume = Float.parseFloat(obj.getString("volume"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    volume = 1.0f;
                } catch (JSONException e) {
                    e.printStackTrace();
                    volume = 1.0f;
                }

                // For example, "1.5" fails here, while "abc" parses to nothing and plays at volume
                // 1.0.
                if (volume > 1.0f || volume < 0.0f) {
                    callbackOperation(obj, commandInterface, "fail", "invalid parameter");
                    mSoundManager = null;
                    return;
                }
            }

            if (obj.has("loop")) {
                try {
                    loopCount = Integer.parseInt(obj.getString("loop"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    loopCount = -1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    loopCount = -1;
                }

                if (loopCount < -1) {
                    callbackOperation(obj, commandInterface, "fail", "invalid parameter");
                    mSoundManager = null;
                    return;
                }
            }

            // loopCount keeps -1 when no loop is given. The sound manager decides what -1 means.
            mSoundManager.setLoopCount(loopCount);

            if (obj.has("duration")) {
                try {
                    duration = Float.parseFloat(obj.getString("duration"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    duration = 0.0f;
                } catch (JSONException e) {
                    e.printStackTrace();
                    duration = 0.0f;
                }

                if (duration < 0.0f) {
                    callbackOperation(obj, commandInterface, "fail", "invalid parameter");
                    mSoundManager = null;
                    return;
                }

                // A positive duration turns on fade-in. For example, volume 0.5 with duration 2
                // starts at volume 0, plays, and fades up to 0.5.
                if (duration != 0.0f) {
                    isFade = true;
                }
            }

            mSoundManager.setFadeInDuration(duration);

            if (isFade == true) {
                mSoundManager.soundSetVolume(0.0f, 0.0f);
                mSoundManager.soundPlay();
                mSoundManager.soundSetFadeInTargetVolume(volume, volume);
                mSoundManager.soundFadeIn();
            } else {
                mSoundManager.soundSetVolume(volume, volume);
                mSoundManager.soundPlay();
            }
            // The success callback is sent only after playback has started.
            callbackOperation(obj, commandInterface, "success", "");
        }

        /**
         * Looks for the first free slot of the WA_MAX_SE_MANAGER slots. If every slot holds a live
         * player, it fails with "exceeded SE channels".
         */
        final void startSoundEffect(JSONObject obj, CommandInterface commandInterface) {
            int freeIndex = 0;
            boolean isFreeChannel = false;
            WebViewAppSoundManager soundManager = null;

            for (freeIndex = 0; freeIndex < WA_MAX_SE_MANAGER; freeIndex++) {
                // scan free sound manager
                if (mSEManagers[freeIndex] != null) {
                    // A manager whose MediaPlayer is gone counts as finished, so its slot is
                    // reused.
                    if (mSEManagers[freeIndex].getMediaPlayer() == null) {
                        mSEManagers[freeIndex] = null;
                    }
                }

                if (mSEManagers[freeIndex] == null) {
                    isFreeChannel = true;
                    break;
                }
            }

            if (!isFreeChannel) {
                callbackOperation(obj, commandInterface, "fail", "exceeded SE channels");
            } else {
                soundManager = createSoundManager(obj, commandInterface);
                // The slot stays null when creation fails, so a failed request does not take up a
                // channel.
                mSEManagers[freeIndex] = soundManager;
                if (soundManager != null) {
                    if (obj.has("volume")) {
                        try {
                            // A bad volume is only logged, and the effect then plays at the
                            // manager's default volume. No range check is made here.
                            soundManager.soundSetVolume(Float.parseFloat(obj.getString("volume")), Float.parseFloat(obj.getString("volume")));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Effects play once, with loop count 1.
                    soundManager.setLoopCount(1);
                    soundManager.soundPlay();
                    callbackOperation(obj, commandInterface, "success", "");
                }
            }
        }

        /**
         * Returns 0 when a new BGM manager is ready for startSound. Returns -1, with no callback,
         * when the requested name is already playing or the name cannot be read. Returns -1 after
         * a fail callback when creation fails.
         */
        final int startSoundPrepare(JSONObject obj, CommandInterface commandInterface) {
            String newName = "";
            String currentName = "";
            // A manager whose player is gone is dropped, so the next request starts fresh.
            if (mSoundManager != null) {
                if (mSoundManager.getMediaPlayer() == null) {
                    mSoundManager = null;
                }
            }

            if (mSoundManager != null) {
                if (obj.has("name")) {
                    try {
                        newName = obj.getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
                currentName = mSoundManager.getCurrentPlayingFileName();
                // For example, asking for "theme" while "theme" plays leaves it playing and sends
                // no reply.
                if (newName.equals(currentName)) {
                    return -1;
                }

                // With a duration, the current music fades out before it stops. A bad duration
                // only skips setting it, and the fade still runs.
                if (obj.has("duration")) {
                    try {
                        mSoundManager.setFadeOutDuration(Float.parseFloat(obj.getString("duration")));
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
            // The old music is always stopped before this point, so at most one BGM manager
            // exists.
            mSoundManager = createSoundManager(obj, commandInterface);

            if (mSoundManager != null) {
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * Ignores obj when nothing is playing. onDestroy passes an empty object to stop at once.
         */
        final void stopSound(JSONObject obj) {
            if (mSoundManager != null) {
                if (obj.has("duration")) {
                    try {
                        mSoundManager.setFadeOutDuration(Float.parseFloat(obj.getString("duration")));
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
         * Never reads its arguments, so onDestroy can pass null for both.
         */
        final void stopSoundEffect(JSONObject obj, CommandInterface commandInterface) {
            for (int i = 0; i < WA_MAX_SE_MANAGER; i++) {
                if (mSEManagers[i] != null) {
                    mSEManagers[i].soundStop();
                    mSEManagers[i] = null;
                }
            }
        }

        /**
         * control_sound commands are split by type. BGM goes to the BGM thread and SE to the SE
         * thread, where each kind runs one at a time in arrival order. Any other command goes to
         * the adapter.
         */
        @Override
        public void onCommand(CommandInterface commandInterface, String command, JSONObject obj) {
            if (command.equals("control_sound")) {
                String type = getMethodParam(obj, "type");

                if (type.equals("BGM")) {
                    soundBgmEventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                             // The "pause" method stops the music and reports success. Any other
                             // method prepares the named music and plays it only if preparation
                             // returned 0.
                             if (getMethodParam(obj, "method").equals("pause")) {
                                 stopSound(obj);
                                 callbackOperation(obj, commandInterface, "success", "");
                             } else if (startSoundPrepare(obj, commandInterface) == 0) {
                                 startSound(obj, commandInterface);
                             }
                        }
                    });
                } else if (type.equals("SE")) {
                    soundSeEventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getMethodParam(obj, "method").equals("stopAll")) {
                                stopSoundEffect(obj, commandInterface);
                                callbackOperation(obj, commandInterface, "success", "");
                            } else {
                                startSoundEffect(obj, commandInterface);
                            }
                        }
                    });
                } else {
                    // An unknown or missing type fails at once on the calling thread.
                    callbackOperation(obj, commandInterface, "fail", "invalid parameter");
                }
            } else {
                super.onCommand(commandInterface, command, obj);
            }
        }

        /**
         * Answers the deposit command with an empty JSON object.
         */
        public void executeCallbackAfterEvent() {
            String callback = "";

            // Any error reading the callback, including no stored params, leaves the empty name.
            try {
                callback = paramBuf.getString("callback");
            } catch (Exception e) {
            }

            if (prvInterface != null) {
                prvInterface.executeCallback(callback, new JSONObject());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(mReceiver);

        // The static bars are detached from this layout so that another instance can add them.
        if (mTopCustomBar != null) {
            ((LinearLayout)findViewById(R.id.top_custombar)).removeView(mTopCustomBar);
        }

        if (mBottomCustomBar != null) {
            ((LinearLayout)findViewById(R.id.bottom_custombar)).removeView(mBottomCustomBar);
        }

        // the sounds are stopped and released on their own threads, which then end
        soundBgmEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mCmdListener.stopSound(new JSONObject());
                Looper.myLooper().quit();
            }
        });
        // Work already posted to each thread runs before these stop tasks. Quitting the looper
        // then ends the thread.
        soundSeEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mCmdListener.stopSoundEffect(null, null);
                Looper.myLooper().quit();
            }
        });
    }

    /**
     * Back moves through the WebView history while there is any. Otherwise the default handling
     * applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onLoginCancel() {
        finish();
    }

    @Override
    public final void onLoginError() {
        finish();
    }

    /**
     * An empty URL starts the app normally. Otherwise the cookies are refreshed first, so that
     * loading the URL carries them.
     */
    @Override
    public void onLoginSuccess(String url) {
        if (!TextUtils.isEmpty(url)) {
            setWebViewCookie();
            mWebView.loadUrl(url);
        } else {
            startWebApplication();
        }
    }

    /**
     * A new intent may carry a start URI, which can replace the current page.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    /**
     * Each bar is told only when it has a WebView attached.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mTopCustomBar != null) {
            if (mTopCustomBar.hasWebView()) {
                mTopCustomBar.onPageLoadFinished(url);
            }
        }

        if (mBottomCustomBar != null) {
            if (mBottomCustomBar.hasWebView()) {
                mBottomCustomBar.onPageLoadFinished(url);
            }
        }
    }

    /**
     * Shows the URL being loaded in the URL viewer. That view is visible only outside production.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        mCurrentUrlViewer.setText(url);

        if (mTopCustomBar != null) {
            if (mTopCustomBar.hasWebView()) {
                mTopCustomBar.onPageLoadStarted(url);
            }
        }

        if (mBottomCustomBar != null) {
            if (mBottomCustomBar.hasWebView()) {
                mBottomCustomBar.onPageLoadStarted(url);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GreePlatform.activityOnPause(this);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Fires the page's onPause event with an empty callback and empty params. The
                // WebView is used from the UI thread through mUiHandler.
                final String url = "javascript:(function() { WebViewAppClient.fireEvent(WebViewAppEvent.onPause, \'{\\\"callback\\\":\\\"\\\", \\\"param\\\":{}}\'); })()";
                mWebView.loadUrl(url);
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mTopCustomBar != null) {
            if (mTopCustomBar.hasWebView()) {
                mTopCustomBar.onPageLoadError(errorCode, description, failingUrl);
            }
        }

        if (mBottomCustomBar != null) {
            if (mBottomCustomBar.hasWebView()) {
                mBottomCustomBar.onPageLoadError(errorCode, description, failingUrl);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Works with onStop: timers paused when the activity stopped resume on restart.
        if (mIsEnableStopJSTimerInBackground) {
            mWebView.resume(); // resume JS timers
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GreePlatform.activityOnResume(this);
        // Fires the page's onResume event in the same way onPause does.
        if(soundBgmEventHandler != null){
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String url = "javascript:(function() {WebViewAppClient.fireEvent(WebViewAppEvent.onResume, \'{\\\"callback\\\":\\\"\\\", \\\"param\\\":{}}\');}())";
                    mWebView.loadUrl(url);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mIsEnableStopJSTimerInBackground) {
            mWebView.pause(); // pause JS timers
        }
    }

    /**
     * Refreshes cookies and then loads the app. An intent start URI takes priority over the POST
     * or home page.
     */
    final void startWebApplication() {
        setWebViewCookie();

        // start home or intent page
        if (!checkIntent(getIntent())) {
            // Stops any load in progress so the new page is not raced by an earlier one.
            mWebView.stopLoading();
            if (isPostType) {
                postWebApplication();
            } else {
                mWebView.loadUrl(getHomeUrl());
            }
        }
    }

    protected final void setCurrentURLViewerVisibility(int visibility) {
        if (mCurrentUrlViewer != null) {
            mCurrentUrlViewer.setVisibility(visibility);
        }
    }

    /**
     * Tracks whether the screen is off. USER_PRESENT and other actions leave isSleep unchanged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isSleep = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                isSleep = false;
            }
        }
    };

}
