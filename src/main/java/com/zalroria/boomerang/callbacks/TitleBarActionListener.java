package com.zalroria.boomerang.callbacks;

/**
 * The cancel and done buttons of a HeaderView.
 */
public interface TitleBarActionListener {

    void onClickedCancel();

    void onClickedDone();
}
