/*
 * Robolectric tests of EventManagerActivity choosing a calendar and inserting one event into it.
 * setUp registers CalendarProviderStandIn under the calendar authority, so the rows from
 * addCalendar and the activity's inserts share one provider, which assertEvent queries back.
 * launch starts the activity for the fixed event built by live. await polls until the activity
 * finishes or the tagged dialog fragment is showing. Outcomes are read from the shadow's result
 * code and intent or, for failures, from the error dialog's message before that dialog is
 * dismissed.
 */
package net.talveren.asdk.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.TimeZone;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.storage.LocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.device.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class EventManagerActivityTest {
    /**
     * Start instant in epoch milliseconds, compared unchanged with DTSTART.
     */
    private static final long START = 1767250800000L;

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the new calendar's row id, parsed from the URI that insert returns; the access level
     * decides whether the activity offers the calendar.
     */
    private long addCalendar(String name, int accessLevel) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, "producer@example.com");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
    }

    private static EventDetails live() {
        EventDetails details = new EventDetails();
        details.setTitle("Live");
        details.setStartTime(START);
        details.setDuration(90);
        details.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return details;
    }

    /**
     * setup() takes the activity through create, start and resume, so any dialog it opens at start
     * is already in progress when launch returns.
     */
    private static EventManagerActivity launch() {
        return Robolectric.buildActivity(EventManagerActivity.class, EventManagerActivity.makeIntent(
                RuntimeEnvironment.getApplication(), "MillionLive", live())).setup().get();
    }

    /** Runs the main looper until the activity finishes or shows the dialog with the tag. */
    private static AlertDialog await(EventManagerActivity activity, String dialogTag)
            throws InterruptedException {
        SignedIn.await(() -> activity.isFinishing() || shownDialog(activity, dialogTag) != null);
        return shownDialog(activity, dialogTag);
    }

    private static AlertDialog shownDialog(EventManagerActivity activity, String dialogTag) {
        // A null tag skips the lookup, so await with null waits only for the activity to finish.
        DialogFragment dialog = dialogTag == null ? null : (DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        // Null while the fragment is absent or its dialog has not been created yet.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private void assertEvent(long eventId, long calendarId) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                null, null, null, null);
        // moveToNext fails the test if no row has this id.
        assertTrue(cursor.moveToNext());
        assertEquals(calendarId, cursor.getLong(cursor.getColumnIndex(Events.CALENDAR_ID)));
        // The title is the event title prefixed by the bracketed name given to makeIntent.
        assertEquals("[MillionLive] Live", cursor.getString(cursor.getColumnIndex(Events.TITLE)));
        assertEquals(START, cursor.getLong(cursor.getColumnIndex(Events.DTSTART)));
        // A duration of 90 must end 90 × 60000 = 5,400,000 ms after START, so the duration is
        // counted in minutes.
        assertEquals(START + 90 * 60000L, cursor.getLong(cursor.getColumnIndex(Events.DTEND)));
        assertEquals("Asia/Tokyo", cursor.getString(cursor.getColumnIndex(Events.EVENT_TIMEZONE)));
        cursor.close();
    }

    private static void assertErrorDialogEndsWithError(EventManagerActivity activity,
            String message) throws InterruptedException {
        AlertDialog dialog = await(activity, "error");
        // RR.string turns the resource name into its id, and the dialog must show that string.
        assertEquals(activity.getString(RR.string(message)), shadowOf(dialog).getMessage());
        // Pressing the positive button is what lets the activity finish with RESULT_ERROR.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity, null);
        assertEquals(EventManagerActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
    }

    @Test
    public void offersWritableCalendarsSchedulesInTheChosenOneAndRemembersIt() throws Exception {
        addCalendar("Work", Calendars.CAL_ACCESS_OWNER);
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ);
        long shared = addCalendar("Shared", Calendars.CAL_ACCESS_CONTRIBUTOR);

        EventManagerActivity activity = launch();
        AlertDialog picker = await(activity, "calendar_select");
        ListAdapter offered = picker.getListView().getAdapter();
        // Of the three calendars, the read-only one is left out, leaving the owner and contributor
        // calendars: 2.
        assertEquals(2, offered.getCount());
        assertEquals("Work", ((Calendar) offered.getItem(0)).getDisplayName());
        TextView row = (TextView) offered.getView(1, null, picker.getListView())
                .findViewById(RR.id("tv_calendar_name"));
        assertEquals("Shared", row.getText().toString());
        assertTrue("a dark name on the dialog's white list", Color.luminance(row.getCurrentTextColor()) < 0.5f);
        // Position 1 is Shared, so the event must land in that calendar.
        picker.getListView().performItemClick(null, 1, 1);
        await(activity, null);

        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEvent(result.getResultIntent().getLongExtra(
                EventManagerActivity.EXTRA_RESULT_EVENT_ID, -1), shared);

        // A second launch must skip the picker and reuse Shared, which was stored by the first
        // choice.
        EventManagerActivity again = launch();
        // await returns null here because the activity finishes without the picker fragment ever
        // being found.
        assertNull(await(again, "calendar_select"));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEvent(shadowOf(again).getResultIntent().getLongExtra(
                EventManagerActivity.EXTRA_RESULT_EVENT_ID, -1), shared);
    }

    @Test
    public void withoutWritableCalendarShowsNoCalendarsDialog() throws Exception {
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ);

        EventManagerActivity activity = launch();
        assertErrorDialogEndsWithError(activity, "gree_no_calendars_dialog_message");
        // A failure for lack of calendars leaves no result intent, unlike the insert failure
        // below.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void failingInsertShowsErrorDialogAndReturnsTheException() throws Exception {
        // The remembered calendar is no longer on the device, so the provider refuses the event.
        Injector.getInstance(LocalStorage.class).putLong("userDefaultCalendarId", 42L);

        EventManagerActivity activity = launch();
        assertErrorDialogEndsWithError(activity, "gree_schedule_event_error_dialog_message");
        // The exception comes back as a serializable extra of the result intent.
        assertTrue(shadowOf(activity).getResultIntent().getSerializableExtra(
                EventManagerActivity.EXTRA_RESULT_EXCEPTION)
                instanceof CalendarManipulator.CalendarManipulatorException);
    }
}
