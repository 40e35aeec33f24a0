/*
 * Tests NotificationFragment as shown inside DashboardActivity. Rows are written straight into
 * JSONStorage under the notification_activity filter and the dashboard is opened. Each
 * notification tab is shown through showNotification and fetched by its "notification" tag. The
 * first test checks what each tab's adapter lists, the newest-first order, and that a click loads
 * the row's URL in the dashboard's web view and removes the fragment. The second test checks that
 * showing an unread update clears its unread flag both in storage and in NotificationCounts.
 */
package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.platform.NotificationEndpoints;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {
    /**
     * Shows the tab of the given type, then idles the main looper so the fragment transaction has
     * run before the lookup by tag.
     */
    NotificationFragment show(DashboardActivity activity, int type) {
        activity.showNotification(type);
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("notification");
    }

    /**
     * Opens the dashboard on a fixed board URL, brought through setup() to the resumed state.
     */
    static DashboardActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(DashboardActivity.EXTRA_URL, "http://games-sb.talveren.net/board");
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    @Test
    public void listsStoredKindNewestFirstAndHandsClickToContent() throws Exception {
        SignedIn.login();
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        long now = System.currentTimeMillis();
        // Row i is dated (8 - i) minutes before now, so a0 is 8 minutes old and a7 is 1 minute
        // old. Newest first therefore puts "update 7" at the top.
        for (int i = 0; i < 8; i++) {
            ContentValues row = new ContentValues();
            row.put("_filter", "notification_activity");
            row.put("_key", "a" + i);
            // The date is stored as a string of epoch milliseconds.
            row.put("_date", String.valueOf(now - (8 - i) * 60000L));
            row.put("_json_string", new JSONObject().put("message", "update " + i).put("unread", 0)
                    .put("url", "http://games-sb.talveren.net/update/" + i).toString());
            storage.replace(row);
        }
        DashboardActivity activity = open();

        // The friends tab is expected to hold exactly one cell, of type 4. The apps tab's last
        // cell is of the same type.
        NotificationAdapterBase friends = show(activity, NotificationFragment.NOTIFICATION_FRIENDS).getAdapter();
        assertEquals(1, friends.getCount());
        assertEquals(4, friends.getItem(0).cellType);

        NotificationAdapterBase apps = show(activity, NotificationFragment.NOTIFICATION_APPS).getAdapter();
        assertEquals(4, apps.getItem(apps.getCount() - 1).cellType);

        NotificationFragment sns = show(activity, NotificationFragment.NOTIFICATION_SNS);
        NotificationAdapterBase updates = sns.getAdapter();
        // Eight cells are listed: the seven newest rows, from "update 7" at 0 down to "update 1"
        // at 6, then a type 3 cell at 7. The oldest row, "update 0", is not listed.
        assertEquals(8, updates.getCount());
        assertEquals("update 7", updates.getItem(0).text);
        assertEquals("update 1", updates.getItem(6).text);
        assertEquals(3, updates.getItem(7).cellType);

        // The list's id is looked up by name at run time.
        ListView list = (ListView) sns.getView().findViewById(
                activity.getResources().getIdentifier("gree_notification_list", "id", activity.getPackageName()));
        // Clicking position 0 picks "update 7", whose URL the dashboard's web view must load. The
        // fragment must then be gone from the manager.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://games-sb.talveren.net/update/7",
                shadowOf(activity.getDashboardContentFragment().getWebView()).getLastLoadedUrl());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("notification"));
    }

    @Test
    public void unreadUpdatesShownAreMarkedReadOnTheServerAndInStorage() throws Exception {
        SignedIn.login();
        // The same entry, with unread 1, is stored on the server under "activity" and locally
        // under key u1, so both sides start unread.
        JSONObject entry = new JSONObject().put("feed_key", "u1").put("message", "new follower").put("unread", 1);
        NotificationEndpoints.store("activity", entry);
        final JSONStorage storage = Injector.getInstance(JSONStorage.class);
        ContentValues row = new ContentValues();
        row.put("_filter", "notification_activity");
        row.put("_key", "u1");
        row.put("_date", String.valueOf(System.currentTimeMillis()));
        row.put("_json_string", entry.toString());
        storage.replace(row);
        DashboardActivity activity = open();
        final NotificationCounts counts = Injector.getInstance(NotificationCounts.class);
        // Waits until the dashboard has counted the one unread activity, so the later drop to 0 is
        // caused by showing the tab.
        SignedIn.await(() -> counts.getNotificationCount(NotificationCounts.TYPE_ACTIVITY) == 1);

        show(activity, NotificationFragment.NOTIFICATION_SNS);
        // Marking as read goes through the server, so the looper is run until both the stored row
        // and the count reach 0.
        SignedIn.await(() -> storedUnread(storage) == 0
                && counts.getNotificationCount(NotificationCounts.TYPE_ACTIVITY) == 0);
        assertEquals(0, storedUnread(storage));
        assertEquals(0, counts.getNotificationCount(NotificationCounts.TYPE_ACTIVITY));
    }

    /**
     * Returns row u1's "unread" value, 0 when the field is absent, and -1 when the row is missing
     * or its JSON does not parse. The cursor is closed on every path.
     */
    static int storedUnread(JSONStorage storage) {
        Cursor cursor = storage.getReadableDatabase().query("json_data", new String[] {"_json_string"},
                "_key = 'u1'", null, null, null, null);
        try {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)).optInt("unread") : -1;
        } catch (JSONException e) {
            return -1;
        } finally {
            cursor.close();
        }
    }
}
