/*
 * Callback that receives the time zone the user selected.
 */
package com.zalroria.boomerang.callbacks;

import java.util.TimeZone;

public interface TimeZoneSelector {

    void onSelectedTimeZone(TimeZone timeZone);
}
