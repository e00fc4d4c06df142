/*
 * Callback that receives a schedule's new time zone together with the status of that change.
 */
package com.zalroria.boomerang.callbacks.inboxpause;

import com.zalroria.boomerang.enums.TimeZoneChangeStatus;

import java.util.TimeZone;

public interface ScheduleTimeZoneUpdateListener {

    void onTimeZoneUpdated(TimeZone timeZone, TimeZoneChangeStatus status);
}
