/*
 * A plain data holder for one device calendar: its provider row id, display name, owning account
 * name and whether it can be written. It is built empty and filled through setters.
 */
package net.talveren.asdk.core.calendar;

/**
 * One calendar of the device's calendar provider, as AndroidCalendarManipulator reads it.
 */
public class Calendar {
    private long id;
    private String displayName;
    private String accountName;
    /**
     * Stays false until setWritable is called.
     */
    private boolean writable;

    public Calendar() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
