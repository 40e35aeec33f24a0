/*
 * Supplies the one list factory for the widgets and relays filter changes. A start that carries a
 * filter stores it, pushes it into the factory and broadcasts WIDGET_UPDATE_ACTION, which makes
 * WidgetProvider ask the list to reload through the factory's onDataSetChanged.
 */
package net.talveren.asdk.core.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import net.talveren.asdk.core.GLog;

@TargetApi(11)
public class WidgetRemoteViewService extends RemoteViewsService {

    private static final String TAG = "WidgetRemoteViewService";
    private WidgetRemoteViewsFactory mFactory;
    /**
     * Static so the filter and saved header survive this service being destroyed and created
     * again.
     */
    private static String[] mFilter;

    private static RemoteViews mSaveHeader;

    @Override
    public void onCreate() {
        super.onCreate();

        GLog.i(TAG, "[CREATE SERVICE]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GLog.i(TAG, "[DESTROY SERVICE]");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        GLog.i(TAG, "[START SERVICE]");

        String[] filter;

        if (intent != null && intent.hasExtra(WidgetProvider.EXTRA_WIDGET_FILTER)) {
            filter = intent.getStringArrayExtra(WidgetProvider.EXTRA_WIDGET_FILTER);
            mFilter = filter;
            if (mFactory == null) {
                mFactory = new WidgetRemoteViewsFactory(getApplicationContext(), intent, mFilter);
            }
            mFactory.setFilter(filter);
            Intent sendIntent = new Intent();
            sendIntent.setAction(WidgetProvider.WIDGET_UPDATE_ACTION);
            sendIntent.setPackage(getPackageName());
            // The header attached here is one saved by an earlier start, because this start's
            // header is stored only after the broadcast.
            if (mSaveHeader != null) {
                GLog.i(TAG, "[RESTORE HEADER]");
                sendIntent.putExtra(WidgetProvider.EXTRA_CUSTOM_HEADER_OBJECT, mSaveHeader);
            }
            sendBroadcast(sendIntent);
        }
        if (intent != null && intent.hasExtra(WidgetProvider.EXTRA_CUSTOM_HEADER_OBJECT)) {
            GLog.i(TAG, "[SAVE HEADERVIEW]");
            mSaveHeader = intent.getParcelableExtra(WidgetProvider.EXTRA_CUSTOM_HEADER_OBJECT);
        }
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Created once, so every widget list shares one factory and its current filter.
        if (mFactory == null) {
            mFactory = new WidgetRemoteViewsFactory(getApplicationContext(), intent, mFilter);
        }
        return mFactory;
    }
}
