/*
 * Mailbox location search filters; each constant holds a display value, returned by toString, and
 * resolves a localized label from string resources.
 */
package com.zalroria.boomerang.enums;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public enum InFilter implements BaseFilter {

    INBOX("Inbox"), ANYWHERE("Anywhere"), TRASH("Trash"), SPAM("Spam"), ALL_MAIL("All Mail");

    private final String value;

    private InFilter(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    @Override
    public String getLocalizedValue() {
        // The key comes from the constant name lowercased with Locale.ROOT, so ALL_MAIL looks up
        // "search_all_mail" whatever the device locale.
        return Helper.getStringResourceByName(App.getContext(), "search_" + name().toLowerCase(Locale.ROOT), value);
    }

    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
