package com.zalroria.boomerang.enums;

import java.util.ArrayList;

/**
 * One suggestion of the search filter list.
 */
public interface BaseFilter {

    /**
     * The text shown for this suggestion.
     */
    String getLocalizedValue();

    /**
     * The parts this suggestion offers, or null when it has none.
     */
    ArrayList<String> toOptionList();
}
