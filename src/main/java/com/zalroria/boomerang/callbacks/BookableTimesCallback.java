package com.zalroria.boomerang.callbacks;

import com.alamkanak.weekview.WeekViewEvent;
import com.zalroria.boomerang.models.CalendarSettings;

import java.util.ArrayList;

/**
 * Implemented by the parent fragment of the weekly and individual time pages. It holds the event
 * lists shared by both pages.
 */
public interface BookableTimesCallback {

    ArrayList<WeekViewEvent> getRecurringEvents();

    void setRecurringEvents(ArrayList<WeekViewEvent> events);

    ArrayList<WeekViewEvent> getIndividualEvents();

    void setIndividualEvents(ArrayList<WeekViewEvent> events);

    ArrayList<WeekViewEvent> getRemovedEvents();

    void setRemovedEvents(ArrayList<WeekViewEvent> events);

    ArrayList<CalendarSettings.Calendar> getCalenders();

    void setDuration();

    int getDuration();

    /**
     * The page now shown, which hears calendar and time zone changes.
     */
    void setCurrentChild(BookableTimesDataChangeListener currentFocusChild);
}
