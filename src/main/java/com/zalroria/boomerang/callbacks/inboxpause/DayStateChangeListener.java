/*
 * Callback told when a day, given by its index, is checked or unchecked.
 */
package com.zalroria.boomerang.callbacks.inboxpause;

public interface DayStateChangeListener {

    void onStateChanged(boolean isChecked, int dayIndex);
}
