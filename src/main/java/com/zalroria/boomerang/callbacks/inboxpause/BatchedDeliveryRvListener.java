package com.zalroria.boomerang.callbacks.inboxpause;

/**
 * Row actions of the batched delivery list. Each schedule row has its days and its delivery
 * times.
 */
public interface BatchedDeliveryRvListener {

    void onClickedAddItem();

    void onDeleteItem(int position);

    void onDeliveryTimeUpdated(int schedulePosition, int timingPosition, int hours, int minutes);

    void onDataChange(int position);

    void onDayCheckedStateChanged(int schedulePosition, int dayIndex, boolean isChecked);
}
