/*
 * Builds a horizontal row in code: a single-line title taking all free width, three notification
 * buttons, and a Close button that finishes the activity. Each notification button calls
 * showNotification on the activity with its type. The bar's height comes from
 * getNavigationBarHeight for the orientation current at construction and is fixed then as its
 * layout params.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talveren.asdk.R;

/**
 * The dashboard's top bar: the title of the page shown and a button that closes the dashboard.
 */
public class DashboardNavigationBar extends LinearLayout {
    private static final int HEIGHT_PORTRAIT_DP = 44;
    private static final int HEIGHT_LANDSCAPE_DP = 36;

    private final TextView mTitle;

    public DashboardNavigationBar(final DashboardActivity activity) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0x20, 0x40, 0x70));
        mTitle = new TextView(activity);
        mTitle.setTextColor(Color.WHITE);
        // Padding is in raw pixels, not dp.
        mTitle.setPadding(16, 0, 16, 0);
        mTitle.setSingleLine(true);
        // A long title is cut at its start, so its end stays visible.
        mTitle.setEllipsize(TextUtils.TruncateAt.START);
        // Width 0 with weight 1 gives the title whatever space the buttons leave.
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The notification buttons, each opening its list (NotificationFragment 1 games, 2 updates, 3 friends).
        int[] titles = {R.string.gree_notification_title_app, R.string.gree_notification_title_sns,
                R.string.gree_notification_title_friends};
        for (int i = 0; i < titles.length; i++) {
            // Index 0 to 2 maps to types 1 to 3; for example, the second button (i = 1) opens type
            // 2. It is copied into a final local so each listener keeps its own value.
            final int type = i + 1;
            Button button = new Button(activity);
            button.setText(titles[i]);
            button.setSingleLine(true);
            // In scaled pixels (sp).
            button.setTextSize(10);
            button.setMinWidth(0);
            // Both minimum widths are cleared, TextView's and View's, so each button shrinks to
            // its text.
            button.setMinimumWidth(0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showNotification(type);
                }
            });
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        Button close = new Button(activity);
        // A fixed label, not a string resource.
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The height is in pixels.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                getNavigationBarHeight(activity, activity.getResources().getConfiguration())));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * The bar's height in pixels for the given orientation.
     */
    public static int getNavigationBarHeight(Context context, Configuration config) {
        int dp = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? HEIGHT_LANDSCAPE_DP : HEIGHT_PORTRAIT_DP;
        // For example, portrait at density 2.0 gives 44 × 2.0 = 88 px, and landscape at 1.5 gives
        // 36 × 1.5 = 54 px. The cast truncates, so 44 × 1.33 = 58.52 becomes 58.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
