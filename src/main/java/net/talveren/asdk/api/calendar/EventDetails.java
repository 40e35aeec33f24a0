/*
 * Holds the fields of a calendar event, each nullable, where null means unset. The copy
 * constructor copies every field. The time zone is set and read as a TimeZone but stored only by
 * its id.
 */
package net.talveren.asdk.api.calendar;

import java.util.TimeZone;

/**
 * An event to put in the user's calendar through EventManagerActivity. The duration is in
 * minutes. The time zone is kept as its id so that Gson can serialize the object.
 */
public class EventDetails {
    private String title;
    private Long calendarId;
    private Long startTime;
    private Integer duration;
    private String timeZoneId;
    private String description;
    private String location;

    public EventDetails() {
    }

    /**
     * Every field is an immutable type, so the copy shares no mutable state with other, which must
     * not be null.
     */
    public EventDetails(EventDetails other) {
        this.title = other.title;
        this.calendarId = other.calendarId;
        this.startTime = other.startTime;
        this.duration = other.duration;
        this.timeZoneId = other.timeZoneId;
        this.description = other.description;
        this.location = other.location;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Long calendarId) {
        this.calendarId = calendarId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns GMT for an id it does not know, so a stored unknown id
        // reads back as GMT rather than null.
        return timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZoneId = timeZone == null ? null : timeZone.getID();
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }
}
