package com.zalroria.boomerang.enums.bookable;

/**
 * The advanced options of a bookable schedule. START_INCREMENTS is the last option row.
 */
public enum AdvanceOptionType {
    MIN_BOOKING_NOTICE,
    ALLOW_FUTUER_BOOKING,
    MAX_BOOKING_PER_DAY,
    REMINDER_FOR_GUESTS,
    BUFFER_TIME_BETWEEN_MEETINGS,
    START_INCREMENTS
}
