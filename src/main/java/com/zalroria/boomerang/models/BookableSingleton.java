package com.zalroria.boomerang.models;

import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * State the scheduling-link screens share while one is open: the calendars chosen for conflicts,
 * the time zone the slots are shown in, and the account's availability sets as last fetched.
 */
public class BookableSingleton {

    private static BookableSingleton instance;

    private List<CalendarSettings.Calendar> selectedCalendars = new ArrayList<>();
    private TimeZone selectedTimeZone = TimeZone.getDefault();
    private ArrayList<BookableAvailabilitySet> bookableAvailabilitySets = new ArrayList<>();

    private BookableSingleton() {
    }

    public static synchronized BookableSingleton getInstance() {
        if (instance == null) {
            instance = new BookableSingleton();
        }
        return instance;
    }

    /**
     * The list itself, so callers may add to it.
     */
    public List<CalendarSettings.Calendar> getSelectedCalendars() {
        return selectedCalendars;
    }

    /**
     * Keeps the given list; null clears the selection.
     */
    public void setSelectedCalendars(List<CalendarSettings.Calendar> selectedCalendars) {
        this.selectedCalendars = selectedCalendars != null ? selectedCalendars : new ArrayList<>();
    }

    public TimeZone getSelectedTimeZone() {
        return selectedTimeZone;
    }

    public void setSelectedTimeZone(TimeZone selectedTimeZone) {
        this.selectedTimeZone = selectedTimeZone;
    }

    public ArrayList<BookableAvailabilitySet> getBookableAvailabilitySets() {
        return bookableAvailabilitySets;
    }

    public void setBookableAvailabilitySets(ArrayList<BookableAvailabilitySet> bookableAvailabilitySets) {
        this.bookableAvailabilitySets = bookableAvailabilitySets != null ? bookableAvailabilitySets : new ArrayList<>();
    }
}
