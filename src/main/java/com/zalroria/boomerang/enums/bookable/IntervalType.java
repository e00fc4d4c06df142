/*
 * Pairs each interval unit with an Android plurals resource id, which getStringResourceId returns
 * unchanged.
 */
package com.zalroria.boomerang.enums.bookable;

import com.zalroria.boomerang.R;

public enum IntervalType {
    MINUTES(R.plurals.plural_minute),
    HOURS(R.plurals.plural_hour),
    DAYS(R.plurals.plural_day),
    WEEKS(R.plurals.plural_week),
    MONTHS(R.plurals.plural_month),
    YEARS(R.plurals.plural_year);

    /**
     * Set once per constant by the constructor.
     */
    private int resourceId;

    IntervalType(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getStringResourceId() {
        return resourceId;
    }
}
