/*
 * Relative-date search filters; each constant holds a display value, returned by toString, and
 * resolves a localized label from string resources.
 */
package com.zalroria.boomerang.enums;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public enum BeforeFilter implements BaseFilter {

    LAST_WEEK("last week"), LAST_MONTH("last month"), LAST_YEAR("last year");

    private final String value;

    private BeforeFilter(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    @Override
    public String getLocalizedValue() {
        // The key comes from the constant name lowercased with Locale.ROOT, so LAST_WEEK looks up
        // "search_last_week" on any device locale.
        return Helper.getStringResourceByName(App.getContext(), "search_" + name().toLowerCase(Locale.ROOT), value);
    }

    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
