/*
 * Message-flag search filters; each constant holds a lowercase display value, returned by
 * toString, and resolves a localized label from string resources.
 */
package com.zalroria.boomerang.enums;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public enum IsFilter implements BaseFilter {

    Unread("unread"), Read("read"), Starred("starred"), Important("important");

    private final String value;

    private IsFilter(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    @Override
    public String getLocalizedValue() {
        // The mixed-case constant names are lowercased with Locale.ROOT, so Unread looks up
        // "search_unread" whatever the device locale.
        return Helper.getStringResourceByName(App.getContext(), "search_" + name().toLowerCase(Locale.ROOT), value);
    }

    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
