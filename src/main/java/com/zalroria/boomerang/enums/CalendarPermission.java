package com.zalroria.boomerang.enums;

/**
 * Calendar access roles that allow adding events. The value is the permission text the server
 * sends for a calendar.
 */
public enum CalendarPermission {

    OWNER("owner"), WRITER("writer");

    private final String value;

    private CalendarPermission(String v) {
        value = v;
    }

    public String getValue() { return value; }
}
