/*
 * Checks that PerformanceManager appends one comma-separated line per recorded point to a per-day
 * log file, written on another thread, and that a PerformanceData with no points outputs null. The
 * first test builds the file's path from the manager's static directory and today's date. It
 * counts the existing lines first, because an earlier run may have written to the file, then polls
 * until the two new lines arrive.
 */
package net.talveren.asdk.core.analytics.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PerformanceManagerTest {

    @Test
    public void writesTheRecordedPointsAsLogLines() throws Exception {
        SignedIn.onWifi();
        Calendar now = Calendar.getInstance();
        // the directory is fixed when PerformanceManager is loaded, maybe in an earlier test
        File log = new File(ReflectionHelpers.<String>getStaticField(PerformanceManager.class, "DEFAULT_FILE_PATH")
                + String.format("%d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)) + ".txt");
        int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        // a manager of this test's own (Robolectric ends an earlier test's looper thread)
        Injector.bind(IPerformanceManager.class, null);
        IPerformanceManager manager = Injector.getInstance(IPerformanceManager.class);
        PerformanceData data = manager.createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 3);
        manager.recordData(data, "url_load_start");
        manager.recordData(data, "url_load_end");
        manager.flushData(data);

        // Polls up to 50 times at 100 ms, about five seconds, for both lines to be written.
        for (int i = 0; i < 50 && (!log.exists() || Files.readAllLines(log.toPath()).size() < before + 2); i++) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(before + 2, lines.size());
        lines = lines.subList(before, before + 2);
        for (String line : lines) {
            String[] fields = line.split(",");
            // Each new line must have six fields, a positive number in field 3 and 2 in field 4.
            assertEquals(6, fields.length);
            assertTrue(Long.parseLong(fields[3]) > 0);
            assertEquals("2", fields[4]);
        }
    }

    @Test
    public void outputOfDataWithNoPointsIsNull() throws Exception {
        PerformanceData data = new PerformanceData(RuntimeEnvironment.getApplication(),
                PerformanceIndexMap.PerformanceFlowIndex.OS, 0);
        String[] line = { "waiting" };
        // output runs on a daemon thread joined for at most five seconds, so a call that blocks
        // cannot hang the test; if it never returns, the sentinel stays and the null check fails.
        Thread output = new Thread(() -> line[0] = data.output());
        output.setDaemon(true);
        output.start();
        output.join(5000);
        assertNull(line[0]);
    }
}
