package com.zalroria.boomerang.models.meta;

import java.util.TimeZone;

/**
 * A row of the time zone list.
 */
public class TimeZoneData {

    public TimeZone timeZone;

    public TimeZoneData(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
