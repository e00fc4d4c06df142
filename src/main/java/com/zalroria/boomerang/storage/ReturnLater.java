package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.storage.conditions.LocationCondition;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.google.gson.JsonObject;

/**
 * Brings a message back to the inbox at a time, on arrival at a place, or both. A return-later
 * known to the server has an id, and may carry notes shown with the returned message.
 *
 * JSON: {"id": int, "notes": "...", "timeCondition": TimeCondition JSON,
 * "location": RangedLocation JSON}; every key is optional.
 */
public class ReturnLater extends Boomerang {
    /**
     * The id of a return-later not (yet) known to the server.
     */
    public static final int NO_ID = -1;

    private static final String ID = "id";
    private static final String NOTES = "notes";
    private static final String LOCATION = "location";

    public static final ReturnLater empty = new ReturnLater(null, null, NO_ID, null);

    private final LocationCondition locationCondition;
    private final int id;
    private final String notes;

    private ReturnLater(TimeCondition timeCondition, LocationCondition locationCondition, int id, String notes) {
        super(timeCondition);
        this.locationCondition = locationCondition;
        this.id = id;
        this.notes = notes;
    }

    public ReturnLater(Bundle bundle) {
        super(bundle);
        this.locationCondition = bundle.containsKey(LOCATION)
                ? new LocationCondition(new RangedLocation(bundle.getBundle(LOCATION)))
                : null;
        this.id = bundle.getInt(ID, NO_ID);
        this.notes = bundle.getString(NOTES);
    }

    public ReturnLater(JsonObject json) {
        super(json);
        this.locationCondition = json.has(LOCATION) && !json.get(LOCATION).isJsonNull()
                ? new LocationCondition(new RangedLocation(json.getAsJsonObject(LOCATION)))
                : null;
        this.id = json.has(ID) && !json.get(ID).isJsonNull() ? json.get(ID).getAsInt() : NO_ID;
        this.notes = json.has(NOTES) && !json.get(NOTES).isJsonNull() ? json.get(NOTES).getAsString() : null;
    }

    public int getId() {
        return id;
    }

    public boolean hasLocationCondition() {
        return locationCondition != null;
    }

    /**
     * Null when there is no location condition.
     */
    public LocationCondition getLocationCondition() {
        return locationCondition;
    }

    public boolean hasNotes() {
        return notes != null && !notes.isEmpty();
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public ReturnLater withTimeCondition(TimeCondition timeCondition) {
        return new ReturnLater(timeCondition, locationCondition, id, notes);
    }

    public ReturnLater withLocationCondition(LocationCondition locationCondition) {
        return new ReturnLater(getTimeCondition(), locationCondition, id, notes);
    }

    public ReturnLater withoutLocation() {
        return new ReturnLater(getTimeCondition(), null, id, notes);
    }

    /**
     * Whether there is anything to return on: a time or a place.
     */
    boolean isEmpty() {
        return !hasTimeCondition() && !hasLocationCondition();
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        if (locationCondition != null) {
            bundle.putBundle(LOCATION, locationCondition.getLocation().toBundle());
        }
        bundle.putInt(ID, id);
        if (notes != null) {
            bundle.putString(NOTES, notes);
        }
        return bundle;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        if (locationCondition != null) {
            json.add(LOCATION, locationCondition.getLocation().toJson());
        }
        json.addProperty(ID, id);
        if (notes != null) {
            json.addProperty(NOTES, notes);
        }
        return json;
    }
}
