/*
 * Checks the labels FormatDate builds from the app's resources for dates set at chosen distances
 * before now. The labels run from "Just now" through minutes and hours ago, yesterday and a
 * weekday with a time, to month and day with or without the year. Expected strings are read from
 * the same Calendar, so they follow the test machine's time zone.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatDateTest {
    static final long MINUTE = 60 * 1000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    /**
     * Subtracts from the current time, so each label is measured against a now that is only
     * milliseconds later.
     */
    String label(long millisAgo) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis() - millisAgo);
        return label(date);
    }

    String label(Calendar date) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return new FormatDate(res, date).getResult();
    }

    @Test
    public void relativeLabels() {
        assertEquals("Just now", label(10 * 1000L));
        // The extra second keeps the gap clear of the exact 5-minute boundary, and the 3-hour case
        // below works the same way.
        assertEquals("5 minutes ago", label(5 * MINUTE + 1000));
        assertEquals("3 hours ago", label(3 * HOUR + 1000));

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(System.currentTimeMillis() - DAY - HOUR);
        // Fixing the minute makes the expected ":05" exact, and the hour is read back from the
        // same Calendar.
        yesterday.set(Calendar.MINUTE, 5);
        assertEquals("Yesterday " + yesterday.get(Calendar.HOUR_OF_DAY) + ":05", label(yesterday));

        Calendar thisWeek = Calendar.getInstance();
        // Two and a half days back falls within the last week, which the label names by weekday.
        thisWeek.setTimeInMillis(System.currentTimeMillis() - 2 * DAY - 12 * HOUR);
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        thisWeek.set(Calendar.MINUTE, 42);
        assertEquals(days[thisWeek.get(Calendar.DAY_OF_WEEK) - 1] + " " + thisWeek.get(Calendar.HOUR_OF_DAY) + ":42",
                label(thisWeek));

        Calendar older = Calendar.getInstance();
        older.set(2020, Calendar.MARCH, 7);
        // A date in another year gets month, day and year.
        assertEquals("Mar 7, 2020", label(older));

        Calendar thisYear = Calendar.getInstance();
        thisYear.setTimeInMillis(System.currentTimeMillis() - 4 * DAY);
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String day = months[thisYear.get(Calendar.MONTH)] + " " + thisYear.get(Calendar.DAY_OF_MONTH);
        // In the first days of January four days ago is last year, which the label then names.
        boolean sameYear = thisYear.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(sameYear ? day : day + ", " + thisYear.get(Calendar.YEAR), label(thisYear));
    }
}
