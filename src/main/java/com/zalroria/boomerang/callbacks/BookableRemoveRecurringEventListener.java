package com.zalroria.boomerang.callbacks;

import com.alamkanak.weekview.WeekViewEvent;

/**
 * isFromSeries is true when the whole weekly series is removed, false for the event's date only.
 */
public interface BookableRemoveRecurringEventListener {

    void onDelete(WeekViewEvent event, boolean isFromSeries);
}
