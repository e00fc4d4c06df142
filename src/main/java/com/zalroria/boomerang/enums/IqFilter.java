/*
 * Search filters on reply and read state; each constant holds a display value, returned by
 * toString, and resolves a localized label from string resources.
 */
package com.zalroria.boomerang.enums;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public enum IqFilter implements BaseFilter {

    NEED_TO_RESPOND("Need to respond"),
    WAITING_FOR_RESPONSE("Waiting for response"),
    NEW_UNREAD_MESSAGE("New unread messages"),
    UNANSWERED_ITEMS("Unanswered items");

    private final String value;

    private IqFilter(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    @Override
    public String getLocalizedValue() {
        // The key follows the constant name, not the value: NEW_UNREAD_MESSAGE looks up
        // "search_new_unread_message", although its value says "messages".
        return Helper.getStringResourceByName(App.getContext(), "search_" + name().toLowerCase(Locale.ROOT), value);
    }

    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
