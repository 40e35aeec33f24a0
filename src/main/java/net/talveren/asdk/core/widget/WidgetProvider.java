/*
 * Drives the home-screen widget. It handles the package's own update, header, filter, setting and
 * launch broadcasts and keeps the filter, header view and widget ids in static fields so they
 * outlive each receiver instance. Header and setting changes resend the standard widget update, so
 * onUpdate rebuilds every widget and then starts WidgetRemoteViewService with the current filter
 * and header. An update broadcast only tells the list to reload its data. When SDK_INT is not
 * above Honeycomb, onUpdate starts WidgetService instead of building list views.
 */
package net.talveren.asdk.core.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import net.talveren.asdk.R;
import net.talveren.asdk.core.GLog;

public class WidgetProvider extends AppWidgetProvider {
    private static String TAG = "GreeWidgetProvider";
    public static final String WIDGET_UPDATE_ACTION = "net.talveren.asdk.core.widget.UPDATE";
    public static final String WIDGET_SETTING_ACTION = "net.talveren.asdk.core.widget.SETTING";
    public static final String WIDGET_SET_HEADER_ACTION = "net.talveren.asdk.core.widget.SET_HEADER";
    public static final String WIDGET_SET_FILTER_ACTION = "net.talveren.asdk.core.widget.SET_FILTER";
    public static final String WIDGET_LAUNCH_ACTIVITY = "net.talveren.asdk.core.widget.LAUNCH_ACTIVITY";
    public static final String EXTRA_WIDGET_FILTER = "selection";
    public static final String EXTRA_CUSTOM_HEADER_OBJECT = "custom_header_object";
    public static final String EXTRA_LAUNCH_APP_ID = "app_id";
    /**
     * Set when update begins work; further update calls are ignored until the UPDATE branch or
     * onUpdate clears it.
     */
    private static boolean mUpdating = false;
    private static int[] mWidgetIds;
    private static String[] mFilter;

    private static RemoteViews mHeaderView = null;

    /**
     * Rebuilds or refreshes every widget of this provider depending on action; the ids are read
     * again so widgets added since the last onUpdate are included.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void update(Context context, String action) {
        if (!mUpdating) {
            mUpdating = true;

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            mWidgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

            // Header and setting changes need new RemoteViews, so the standard update is broadcast
            // to this package with every widget id, which runs onUpdate and resets mUpdating
            // there.
            if (WIDGET_SET_HEADER_ACTION.equals(action) || WIDGET_SETTING_ACTION.equals(action)) {
                Intent updateIntent = new Intent();
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mWidgetIds);
                updateIntent.setPackage(context.getPackageName());
                context.sendBroadcast(updateIntent);
                startWidgetService(context);
            } else if (WIDGET_UPDATE_ACTION.equals(action)) {
                // Only the list data changes: this makes the system call the factory's
                // onDataSetChanged for each widget's list.
                manager.notifyAppWidgetViewDataChanged(mWidgetIds, R.id.gree_widget_list);
                mUpdating = false;
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        super.onDeleted(context, widgetIds);

        GLog.i(TAG, "Delete " + widgetIds.length);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        GLog.i(TAG, "[DISABLE WIDGET]");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        GLog.i(TAG, "[ENABLE WIDGET]");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Custom actions are handled only from Honeycomb on; super.onReceive still runs for every
        // intent and dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (WIDGET_UPDATE_ACTION.equals(action)) {
                if (intent.hasExtra(EXTRA_CUSTOM_HEADER_OBJECT)) {
                    GLog.i(TAG, "[GET HEADERVIEW]");
                    mHeaderView = intent.getParcelableExtra(EXTRA_CUSTOM_HEADER_OBJECT);
                }
                update(context, action);
            } else if (WIDGET_SET_HEADER_ACTION.equals(action)) {
                if (intent.hasExtra(EXTRA_CUSTOM_HEADER_OBJECT)) {
                    GLog.i(TAG, "[GET HEADERVIEW]");
                    mHeaderView = intent.getParcelableExtra(EXTRA_CUSTOM_HEADER_OBJECT);
                }
                update(context, action);
            } else if (WIDGET_SET_FILTER_ACTION.equals(action)) {
                if (intent.hasExtra(EXTRA_WIDGET_FILTER)) {
                    // The filter is only stored here; it takes effect the next time onUpdate or
                    // startWidgetService passes it on.
                    mFilter = intent.getStringArrayExtra(EXTRA_WIDGET_FILTER);
                }
            } else if (WIDGET_SETTING_ACTION.equals(action)) {
                if (intent.hasExtra(EXTRA_WIDGET_FILTER)) {
                    mFilter = intent.getStringArrayExtra(EXTRA_WIDGET_FILTER);
                }
                update(context, action);
            } else if (WIDGET_LAUNCH_ACTIVITY.equals(action)) {
                // A receiver context is not an activity, so the launch needs
                // FLAG_ACTIVITY_NEW_TASK.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        super.onReceive(context, intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        GLog.i(TAG, "[UPDATE WIDGET]");

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        mWidgetIds = appWidgetIds;

        Intent intent = new Intent();

        // The test is strict, so at exactly Honeycomb the else branch runs and WidgetService draws
        // the widget.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.gree_widget_list_layout);

                intent.setClassName(context, WidgetRemoteViewService.class.getName());
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetIds[i]);
                // The one intent is reused for each widget; its data is set to its own URI form so
                // the intents for different widget ids differ, since extras alone do not make
                // intents distinct to the system.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                views.setRemoteAdapter(R.id.gree_widget_list, intent);

                // Setting
                Intent setting = new Intent(context, WidgetConfigActivity.class);
                setting.setAction(Intent.ACTION_VIEW);
                setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mFilter != null) {
                    GLog.i(TAG, "[ADD PENDING FILTER INTENT]");
                    setting.putExtra(EXTRA_WIDGET_FILTER, mFilter);
                }
                // Request code i keeps a separate settings PendingIntent for each widget position
                // instead of each one replacing the last.
                final PendingIntent configPendingIntent = PendingIntent.getActivity(context, i,
                        setting, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.gree_widget_setting, configPendingIntent);
                if (mHeaderView != null) {
                    GLog.i(TAG, "[ADD HEADERVIEW]");
                    views.addView(R.id.gree_widget_header, mHeaderView);
                }

                // Item Template
                Intent greeIntent = new Intent(context, WidgetProvider.class);
                greeIntent.setAction(WIDGET_LAUNCH_ACTIVITY);
                greeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetIds[i]);
                // The request code below is always 0, so this data URI carrying the widget id is
                // what keeps each widget's click template separate.
                greeIntent.setData(Uri.parse(greeIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent itemPendingIntent = PendingIntent
                        .getBroadcast(context, 0, greeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                views.setPendingIntentTemplate(R.id.gree_widget_list, itemPendingIntent);

                // Update
                appWidgetManager.updateAppWidget(mWidgetIds[i], views);
            }
            startWidgetService(context);
        } else {
            // Names the layout WidgetService inflates.
            intent.putExtra("layout", "gree_widget_default_layout");
            intent.setClassName(context, WidgetService.class.getName());
            context.startService(intent);
        }

        // Clears the guard set in update, including on the header and setting path, whose
        // broadcast leads here.
        mUpdating = false;
    }

    /**
     * Passes the current widget ids, filter and header to the list service; the service broadcasts
     * an update back only when the filter extra is present.
     */
    public void startWidgetService(Context context) {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            intent.setClassName(context, WidgetRemoteViewService.class.getName());
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetIds);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        }
        if (mFilter != null) {
            intent.putExtra(EXTRA_WIDGET_FILTER, mFilter);
        }
        if (mHeaderView != null) {
            intent.putExtra(EXTRA_CUSTOM_HEADER_OBJECT, mHeaderView);
        }

        context.startService(intent);
    }
}
