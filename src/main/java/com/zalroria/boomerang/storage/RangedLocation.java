package com.zalroria.boomerang.storage;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.geofence.LocationClientManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A place to return a message at: a point, a name in two parts ("1 Main St" and "Springfield,
 * IL, USA") and a specifity from 0 (a building) to 3 (a region) that sets the radius of the
 * geofence around the point.
 *
 * getCurrentLocation() gives a placeholder for "where I am now"; actualize resolves it into the
 * device's position.
 *
 * JSON: {"latitude", "longitude", "specifity", "primaryName", "secondaryName"}.
 */
public class RangedLocation {
    /**
     * Geofence radius in meters for each specifity.
     */
    private static final float[] RANGES = {100f, 500f, 5000f, 50000f};
    /**
     * How long the device must stay inside the fence before it counts as arrived.
     */
    private static final int LOITERING_DELAY_MS = 60000;

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String SPECIFITY = "specifity";
    private static final String PRIMARY_NAME = "primaryName";
    private static final String SECONDARY_NAME = "secondaryName";
    private static final String IS_CURRENT = "isCurrent";
    private static final String IS_SAVED = "isSaved";

    private double latitude;
    private double longitude;
    private int specifity;
    private String primaryName;
    private String secondaryName;
    private boolean isCurrentLocation;
    private boolean isSavedLocation;

    private RangedLocation() {
    }

    /**
     * A geocoder result. The more detailed the address, the smaller the range.
     */
    public RangedLocation(Address address) {
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        setNameParts(address);
        if (address.getThoroughfare() != null || address.getPremises() != null) {
            specifity = 0;
        } else if (address.getLocality() != null || address.getSubLocality() != null) {
            specifity = 1;
        } else if (address.getAdminArea() != null || address.getSubAdminArea() != null) {
            specifity = 2;
        } else {
            specifity = 3;
        }
    }

    public RangedLocation(Bundle bundle) {
        latitude = bundle.getDouble(LATITUDE);
        longitude = bundle.getDouble(LONGITUDE);
        specifity = bundle.getInt(SPECIFITY);
        primaryName = bundle.getString(PRIMARY_NAME);
        secondaryName = bundle.getString(SECONDARY_NAME);
        isCurrentLocation = bundle.getBoolean(IS_CURRENT);
        isSavedLocation = bundle.getBoolean(IS_SAVED);
    }

    public RangedLocation(JsonObject json) {
        latitude = json.get(LATITUDE).getAsDouble();
        longitude = json.get(LONGITUDE).getAsDouble();
        specifity = json.get(SPECIFITY).getAsInt();
        primaryName = getString(json, PRIMARY_NAME);
        secondaryName = getString(json, SECONDARY_NAME);
    }

    private static String getString(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    /**
     * The "current location" entry of the location list. It has no position until actualized.
     */
    public static RangedLocation getCurrentLocation() {
        RangedLocation location = new RangedLocation();
        location.isCurrentLocation = true;
        location.primaryName = "";
        location.secondaryName = "";
        return location;
    }

    /**
     * Reads the saved locations written by toJsonArray; they are marked as saved. Unreadable
     * text gives an empty list.
     */
    public static List<RangedLocation> parseJsonArray(String json) {
        List<RangedLocation> locations = new ArrayList<RangedLocation>();
        try {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                RangedLocation location = new RangedLocation(element.getAsJsonObject());
                location.isSavedLocation = true;
                locations.add(location);
            }
        } catch (RuntimeException e) {
            App.getTracker().sendException("Malformed saved locations: " + json, e, false);
        }
        return locations;
    }

    public static JsonArray toJsonArray(List<RangedLocation> locations) {
        JsonArray array = new JsonArray();
        for (RangedLocation location : locations) {
            array.add(location.toJson());
        }
        return array;
    }

    /**
     * The geofence radius in meters for a specifity from 0 to 3; other values are clamped.
     */
    public static float specifityToRange(int specifity) {
        return RANGES[Math.max(0, Math.min(RANGES.length - 1, specifity))];
    }

    /**
     * Hands the callback a location with a position. Only the current location needs work: the
     * device's last known position is looked up and named by the geocoder (or by its coordinates
     * when the geocoder has no answer). The callback gets null when the position is unknown.
     */
    public void actualize(Activity activity, final AsyncResult<RangedLocation> callback) {
        if (!isCurrentLocation) {
            callback.onResult(this);
            return;
        }
        final Geocoder geocoder = new Geocoder(activity);
        new LocationClientManager(activity).getCurrentLocation(new AsyncResult<Location>() {
            @Override
            public void onResult(Location position) {
                if (position == null) {
                    callback.onResult(null);
                    return;
                }
                new AsyncTask<Location, Void, RangedLocation>() {
                    @Override
                    protected RangedLocation doInBackground(Location... args) {
                        return fromPosition(geocoder, args[0]);
                    }

                    @Override
                    protected void onPostExecute(RangedLocation location) {
                        callback.onResult(location);
                    }
                }.execute(position);
            }
        });
    }

    private static RangedLocation fromPosition(Geocoder geocoder, Location position) {
        RangedLocation location = new RangedLocation();
        location.isCurrentLocation = true;
        location.latitude = position.getLatitude();
        location.longitude = position.getLongitude();
        location.specifity = 0;
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
        } catch (IOException e) {
            App.getTracker().sendException("Reverse geocoding failed: " + e.getMessage(), e, false);
        }
        if (addresses != null && !addresses.isEmpty()) {
            location.setNameParts(addresses.get(0));
        } else {
            location.primaryName = String.format(Locale.US, "%.5f, %.5f",
                    location.latitude, location.longitude);
            location.secondaryName = "";
        }
        return location;
    }

    /**
     * Splits the first address line at its first comma, e.g. "1 Main St, Springfield, IL" gives
     * "1 Main St" and "Springfield, IL".
     */
    private void setNameParts(Address address) {
        String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        if (TextUtils.isEmpty(name)) {
            List<String> parts = new ArrayList<String>();
            for (String part : new String[] {address.getFeatureName(), address.getLocality(),
                    address.getAdminArea(), address.getCountryName()}) {
                if (!TextUtils.isEmpty(part) && !parts.contains(part)) {
                    parts.add(part);
                }
            }
            name = TextUtils.join(", ", parts);
        }
        int comma = name.indexOf(", ");
        primaryName = comma < 0 ? name : name.substring(0, comma);
        secondaryName = comma < 0 ? "" : name.substring(comma + 2);
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public String getPrimaryNamePart() {
        return primaryName;
    }

    public String getSecondaryNamePart() {
        return secondaryName;
    }

    public int getSpecifity() {
        return specifity;
    }

    public void setSpecifity(int specifity) {
        this.specifity = specifity;
    }

    public float getRangeRadius() {
        return specifityToRange(specifity);
    }

    public boolean isCurrentLocation() {
        return isCurrentLocation;
    }

    public boolean isSavedLocation() {
        return isSavedLocation;
    }

    /**
     * A fence that fires once the device has stayed inside the range for a minute. It never
     * expires; it is removed when the message returns or its return is cancelled.
     */
    public Geofence toGeofence(String requestId) {
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, getRangeRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(LOITERING_DELAY_MS)
                .build();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(LATITUDE, latitude);
        json.addProperty(LONGITUDE, longitude);
        json.addProperty(SPECIFITY, specifity);
        json.addProperty(PRIMARY_NAME, primaryName);
        json.addProperty(SECONDARY_NAME, secondaryName);
        return json;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putDouble(LATITUDE, latitude);
        bundle.putDouble(LONGITUDE, longitude);
        bundle.putInt(SPECIFITY, specifity);
        bundle.putString(PRIMARY_NAME, primaryName);
        bundle.putString(SECONDARY_NAME, secondaryName);
        bundle.putBoolean(IS_CURRENT, isCurrentLocation);
        bundle.putBoolean(IS_SAVED, isSavedLocation);
        return bundle;
    }

    /**
     * Two locations are the same place when their points are equal, whatever their range.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RangedLocation)) return false;
        RangedLocation other = (RangedLocation) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }
}
