package com.zalroria.boomerang.callbacks.inboxpause;

import java.util.ArrayList;

/**
 * Days are Calendar day values, 1 (sunday) to 7.
 */
public interface WeekDaysSelectedListener {

    void onSelectedDays(ArrayList<Integer> calendarDays);
}
