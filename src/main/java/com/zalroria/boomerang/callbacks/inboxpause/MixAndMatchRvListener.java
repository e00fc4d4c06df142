package com.zalroria.boomerang.callbacks.inboxpause;

/**
 * Row actions of the mix and match list, one row per week day.
 */
public interface MixAndMatchRvListener {

    void onClickedAddItem();

    void onDeleteItem(int itemPosition, int dayId);

    void onClickedCopy(int itemPosition);

    void onClickedAddAction(int itemPosition);

    void onTimeUpdated(int itemPosition);
}
