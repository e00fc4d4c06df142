package com.zalroria.boomerang.util;

import java.util.Locale;

/**
 * The filter tags a search query may hold. Each value is the word typed in the query, ending in
 * ':', for example "from:bob" filters on the sender. NONE stands for "no tag" (its value is empty)
 * and is never found from typed text.
 */
public enum EmailSearchTag {

    NONE(""),
    FROM("from:"),
    TO("to:"),
    IN("in:"),
    IS("is:"),
    HAS("has:"),
    BEFORE("before:"),
    AFTER("after:"),
    CATEGORY("category:"),
    IQ("iq:"),
    EXCLUDE("exclude:");

    public final String value;

    EmailSearchTag(String value) {
        this.value = value;
    }

    /**
     * Finds the tag whose value matches, ignoring case, e.g. "From:" gives FROM. Returns null when
     * no tag matches.
     */
    public static EmailSearchTag findEmailSearchTagFromValue(String value) {
        for (EmailSearchTag tag : values()) {
            if (tag != NONE && tag.value.toLowerCase(Locale.ROOT).equals(value.toLowerCase(Locale.ROOT))) {
                return tag;
            }
        }
        return null;
    }
}
