package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.google.gson.JsonObject;

/**
 * Something scheduled on a message: sending it later (SendLater) or bringing it back later
 * (ReturnLater). Both may hold a time condition; they are immutable, and the with* methods return
 * changed copies.
 */
public abstract class Boomerang {
    protected static final String TIME_CONDITION = "timeCondition";

    private final TimeCondition timeCondition;

    protected Boomerang(TimeCondition timeCondition) {
        this.timeCondition = timeCondition;
    }

    protected Boomerang(Bundle bundle) {
        this.timeCondition = bundle.containsKey(TIME_CONDITION)
                ? new TimeCondition(bundle.getBundle(TIME_CONDITION))
                : null;
    }

    protected Boomerang(JsonObject json) {
        this.timeCondition = json.has(TIME_CONDITION) && !json.get(TIME_CONDITION).isJsonNull()
                ? new TimeCondition(json.getAsJsonObject(TIME_CONDITION))
                : null;
    }

    public boolean hasTimeCondition() {
        return timeCondition != null;
    }

    /**
     * Null when there is no time condition.
     */
    public TimeCondition getTimeCondition() {
        return timeCondition;
    }

    public abstract Boomerang withTimeCondition(TimeCondition timeCondition);

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (timeCondition != null) {
            bundle.putBundle(TIME_CONDITION, timeCondition.toBundle());
        }
        return bundle;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (timeCondition != null) {
            json.add(TIME_CONDITION, timeCondition.toJson());
        }
        return json;
    }
}
