package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.regex.Pattern;

import net.talveren.asdk.R;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.Url;

/**
 * What the web-app container tells about itself and where the game's pages are: the version and
 * name sent in cookies and headers, the game's first page, and its inline-frame form.
 */
public class WebViewAppInfo {
    private static final String NAME = "WebViewApp";
    private static final String EXCLUDE_URL_PATTERN_KEY = "excludeUrlPattern";

    private WebViewAppInfo() {}

    public static boolean checkHttpScheme(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String getVersion(Context context) {
        return context.getString(R.string.webviewappsdk_version);
    }

    public static String getName() {
        return NAME;
    }

    /**
     * The game's first page on the platform, on the host the container's cookies are set for.
     */
    public static String getGreePfUrl() {
        return Url.getPfUrl() + "app/" + Core.getAppId() + "/";
    }

    /**
     * The platform page that shows the given page of the game inside its frame.
     */
    public static String getIframeUrl(String url) {
        // Uri.encode escapes ':' and '/' as well, so the whole URL travels as a single query
        // value.
        return getGreePfUrl() + "?url=" + Uri.encode(url);
    }

    /**
     * The X-GREE-User-Agent header: container name and version, application id and OS release.
     */
    public static String getWebViewAdditionalHeader(Context context) {
        return NAME + "/" + getVersion(context) + " (" + Core.getAppId() + "; Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * The settings key of the pattern of URLs that the automatic login leaves alone.
     */
    public static String getExcludeUrlPatternKey() {
        return EXCLUDE_URL_PATTERN_KEY;
    }

    /** Nothing in this build reads the pattern: WebViewAppWebView.setUp's call is kept. */
    public static void setExcludeUrlPattern(Pattern pattern) {
    }
}
