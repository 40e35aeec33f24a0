package net.talveren.asdk.core.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {
    NotificationFragment show(DashboardActivity activity, int type) {
        activity.showNotification(type);
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("notification");
    }

    @Test
    public void listsStoredKindNewestFirstAndHandsClickToContent() throws Exception {
        SignedIn.login();
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            ContentValues row = new ContentValues();
            row.put("_filter", "notification_activity");
            row.put("_key", "a" + i);
            row.put("_date", String.valueOf(now - (8 - i) * 60000L));
            row.put("_json_string", new JSONObject().put("message", "update " + i).put("unread", 0)
                    .put("url", "http://games-sb.talveren.net/update/" + i).toString());
            storage.replace(row);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(DashboardActivity.EXTRA_URL, "http://games-sb.talveren.net/board");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();

        NotificationAdapterBase friends = show(activity, NotificationFragment.NOTIFICATION_FRIENDS).getAdapter();
        assertEquals(1, friends.getCount());
        assertEquals(4, friends.getItem(0).cellType);

        NotificationAdapterBase apps = show(activity, NotificationFragment.NOTIFICATION_APPS).getAdapter();
        assertEquals(4, apps.getItem(apps.getCount() - 1).cellType);

        NotificationFragment sns = show(activity, NotificationFragment.NOTIFICATION_SNS);
        NotificationAdapterBase updates = sns.getAdapter();
        assertEquals(8, updates.getCount());
        assertEquals("update 7", updates.getItem(0).text);
        assertEquals("update 1", updates.getItem(6).text);
        assertEquals(3, updates.getItem(7).cellType);

        ListView list = (ListView) sns.getView().findViewById(
                activity.getResources().getIdentifier("gree_notification_list", "id", activity.getPackageName()));
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://games-sb.talveren.net/update/7",
                shadowOf(activity.getDashboardContentFragment().getWebView()).getLastLoadedUrl());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("notification"));
    }
}
