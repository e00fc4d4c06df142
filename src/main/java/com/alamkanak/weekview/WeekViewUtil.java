/*
 * Builds and adjusts WeekViewEvent objects for a calendar view. It makes midnight-truncated
 * "today" calendars, placeholder all-day events offset by a number of days, and fixed-length
 * events labelled "Suggested start - end". createEvent and createSuggestedEvent share one static
 * formatter, which getHourFormatter also exposes. updateEvent switches an event between an unnamed
 * white state and a "Suggested" state and reports the change as 1, -1 or 0.
 */
package com.alamkanak.weekview;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Various utility methods to create and modify WeekViewEvents
 */
public class WeekViewUtil {
    /**
     * The pattern gives 12-hour labels such as "2:30 PM". Locale.ENGLISH keeps the AM/PM marker in
     * English whatever the device locale is.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

    /**
     * Compares only year and day of year, so the time of day is ignored. Each field is read in its
     * own Calendar's time zone.
     */
    public static boolean isSameDay(Calendar day1, Calendar day2) {
        return (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Returns a new Calendar set to 00:00:00.000 of the current day in the default zone, so
     * callers may change it freely.
     */
    public static Calendar today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /**
     * The id also serves as a day offset. For example, id 3 gives an all-day event that starts at
     * midnight three days from today and ends at 01:00 that same day.
     */
    public static WeekViewEvent getDummyAllDayEvent(int id) {
        WeekViewEvent event = new WeekViewEvent();
        event.setId(id);
        event.setAllDay(true);

        Calendar today = today();
        today.add(Calendar.DATE, id);
        event.setStartTime(today);

        // Cloning lets the end move forward an hour without moving the start object the event
        // already holds.
        Calendar eventEnd = (Calendar) today.clone();
        eventEnd.add(Calendar.HOUR_OF_DAY, 1);
        event.setEndTime(eventEnd);

        event.setColor(Color.WHITE);

        return event;
    }

    /**
     * eventTime is stored as the start and only then has its seconds and milliseconds zeroed, so
     * the caller's Calendar is changed and shared with the event. Example: a start of 14:30:45
     * with minutes 60 is stored as 14:30:00, ends at 15:30:00, and is named "Suggested 2:30 PM -
     * 3:30 PM".
     */
    public static WeekViewEvent createEvent(Calendar eventTime, int id, int color, int minutes) {
        WeekViewEvent event = new WeekViewEvent();
        event.setId(id);
        event.setColor(color);
        event.setStartTime(eventTime);
        eventTime.set(Calendar.SECOND, 0);
        eventTime.set(Calendar.MILLISECOND, 0);
        // The end begins as a separate copy of the truncated start, so adding minutes to it leaves
        // the start unchanged.
        Calendar endTime = (Calendar) eventTime.clone();
        endTime.setTimeInMillis(eventTime.getTimeInMillis());
        String startTime = formatter.format(eventTime.getTime());
        endTime.add(Calendar.MINUTE, minutes);
        String endTimeFormatted = formatter.format(endTime.getTime());
        event.setEndTime(endTime);
        event.setName("Suggested " + startTime + " - " + endTimeFormatted);

        return event;
    }

    /**
     * Same as createEvent, except that an end landing exactly on midnight is pulled back one
     * minute so the event stays within its start day.
     */
    public static WeekViewEvent createSuggestedEvent(Calendar eventTime, int id, int color, int minutes) {
        WeekViewEvent event = new WeekViewEvent();
        event.setId(id);
        event.setColor(color);
        event.setStartTime(eventTime);
        eventTime.set(Calendar.SECOND, 0);
        eventTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = (Calendar) eventTime.clone();
        endTime.setTimeInMillis(eventTime.getTimeInMillis());
        String startTime = formatter.format(eventTime.getTime());
        endTime.add(Calendar.MINUTE, minutes);
        // The label is formatted before the midnight shift. For example, a 23:30 start with 30
        // minutes stores an end of 23:59 but is named "Suggested 11:30 PM - 12:00 AM".
        String endTimeFormatted = formatter.format(endTime.getTime());
        // an end time at midnight is moved back 1 minute
        if (endTime.get(Calendar.HOUR_OF_DAY) == 0 && endTime.get(Calendar.MINUTE) == 0) {
            endTime.add(Calendar.MINUTE, -1);
        }
        event.setEndTime(endTime);
        event.setName("Suggested " + startTime + " - " + endTimeFormatted);

        return event;
    }

    /**
     * An unnamed event becomes "Suggested" with the given color and returns 1. An event named
     * exactly "Suggested" loses its name, turns white and returns -1. Any other name, such as one
     * built by createEvent, is left as it is and returns 0.
     */
    public static int updateEvent(WeekViewEvent event, int color) {
        if (event.getName() == null) {
            event.setName("Suggested");
            event.setColor(color);
            return 1;
        } else if (event.getName().equals("Suggested")) {
            event.setName(null);
            event.setColor(Color.WHITE);
            return -1;
        }
        return 0;
    }

    /**
     * Returns the shared instance itself, so any change made through it also affects the labels
     * built here.
     */
    public static SimpleDateFormat getHourFormatter() {
        return formatter;
    }
}
