/*
 * Callback for choosing a list item, or its delete action, by position.
 */
package com.zalroria.boomerang.callbacks;

public interface ListItemInteractionListener {

    void onSelectedItem(int position);

    void onSelectedDeleteItem(int position);
}
