/*
 * Callback that receives the hour and minute where the time picker stopped scrolling.
 */
package com.zalroria.boomerang.callbacks;

public interface TimePickerScrollEndListener {

    void onEnded(int hour, int minute);
}
