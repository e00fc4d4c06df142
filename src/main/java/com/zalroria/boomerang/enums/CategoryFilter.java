/*
 * Mail category search filters; each constant holds a capitalized display value, returned by
 * toString, and resolves a localized label from string resources.
 */
package com.zalroria.boomerang.enums;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public enum CategoryFilter implements BaseFilter {

    PRIMARY("Primary"), PROMOTIONS("Promotions"), UPDATES("Updates"), SOCIAL("Social"), FORUMS("Forums");

    private final String value;

    private CategoryFilter(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    @Override
    public String getLocalizedValue() {
        // The key comes from the constant name, not the value: PRIMARY looks up "search_primary".
        // Locale.ROOT keeps the lowercasing the same in every locale.
        return Helper.getStringResourceByName(App.getContext(), "search_" + name().toLowerCase(Locale.ROOT), value);
    }

    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
