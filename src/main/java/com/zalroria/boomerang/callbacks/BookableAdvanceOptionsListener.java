/*
 * Callback that receives the advance options of a bookable after they are updated.
 */
package com.zalroria.boomerang.callbacks;

import com.zalroria.boomerang.models.BookableAdvanceOptions;

public interface BookableAdvanceOptionsListener {

    void onUpdatedAdvanceOptions(BookableAdvanceOptions advanceOptions);
}
