package com.zalroria.boomerang.enums;

/**
 * State of a schedule time zone change. PENDING means the server has not finished it yet.
 */
public enum TimeZoneChangeStatus {

    PENDING, PAUSED, UN_PAUSED, UNKNOWN
}
