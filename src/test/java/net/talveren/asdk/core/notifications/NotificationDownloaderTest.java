/*
 * Fills NotificationEndpoints with 55 activity entries and one friend entry that has an image,
 * then runs NotificationDownloader until its OnDBCached callback fires. It reads the JSONStorage
 * table directly to check three things: only 50 activity entries are kept, with the oldest
 * dropped; the friend entry's image is stored as a blob; and CacheReadMarker sets unread to 0 for
 * every row under a filter.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.platform.NotificationEndpoints;

@RunWith(RobolectricTestRunner.class)
public class NotificationDownloaderTest {
    /**
     * Minutes are zero-padded, so the date strings sort with the index: a larger index is a newer
     * entry.
     */
    static JSONObject entry(String key, int minute, String image) throws Exception {
        return new JSONObject().put("feed_key", key).put("message", "news " + key).put("unread", 1)
                .put("date", String.format("2026-11-02 13:%02d:00", minute)).put("image", image);
    }

    @Test
    public void storesEachKindWithImagesAndMarksRead() throws Exception {
        SignedIn.login();
        for (int i = 0; i < 55; i++) {
            NotificationEndpoints.store("activity", entry("act" + i, i, ""));
        }
        NotificationEndpoints.store("friend", entry("fr1", 1, "http://games-sb.talveren.net/core/image/8x8/3366cc.png"));
        // A one-element array lets the anonymous callback set a flag that the test thread polls.
        final boolean[] cached = {false};
        new NotificationDownloader(RuntimeEnvironment.getApplication(), null, new NotificationDownloader.OnDBCached() {
            @Override
            public void onCached() {
                cached[0] = true;
            }
        }).execute(null);
        SignedIn.await(() -> cached[0]);

        SQLiteDatabase db = Injector.getInstance(JSONStorage.class).getReadableDatabase();
        Cursor activity = db.query("json_data", new String[] {"_key"}, "_filter = ?",
                new String[] {"notification_activity"}, null, null, "CAST(_date AS INTEGER)");
        // 55 entries were stored, but only 50 are kept.
        assertEquals(50, activity.getCount());
        activity.moveToFirst();
        // Ordered oldest first, act0 to act4 are gone and act5 leads.
        assertEquals("the five oldest are dropped", "act5", activity.getString(0));
        activity.close();
        Cursor friend = db.query("json_data", new String[] {"_image", "_json_string"}, "_filter = ?",
                new String[] {"notification_friend"}, null, null, null);
        friend.moveToFirst();
        // The friend entry's image ends up stored in the _image column.
        assertNotNull(friend.getBlob(0));
        friend.close();

        new CacheReadMarker("notification_activity").run();
        Cursor read = db.query("json_data", new String[] {"_json_string"}, "_filter = ?",
                new String[] {"notification_activity"}, null, null, null);
        while (read.moveToNext()) {
            // Every activity row must now have unread 0.
            assertEquals(0, new JSONObject(read.getString(0)).getInt("unread"));
        }
        read.close();
    }
}
