package com.zalroria.boomerang.callbacks;

import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;

/**
 * Choice made in the availability set list: a set to use, or a set to open for editing.
 */
public interface AvailabilitySelector {

    void onSelectedItem(BookableAvailabilitySet availabilitySet);

    void onSelectedItemToEdit(BookableAvailabilitySet availabilitySet);
}
