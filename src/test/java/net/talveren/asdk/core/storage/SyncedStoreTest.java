package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncedStoreTest {

    @Test
    public void keepsAValueAndReadsItBack() {
        Context context = RuntimeEnvironment.getApplication();
        SyncedStore.Editor editor = new SyncedStore(context).edit();
        editor.putString("uuid", "d41d8cd9");
        editor.commit();

        SyncedStore.Reader reader = new SyncedStore(context).read();
        assertEquals("d41d8cd9", reader.getString("uuid", null));
        reader.complete();
    }
}
