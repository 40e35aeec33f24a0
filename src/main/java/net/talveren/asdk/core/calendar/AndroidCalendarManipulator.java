/*
 * Reads and edits the device calendar through the Android calendar content provider, with one
 * ContentResolver call per operation. Calendars are read row by row from a cursor into Calendar
 * objects. Events are written as ContentValues and then read back by URI to get their id. Provider
 * exceptions and unexpected null results become CalendarManipulatorException, while missing
 * required event details raise IllegalArgumentException before the provider is touched. Query
 * cursors are closed in finally blocks, so an error mid-read does not leave them open.
 */
package net.talveren.asdk.core.calendar;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.talveren.asdk.api.calendar.EventDetails;

@TargetApi(14)
public class AndroidCalendarManipulator implements CalendarManipulator {
    
    private static final boolean LOG_DEBUG = false;
    private static final String LOG_TAG = AndroidCalendarManipulator.class.getSimpleName();
    @SuppressWarnings("hiding")
    private final ContentResolver contentResolver;

    public AndroidCalendarManipulator (Application application) {
        // Fails at construction so no later call reaches the calendar API on a device without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new IllegalStateException(
                "This class only works under ICS or later because it uses the " +
                "Android calendar API."
            );
        }
        this.contentResolver = application.getContentResolver();
    }

    @Override
    public boolean cancelEvent (long eventId) throws CalendarManipulatorException {
        // Deleting by the event's id URI removes at most that one event.
        final Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        final int rows;
        try {
            rows = this.contentResolver.delete(uri, null, null);
        } catch (Exception exc) {
            throw new CalendarManipulatorException(
                "ContentResolver threw an exception during delete",
                exc
            );
        }
        // Zero rows means no event had that id, so the result is false rather than an exception.
        return (rows > 0);
    }

	@Override
	public List<Calendar> getAllCalendars() throws CalendarManipulatorException {
	    // Rows the reader rejects come back as null and are still added, so the list can hold null
	    // entries.
	    final List<Calendar> calendars = new ArrayList<Calendar>();
        final Uri uri = Calendars.CONTENT_URI;
        final Cursor cursor;
        try {
            cursor = this.contentResolver.query(
                uri,
                null,
                null,
                null,
                null
            );
        } catch (Exception exc) {
            throw new CalendarManipulatorException(
                "ContentResolver threw an exception during query for uri " + uri
            );
        }
        if (cursor == null) {
            throw new CalendarManipulatorException(
                "ContentResolver query returned unexpected null for uri " + uri
            );
        }
        try {
            while (cursor.moveToNext())
                calendars.add(readCalendarFromCursor(cursor));
        } finally
        {
        	cursor.close();
        }
        return calendars;
	}

    @Override
    public Calendar getCalendar (long calendarId) throws CalendarManipulatorException {
        final Uri uri = ContentUris.withAppendedId(
            Calendars.CONTENT_URI,
            calendarId
        );
        final Cursor cursor;
        try {
            cursor = this.contentResolver.query(
                uri,
                null,
                null,
                null,
                null
            );
        } catch (Exception exc) {
            throw new CalendarManipulatorException(
                "ContentResolver threw an exception during query for uri " + uri
            );
        }
        if (cursor == null) {
            throw new CalendarManipulatorException(
                "ContentResolver query returned unexpected null for uri " + uri
            );
        }
        try {
            // Only the first row is read; an id with no calendar gives an empty cursor and so
            // null.
            if (cursor.moveToNext()) {
                return readCalendarFromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when the row has no id or no access level; a missing display or account name is
     * replaced with "???" instead.
     */
    private Calendar readCalendarFromCursor (Cursor cursor) {
        final int idColumn = cursor.getColumnIndex(Calendars._ID);
        final long id;
        if (!cursor.isNull(idColumn)) {
            id = cursor.getLong(idColumn);
        } else {
            Log.w(LOG_TAG, "Calendar cursor has no id");
            return null;
        }
        final Calendar cal = new Calendar();
        cal.setId(id);
        final int nameColumn = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
        final String name;
        if (!cursor.isNull(nameColumn)) {
            name = cursor.getString(nameColumn);
        } else {
            name = "???";
        }
        cal.setDisplayName(name);
        final int accountNameColumn = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
        final String accountName;
        if (!cursor.isNull(accountNameColumn)) {
            accountName = cursor.getString(accountNameColumn);
        } else {
            accountName = "???";
        }
        cal.setAccountName(accountName);
        final int accessLevelColumn = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
        if (!cursor.isNull(accessLevelColumn)) {
            final int access = cursor.getInt(accessLevelColumn);
            // Writable means one of the four listed access levels; any other level, such as
            // read-only, gives false.
            cal.setWritable(
                (access == Calendars.CAL_ACCESS_CONTRIBUTOR)
                || (access == Calendars.CAL_ACCESS_ROOT)
                || (access == Calendars.CAL_ACCESS_OWNER)
                || (access == Calendars.CAL_ACCESS_EDITOR)
            );
        } else {
            return null;
        }
        return cal;
    }

    @Override
    public long scheduleEvent (EventDetails eventDetails)
        throws CalendarManipulatorException
    {
        // Each required field is checked in turn, so the first missing one names the error and
        // nothing is inserted.
        final Long calendarId = eventDetails.getCalendarId();
        if (calendarId == null) {
            throw new IllegalArgumentException("EventDetails must specify a calendar id when scheduling an event");
        }
        final String title = eventDetails.getTitle();
        if (title == null) {
            throw new IllegalArgumentException("EventDetails must specify an event title when scheduling an event");
        }
        final Long startTime = eventDetails.getStartTime();
        if (startTime == null) {
            throw new IllegalArgumentException("EventDetails must specify a start time when scheduling an event");
        }
        final Integer duration = eventDetails.getDuration();
        if (duration == null) {
            throw new IllegalArgumentException("EventDetails must specify a duration when scheduling an event");
        }
        // Without a time zone the event is stored in the device's default zone.
        TimeZone timeZone = eventDetails.getTimeZone();
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        final String description = eventDetails.getDescription();
        final String location = eventDetails.getLocation();
        
        final ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.TITLE, title);
        // The end is start plus duration: with duration 90 it is start + 90 * 60 * 1000 = start +
        // 5,400,000 ms. The 60L keeps the product in long arithmetic, so large durations do not
        // overflow int.
        cv.put(Events.DTSTART, startTime);
        // duration is in minutes
        cv.put(Events.DTEND, startTime + (duration * 60L * 1000));
        cv.put(Events.EVENT_TIMEZONE, timeZone.getID());
        if (description != null) {
            cv.put(Events.DESCRIPTION, description);
        }
        if (location != null) {
            cv.put(Events.EVENT_LOCATION, location);
        }
        // Marks the event as free so it does not show the user as busy.
        cv.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);

        final Uri uri;
        try {
            // The provider returns the URI of the new row, or null when nothing was inserted.
            uri = this.contentResolver.insert(Events.CONTENT_URI, cv);
            if (uri == null) {
                throw new CalendarManipulatorException(
                    "ContentResolver returned null from insert"
                );
            }
        } catch (Exception exc) {
            throw new CalendarManipulatorException(
                "ContentResolver threw an exception during insert",
                exc
            );
        }
        
        // Read the id of the new event back from the provider.
        final Cursor cursor = this.contentResolver.query(
            uri,
            new String[]{ Events._ID },
            null,
            null,
            null
        );
        // The new id is read back by querying the returned URI for its _ID column rather than
        // parsing the URI.
        if (cursor == null) {
            throw new CalendarManipulatorException(
                "ContentResolver query returned unexpected null for new event " + uri
            );
        }
        try {
            // The query targets one row, so the first row holds the new id; an empty result is
            // treated as a failure.
            if (cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex(Events._ID));
            } else {
                throw new CalendarManipulatorException(
                    "ContentResolver query returned no rows for new event " + uri
                );

            }
        } finally {
            cursor.close();
        }
    }
}
