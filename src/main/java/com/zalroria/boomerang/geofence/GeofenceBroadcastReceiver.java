/*
 * Turns geofencing events into app actions. An event carrying an error code becomes a readable
 * message, which is broadcast locally under an error action. A dwell transition has its triggering
 * fences filtered and handed to GeofenceManager.relayArrivals. Any other transition is only logged
 * and then dropped.
 */
package com.zalroria.boomerang.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalroria.boomerang.util.AppLogger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geoEvent = GeofencingEvent.fromIntent(intent);
        Intent i = new Intent();

        AppLogger.logDebug("GeoFence::OnReceive::Broadcast");

        if (geoEvent.hasError()) {
            String errorMessage = LocationClientManager.getErrorString(
                    geoEvent.getErrorCode());

            i.setAction("com.zalroria.boomerang.geofence.ACTION_GEOFENCE_ERROR")
                 .putExtra("com.zalroria.boomerang.geofence.EXTRA_GEOFENCE_STATUS", errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        } else {
            int transition = geoEvent.getGeofenceTransition();

            if (Geofence.GEOFENCE_TRANSITION_DWELL != transition) {
                // only dwell transitions are relayed
                AppLogger.logDebug("GeoFence:Transition:" + transition);
                return;
            }

            // relayArrivals groups these fences by account, so each request id here must have the
            // address;dbId form that GeofenceManager.createFenceId builds.
            final List<Geofence> fences = LocationClientManager.filterFalsePositives(geoEvent.getTriggeringGeofences());
            GeofenceManager.relayArrivals(fences);
            AppLogger.logDebug("GeoFence:Transition:Geofence.GEOFENCE_TRANSITION_DWELL:" + transition);
        }
    }
}
