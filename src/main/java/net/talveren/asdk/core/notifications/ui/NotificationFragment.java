/*
 * Shows a popup list of one kind of notification (apps, SNS or friends). The kind is fixed by the
 * argument given to newInstance and read back in onCreate. onCreate also loads the window-size
 * resources. Then onActivityCreated and every configuration change recompute the navigation bar
 * height and call rebuildView. rebuildView sizes and places the popup, its arrow and its title,
 * and then initListView builds a fresh adapter, loads its rows and attaches it to the list. A tap
 * on the transparent area or on a notification dismisses the popup through DashboardActivity.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentFragment;
import net.talveren.asdk.core.dashboard.DashboardNavigationBar;
import net.talveren.asdk.core.notifications.NotificationCallback;

import org.json.JSONObject;

public class NotificationFragment extends Fragment implements NotificationCallback {
    private static final String KEY_NOTIFICATION_TYPE = "notification_type";

    private int mShortSide;
    private int mLongSide;
    private int mMargin;
    private int mStatusbarHeight;
    /**
     * Used as a pixel value in rebuildView, since it is never multiplied by density. It is
     * replaced in onActivityCreated before the first layout.
     */
    private int mNavbarHeight = 44;

    /**
     * Width in dp; rebuildView multiplies it by density before using it as a margin.
     */
    private static final int ICON_WIDTH = 44;

    private int mNotificationType;

    private NotificationAdapterBase mAdapter;

    /**
     * Type codes stored in the fragment arguments and also written by each adapter into its own
     * mNotificationType.
     */
    public static final int NOTIFICATION_APPS = 1;
    public static final int NOTIFICATION_SNS = 2;
    public static final int NOTIFICATION_FRIENDS = 3;

    /**
     * Each call creates a new adapter over a new list, so a rebuild after a configuration change
     * reloads all rows rather than reusing the old ones.
     */
    private void initListView() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        ListView list = (ListView) getView().findViewById(RR.id("gree_notification_list"));
        FragmentActivity activity = getActivity();
        DashboardContentFragment contentFragment;
        String currentPage = null;
        // Only a DashboardActivity host provides the content fragment and current page URL; under
        // any other host both stay null and are passed on as null.
        if (activity instanceof DashboardActivity) {
            contentFragment = ((DashboardActivity) activity).getDashboardContentFragment();
            currentPage = ((DashboardActivity) activity).getCurrentContentViewUrl();
        } else {
            contentFragment = null;
        }

        List<NotificationData> displayObjects = new ArrayList<NotificationData>();
        // The field is assigned only at the end of the method.
        NotificationAdapterBase adapter = null;
        // An unknown type would leave adapter null. rebuildView throws for unknown types before it
        // calls this method, so that path is not reached from there.
        switch (mNotificationType) {
        case NOTIFICATION_APPS:
            adapter = new NotificationAppsAdapter(getActivity(), metrics, displayObjects);
            break;
        case NOTIFICATION_SNS:
            adapter = new NotificationSNSAdapter(getActivity(), metrics, displayObjects);
            break;
        case NOTIFICATION_FRIENDS:
            adapter = new NotificationFriendsAdapter(getActivity(), metrics, displayObjects);
            break;
        default:
            break;
        }

        // Rows are loaded before the adapter is set on the list, so the list first draws with the
        // loaded contents.
        adapter.loadNotifications();
        adapter.addCallback(contentFragment);
        // This fragment is registered after the content fragment; its onNotificationClick
        // dismisses the popup.
        adapter.addCallback(this);

        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        adapter.setCurrentPageUrl(currentPage);
        mAdapter = adapter;
    }

    /**
     * The type goes into the arguments Bundle, which onCreate reads and which Android keeps when
     * it re-creates the fragment.
     */
    public static NotificationFragment newInstance(int type) {
        NotificationFragment instance = new NotificationFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_NOTIFICATION_TYPE, type);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Does nothing when the host is not a DashboardActivity.
     */
    protected void dismiss() {
        FragmentActivity activity = getActivity();
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).dismissNotification();
        }
    }

    public NotificationAdapterBase getAdapter() {
        return mAdapter;
    }

    public int getNotificationType() {
        return mNotificationType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        // The bar height must be known before rebuildView, which subtracts it from the popup
        // height and top margin.
        mNavbarHeight = DashboardNavigationBar.getNavigationBarHeight(getActivity(), config);
        rebuildView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mNavbarHeight = DashboardNavigationBar.getNavigationBarHeight(getActivity(), newConfig);
        rebuildView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resource = getResources();
        mLongSide = resource.getInteger(RR.integer("gree_notification_window_long_side"));
        mShortSide = resource.getInteger(RR.integer("gree_notification_window_short_side"));
        mMargin = resource.getInteger(RR.integer("gree_notification_window_margin"));
        mStatusbarHeight = resource.getInteger(RR.integer("gree_heuristic_statusbar_height"));

        // Requires arguments set by newInstance; without them getArguments() returns null and this
        // line throws.
        mNotificationType = getArguments().getInt(KEY_NOTIFICATION_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(RR.layout("gree_notification_popup"), container, false);
        view.findViewById(RR.id("gree_notification_transparent_area")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onNotificationClick(JSONObject data) {
        dismiss();
    }

    /**
     * Sizes the popup from the screen size in dp. When the screen's short side is below mLongSide,
     * the popup fills the screen minus margins. Otherwise it gets a fixed size in dp, with the
     * long side running horizontally in landscape. It then places the arrow and title for the
     * current type and rebuilds the list.
     */
    protected void rebuildView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getView()
                .getLayoutParams();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Pixels are converted to dp: 1080 x 1920 at density 3 gives 360 x 640 dp, so shortSide is
        // 360.
        float densityDpWidth = metrics.widthPixels / metrics.density;
        float densityDpHeight = metrics.heightPixels / metrics.density;
        float shortSide = densityDpWidth < densityDpHeight ? densityDpWidth : densityDpHeight;

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // mMargin is in dp, so a margin of 5 at density 3 gives 2 x 5 x 3 = 30 px.
        params.rightMargin = (int) (mMargin * 2 * metrics.density);
        if (shortSide < mLongSide) {
            // The small-screen case: with the numbers above, the width is 1080 - 30 = 1050 px. The
            // height also takes off the pixel bar height and the status-bar height in dp.
            params.width = (int) (metrics.widthPixels - (mMargin * 2 * metrics.density));
            params.height = (int) (metrics.heightPixels - mNavbarHeight
                    - ((mMargin * 2 + mStatusbarHeight) * metrics.density));
        } else {
            // In landscape the long side sets the width, and in portrait the short side does.
            if (densityDpWidth > densityDpHeight) {
                params.width = (int) (mLongSide * metrics.density);
                params.height = (int) (((mShortSide - mStatusbarHeight) * metrics.density) - mNavbarHeight);
            } else {
                params.width = (int) (mShortSide * metrics.density);
                params.height = (int) (((mLongSide - mStatusbarHeight) * metrics.density) - mNavbarHeight);
            }
        }
        // The popup starts 10 dp above the bar height: a 132 px bar at density 3 gives 132 - 30 =
        // 102 px.
        params.topMargin = (int) (mNavbarHeight - (metrics.density * 10));

        TextView title = (TextView) getView().findViewById(
                RR.id("gree_notification_dialog_title"));
        View arrow = getView().findViewById(RR.id("gree_notification_arrow"));
        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();

        int iconMargin;
        // When Core.isGreeApp() is true no icon space is reserved; otherwise the arrow is shifted
        // left by one 44 dp icon width.
        if (Core.isGreeApp()) {
            iconMargin = 0;
        } else {
            iconMargin = (int) (ICON_WIDTH * metrics.density);
        }
        // A 5 dp base margin is added. At density 2 with the icon space this gives 88 + 10 = 98
        // px, and the apps case then adds 188 px.
        arrowParams.rightMargin = (int) (iconMargin + 5 * metrics.density);

        switch (mNotificationType) {
        case NOTIFICATION_APPS:
            // Each type shifts the arrow by a different amount (94 dp for apps, 47 dp for SNS,
            // none for friends).
            arrowParams.rightMargin += (int) (94 * metrics.density);
            title.setText(RR.string("gree_notification_title_app"));
            break;
        case NOTIFICATION_SNS:
            arrowParams.rightMargin += (int) (47 * metrics.density);
            title.setText(RR.string("gree_notification_title_sns"));
            break;
        case NOTIFICATION_FRIENDS:
            title.setText(RR.string("gree_notification_title_friends"));
            break;
        default:
            // An unknown type stops here, before any list is built.
            throw new RuntimeException();
        }
        arrow.setLayoutParams(arrowParams);

        // The popup layout is applied before initListView, so the list is filled only after its
        // container is sized.
        getView().setLayoutParams(params);
        initListView();
    }
}
