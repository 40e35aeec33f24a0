/*
 * Builds its layout in code: a vertical LinearLayout with DashboardNavigationBar on top and a
 * FrameLayout below taking the remaining height. DashboardContentFragment goes into that frame
 * with the URL from the intent. The fragment's WebView is passed to addBridge, which feeds page
 * titles to the bar and exposes the close interface. On create it also asks NotificationCounts to
 * update and starts a NotificationDownloader whose onCached reloads a list on screen.
 * showNotification removes any list fragment tagged TAG_NOTIFICATION, then adds a new one in an
 * overlay laid over the content.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.notifications.ui.NotificationFragment;

/**
 * Shows a platform page (the dashboard) under its navigation bar. A page that calls
 * GreePlatformSDK.requestClose(json) closes it and hands the json back as a CloseMessage.
 */
public class DashboardActivity extends FragmentActivity implements NotificationDownloader.OnDBCached {
    /**
     * The intent extra key holding the page URL to load.
     */
    public static final String EXTRA_URL = "url";
    /** The request code the caller's onActivityResult knows the dashboard by. */
    public static final int REQUEST_CODE = 1;
    /**
     * The tag shared by the popup lookups in onCached, showNotification and dismissNotification.
     */
    static final String TAG_NOTIFICATION = "notification";

    private DashboardContentFragment mContent;
    private DashboardNavigationBar mBar;
    private RelativeLayout mNotificationArea;

    /** Opens the page; from an activity, whose onActivityResult then gets what the page hands back. */
    public static void show(Context context, String url) {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Only an Activity can receive a result, so only then is the request code used.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            // Starting an activity from a non-Activity context needs a new task, and no result
            // comes back in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mBar = new DashboardNavigationBar(this);
        root.addView(mBar);
        FrameLayout content = new FrameLayout(this);
        // The fragment transaction below needs the container to have an id.
        content.setId(View.generateViewId());
        // Height 0 with weight 1 makes the content fill all the height the bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // The notification buttons' lists ask for the unread counts, and for the notifications.
        Injector.getInstance(NotificationCounts.class).updateCounts();
        // This activity is passed as the OnDBCached listener, so onCached runs once the download
        // is stored.
        new NotificationDownloader(this, null, this).execute(null);

        mContent = DashboardContentFragment.newInstance(url);
        // Uses the container id generated above.
        getSupportFragmentManager().beginTransaction().add(content.getId(), mContent).commit();
    }

    void addBridge(WebView webView) {
        // Each received page title goes to the bar.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mBar.setTitle(title);
            }
        });
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void requestClose(String json) {
                // The json is wrapped in a CloseMessage under the extra "CloseMessage", which the
                // caller reads in onActivityResult with RESULT_OK.
                Intent data = new Intent();
                data.putExtra("CloseMessage", new CloseMessage(json));
                setResult(RESULT_OK, data);
                finish();
            }
        }, "GreePlatformSDK");
    }

    /** The notifications are stored: the list shown reloads them. */
    @Override
    public void onCached() {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(TAG_NOTIFICATION);
        // Only a resumed list reloads; a paused or absent one is skipped. The casts rely on
        // showNotification being what adds fragments under this tag.
        if (shown != null && shown.isResumed()) {
            ((NotificationFragment) shown).getAdapter().loadNotifications();
            ((NotificationFragment) shown).getAdapter().notifyDataSetChanged();
        }
    }

    public DashboardContentFragment getDashboardContentFragment() {
        return mContent;
    }

    public String getCurrentContentViewUrl() {
        // Null until onCreate has created the content fragment.
        return mContent == null ? null : mContent.getWebView().getUrl();
    }

    /**
     * Shows the notification list of a kind (1 games, 2 updates, 3 friends) over the content.
     */
    public void showNotification(int type) {
        dismissNotification();
        // The overlay is created once and reused. addContentView lays it over the root at full
        // size.
        if (mNotificationArea == null) {
            mNotificationArea = new RelativeLayout(this);
            mNotificationArea.setId(View.generateViewId());
            addContentView(mNotificationArea, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The new list goes into the overlay under TAG_NOTIFICATION so dismissNotification and
        // onCached can find it.
        getSupportFragmentManager().beginTransaction()
                .add(mNotificationArea.getId(), NotificationFragment.newInstance(type), TAG_NOTIFICATION).commit();
    }

    /**
     * Removes the notification popup shown over the content, if there is one.
     */
    public void dismissNotification() {
        Fragment notification = getSupportFragmentManager().findFragmentByTag(TAG_NOTIFICATION);
        if (notification != null) {
            // Only the fragment is removed; the empty overlay stays in place for the next list.
            getSupportFragmentManager().beginTransaction().remove(notification).commit();
        }
    }
}
