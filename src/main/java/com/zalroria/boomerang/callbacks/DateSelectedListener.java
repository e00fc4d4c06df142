package com.zalroria.boomerang.callbacks;

import java.util.Date;

/**
 * Either a date is picked, or the picker's other option (such as "Today" or "Never"), whose label
 * is passed.
 */
public interface DateSelectedListener {

    void onDateSelected(Date date);

    void onSelectedOtherOption(String option);
}
