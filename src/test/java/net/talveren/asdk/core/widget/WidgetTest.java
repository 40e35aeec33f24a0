/*
 * Robolectric tests of the home-screen widget, backed by rows in JSONStorage. A provider update
 * binds the widget's list to the rows filtered as widget data. The config activity's selection
 * narrows what the list factory serves, and WidgetService steps the shown row with next and prev
 * presses. Other tests check that each cursor the service or factory replaces is closed. Tests
 * that press buttons install ProviderUpdates, so an update made for the provider reaches each
 * widget's view.
 */
package net.talveren.asdk.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import net.talveren.asdk.R;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private AppWidgetManager manager;

    /**
     * Seeds two widget_data rows and one notification_app row. The list counts of 2 and 1 then
     * show that rows outside the widget filter are left out.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        storage.replace(row("widget_data", "news", "hello"));
        storage.replace(row("widget_data", "event", "world"));
        storage.replace(row("notification_app", "", "not a widget row"));
    }

    /**
     * The key equals the text, so a row can later be deleted by its text. The blob is a 4x4 bitmap
     * encoded by the storage at quality 100, giving each row an image to show.
     */
    private ContentValues row(String filter, String sub, String text) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ContentValues values = new ContentValues();
        values.put(JSONStorage.COLUM_FILTER, filter);
        values.put(JSONStorage.COLUM_FILTER_SUB, sub);
        values.put(JSONStorage.COLUM_KEY, text);
        values.put(JSONStorage.COLUM_JSON, "{\"text\":\"" + text + "\"}");
        values.put(JSONStorage.COLUM_BLOB, Injector.getInstance(JSONStorage.class).getByteFromBitmap(bitmap, 100));
        return values;
    }

    @Test
    public void updateBindsTheListToTheStoredRows() {
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.gree_widget_init_layout);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = shadowOf(manager).getViewFor(id).findViewById(R.id.gree_widget_list);
        // Only the two widget_data rows are listed. Index 1 is expected to be "world", the second
        // stored.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("world", ((TextView) row.findViewById(R.id.gree_line_text)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.gree_line_image)).getDrawable());
    }

    @Test
    public void settingsApplyShowsOnlyTheSelectedRows() {
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.gree_widget_init_layout);
        // The settings button starts the config activity. Robolectric records that intent, and the
        // activity is built from it.
        shadowOf(manager).getViewFor(id).findViewById(R.id.gree_widget_setting).performClick();

        Intent open = shadowOf(app).getNextStartedActivity();
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, open).setup().get();
        ListView filters = config.findViewById(R.id.gree_widget_filter_list);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, filters.getChoiceMode());
        // Item 1 is the "event" sub-filter. Clicking checks it, and then applying the settings
        // sends the selection on.
        assertEquals("event", filters.getAdapter().getItem(1));
        shadowOf(filters).performItemClick(1);
        assertTrue(filters.isItemChecked(1));
        config.findViewById(R.id.gree_widget_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        // Drains the started services and keeps the last one, the intent the test expects to carry
        // the applied selection.
        while (shadowOf(app).peekNextStartedService() != null) {
            started = shadowOf(app).getNextStartedService();
        }
        WidgetRemoteViewService service = Robolectric.buildService(WidgetRemoteViewService.class, started).create()
                .startCommand(0, 1).get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(started);
        factory.onDataSetChanged();
        // With only "event" selected, the factory serves one row, "world".
        assertEquals(1, factory.getCount());
        View row = factory.getViewAt(0).apply(app, null);
        assertEquals("world", ((TextView) row.findViewById(R.id.gree_line_text)).getText().toString());
    }

    /** The widget host's part that Robolectric lacks: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ProviderUpdates.class)
    public void touchActionsStepThroughTheRows() {
        int id = defaultLayoutWidget();

        // A second next at the last row stays on "world" instead of wrapping, and prev goes back
        // to "hello".
        assertEquals("world", touch(id, R.id.gree_widget_next_button));
        assertEquals("world", touch(id, R.id.gree_widget_next_button));
        assertEquals("hello", touch(id, R.id.gree_widget_prev_button));
    }

    @Test
    @Config(shadows = ProviderUpdates.class)
    public void aPressAfterTheRowsShrankShowsTheLastRow() {
        int id = defaultLayoutWidget();
        assertEquals("world", touch(id, R.id.gree_widget_next_button));
        // Deleting by key removes the "world" row, leaving one row.
        Injector.getInstance(JSONStorage.class).delete("_key = ?", new String[] { "world" });
        // The kept position is beyond the single row left, so the press shows the last row that
        // remains, "hello".
        assertEquals("hello", touch(id, R.id.gree_widget_next_button));
    }

    @Test
    @Config(shadows = ProviderUpdates.class)
    public void eachStartAndTheDestroyCloseTheCursorTheyReplace() {
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class,
                new Intent().putExtra("layout", "gree_widget_default_layout")).create();
        // mCursor is private, so it is read by reflection. Each start must close the cursor it
        // replaces, and destroy must close the last one.
        Cursor created = ReflectionHelpers.getField(service.get(), "mCursor");
        service.startCommand(0, 1);
        assertTrue(created.isClosed());
        Cursor started = ReflectionHelpers.getField(service.get(), "mCursor");
        service.destroy();
        assertTrue(started.isClosed());
    }

    @Test
    public void aRestartWithNoIntentIsNoCrash() {
        // The service gets a null intent with the retry flag, as a restarted service can. The test
        // passes if this does not throw.
        Robolectric.buildService(WidgetService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
    }

    @Test
    public void aRefreshClosesTheCursorItReplaces() {
        // Building the factory already opens a cursor, and the refresh must close it when it loads
        // a new one.
        WidgetRemoteViewsFactory factory = new WidgetRemoteViewsFactory(app, new Intent(), null);
        Cursor first = ReflectionHelpers.getField(factory, "mCursor");
        factory.onDataSetChanged();
        assertTrue(first.isClosed());
    }

    /** A widget that a first start of WidgetService showed in the default layout; returns its id. */
    private int defaultLayoutWidget() {
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.gree_widget_init_layout);
        Robolectric.buildService(WidgetService.class, new Intent().putExtra("layout", "gree_widget_default_layout"))
                .create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();
        return id;
    }

    /**
     * Each press runs a new service instance with the press's intent. For the row to advance
     * between presses, the position must travel in the intent or live outside the instance.
     * Returns the text the widget now shows.
     */
    private String touch(int id, int button) {
        shadowOf(manager).getViewFor(id).findViewById(button).performClick();
        Intent touch = shadowOf(app).getNextStartedService();
        // The press must resolve to WidgetService before that service is run with its intent.
        assertEquals(WidgetService.class.getName(), app.getPackageManager().resolveService(touch, 0).serviceInfo.name);
        Robolectric.buildService(WidgetService.class, touch).create().startCommand(0, 1);
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.gree_widget_text_view)).getText().toString();
    }
}
