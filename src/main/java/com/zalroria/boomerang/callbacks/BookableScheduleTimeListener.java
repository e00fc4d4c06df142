package com.zalroria.boomerang.callbacks;

import java.util.Calendar;

/**
 * recurring is true when the time range repeats every week on that day.
 */
public interface BookableScheduleTimeListener {

    void onSelectedTime(Calendar startTime, Calendar endTime, boolean recurring);
}
