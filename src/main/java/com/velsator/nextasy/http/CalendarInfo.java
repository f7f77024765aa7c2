package com.velsator.nextasy.http;

/**
 * One calendar of the calendar provider, shown by its display name.
 */
public class CalendarInfo {

    private final String displayName;
    private final String id;

    public CalendarInfo(String displayName, String id) {
        this.displayName = displayName;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the display name only, so anything that shows the object as text shows that name,
     * never the id.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
