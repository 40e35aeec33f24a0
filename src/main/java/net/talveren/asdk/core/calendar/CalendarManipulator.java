package net.talveren.asdk.core.calendar;

import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;

/**
 * Allows the operating system's calendar to be read or modified.
 */
public interface CalendarManipulator {
    
    /**
     * Checked wrapper for failures of the underlying calendar provider.
     */
    public static class CalendarManipulatorException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public CalendarManipulatorException () {
            super();
        }
        public CalendarManipulatorException (String message, Throwable cause) {
            super(message, cause);
        }
        public CalendarManipulatorException (String message) {
            super(message);
        }
        public CalendarManipulatorException (Throwable cause) {
            super(cause);
        }
    };
    
    /**
     * Retrieves all of the calendars on the device.
     * 
     * @return all of the calendars on the device.
     * @throws CalendarManipulatorException if an error occurs while reading
     * the list of calendars.
     */
    public List<Calendar> getAllCalendars () throws CalendarManipulatorException;
    
    /**
     * Retrieves the details of a particular calendar.
     * If there is no calendar with the specified ID, the return will be null.
     * 
     * @param calendarId the id of the calendar to retrieve.
     * @return null if the calendar does not exist.
     * @throws CalendarManipulatorException if an error occurs while reading
     * the calendar.
     */
    public Calendar getCalendar (long calendarId) throws CalendarManipulatorException;

    /**
     * Add an event to the OS's calendar.
     * @param eventDetails the details of the event. 
     * @return the id of the new event.
     * @throws CalendarManipulatorException
     */
    public long scheduleEvent (EventDetails eventDetails) throws CalendarManipulatorException;
    
    /**
     * Remove an event from the OS's calendar.
     * @param eventId the id of the event to remove.
     * @return true if an event was actually cancelled.
     * @throws CalendarManipulatorException
     */
    public boolean cancelEvent (long eventId) throws CalendarManipulatorException;
    
}
