package com.zalroria.boomerang.callbacks.inboxpause;

import com.zalroria.boomerang.models.inboxpause.WorkHourTiming;

import java.util.ArrayList;

/**
 * timings is null when the day is turned off.
 */
public interface WorkHourSelectedListener {

    void onTimingsSelected(int dayId, ArrayList<WorkHourTiming> timings);
}
