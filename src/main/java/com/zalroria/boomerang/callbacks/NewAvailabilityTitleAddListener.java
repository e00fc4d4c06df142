/*
 * Callback that receives the title entered for a new availability set.
 */
package com.zalroria.boomerang.callbacks;

public interface NewAvailabilityTitleAddListener {

    void onTitleAdded(String title);
}
