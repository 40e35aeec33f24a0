/*
 * Drives MainActivity under Robolectric against PlatformServer, started before each test. Most
 * tests go through start, which launches the activity, taps the guest button on the login screen,
 * returns its result and plays the first page's load callbacks. The static helpers then act as
 * browser and page: web reads the shadow of MainActivity's static web view, pageLoaded replays
 * client callbacks, callFromPage, nativeCall and command invoke the page's JavaScript bridges from
 * another thread, and awaitScript polls the last loaded URL for a javascript callback. players
 * captures MediaPlayers, deposit walks the purchase screen, and PostingWebView records what
 * postUrl would send.
 */
package jp.co.norvitra.millionliveapk;

import static net.talveren.asdk.core.notifications.SignedIn.await;
import static net.talveren.asdk.core.notifications.SignedIn.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.PurchaseDialog;
import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.notifications.ui.NotificationAdapterBase;
import net.talveren.asdk.core.notifications.ui.NotificationFragment;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;
import net.talveren.asdk.core.webviewapp.WebViewAppLoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import stub.platform.PaymentEndpoints;
import stub.platform.NotificationEndpoints;
import stub.platform.PlatformServer;

/** The main screen's jobs, through MainActivity as the program starts it, with the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by start and used by tests that drive the lifecycle: pause, resume, destroy.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        PlatformServer.start();
        SignedIn.onWifi();
    }

    @After
    public void tearDown() throws InterruptedException {
        // @After runs after every test, passing or failing.
        SignedIn.settle();
    }

    static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent a launcher would send for this package, so MainActivity starts as from the
        // home screen.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches MainActivity and, on its login screen, taps the guest button; then the first page loads. */
    void start(Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and visible, so by the next line
        // MainActivity has already asked for the login screen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // Robolectric does not run started activities itself; the login screen is built from the
        // recorded intent and its result handed back by hand.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(WebViewAppLoginActivity.class, login.intent).setup().get();
        screen.findViewById(RR.id("webviewapp_native_login_btn")).performClick();
        // Polls until the screen finishes, since finishing need not happen inside performClick.
        await(screen::isFinishing);
        // Delivers the login screen's result code and data to MainActivity's onActivityResult,
        // which makes it load the first page.
        shadowOf(main).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The shadow only records loadUrl; pageLoaded plays the callbacks a browser would send for
        // that URL.
        pageLoaded(web().getLastLoadedUrl());
    }

    static ShadowWebView web() {
        // MainActivity keeps its web view in a static field, so each call reads the current one.
        return shadowOf(MainActivity.webView);
    }

    /** The browser's part: the page started, loaded fully, finished. */
    static void pageLoaded(String url) {
        WebView view = MainActivity.webView;
        // Order as a browser reports it: started, progress at 100, then finished.
        web().getWebViewClient().onPageStarted(view, url, null);
        web().getWebChromeClient().onProgressChanged(view, 100);
        web().getWebViewClient().onPageFinished(view, url);
        // Runs main-looper tasks posted with delays of up to 600 ms, such as work queued by
        // onPageFinished.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    static void idle(long millis) throws InterruptedException {
        // A real sleep lets background threads do their work, then the main looper runs what they
        // posted.
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the page to be given a script that starts with prefix, and returns it. */
    static String awaitScript(String prefix) throws InterruptedException {
        // Commands answer by loading a javascript: URL, so the last loaded URL is polled until the
        // expected callback appears.
        await(() -> web().getLastLoadedUrl().startsWith(prefix));
        return web().getLastLoadedUrl();
    }

    /** The page's JavaScript calls an object the app put into it, as the browser does: off the UI thread. */
    static Object callFromPage(Object bridge, String method, String... args) throws Exception {
        // One-element array so the lambda can hand back either the return value or the caught
        // exception.
        Object[] result = new Object[1];
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge method used here takes only strings, so the signature is args.length String
        // parameters.
        Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        // From API 17, only methods annotated @JavascriptInterface are reachable from page
        // JavaScript, so an unannotated method would fail the test here.
        assertNotNull("the page sees only @JavascriptInterface methods", m.getAnnotation(JavascriptInterface.class));
        // Lets reflection call public methods on bridge classes that are not themselves public.
        m.setAccessible(true);
        // Runs the call on a fresh thread, as a browser's JavaScript thread would, and join makes
        // it synchronous for the test while the app still sees a non-UI caller.
        Thread t = new Thread(() -> {
            try {
                result[0] = m.invoke(bridge, (Object[]) args);
            } catch (Exception e) {
                // Returned, not thrown; reflection wraps the app's own exception in
                // InvocationTargetException.
                result[0] = e;
            }
        });
        t.start();
        t.join();
        return result[0];
    }

    /** As on Android, URLConnection.getContent() gives the body's stream, whatever its type (the JDK makes AWT images). */
    static void contentAsStream() {
        try {
            // URLConnection accepts only one content handler factory per JVM and throws Error on a
            // second set, hence the catch.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    // Every content type maps to the raw input stream.
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    static Object nativeCall(String json) throws Exception {
        // Call takes one JSON string naming func and its args, and returns a string or null.
        return callFromPage(web().getJavascriptInterface("NativeInterface"), "Call", json);
    }

    static void command(String command, String params) throws Exception {
        // sendCommand takes the command name and its JSON parameters as two strings.
        callFromPage(web().getJavascriptInterface(CommandInterface.JS_NAME), "sendCommand", command, params);
    }

    @Test
    public void loggedOutShowsTheLoginScreen() {
        // Without start nothing logs in, so the launch must leave MainActivity asking for the
        // login screen.
        main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebViewAppLoginActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void guestLoginLoadsTheFirstPageWithItsCookies() throws Exception {
        start(launcher());
        String url = web().getLastLoadedUrl();
        assertEquals(WebViewAppInfo.getGreePfUrl(), url);
        // Requests the first page with the web view's cookies for that URL, so a 200 shows the
        // login left usable cookies.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(200, page.getResponseCode());
        // isShown is true only when the view and each ancestor are visible and attached.
        assertTrue(main.topBar.isShown() && MainActivity.webView.isShown() && main.bottomBar.isShown());
    }

    @Test
    public void topBarGoesBackReloadsAndOpensTheDashboard() throws Exception {
        start(launcher());
        View back = main.findViewById(RR.id("top_btn_back"));
        // Back starts disabled and is re-evaluated on a page load, which is why pageLoaded runs
        // again after setCanGoBack.
        assertFalse(back.isEnabled());
        web().setCanGoBack(true);
        pageLoaded(web().getLastLoadedUrl());
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, web().getGoBackInvocations());

        main.findViewById(RR.id("top_btn_reload")).performClick();
        // Reload is asked of the page's own script, not of WebView.reload.
        assertTrue(web().getLastLoadedUrl().contains("GREE.container({method:'reload'})"));

        main.findViewById(RR.id("top_btn_PlatformMenu")).performClick();
        Intent dashboard = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The dashboard URL ends in the application id used throughout these tests.
        assertEquals("http://games-sb.talveren.net/dashboard/menu/58737", dashboard.getStringExtra(DashboardActivity.EXTRA_URL));
    }

    @Test
    public void nativeInterfaceCallsFromThePage() throws Exception {
        start(launcher());
        // registPlayerParam stores its args and returns null; getRegistedPlayerParam gives them
        // back as the same JSON text, key order kept.
        assertNull(nativeCall("{\"func\":\"registPlayerParam\",\"args\":{\"stamina\":5,\"maxst\":10,\"bp\":3}}"));
        assertEquals("{\"stamina\":5,\"maxst\":10,\"bp\":3}", nativeCall("{\"func\":\"getRegistedPlayerParam\"}"));
        assertEquals("true", nativeCall("{\"func\":\"setHWAccelerator\",\"args\":{\"isenable\":true}}"));
        assertEquals("true", nativeCall("{\"func\":\"isEnableHWAccelerator\"}"));
        JSONObject info = new JSONObject((String) nativeCall("{\"func\":\"getSystemInfo\",\"args\":[\"osversion\",\"model\",\"carrier\"]}"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osversion"));
        assertEquals(Build.MODEL, info.getString("model"));
        // isNull is true for an absent key as well as a JSON null.
        assertTrue(info.isNull("carrier"));
        assertEquals("true", nativeCall("{\"func\":\"isEnable\"}"));
        ShadowLog.clear();
        // sendFOXEvent returns null; its effect is checked in the AdTracking log, where price is
        // printed as a float.
        assertNull(nativeCall("{\"func\":\"sendFOXEvent\",\"args\":{\"eventName\":\"gasha\",\"itemName\":\"top\",\"price\":300,\"quantity\":2}}"));
        assertTrue(ShadowLog.getLogsForTag("AdTracking").get(0).msg.startsWith("sendEvent gasha null null null top 300.0 2"));
        // An unknown func and unparsable JSON both come back null rather than throwing.
        assertNull(nativeCall("{\"func\":\"noSuchFunc\"}"));
        assertNull(nativeCall("{not json"));
    }

    @Test
    public void initNavimenuShowsScaledButtonsThatLoadAndSound() throws Exception {
        // Must run before start, since the shop button's image is fetched through
        // URLConnection.getContent.
        contentAsStream();
        start(launcher());
        String image = "http://sb.talveren.net/core/image/200x100/ff0000.png";
        nativeCall("{\"func\":\"initNavimenu\",\"args\":[{\"index\":0,\"url\":\"http://sb.talveren.net/app/58737/event\",\"img\":\"topmenu_event\",\"se\":\"se_decide\"},"
                + "{\"index\":1,\"url\":\"http://sb.talveren.net/app/58737/shop\",\"img\":\"" + image + "\"}]}");
        // The string entry is skipped; index 5 hides menu_button_05 though no entry set it up.
        nativeCall("{\"func\":\"hideNavimenuButton\",\"args\":[\"not an entry\",{\"index\":5}]}");
        NaviButton event = (NaviButton) main.findViewById(RR.id("menu_button_00"));
        NaviButton shop = (NaviButton) main.findViewById(RR.id("menu_button_01"));
        // The remote image loads in the background; its button's width is final once it reaches
        // 100.
        await(() -> shop.getLayoutParams().width == 100);
        int height = main.getBottomBar().getNaviBarHeight();
        // Worked example: with a 50 px bar, the bundled image is 50 * 52 / 40 = 65 px wide, and
        // the 200x100 remote one keeps its 2:1 ratio at 100 px.
        assertEquals(height * 52 / 40, event.getLayoutParams().width);
        assertEquals(height * 2, shop.getLayoutParams().width);
        assertEquals(View.GONE, main.findViewById(RR.id("menu_button_05")).getVisibility());

        long now = SystemClock.uptimeMillis();
        // A touch-down, not a click, plays the entry's se through the page's sound script.
        event.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("javascript:imas.Webview.sound.se('se_decide');", web().getLastLoadedUrl());
        shop.performClick();
        // A click loads the entry's url directly, not wrapped in the iframe page.
        assertEquals("http://sb.talveren.net/app/58737/shop", web().getLastLoadedUrl());
    }

    @Test
    public void pageStartHidesAndFinishShowsTheWebView() throws Exception {
        start(launcher());
        WebView view = MainActivity.webView;
        web().getWebViewClient().onPageStarted(view, "http://sb.talveren.net/app/58737/next", null);
        // While a page loads, the web view is hidden and the loading bar shown.
        assertEquals(View.GONE, view.getVisibility());
        View loading = main.findViewById(RR.id("progressbar_loading"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        web().getWebChromeClient().onProgressChanged(view, 100);
        web().getWebViewClient().onPageFinished(view, "http://sb.talveren.net/app/58737/next");
        // Lets the delayed show posted after the finish run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, loading.getVisibility());

        web().getWebViewClient().onPageStarted(view, "http://sb.talveren.net/app/58737/gone", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; after an error the web view is visible again with
        // no finish call.
        web().getWebViewClient().onReceivedError(view, -2, "host lookup", "http://sb.talveren.net/app/58737/gone");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void pullingPastTheSetDistanceReloads() throws Exception {
        start(launcher());
        View swipe = main.findViewById(RR.id("swipelayout"));
        // The trigger distance is 130 dp in pixels; one pull stops 5 px short of it, the other
        // goes 5 px past.
        int distance = (int) (main.getResources().getDisplayMetrics().density * 130);
        pull(swipe, distance - 5);
        // After the short pull the last load is still the first page's http URL, so nothing
        // reloaded.
        assertTrue(web().getLastLoadedUrl().startsWith("http://"));
        pull(swipe, distance + 5);
        assertTrue(web().getLastLoadedUrl().contains("location.reload()"));
    }

    static void pull(View view, int dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Down, a move to half the distance, a move to the full distance, then up, so the layout
        // sees a drag in steps.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 10 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void outsideLinksOpenViewIntents() throws Exception {
        start(launcher());
        WebView view = MainActivity.webView;
        // true means the web view does not load the link itself; the app opens it in another
        // activity.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, "http://line.me/R/msg/text/hello"));
        assertEquals(Uri.parse("http://line.me/R/msg/text/hello"), shadowOf(main).getNextStartedActivity().getData());
        web().getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=jp.example");
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        web().getWebViewClient().shouldOverrideUrlLoading(view, "http://movie/http://sb.talveren.net/op.mp4");
        Intent movie = shadowOf(main).getNextStartedActivity();
        assertEquals("video/*", movie.getType());
        assertEquals(Uri.parse("http://sb.talveren.net/op.mp4"), movie.getData());
        // Platform pages are taken over too, and loaded again wrapped in the iframe page.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, "http://sb.talveren.net/app/58737/next"));
        assertEquals(WebViewAppInfo.getIframeUrl("http://sb.talveren.net/app/58737/next"), web().getLastLoadedUrl());
    }

    @Test
    public void controlSoundPlaysBgmAndSeAndTellsThePage() throws Exception {
        // Every sound reports 500 ms of length and no preparation delay, so players prepare and
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        start(launcher());
        command("control_sound", "{\"type\":\"BGM\",\"name\":\"mainbgm_rmx\",\"volume\":\"0.5\",\"loop\":\"2\",\"callback\":\"bgm\"}");
        assertTrue(awaitScript("javascript:bgm(").contains("\"result\":\"success\""));
        command("control_sound", "{\"type\":\"SE\",\"name\":\"se_decide\",\"callback\":\"se\"}");
        assertTrue(awaitScript("javascript:se(").contains("\"result\":\"success\""));
        command("control_sound", "{\"type\":\"SE\",\"name\":\"no_such_sound\",\"callback\":\"missing\"}");
        // A name with no matching sound fails with "file not found" in the callback.
        assertTrue(awaitScript("javascript:missing(").contains("file not found"));
        // A BGM request with duration instead of volume and loop also succeeds.
        command("control_sound", "{\"type\":\"BGM\",\"name\":\"se_decide\",\"duration\":\"0.3\",\"callback\":\"fade\"}");
        assertTrue(awaitScript("javascript:fade(").contains("\"result\":\"success\""));
        // A volume of 2 is refused with "invalid parameter", while 0.5 above was accepted.
        command("control_sound", "{\"type\":\"BGM\",\"name\":\"mainbgm_rmx\",\"volume\":\"2\",\"callback\":\"loud\"}");
        assertTrue(awaitScript("javascript:loud(").contains("invalid parameter"));
    }

    /** Each MediaPlayer the app creates from now on, with a long sound so that only a stop ends it. */
    static List<ShadowMediaPlayer> players() {
        // Copy-on-write because players may be created on the app's sound threads while the test
        // reads the list.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // 60 s is longer than any of these tests runs, so only a stop ends a sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    @Test
    public void pausingTheBgmStopsItAndTellsThePage() throws Exception {
        List<ShadowMediaPlayer> players = players();
        start(launcher());
        command("control_sound", "{\"type\":\"BGM\",\"method\":\"start\",\"name\":\"mainbgm_rmx\",\"callback\":\"bgm\"}");
        awaitScript("javascript:bgm(");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        command("control_sound", "{\"type\":\"BGM\",\"method\":\"pause\",\"callback\":\"paused\"}");
        assertTrue(awaitScript("javascript:paused(").contains("\"result\":\"success\""));
        // END is the state after release, so pausing the BGM releases its player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void stopAllStopsEverySoundEffect() throws Exception {
        List<ShadowMediaPlayer> players = players();
        start(launcher());
        command("control_sound", "{\"type\":\"SE\",\"method\":\"start\",\"name\":\"se_decide\",\"callback\":\"first\"}");
        awaitScript("javascript:first(");
        command("control_sound", "{\"type\":\"SE\",\"method\":\"start\",\"name\":\"se_decide\",\"callback\":\"second\"}");
        awaitScript("javascript:second(");
        // Each SE start makes its own player, so two starts give two.
        assertEquals(2, players.size());
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        command("control_sound", "{\"type\":\"SE\",\"method\":\"stopAll\",\"callback\":\"stopped\"}");
        assertTrue(awaitScript("javascript:stopped(").contains("\"result\":\"success\""));
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void closingTheScreenReleasesItsSoundsAndEndsTheirThreads() throws Exception {
        List<ShadowMediaPlayer> players = players();
        // Threads alive before launch are noted, so only threads started afterwards are counted
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start(launcher());
        command("control_sound", "{\"type\":\"BGM\",\"name\":\"mainbgm_rmx\",\"callback\":\"bgm\"}");
        awaitScript("javascript:bgm(");
        command("control_sound", "{\"type\":\"SE\",\"name\":\"se_decide\",\"callback\":\"se\"}");
        awaitScript("javascript:se(");
        List<Thread> loopers = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A new thread counts when its stack shows Looper.loop, i.e. a looper thread the app
            // started.
            if (!before.contains(thread) && Arrays.toString(stack).contains("android.os.Looper.loop(")) {
                loopers.add(thread);
            }
        });
        // The BGM and SE commands together leave two looper threads running.
        assertEquals(2, loopers.size());
        controller.pause().stop().destroy();
        // Destroying the activity must release every player and end those threads; await allows
        // them to end after destroy returns.
        await(() -> players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END) && loopers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void theWebViewSeesTheWindowLoseFocus() throws Exception {
        start(launcher());
        MainActivity.webView.setPressed(true);
        MainActivity.webView.dispatchWindowFocusChanged(false);
        // Losing window focus clears the web view's pressed state.
        assertFalse(MainActivity.webView.isPressed());
    }

    @Test
    public void logoutCommandShowsTheLoginScreenAgain() throws Exception {
        start(launcher());
        command("logout", "{}");
        // Gives the logout time to run before the started activities are read.
        idle(50);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebViewAppLoginActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void needUpgradeAsksAndOpensTheMarket() throws Exception {
        start(launcher());
        command("need_upgrade", "{}");
        // Waits for the upgrade prompt; its positive button opens a market details link for the
        // app package.
        AlertDialog alert = awaitDialog(AlertDialog.class);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=net.talveren.android.pf.greeapp58737a"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void requestCloseSetsTheResultAndCloses() throws Exception {
        start(launcher());
        // requestClose on the GreePlatformSDK bridge ends the activity with RESULT_OK.
        callFromPage(web().getJavascriptInterface("GreePlatformSDK"), "requestClose", "{\"callback\":\"http://sb.talveren.net/app/58737/back\"}");
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void deepLinkLoadsTheUrlItCarries() throws Exception {
        // The app's own scheme with the application id; greeArgs carries as JSON the URL to open.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("greeapp58737://start"));
        link.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        link.putExtra("greeArgs", "{\"url\":\"http://sb.talveren.net/app/58737/event\"}");
        start(link);
        assertEquals(WebViewAppInfo.getIframeUrl("http://sb.talveren.net/app/58737/event"), web().getLastLoadedUrl());
    }

    @Test
    public void resumeAfterTheCacheWasClearedRestarts() throws Exception {
        start(launcher());
        controller.pause();
        // Deleting save.dat from the cache while paused makes resume restart MainActivity instead
        // of continuing.
        new File(main.getCacheDir(), "save.dat").delete();
        controller.resume();
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeKeysStepTheMusicVolume() throws Exception {
        start(launcher());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Worked example: from 3, one step up gives 4 and two steps down give 2; onKeyDown returns
        // true because the key is handled.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void userAgentIsSetAtFirstFocus() throws Exception {
        start(launcher());
        String before = MainActivity.webView.getSettings().getUserAgentString();
        main.onWindowFocusChanged(true);
        String agent = MainActivity.webView.getSettings().getUserAgentString();
        // Before the first focus the agent does not yet carry the app's prefix.
        assertTrue(before == null || !before.startsWith("WebView_"));
        // "WebView_" is 8 characters, so substring(8, first ';') reads back the part after the
        // prefix, and the rest of the format is checked exactly: OS release, model, then the
        // Android release again.
        assertEquals("WebView_" + agent.substring(8, agent.indexOf(';')) + ";android_" + Build.VERSION.RELEASE + ";m_" + Build.MODEL
                + ";Android " + Build.VERSION.RELEASE + ";", agent);
    }

    /** The page's deposit: the purchase screen opens, its product is tapped, the screen closes and the page is called back. */
    void deposit(String callback) throws Exception {
        // Opens PurchaseActivity for a result, with app_id taken from applicationId.
        command("show_deposit_product_dialog", "{\"applicationId\":\"58737\",\"callback\":\"" + callback + "\"}");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("58737", opened.intent.getStringExtra("app_id"));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, opened.intent).setup().get();
        PurchaseDialog dialog = awaitDialog(PurchaseDialog.class);
        // The product buttons sit two levels below the dialog's content root.
        ViewGroup products = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Products arrive from PaymentEndpoints in the background, so the test waits for the first
        // button.
        await(() -> products.getChildAt(0) instanceof Button);
        products.getChildAt(0).performClick();
        // Waits until the purchase flow shows no progress dialog, i.e. it has finished handling
        // the tap.
        await(() -> !purchase.isShowingProgressDialog());
        // Dismissing the product dialog is what finishes PurchaseActivity.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(purchase.isFinishing());
        // Hands the purchase's result to MainActivity; the page's callback is then loaded with an
        // empty object.
        shadowOf(main).receiveResult(opened.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        assertEquals("javascript:" + callback + "({});", awaitScript("javascript:" + callback + "("));
    }

    @Test
    public void eachDepositCallsThePageBackAndAPaidOneReloadsTheGame() throws Exception {
        // Products and store purchases both start empty, so the first deposit buys nothing.
        PaymentEndpoints.clear();
        PaymentEndpoints.putProduct("coin100", "100 coins", 120, 100);
        IabHelper.clear();
        start(launcher());
        deposit("unpaid");
        // An unpaid deposit calls the page back but does not reload the game.
        assertEquals(0, web().getReloadInvocations());
        // After setPurchase the tap completes a signed purchase of coin100, so this deposit
        // reloads the web view once.
        IabHelper.setPurchase("GPA.2001", "coin100", "signed");
        deposit("paid");
        assertEquals(1, web().getReloadInvocations());
        // Without a callback the command still opens the purchase screen.
        command("show_deposit_product_dialog", "{\"applicationId\":\"58737\"}");
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void confirmOrderSendingAsksAndTellsThePage() throws Exception {
        start(launcher());
        command("confirm_deposit_order_sending", "{\"applicationId\":\"58737\",\"callback\":\"none\"}");
        // With no uncompleted order, Deposit answers onCancel at once, which reaches the page as
        // isOK false.
        assertTrue(awaitScript("javascript:none(").contains("\"isOK\":false"));

        PurchaseDatabase db = new PurchaseDatabase(main);
        // An order in the sending state with a stored receipt counts as uncompleted, so the next
        // command asks whether to resend it.
        db.insertOrder("order-1", "coin100", "100 coins", main.getString(RR.string("gree_order_state_sending")), 1L,
                db.insertJSON("{\"orderId\":\"order-1\"}", "sig"));
        db.close();
        command("confirm_deposit_order_sending", "{\"applicationId\":\"58737\",\"callback\":\"resend\"}");
        idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes starts the check of pending orders and reports the order's id to the page as
        // transactionId.
        String script = awaitScript("javascript:resend(");
        assertTrue(script, script.contains("\"isOK\":true") && script.contains("\"transactionId\":\"order-1\""));
    }

    @Test
    public void theDashboardsCloseHandsItsCallbackToTheGame() throws Exception {
        start(launcher());
        main.findViewById(RR.id("top_btn_PlatformMenu")).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, opened.intent).setup().get();
        // The dashboard page's web view, whose bridge the page would call.
        WebView page = dashboard.getDashboardContentFragment().getWebView();
        callFromPage(shadowOf(page).getJavascriptInterface("GreePlatformSDK"), "requestClose",
                "{\"callback\":\"http://sb.talveren.net/app/58737/after\"}");
        assertTrue(dashboard.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        // The callback URL passed to requestClose comes back through the dashboard's result and is
        // loaded inside the iframe page.
        assertEquals(WebViewAppInfo.getIframeUrl("http://sb.talveren.net/app/58737/after"), web().getLastLoadedUrl());
    }

    @Test
    public void theDashboardsListsShowTheNotificationsNewestFirstAndMarkThemRead() throws Exception {
        NotificationEndpoints.clear();
        String[] kinds = {"activity", "target", "friend", "activity"};
        JSONObject[] stored = new JSONObject[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // Each entry is unread and a minute later than the one before, so a higher index is
            // newer.
            stored[i] = new JSONObject().put("feed_key", "n" + i).put("message", kinds[i] + " " + i).put("unread", 1)
                    .put("date", "2026-11-02 13:0" + i + ":00");
            NotificationEndpoints.store(kinds[i], stored[i]);
        }
        start(launcher());
        main.findViewById(RR.id("top_btn_PlatformMenu")).performClick();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = dashboard.getDashboardContentFragment().getWebView();
        // The page's title becomes the text of the dashboard's bar.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Notifications");
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Notifications", ((TextView) bar.getChildAt(0)).getText().toString());

        int[] types = {NotificationFragment.NOTIFICATION_SNS, NotificationFragment.NOTIFICATION_APPS, NotificationFragment.NOTIFICATION_FRIENDS};
        // Commas frame each row so contains matches whole rows in order: the two activity entries
        // newest first, then one row each for target and friend.
        String[] lists = {",activity 3,activity 0,", ",target 1,", ",friend 2,"};
        for (int i = 0; i < types.length; i++) {
            dashboard.showNotification(types[i]);
            ShadowLooper.idleMainLooper();
            NotificationAdapterBase list = ((NotificationFragment) dashboard.getSupportFragmentManager().findFragmentByTag("notification")).getAdapter();
            String expected = lists[i];
            // Rows load in the background, so the list is polled until the expected rows appear.
            SignedIn.await(() -> {
                StringBuilder texts = new StringBuilder(",");
                for (int row = 0; row < list.getCount(); row++) {
                    texts.append(list.getItem(row).text).append(',');
                }
                return texts.toString().contains(expected);
            });
        }
        // Passes only once unread is 0 in every stored entry, i.e. the app marked all four read
        // through the server.
        SignedIn.await(() -> Arrays.stream(stored).allMatch(entry -> entry.optInt("unread") == 0));
    }

    /** The browser's side of WebView.postUrl, which Robolectric's WebView drops: it keeps what it was to send. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test reads what was posted without a handle on the shadow; each later post
         * overwrites them.
         */
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Records instead of loading, so no page callbacks follow from this call.
            PostingWebView.url = url;
            PostingWebView.data = data;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void withFirstPageUrlTheFirstPageIsPosted() throws Exception {
        // With firstPageURL set, the app posts PostdataGenerator's form there instead of loading
        // the first page by GET.
        CoreData.put("firstPageURL", "http://sb.talveren.net/app/58737/entry");
        try {
            start(launcher());
        } finally {
            // In finally, since CoreData is static and later tests in the same JVM must see the
            // setting empty again.
            CoreData.put("firstPageURL", "");
        }
        HttpURLConnection page = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(PostingWebView.url));
        page.setDoOutput(true);
        // Sends the recorded body as the POST with the web view's cookies for that URL.
        page.getOutputStream().write(PostingWebView.data);
        assertEquals(200, page.getResponseCode());
        String body = new String(page.getInputStream().readAllBytes(), "UTF-8");
        // app_id, md_name and md_version are the three fields setupParams appends.
        assertTrue(body, body.contains("form {app_id=58737, md_name=WebViewApp, md_version=2.0.0}"));
    }
}
