/*
 * Content-type search filters; each constant holds a display value, returned by toString, and
 * resolves a localized label from string resources.
 */
package com.zalroria.boomerang.enums;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public enum HasFilter implements BaseFilter {

    ATTACHMENT("attachment"),
    PHONE_NUMBER("phone number"),
    ADDRESS("address"),
    DOCUMENT("document"),
    SPREADSHEET("spreadsheet"),
    PRESENTATION("presentation"),
    DRIVE("Drive"),
    YOUTUBE("YouTube");

    private final String value;

    private HasFilter(String v) {
        value = v;
    }

    public String getValue() { return value; }

    public String toString() { return value; }

    @Override
    public String getLocalizedValue() {
        // The key is "search_" plus the lowercased constant name, so PHONE_NUMBER becomes
        // "search_phone_number". Locale.ROOT keeps this independent of the device locale.
        return Helper.getStringResourceByName(App.getContext(), "search_" + name().toLowerCase(Locale.ROOT), value);
    }

    @Override
    public ArrayList<String> toOptionList() {
        return null;
    }
}
