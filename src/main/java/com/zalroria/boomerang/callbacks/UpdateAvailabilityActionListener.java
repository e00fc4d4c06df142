package com.zalroria.boomerang.callbacks;

/**
 * Choice after editing the times of an existing availability set: update it, or save a new set.
 */
public interface UpdateAvailabilityActionListener {

    void onSelectedUpdate();

    void onSelectedCreateNew();
}
