package com.zalroria.boomerang.enums;

import java.util.ArrayList;

/**
 * A user label offered for the in: tag after the InFilter values. The value is the label's display
 * text; FilterHelper appends "|showSeparator|" to the first label, and that marker is kept in the
 * value.
 */
public class FilterDynamicIn implements BaseFilter {

    private final String value;

    public FilterDynamicIn(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    /**
     * Label names are the user's own and are not translated.
     */
    @Override
    public String getLocalizedValue() {
        return value;
    }

    /**
     * No sub-options; callers get null.
     */
    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
