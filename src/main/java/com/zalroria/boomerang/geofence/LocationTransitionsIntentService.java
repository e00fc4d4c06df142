package com.zalroria.boomerang.geofence;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalroria.boomerang.util.AppLogger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Relays dwell arrivals to
 * the GeofenceManager and broadcasts errors locally.
 */
public class LocationTransitionsIntentService extends IntentService {

    /**
     * IntentService takes a name for its worker thread. onHandleIntent runs there, one intent at a
     * time.
     */
    public LocationTransitionsIntentService() {
        super("LocationTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A broadcast is sent only on the error path.
        Intent broadcast = new Intent();
        broadcast.addCategory(LocationClientManager.CATEGORY_LOCATION_SERVICES);

        GeofencingEvent geoEvent = GeofencingEvent.fromIntent(intent);


        AppLogger.logDebug("GeoFence:Event:"+(geoEvent.getTriggeringLocation()!=null?geoEvent.getTriggeringLocation().toString():""));
        AppLogger.logDebug("GeoFence:Event:hasError:"+geoEvent.hasError());

        // getErrorString also reports the code to the tracker before the local broadcast.
        if (geoEvent.hasError()) {
            int errorCode = geoEvent.getErrorCode();
            String errorString = LocationClientManager.getErrorString(errorCode);
            broadcast.setAction(LocationClientManager.ACTION_GEOFENCE_ERROR)
                    .putExtra(LocationClientManager.EXTRA_GEOFENCE_IDS, errorString);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } else {

            int transition = geoEvent.getGeofenceTransition();
            // Only dwell transitions are relayed. Any other transition is just logged.
            if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                List<Geofence> triggeringGeofences = geoEvent.getTriggeringGeofences();

                // Drop geofences that were added only moments ago
                triggeringGeofences = LocationClientManager.filterFalsePositives(triggeringGeofences);

                // The list may be empty when every triggering fence was added under three minutes
                // ago.
                GeofenceManager.relayArrivals(triggeringGeofences);

                AppLogger.logDebug("GeoFence:Transition:Geofence.GEOFENCE_TRANSITION_DWELL");

            } else {

                AppLogger.logDebug("GeoFence:Transition:" + transition);

            }
        }
    }




}
