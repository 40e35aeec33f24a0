/*
 * Robolectric tests that drive the login activity through each login type against a local stub
 * platform server, checking that it finishes with an OK result and an authorized session, or stays
 * open after a refusal or cancel. The tests share helpers: `start` picks the type and runs the
 * activity up to resume, and `assertLoggedIn` waits for it to finish and checks the outcome.
 * Web-based flows open a popup WebView, whose page the test fetches itself with `browse`. The
 * redirect that page returns is passed back to the WebView's client by `follow`, as the WebView
 * would do.
 */
package net.talveren.asdk.core.webviewapp;

import static net.talveren.asdk.core.notifications.SignedIn.await;
import static net.talveren.asdk.core.notifications.SignedIn.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.R;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.platform.AuthEndpoints;
import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewAppLoginActivityTest {

    /**
     * Each test gets a running stub server and accepted sign-ins, and binds a new AuthorizerCore
     * so no authorizer bound by an earlier test is reused.
     */
    @Before
    public void setUp() {
        PlatformServer.start();
        AuthEndpoints.refuseSignIn = false;
        Injector.bind(IAuthorizer.class, new AuthorizerCore());
    }

    /**
     * The option is set before the activity is built, so its whole lifecycle up to resume sees the
     * chosen type, which decides the buttons the tests look up.
     */
    private static WebViewAppLoginActivity start(String loginType) {
        GreePlatform.setOption("loginType", loginType);
        return Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
    }

    /**
     * Waits until the activity finishes itself, then requires RESULT_OK and an authorized state.
     */
    private static void assertLoggedIn(WebViewAppLoginActivity activity) throws InterruptedException {
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Authorizer.isAuthorized());
    }

    /**
     * Logs in through the DEFAULT native button and returns the new user's id, giving later steps
     * an existing account to work with.
     */
    private static String loginLite() throws InterruptedException {
        WebViewAppLoginActivity activity = start("DEFAULT");
        activity.findViewById(R.id.webviewapp_native_login_btn).performClick();
        assertLoggedIn(activity);
        return Injector.getInstance(IAuthorizer.class).getOAuthUserId();
    }

    /** The browser's part: loads url (posting form when given) and returns where it redirects. */
    private static String browse(String url, String form) throws Exception {
        // Redirects are not followed, so a 3xx answer yields its Location header instead of the
        // target's content. Any other answer yields its body text.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            // Enabling output turns the request into a POST carrying the form as UTF-8 bytes.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String location = c.getHeaderField("Location");
        return location != null ? location : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The browser's part for a link to a scheme: hands it to the page's WebViewClient. */
    private static void follow(WebView webView, String location) {
        // The Location points at a link the HTTP client cannot load, so it goes to the page's
        // WebViewClient, the way the WebView would route a link it is asked to open.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
    }

    @Test
    public void defaultLoginButtonEntersLiteUser() throws Exception {
        String userId = loginLite();
        // Grade 1 is what the stub records for a user made by the native button.
        assertEquals(Integer.valueOf(1), AuthEndpoints.userGrade(userId));
    }

    @Test
    public void tokenSurvivesRestart() throws Exception {
        String userId = loginLite();
        String token = Authorizer.getOAuthAccessToken();
        // Rebinding drops the authorizer held in memory, so the next activity has only what
        // outlived it.
        Injector.bind(IAuthorizer.class, new AuthorizerCore());
        assertFalse(Authorizer.isAuthorized());
        // With no click, the new activity still finishes logged in with the same token and user.
        // The session is picked up, not issued again.
        assertLoggedIn(start("DEFAULT"));
        assertEquals(token, Authorizer.getOAuthAccessToken());
        assertEquals(userId, Injector.getInstance(IAuthorizer.class).getOAuthUserId());
    }

    @Test
    public void signInTextStartsNormalLogin() throws Exception {
        WebViewAppLoginActivity activity = start("DEFAULT");
        activity.findViewById(R.id.webviewapp_native_login_sign_in_txt).performClick();
        WebView webView = awaitDialog(WebViewPopupDialog.class).getWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        // Without DOTALL, `.*` does not cross a newline, so the action and the oauth_token input
        // must share a line. Group 1 is the action and group 2 is the token value.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"oauth_token\" value=\"([^\"]+)\"")
                .matcher(browse(page, null));
        assertTrue(form.find());
        follow(webView, browse(new URL(new URL(page), form.group(1)).toString(), "oauth_token=" + form.group(2)));
        assertLoggedIn(activity);
        // Grade 2 is what the stub records for a user who signed in through the normal login page.
        assertEquals(Integer.valueOf(2), AuthEndpoints.userGrade(Injector.getInstance(IAuthorizer.class).getOAuthUserId()));
    }

    @Test
    public void cancelledLoginPageLeavesTheScreenUsable() throws Exception {
        WebViewAppLoginActivity activity = start("DEFAULT");
        activity.findViewById(R.id.webviewapp_native_login_sign_in_txt).performClick();
        View loading = activity.findViewById(R.id.webviewAppLoginLoadingFrame);
        // The loading frame shows as soon as the sign-in text is tapped.
        assertEquals(View.VISIBLE, loading.getVisibility());
        awaitDialog(WebViewPopupDialog.class).cancel();
        // Idling runs the work the cancel posted to the main thread. Without it the frame would
        // still be visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(activity.isFinishing());
        assertFalse(Authorizer.hasOAuthAccessToken());
        // The screen must still log in after the cancel.
        activity.findViewById(R.id.webviewapp_native_login_btn).performClick();
        assertLoggedIn(activity);
    }

    @Test
    public void type2ButtonsLogIn() throws Exception {
        WebViewAppLoginActivity activity = start("TYPE2");
        // TYPE2 shows the normal login button as well as the guest one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webviewAppNormalLoginButton).getVisibility());
        activity.findViewById(R.id.webviewAppGuestLoginButton).performClick();
        assertLoggedIn(activity);
    }

    @Test
    public void type3TapAreaLogsIn() throws Exception {
        WebViewAppLoginActivity activity = start("TYPE3");
        assertEquals(View.GONE, activity.findViewById(R.id.webviewAppGuestLoginButton).getVisibility());
        // A touch down at (1,1), with down and event times 0, is enough for the tap area to log
        // in.
        activity.findViewById(R.id.tapArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertLoggedIn(activity);
    }

    @Test
    public void refusedSignInShowsErrorDialog() throws Exception {
        // Set before the activity starts, so the guest sign-in itself is refused.
        AuthEndpoints.refuseSignIn = true;
        WebViewAppLoginActivity activity = start("TYPE2");
        activity.findViewById(R.id.webviewAppGuestLoginButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AsyncErrorDialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(Authorizer.hasOAuthAccessToken());
        assertFalse(activity.isFinishing());
        // The activity neither finishes nor reports OK after the refusal.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** TYPE5's migration page, shown from its button, with the account entered: returns where the page sends the app. */
    private static String submitMigration(WebView webView, String account) throws Exception {
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String form = shadowOf(webView).getLastLoadedUrl();
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(browse(form, null));
        assertTrue(action.find());
        return browse(new URL(new URL(form), action.group(1)) + "&account=" + account, null);
    }

    @Test
    public void type5MigrationMovesAccountToThisDevice() throws Exception {
        String userId = loginLite();
        // Logging out leaves the device with no session, so only migration can bring the user
        // back.
        Injector.getInstance(IAuthorizer.class).logout();
        WebViewAppLoginActivity activity = start("TYPE5");
        activity.findViewById(R.id.webviewAppMigrationConfirmButton).performClick();
        WebView webView = awaitDialog(WebViewPopupDialog.class).getWebView();
        follow(webView, submitMigration(webView, userId));
        // After the migration redirect, the WebView goes on to a URL with oauth_token. Fetching
        // that URL and following its redirect completes the login.
        await(() -> shadowOf(webView).getLastLoadedUrl().contains("oauth_token"));
        follow(webView, browse(shadowOf(webView).getLastLoadedUrl(), null));
        assertLoggedIn(activity);
        // The account that was migrated is the one now signed in.
        assertEquals(userId, Injector.getInstance(IAuthorizer.class).getOAuthUserId());
    }

    @Test
    public void refusedMigrationTellsTheMigrationResultListener() throws Exception {
        String userId = loginLite();
        Injector.getInstance(IAuthorizer.class).logout();
        // A one-element array lets the lambda set a flag, since a captured local must be
        // effectively final.
        boolean[] failed = new boolean[1];
        Util.setMigrationResultListener(() -> failed[0] = true);
        WebViewAppLoginActivity activity = start("TYPE5");
        activity.findViewById(R.id.webviewAppMigrationConfirmButton).performClick();
        WebView webView = awaitDialog(WebViewPopupDialog.class).getWebView();
        String migrate = submitMigration(webView, userId);
        // Refusal is switched on only after the migration form was answered, so it hits the
        // sign-in that follows the migration, which must report failure to the listener.
        AuthEndpoints.refuseSignIn = true;
        follow(webView, migrate);
        await(() -> failed[0]);
        assertFalse(activity.isFinishing());
        assertFalse(Authorizer.hasOAuthAccessToken());
    }

    @Test
    public void threeLeggedRequestIsAnsweredForTheUser() throws Exception {
        String userId = loginLite();
        // The callbacks store into an array because they cannot assign a local. onFailure also
        // stores text, so the wait ends and the JSON parse then throws instead of hanging.
        String[] body = new String[1];
        // The request for the signed-in user's own record must come back with that user's id in
        // entry.id.
        new GreeRequest(Url.getApiEndpointWithAction("/people/@me/@self"), Constants.HTTP_METHOD.GET)
                .request(new StringConverter(), new ResponseHandler<String>(new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                        body[0] = response;
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String response) {
                        body[0] = "failure " + statusCode;
                    }
                }));
        await(() -> body[0] != null);
        assertEquals(userId, new JSONObject(body[0]).getJSONObject("entry").getString("id"));
    }
}
