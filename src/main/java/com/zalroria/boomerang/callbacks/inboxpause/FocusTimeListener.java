package com.zalroria.boomerang.callbacks.inboxpause;

/**
 * Row actions of the focus time list. "From" is the pause time, "to" the unpause time.
 */
public interface FocusTimeListener {

    void onClickedAddItem();

    void onDeleteItem(int itemPosition);

    void onFromTimeUpdated(int itemPosition, int newHour, int newMinute);

    void onToTimeUpdated(int itemPosition, int newHour, int newMinute);

    void onDayCheckedStateChanged(int itemPosition, int dayValue, boolean isNowChecked);

    void onFromTimerExpanded(int itemPosition);

    void onToTimerExpanded(int itemPosition);
}
