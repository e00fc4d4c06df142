package com.zalroria.boomerang.enums;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A contact suggested for the to: and from: tags. The value is "name@AV@address", or only the
 * address when the contact has no other name.
 */
public class FilterContact implements BaseFilter {

    private static final String SEPARATOR = "@AV@";

    private final String value;

    public FilterContact(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    /**
     * Contact names are not translated; this is the value as given.
     */
    @Override
    public String getLocalizedValue() {
        return value;
    }

    /**
     * The name followed by the address, or the single address when there is no separator.
     */
    @Override
    public ArrayList<String> toOptionList() {
        return new ArrayList<>(Arrays.asList(value.split(SEPARATOR)));
    }
}
