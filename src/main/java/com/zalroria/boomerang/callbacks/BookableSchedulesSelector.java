package com.zalroria.boomerang.callbacks;

import com.alamkanak.weekview.WeekViewEvent;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;

import java.util.ArrayList;

/**
 * Result of the bookable times screen. onAvailabilityUpdated is optional: it is only called when
 * an availability set was saved from that screen.
 */
public interface BookableSchedulesSelector {

    void onSelectedEvents(ArrayList<WeekViewEvent> recurring, ArrayList<WeekViewEvent> individual,
                          ArrayList<WeekViewEvent> removed);

    default void onAvailabilityUpdated(BookableAvailabilitySet availabilitySet) {
    }
}
