package com.zalroria.boomerang.storage.conditions;

import android.os.Bundle;

import com.zalroria.boomerang.util.Dates;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * When a scheduled message is sent or returned, and on which condition (always, or only if
 * nobody replied). The description is the label of the choice that set the time, e.g. "Tomorrow
 * morning"; a time picked by hand has none.
 *
 * JSON: {"type": "R", "date": epoch millis, "description": "..."}, type as in ConditionTypes.
 */
public class TimeCondition {
    private static final String TYPE = "type";
    private static final String DATE = "date";
    private static final String DESCRIPTION = "description";

    private final ConditionTypes type;
    private final Date date;
    private final String description;

    public TimeCondition(ConditionTypes type, Date date, String description) {
        this.type = type;
        this.date = date;
        this.description = description;
    }

    public TimeCondition(Bundle bundle) {
        this.type = ConditionTypes.fromBundle(bundle.getBundle(TYPE));
        this.date = new Date(bundle.getLong(DATE));
        this.description = bundle.getString(DESCRIPTION);
    }

    public TimeCondition(JsonObject json) {
        this.type = ConditionTypes.fromJson(json.get(TYPE));
        this.date = new Date(json.get(DATE).getAsLong());
        this.description = json.has(DESCRIPTION) && !json.get(DESCRIPTION).isJsonNull()
                ? json.get(DESCRIPTION).getAsString()
                : null;
    }

    public ConditionTypes getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public boolean isIfNoReply() {
        return type == ConditionTypes.IF_NO_REPLY;
    }

    /**
     * The label of the chosen time, or the formatted date when there is none.
     */
    public String getDescription() {
        return description != null ? description : Dates.scheduleData.format(date);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle(TYPE, type.toBundle());
        bundle.putLong(DATE, date.getTime());
        bundle.putString(DESCRIPTION, description);
        return bundle;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add(TYPE, type.toJson());
        json.addProperty(DATE, date.getTime());
        if (description != null) {
            json.addProperty(DESCRIPTION, description);
        }
        return json;
    }
}
