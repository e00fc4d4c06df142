/*
 * Callback that receives the hour and minute chosen in a time picker.
 */
package com.zalroria.boomerang.callbacks;

public interface TimePickerSelector {

    void onSelectedTime(int hour, int minute);
}
