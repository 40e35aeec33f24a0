/*
 * Writes a string through SyncedStore's editor and reads it through a new SyncedStore's reader.
 * This is done once plainly, and once after the app's data directory is swapped for a symbolic
 * link to it. Each edit is committed before reading, and each reader is completed after use.
 */
package net.talveren.asdk.core.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;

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
        // Committed before a new SyncedStore is made, so the reader must get the value from
        // storage, not from this instance.
        editor.commit();

        SyncedStore.Reader reader = new SyncedStore(context).read();
        assertEquals("d41d8cd9", reader.getString("uuid", null));
        reader.complete();
    }

    @Test
    public void findsItsFileWhenTheDataDirectoryIsALink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SyncedStore.Editor editor = new SyncedStore(context).edit();
        editor.putString("uuid", "d41d8cd9");
        editor.commit();
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The link is named "0" inside a fresh temporary directory and points at the real data
        // directory.
        File link = new File(Files.createTempDirectory("user").toFile(), "0");
        // The package manager's record for this package now gives the link path as dataDir, and
        // the value written before must still be found through it.
        info.dataDir = Files.createSymbolicLink(link.toPath(), new File(info.dataDir).toPath()).toString();

        SyncedStore.Reader reader = new SyncedStore(context).read();
        assertEquals("d41d8cd9", reader.getString("uuid", null));
        reader.complete();
    }
}
