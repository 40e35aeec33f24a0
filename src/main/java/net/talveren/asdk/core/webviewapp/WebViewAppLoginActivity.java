/*
 * Builds a configurable login screen and runs authorization through Authorizer, finishing with
 * RESULT_OK once a login or account migration succeeds. onCreate reads the login type from
 * CoreData, inflates a layout (optionally with an image or web page background), and wires
 * buttons, a tap area or the native layout's controls to listeners that start callAuthorize or the
 * migration dialog. While a request runs, buttons and terms-of-use texts are made unclickable and
 * a loading overlay is shown; cancel and error callbacks undo this so the user can try again. A
 * background flow (callAuthorizeAsync with readyToLogin) shares mLoggedIn, mReadyToLogin,
 * mNeedToRetry and mAsyncErrorDialog under the activity's lock, so whichever side finishes second
 * completes the login.
 */
package net.talveren.asdk.core.webviewapp;

import android.app.Activity;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.talveren.asdk.core.RR;

import java.util.Locale;

import net.talveren.asdk.R;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.auth.Authorizer.AuthorizeListener;
import net.talveren.asdk.api.auth.Authorizer.UpdatedLocalUserListener;
import net.talveren.asdk.api.auth.migration.MigrationConfirmDialog;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.GreeWebViewUtil;
import net.talveren.asdk.core.util.CoreData;

import org.json.JSONObject;

/**
 * Activity to assist in WebView-based applications for login.
 */
public final class WebViewAppLoginActivity extends Activity {

    /**
     * Selected in onCreate from the "loginType" configuration value, which is upper-cased with
     * Locale.US before valueOf, so "type2" and "TYPE2" both select TYPE2.
     */
    public enum LoginType {
        TYPE1, 
        TYPE2, 
        TYPE3,
        TYPE4, 
        TYPE5,
        DEFAULT ,
    }
    
    static String TAG = "WebViewAppLoginActivity";

    private static final int FP = LayoutParams.FILL_PARENT;

    /**
     * Created by the background onError and held, not shown, until readyToLogin shows it; cleared
     * after showing or when a later background attempt succeeds.
     */
    AsyncErrorDialog mAsyncErrorDialog;

    /**
     * Set by readyToLogin; tells the background success callback that it may finish the activity
     * at once.
     */
    boolean mReadyToLogin = false;
    /**
     * Set when background authorization succeeds; if readyToLogin runs later it finishes
     * immediately on seeing this.
     */
    boolean mLoggedIn = false;
    /**
     * Set by a background failure so that readyToLogin starts one fresh callAuthorizeAsync; it is
     * cleared before the retry is posted, so each failure yields at most one retry.
     */
    boolean mNeedToRetry = false;
    /**
     * Internal use only.
     * User grade requested on authorization.
     */
    enum LoginUserGrade {
        /**
         * getValue passes this number to Authorizer.authorize: LITE sends 1, NORMAL sends 2.
         */
        LITE(1),
        NORMAL(2),
         ;

        int mUserGrade;

        LoginUserGrade(final int userGrade) {
            mUserGrade = userGrade;
        }

        int getValue() {
            return mUserGrade;
        }
    }
    /**
     * Last grade requested; onResume repeats authorization with it when an access token is
     * present.
     */
    private LoginUserGrade mLoginGrade = LoginUserGrade.LITE;
    /**
     * Only assigned by the tap-area setups; when non-null, cancel and error paths and focus
     * changes reattach mOnTouchListener to it.
     */
    View mTapArea = null;
    /**
     * Terms-of-use texts are stored only when setTouView applies colors; otherwise they stay null
     * and disableTouClickable skips them.
     */
    private TextView mTouTxt = null;
    private TextView mTouLink = null;
    /**
     * Filled from updateLoginButton, which returns null for a button hidden by configuration, so
     * every use checks for null.
     */
    private ImageButton mGuestButton = null;
    private ImageButton mNormalButton = null;
    private ImageButton mMigrationButton = null;
    
    /**
     * Internal use only.
     * Authorizes with the user grade read from the configuration,
     * falling back to LITE when it is not valid.
     */
    final void callAuthorize() {
        // Example: "loginUserGrade" of "normal" becomes "NORMAL" and selects NORMAL; an unknown
        // value such as "premium" makes valueOf throw, which is logged and falls back to LITE.
        LoginUserGrade userGrade;
        String textGrade = CoreData.get("loginUserGrade",
                LoginUserGrade.LITE.name());
        try {
            // Locale.US keeps upper-casing independent of the device locale, where some languages
            // map "i" to a different capital letter.
            textGrade = textGrade.toUpperCase(Locale.US);
            userGrade = LoginUserGrade.valueOf(textGrade);
        } catch (IllegalArgumentException e) {
            GLog.printStackTrace(TAG, e);
            userGrade = LoginUserGrade.valueOf(LoginUserGrade.LITE.name());
        }
        callAuthorize(userGrade);
    }

    /**
     * Internal use only.
     * @param userGrade grade to authorize with
     */
    final void callAuthorize(final LoginUserGrade userGrade) {

        // Stored before the request so onResume can repeat the same grade.
        mLoginGrade = userGrade;
        // The overlay stays visible until cancel or error hides it; on success the activity
        // finishes instead.
        showLoadingIndicator();
        Authorizer.authorize(WebViewAppLoginActivity.this,
                new AuthorizeListener() {
                    @Override
                    public void onAuthorized() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        // Undoes what the click or touch handlers did before the request: the
                        // overlay is hidden, buttons accept clicks again and the tap listener,
                        // which removed itself, is reattached.
                        stopLoadingIndicator();
                        setButtonsClickable(true);
                        if (mTapArea != null) {
                            mTapArea.setOnTouchListener(mOnTouchListener);
                        }
                    }

                    @Override
                    public void onError() {
                        stopLoadingIndicator();
                        // The dialog is shown only when AsyncErrorDialog decides it should be; the
                        // buttons and tap area are restored in either case.
                        if (AsyncErrorDialog
                                .shouldShowErrorDialog(WebViewAppLoginActivity.this)) {
                            new AsyncErrorDialog(
                                    WebViewAppLoginActivity.this).show();
                        }
                        setButtonsClickable(true);
                        if (mTapArea != null) {
                            mTapArea.setOnTouchListener(mOnTouchListener);
                        }
                    }
                }, new UpdatedLocalUserListener() {
                    @Override
                    public void onUpdateLocalUser() {
                        // not in use in this case.
                    }
                }, userGrade.getValue());
    }

    /**
     * Internal use only.
     * Authorizes as a NORMAL user.
     */
    private View.OnClickListener mOnClickListenerNormal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons and terms-of-use texts are disabled before the request so repeated taps
            // cannot start a second one; cancel or error re-enables the buttons.
            setButtonsClickable(false);
            disableTouClickable();
            callAuthorize(LoginUserGrade.NORMAL);
        }
    };

    /**
     * Internal use only.
     * Authorizes as a LITE (guest) user.
     */
    private View.OnClickListener mOnClickListenerGuest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setButtonsClickable(false);
            disableTouClickable();
            // Guest login uses the LITE grade.
            callAuthorize(LoginUserGrade.LITE);
        }
    };
    
    /**
     * Internal use only.
     * Shows the migration confirmation dialog.
     */
    private View.OnClickListener mOnClickListenerMigration = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {

            setButtonsClickable(false);
            disableTouClickable();
            // Unlike the two login buttons, this opens the migration dialog instead of authorizing
            // directly.
            callMigrationConfirm();

        }
    };
    /**
     * Set account migration confirmation dialog
     */
    final void callMigrationConfirm() {
        // The overlay is shown before the dialog; every listener path below either hides it or
        // finishes the activity.
        showLoadingIndicator();
        final MigrationConfirmDialog dialog = new MigrationConfirmDialog(this);
        dialog.show(new MigrationConfirmDialog.MigrateListener() {

            @Override
            public void onCancel() {
                // Same recovery as a cancelled authorization, so the screen returns to its idle
                // state.
                stopLoadingIndicator();
                setButtonsClickable(true);
                if (mTapArea != null) {
                    mTapArea.setOnTouchListener(mOnTouchListener);
                }
            }

            @Override
            public void onError() {
                stopLoadingIndicator();
                if (AsyncErrorDialog
                        .shouldShowErrorDialog(WebViewAppLoginActivity.this)) {
                    (new AsyncErrorDialog(WebViewAppLoginActivity.this)).show();
                }
                setButtonsClickable(true);
                if (mTapArea != null) {
                    mTapArea.setOnTouchListener(mOnTouchListener);
                }
            }

            @Override
            public void onSuccess() {
                // A successful migration ends the screen the same way as a successful login.
                setResult(Activity.RESULT_OK);
                finish();
            }
            
        });
    }

    /**
     * Internal use only.
     * Authorizes with the configured user grade when the tap area is touched.
     */
    OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The listener removes itself first, so later events of the same gesture, such as the
            // move and up after the down, cannot start further requests; cancel and error reattach
            // it.
            mTapArea.setOnTouchListener(null);
            disableTouClickable();
            callAuthorize();
            // Returning true consumes the event, so no other handler on the tap area sees it.
            return true;
        }
    };

    /**
     * Finishes if already logged in, otherwise shows a pending error
     * or retries the background authorization.
     */
    synchronized void readyToLogin() {
        // Synchronized on the activity, the same lock the background callbacks take, so the checks
        // of mLoggedIn and the pending dialog cannot interleave with onAuthorized or onError.
        showLoadingIndicator();
        if (mTapArea != null) {
            // Removes the tap trigger so a further tap does not call this method again through it.
            mTapArea.setOnTouchListener(null);
        }
        setButtonsClickable(true);
        mReadyToLogin = true;
        // Background login already succeeded before the user was ready, so the activity finishes
        // now.
        if (mLoggedIn) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        // A failure that happened before readiness is reported only now, and the overlay is hidden
        // so the user can act.
        if (mAsyncErrorDialog != null) {
            mAsyncErrorDialog.show();
            mAsyncErrorDialog = null;
            stopLoadingIndicator();
        }
        if (mNeedToRetry) {
            mNeedToRetry = false;
            // Posted to the UI thread because this method can also run on a timer thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callAuthorizeAsync();
                }
            });
        }
    }

    /**
     * Internal use only.
     * Authorizes as a LITE user in the background.
     */
    final void callAuthorizeAsync() {
        // Runs with the LITE grade and shows no overlay of its own; results are reconciled with
        // readyToLogin through the shared flags.
        Authorizer.authorize(this, new AuthorizeListener() {
            @Override
            public void onAuthorized() {
                // Holding the lock makes setting mLoggedIn and checking mReadyToLogin one step: if
                // readyToLogin already ran, finish here; otherwise readyToLogin finishes when it
                // sees mLoggedIn.
                synchronized (WebViewAppLoginActivity.this) {
                    mLoggedIn = true;
                    if (mReadyToLogin) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    // Drops an error dialog left from an earlier failed attempt so it is not shown
                    // after this success.
                    mAsyncErrorDialog = null;
                }
            }

            @Override
            public void onCancel() {
                // In the background flow a cancel ends the activity with RESULT_CANCELED, whereas
                // an interactive cancel keeps the screen open.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError() {
                // The overlay is hidden here only once the user is ready; before that,
                // readyToLogin hides it when it shows the pending dialog.
                if (mReadyToLogin) {
                    stopLoadingIndicator();
                }
                synchronized (WebViewAppLoginActivity.this) {
                    if (AsyncErrorDialog
                            .shouldShowErrorDialog(WebViewAppLoginActivity.this)) {
                        // The dialog is only built here; readyToLogin shows it later.
                        mAsyncErrorDialog = new AsyncErrorDialog(
                                WebViewAppLoginActivity.this);
                    }
                    mNeedToRetry = true;
                }
                setButtonsClickable(true);
                if (mTapArea != null) {
                    // Reattaching mOnTouchListener lets a tap start an interactive authorization
                    // with the configured grade.
                    mTapArea.setOnTouchListener(mOnTouchListener);
                }
            }
        }, new UpdatedLocalUserListener() {
            @Override
            public void onUpdateLocalUser() {
                // not in use in this case.
            }
        }, LoginUserGrade.LITE.getValue());
    }

    /**
     * Internal use only.
     * Prepare inflate image
     * @param loginType
     *        LoginType 
     */
    private View preProcInflateImage(LoginType loginType) {

        FrameLayout frame;
        String defaultResourceName = "webviewapp_login_layout";
        if (loginType == LoginType.TYPE5){
            defaultResourceName = "webviewapp_login_layout_type5";
        }
        String loginBackgroundImage = CoreData.get("loginBackground",
                "@layout/" + defaultResourceName);
        int loginBackgroundImageId = 0;
        if (loginBackgroundImage.startsWith("R.layout.")) {
            loginBackgroundImageId = RR.layout(
                    loginBackgroundImage.substring("R.layout.".length()));
        } else if (loginBackgroundImage.startsWith("@layout/")) {
            loginBackgroundImageId = RR.layout(
                    loginBackgroundImage.substring("@layout/".length()));
        }
        // An id of 0 means the value was not a layout reference or the name did not resolve, so
        // the default layout is used.
        setContentView((loginBackgroundImageId !=
            0) ? loginBackgroundImageId : RR.layout(defaultResourceName));
        // The frame comes from whichever layout was set; the web and image branches add their view
        // into it.
        frame = (FrameLayout)findViewById(R.id.loginImageFrame);

        try {
            if (loginBackgroundImage.startsWith("http://")
                    | loginBackgroundImage.startsWith("https://")) {
                WebView backgroundWebView = new WebView(this);
                // Setting a WebViewClient keeps navigation inside this WebView instead of handing
                // links to an external browser.
                backgroundWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView,
                            String url) {
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                });

                backgroundWebView.loadUrl(loginBackgroundImage);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                frame.addView(backgroundWebView, params);

            } else if (loginBackgroundImage.startsWith("@drawable/") |
                    loginBackgroundImage.startsWith("R.drawable.") |
                    loginBackgroundImage.startsWith("R.layout.") |
                    loginBackgroundImage.startsWith("@layout/")) {
                // The layout forms need no extra view, because the layout was already applied
                // above.
                if (loginBackgroundImage.startsWith("@drawable/")) {
                    setImageView(frame, loginBackgroundImage.substring(
                            "@drawable/".length()));
                } else if (loginBackgroundImage.startsWith("R.drawable.")) {
                    setImageView(frame, loginBackgroundImage.substring(
                            "R.drawable.".length()));
                }
                // a layout was already set as the content view.
            } else {
                setImageView(frame, loginBackgroundImage);
            }
        } catch (NotFoundException nfex) {
            // A missing drawable ends the activity rather than showing an empty background.
            GLog.printStackTrace(TAG, nfex);
            this.finish();
        }
        return new View(this);
    }

    /* Set resource name (string) to ImageView */
    private void setImageView(FrameLayout frame, String loginBackgroundImage) {
        // RR.drawable resolves the name to an id; 0 means not found and raises NotFoundException,
        // which preProcInflateImage catches and answers by finishing.
        ImageView imageView = new ImageView(this);
        int id = RR.drawable(loginBackgroundImage);
        if (id != 0) {
            imageView.setImageResource(id);
        } else {
            throw new NotFoundException(
                    "Can't find the image resource for loginBackgroundImage.");
        }
        // CENTER_CROP fills the frame while keeping the aspect ratio, cropping whatever overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        params.gravity = Gravity.CENTER;
        frame.addView(imageView, params);
    }
    
    /**
     * Internal use only.
     * @param clickable
     *        whether the login buttons accept clicks
     */
    final void setButtonsClickable(boolean clickable) {
        // Each button may be null because it was hidden by configuration or the login type has no
        // buttons.
        if (mNormalButton != null) {
            mNormalButton.setClickable(clickable);
        }
        if (mGuestButton != null) {
            mGuestButton.setClickable(clickable);
        }
        if (mMigrationButton != null) {
            mMigrationButton.setClickable(clickable);
        }

    }
    /**
     * Internal use only.
     * TYPE1 finishes as cancelled. TYPE2 Two login buttons (normal and guest).
     * TYPE3 The whole image as login area. TYPE5 Three login buttons with
     * migration confirm dialog. Any other type uses the native login layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede any setContentView call, which happens later in preProcInflateImage or the
        // default branch.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LoginType loginType;
        String textType = CoreData.get("loginType", LoginType.DEFAULT.name());
        textType = textType.toUpperCase(Locale.US);
        loginType = LoginType.valueOf(textType);

        // TYPE4 and DEFAULT both fall to the default branch and use the native layout.
        switch (loginType) {
        case TYPE2:
            preProcInflateImage(loginType);
            postProcType2();
            break;
        case TYPE3:
            preProcInflateImage(loginType);
            postProcType3();
            break;
        case TYPE5:
            preProcInflateImage(loginType);
            postProcType5();
            break;
        case TYPE1:
            // TYPE1 sets no layout and ends at once as cancelled.
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        default:
            // In the native layout the main button logs in as guest (LITE) and the sign-in text
            // logs in as NORMAL.
            this.setContentView(R.layout.webviewapp_native_login_layout);
            ((Button)findViewById(
                    R.id.webviewapp_native_login_btn)).setOnClickListener(
                            mOnClickListenerGuest);
            ((TextView)findViewById(
                    R.id.webviewapp_native_login_sign_in_txt)).
                setOnClickListener(mOnClickListenerNormal);
            // With DEFAULT only visibility and the click listener are set; TYPE4 also gets the
            // configured text colors.
            setTouView(loginType);
            break;
        }
        // Boolean.valueOf is true only for "true" in any letter case; in the default branch
        // setTouView has already run, so this applies it again.
        if (Boolean.valueOf(CoreData.get("showTermsOfUse",
                "false"))) {
            setTouView(loginType);
        }
    }
    
    /**
     * Internal use only. OnClick for TermsOfUse
     */
    private View.OnClickListener mOnClickListenerTou = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The terms-of-use URL is passed to the browser launcher under the "URL" key; a
            // JSONException from put is ignored.
            JSONObject params = new JSONObject();
            try {
                params.put("URL", Authorizer.getTosUrl());
            } catch (Exception e) {
                // JSONException
            }
            disableTouClickable();
            GreeWebViewUtil.launchNativeBrowser(
                    WebViewAppLoginActivity.this, params);
        }
    };
    /**
     * Set click listener,visibility,text color
     * @param loginType
     *        text colors are applied for any type except DEFAULT
     */
    private void setTouView(final LoginType loginType) {
        // If the current layout has no terms-of-use area, nothing is changed.
        View touArea =
            findViewById(R.id.webviewapp_native_login_tou);
        if (touArea != null) {
            touArea.setVisibility(View.VISIBLE);
            touArea.setOnClickListener(mOnClickListenerTou);
            if (!loginType.equals(LoginType.DEFAULT)) {
                // Colors are parsed with Color.parseColor; defaults are white text and "#00BEEB"
                // for the link.
                String touTextColor = CoreData.get("TermsOfUseTextColor",
                        "#FFFFFF");
                String touLinkColor = CoreData.get("TermsOfUseLinkColor",
                        "#00BEEB");
                // Kept in fields so disableTouClickable can reach them during a login request.
                mTouTxt = (TextView)findViewById(
                        R.id.webviewapp_native_login_tou_txt1);
                mTouTxt.setTextColor(Color.parseColor(touTextColor));
                mTouLink = (TextView)findViewById(
                        R.id.webviewapp_native_login_tou_txt2);
                mTouLink.setTextColor(Color.parseColor(touLinkColor));
            }
        }
    }
    
    /**
     * Internal use only. Makes the TermsOfUse texts unclickable.
     */
    final void disableTouClickable() {
        if (mTouTxt != null){
            mTouTxt.setClickable(false);
        }
        if (mTouLink != null){
            mTouLink.setClickable(false);
        }
    }
    
    /**
     * Enable Animation for FrameLayout containing ProgressBar
     */
    private void showLoadingIndicator() {
        // Posted to the UI thread because readyToLogin, which calls this, can run on a timer
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FrameLayout frame = (FrameLayout)findViewById(
                            R.id.webviewAppLoginLoadingFrame);
                    final ProgressBar progBar = (ProgressBar)findViewById(
                            R.id.webviewAppLoginLoadingIcon);
                    frame.setVisibility(View.VISIBLE);
                    progBar.setVisibility(View.VISIBLE);
                    // Fades the overlay from transparent to half opacity over 500 ms; fillAfter
                    // keeps it at 0.5 after the animation ends.
                    AlphaAnimation alphaAnimation =
                        new AlphaAnimation(0.0f, 0.5f);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setDuration(500);
                    frame.startAnimation(alphaAnimation);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
    }

    /**
     * Stop Animation (clickable)
     */
    final void stopLoadingIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FrameLayout frame = (FrameLayout)findViewById(
                            R.id.webviewAppLoginLoadingFrame);
                    final ProgressBar progBar = (ProgressBar)findViewById(
                            R.id.webviewAppLoginLoadingIcon);
                    // Clears the fill-after animation before hiding so the overlay and icon
                    // disappear.
                    frame.setAnimation(null);
                    frame.setVisibility(View.GONE);
                    progBar.setVisibility(View.GONE);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
    }

    /**
     * set background resource name and visibility for a login button
     * When image resource name given is null , do not update.
     * @param buttonId
     *        button id
     * @param gesture
     *        button kind used in the configuration keys
     * @param clickListener
     *        listener for the button
     * @return the button, or null when it is hidden
     */
    private ImageButton updateLoginButton(final int buttonId,
            final String gesture,
            final View.OnClickListener clickListener) {
        // Configuration keys are built from gesture: for "Guest" they are "showGuestButton",
        // "loginGuestButtonImage", "loginGuestButtonText" and so on. A hidden button is set GONE
        // and null is returned; a visible one may get a configured background and always gets the
        // click listener.
        ImageButton loginButton = null;
        loginButton = (ImageButton)findViewById(buttonId);
        boolean loginButtonVisibility = Boolean.valueOf(CoreData.get(
                "show" + gesture + "Button", "true"));
        if (!loginButtonVisibility) {
            try {
                loginButton.setVisibility(View.GONE);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            loginButton = null;
        } else {
            String loginButtonImage = CoreData.get(
                    "login" + gesture + "ButtonImage",
                    null);
            @SuppressWarnings("unused")
			String loginButtonTextSize = CoreData.get(
                    "login" + gesture + "ButtonTextSize", null);
            @SuppressWarnings("unused")
			String loginButtonTextColor = CoreData.get(
                    "login" + gesture + "ButtonTextColor", "#FFFFFF");
            String loginButtonText = null;
            if ( gesture.equals("Normal") ){
                loginButtonText = "Login with GREE";
            }else if (gesture.equals("Guest") ){
                loginButtonText = "Play Now";
            }else if (gesture.equals("Migration") ){
                loginButtonText = "Account Migration";
            }
            loginButtonText = CoreData.get(
                    "login" + gesture + "ButtonText", loginButtonText);
            
            @SuppressWarnings("unused")
			String loginButtonTextShadowColor =
                CoreData.get("login" + gesture + "ButtonTextShadowColor",
                        "#1188AA");

            String offset = CoreData.get("login" + gesture
                    + "ButtonTextShadowOffset", "-1,-1");
            String radius = CoreData.get("login" + gesture
                    + "ButtonTextShadowRadius", "1.0");
            // Example: the default offset "-1,-1" gives position 2, so "-1" and "-1" are parsed; a
            // value with no comma gives -1, substring throws IndexOutOfBoundsException and the
            // image step below is skipped.
            int position = offset.indexOf(',');

            try {
                // These values are only parsed as a check; a NumberFormatException also skips the
                // image step.
                Float.parseFloat(radius);
                Float.parseFloat(offset.substring(0, position));
                Float.parseFloat(offset.substring(position + 1));

                // Without a configured image the layout's own button background stays.
                if (loginButtonImage != null) {
                    int loginButtonImageId;
                    if (loginButtonImage.startsWith("@drawable/")) {
                        loginButtonImageId = RR.drawable(
                                loginButtonImage.substring("@drawable/".length()));
                    } else if (loginButtonImage.startsWith("R.drawable.")) {
                        loginButtonImageId = RR.drawable(
                                loginButtonImage.substring("R.drawable.".length()));
                    } else {
                        loginButtonImageId = RR.drawable(loginButtonImage);
                    }
                    if (loginButtonImageId != 0) {
                        loginButton.setBackgroundResource(loginButtonImageId);
                    } else {
                        String loginButtonImageError = "Can't find the image "
                                + "resource for login" + gesture + "ButtonImage";
                        GLog.e(TAG,
                                loginButtonImageError);
                        // An image name that resolves to no drawable ends the activity after
                        // logging.
                        this.finish();
                    }
                }
            } catch (final NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (final IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (final IndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                // The listener is attached even when the image step failed; the catch covers a
                // layout without this button.
                loginButton.setOnClickListener(clickListener);
            } catch (NullPointerException npe) {
            }
        }
        return (loginButton);
    }
    
    /**
     * Update buttons for TYPE2 request
     */
    private void postProcType2(){
        // Stored so setButtonsClickable and onWindowFocusChanged can toggle them during requests
        // and focus changes.
        mGuestButton = updateLoginButton(R.id.webviewAppGuestLoginButton,
                "Guest",mOnClickListenerGuest);
        mNormalButton = updateLoginButton(R.id.webviewAppNormalLoginButton,
                "Normal",mOnClickListenerNormal);
    }

    /**
     * Update buttons for TYPE5 request
     */
    private void postProcType5(){
        mGuestButton = updateLoginButton(R.id.webviewAppGuestLoginButton,
                "Guest",mOnClickListenerGuest);
        mNormalButton = updateLoginButton(R.id.webviewAppNormalLoginButton,
                "Normal",mOnClickListenerNormal);
        mMigrationButton = updateLoginButton(
                R.id.webviewAppMigrationConfirmButton,
                "Migration",mOnClickListenerMigration);
    }
    
    /**
     * Update buttons and assign OnTouch for TYPE3 request
     */
    private void postProcType3(){
        // Buttons are hidden so the whole tap area is the only login trigger; a layout lacking
        // them is tolerated.
        try {
            findViewById(R.id.webviewAppGuestLoginButton).setVisibility(
                    View.GONE);
            findViewById(R.id.webviewAppNormalLoginButton).setVisibility(
                    View.GONE);
        } catch (NullPointerException e) {
        }
        mTapArea = findViewById(R.id.tapArea);
        // A touch anywhere on the tap area starts authorization with the grade read from
        // configuration.
        mTapArea.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Hide buttons, authorize in the background and become ready to login
     * on a tap or after five seconds
     */
    private void postProcType4(){
        try {
            findViewById(R.id.webviewAppGuestLoginButton).setVisibility(
                    View.GONE);
            findViewById(R.id.webviewAppNormalLoginButton).setVisibility(
                    View.GONE);
        } catch (NullPointerException e) {
        }
        mTapArea = findViewById(R.id.tapArea);
        // Background LITE authorization starts before the user interacts; its outcome is
        // reconciled by readyToLogin.
        callAuthorizeAsync();
        mTapArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                readyToLogin();
                return true;
            }
        });
        // The timer calls readyToLogin after 5000 ms whether or not a tap already did.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readyToLogin();
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On returning to the activity with an access token present, authorization is repeated
        // with the last requested grade; this also runs on the first resume after onCreate.
        if (Authorizer.hasOAuthAccessToken()) {
            callAuthorize(mLoginGrade);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // the indicator is only stopped when there is a button or tap area
        boolean stopIndicator = false;
        if (mNormalButton != null || mGuestButton != null ||
                mMigrationButton != null) {
            // Losing focus, for example when a dialog appears, disables the buttons; regaining it
            // enables them again.
            setButtonsClickable(hasFocus);
            stopIndicator = hasFocus;
        }
        if (mTapArea != null) {
            // The tap listener is reattached on every focus change, gain or loss.
            mTapArea.setOnTouchListener(mOnTouchListener);
            stopIndicator = hasFocus;
        }

        if (stopIndicator) {
            stopLoadingIndicator();
        }
    }
}
