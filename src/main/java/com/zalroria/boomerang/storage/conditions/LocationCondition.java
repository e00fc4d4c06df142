package com.zalroria.boomerang.storage.conditions;

import com.zalroria.boomerang.storage.RangedLocation;

/**
 * Returns a message when the device arrives at a place.
 */
public class LocationCondition {
    private final RangedLocation location;

    public LocationCondition(RangedLocation location) {
        this.location = location;
    }

    public RangedLocation getLocation() {
        return location;
    }

    /**
     * The name of the place, e.g. for the "arrived at" notification.
     */
    public String getDescription() {
        return location.getPrimaryNamePart();
    }
}
