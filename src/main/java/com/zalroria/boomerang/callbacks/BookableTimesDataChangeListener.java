/*
 * Implemented by the page being shown, which is told when the selected calendars or the time zone
 * change.
 */
package com.zalroria.boomerang.callbacks;

public interface BookableTimesDataChangeListener {

    void onUpdatedSelectedCalendars();

    void onUpdatedTimeZone();
}
