package com.zalroria.boomerang.callbacks.inboxpause;

/**
 * Row actions of one day's work hour list. "From" is the unpause time, "to" the pause time.
 */
public interface WorkHourTimingListener {

    void onClickedAddItem();

    void onDeleteItem(int position);

    void onFromTimeUpdated(int position, int hour, int minute);

    void onToTimeUpdated(int position, int hour, int minute);

    void onFromTimerExpanded(int position);

    void onToTimerExpanded(int position);
}
