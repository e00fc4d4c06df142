/*
 * Stands in for the android-week-view library's DateTimeInterpreter (the app used a modified copy
 * of the library; the published 1.2.6 lacks calls the app makes). Written from the app's calls.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * Turns the days and hours of the week view into the header and time-column labels.
 */
public interface DateTimeInterpreter {
    /** The header label of a day column. */
    String interpretDate(Calendar date);

    /** The time-column label of an hour, 0 to 23. */
    String interpretTime(int hour);
}
