/*
 * Drives the app end to end inside one JUnit test: it starts the local platform server and
 * launches the main activity. If that activity asked for a result-returning screen, the test opens
 * it, taps guest login, waits for it to finish and feeds its result back. It then fetches the page
 * the WebView was last told to load, tells the main screen it loaded, taps the platform menu and
 * opens whatever activity that starts. Each capture goes through screen, whose static counter
 * numbers the PNGs in capture order.
 */
package jp.co.norvitra.millionliveapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stub.platform.PlatformServer;

/**
 * The start (README): starts the platform stand-in and runs the app under Robolectric, playing the
 * browser's part for the pages the app loads. Prints the screens and URLs, and writes a PNG of each
 * screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Static and never reset here, so a second run in the same JVM continues the numbering instead
     * of restarting at 1.
     */
    static int screens = 0;

    public static void main(String[] args) throws Exception {
        // Lets the test run from a plain main method; the exit code is 0 only when every test
        // passed, after each failure's message and trace are printed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PlatformServer.start();
        Context app = RuntimeEnvironment.getApplication();
        SignedIn.onWifi();
        System.out.println("application: " + app.getClass().getName());
        // setup drives the activity through create, start and resume, using the intent from
        // launcher() as its starting intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainScreenTest.launcher()).setup().get();
        screen(main);

        // Null when main started no activity for a result, in which case the whole login sequence
        // is skipped.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        if (login != null) {
            // The class is taken from the intent's component, and asSubclass throws if the named
            // class is not an Activity.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(login.intent.getComponent().getClassName()).asSubclass(Activity.class), login.intent)
                    .setup().get();
            screen(screen);
            System.out.println("tap: guest login");
            screen.findViewById(RR.id("webviewapp_native_login_btn")).performClick();
            // Blocks until the login screen is finishing, so the result code read next is final.
            SignedIn.await(screen::isFinishing);
            System.out.println("login result: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "OK" : "cancelled"));
            // Delivers the login screen's code and data back to main as onActivityResult would,
            // matched by the same intent that started it.
            shadowOf(main).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        browse(MainActivity.webView);
        screen(main);

        System.out.println("tap: platform menu");
        main.findViewById(RR.id("top_btn_PlatformMenu")).performClick();
        Intent dashboard = shadowOf(main).getNextStartedActivity();
        if (dashboard != null) {
            System.out.println("URL loaded: " + dashboard.getStringExtra("url"));
            screen(Robolectric.buildActivity(
                    Class.forName(dashboard.getComponent().getClassName()).asSubclass(Activity.class), dashboard)
                    .setup().get());
        }
    }

    /** The browser's part for the page the WebView was last told to load. */
    static void browse(WebView webView) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        System.out.println("URL loaded: " + url);
        // The shadow WebView only records the URL, so the page is fetched here with the cookies
        // the app stored for it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        int status = connection.getResponseCode();
        // For status 400 and above getInputStream throws, so the body is read from the error
        // stream instead.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = new String(in.readAllBytes(), "UTF-8");
        System.out.println("page: HTTP " + status + " " + body);
        MainScreenTest.pageLoaded(url);
    }

    /** Prints the screen and writes its PNG. */
    static void screen(Activity activity) throws Exception {
        // Runs pending main-looper tasks first so the drawing reflects them.
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(android.R.id.content);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Nothing has sized the content view to a window, so it is measured and laid out at the
        // full display size; a 320x470 display gives a 320x470 bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The counter is incremented before use, so the first file is 1-MainActivity.png.
        File file = new File("target/screens/" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
