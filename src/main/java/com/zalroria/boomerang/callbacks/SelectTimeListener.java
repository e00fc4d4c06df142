package com.zalroria.boomerang.callbacks;

/**
 * Row actions of the weekly times list.
 */
public interface SelectTimeListener {

    void onDayClicked(int dayPosition);

    void onClickItemRemoved(int position);

    void onClickItemAdd(int position);

    void onClickedEdit(int position);
}
