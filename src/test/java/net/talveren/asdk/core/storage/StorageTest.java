/*
 * Round-trips data through the two local stores. JSONStorage rows are inserted, one is replaced by
 * key, and the rows are read back through a filter cursor. ListStorage is written twice and read
 * back into a list the caller passes in.
 */
package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import net.talveren.asdk.core.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Builds a row under the "friends" filter with no date column set.
     */
    private static ContentValues row(String key, String json) {
        ContentValues values = new ContentValues();
        values.put(JSONStorage.COLUM_KEY, key);
        values.put(JSONStorage.COLUM_FILTER, "friends");
        values.put(JSONStorage.COLUM_JSON, json);
        return values;
    }

    @Test
    public void jsonStorageStoresReplacesAndReadsBack() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        storage.createTable();
        storage.insertWithCurrentDate(row("a", "{\"n\":1}"));
        storage.insert(row("b", "{\"n\":2}"));
        // Replacing key "a" swaps its JSON from {"n":1} to {"n":3}, so "a" is read back once, not
        // twice.
        storage.replace(row("a", "{\"n\":3}"));

        // Only "friends" rows, at most 10. They must come back "a" then "b".
        Cursor cursor = storage.getDataFilterCursor(JSONStorage.COLUM_FILTER + " = ?", new String[] {"friends"},
                JSONStorage.COLUM_KEY, 10);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            // Each row's key and JSON are appended in turn, giving "a{"n":3}b{"n":2}".
            rows.append(cursor.getString(JSONStorage.COLUM_INDEX_KEY)).append(cursor.getString(JSONStorage.COLUM_INDEX_JSON));
        }
        cursor.close();
        assertEquals("a{\"n\":3}b{\"n\":2}", rows.toString());
    }

    @Test
    public void listStorageStoresReplacesAndReadsBack() {
        ListStorage storage = new ListStorage(RuntimeEnvironment.getApplication());
        storage.putListValue(new ArrayList<String>(Arrays.asList("smile", "cry")));
        // The second put must replace the first list rather than add to it, so only "wink" is read
        // back.
        storage.putListValue(new ArrayList<String>(Arrays.asList("wink")));

        ArrayList<String> read = new ArrayList<String>();
        // getListValue fills the list passed in.
        storage.getListValue(read);
        assertEquals(Arrays.asList("wink"), read);
    }
}
