/*
 * Gives each condition type a one-letter code and converts types to and from a Gson string
 * primitive or an Android Bundle that holds the code under the key "code". Both readers go through
 * fromString, so a code written by toJson or toBundle reads back as the same constant.
 */
package com.zalroria.boomerang.storage.conditions;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public enum ConditionTypes {
    IF_NO_REPLY("R"), IF_NO_OPEN("O"), IF_NO_CLICK("C"), ALWAYS("N"), LOCATION("L");

    public static ConditionTypes fromJson(JsonElement jsonElement) {
        return fromString(jsonElement.getAsString());
    }

    public static ConditionTypes fromBundle(Bundle bundle) {
        return fromString(bundle.getString("code"));
    }

    /**
     * A null or unrecognised code, such as a Bundle with no "code" entry, matches no branch and
     * throws IllegalArgumentException.
     */
    private static ConditionTypes fromString(String code) {
        if ("R".equals(code)) {
            return IF_NO_REPLY;
        } else if ("O".equals(code)) {
            return IF_NO_OPEN;
        } else if ("C".equals(code)) {
            return IF_NO_CLICK;
        } else if ("N".equals(code)) {
            return ALWAYS;
        } else if ("L".equals(code)) {
            return LOCATION;
        } else {
            throw new IllegalArgumentException("No constant with text '" + code + "' found");
        }
    }

    private final String code;

    private ConditionTypes(String code) {
        this.code = code;
    }

    /**
     * To be used for serialization purposes only.
     * @return Code for this condition type.
     */
    @Deprecated
    public String getCode() {
        return code;
    }

    public JsonElement toJson() {
        return new JsonPrimitive(code);
    }

    @Override
    public String toString() {
        // Throws for every constant, so string concatenation or logging a constant fails at run
        // time; use name(), toJson or toBundle to get text instead.
        throw new UnsupportedOperationException("Don't ever call this function.");
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        return bundle;
    }
}
