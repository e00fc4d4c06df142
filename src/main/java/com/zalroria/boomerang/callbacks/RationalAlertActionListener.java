/*
 * Callback for the positive and negative buttons of an alert.
 */
package com.zalroria.boomerang.callbacks;

public interface RationalAlertActionListener {

    void onClickPositive();

    void onClickNegative();
}
