package com.zalroria.boomerang.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalroria.boomerang.geofence.LocationClientManager;

/**
 * Passes the error broadcasts of the location client (connection and geofence errors) on to a
 * listener as readable text, while the screen that registered it is shown.
 */
public class LocationClientErrorReceiver extends BroadcastReceiver {

    public interface ErrorListener {
        void onError(String errorDescription);
    }

    private final ErrorListener listener;

    public LocationClientErrorReceiver(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Pair each call with unregisterReceivers, as the broadcasts are local to the app.
     */
    public void registerReceivers(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationClientManager.ACTION_CONNECTION_ERROR);
        filter.addAction(LocationClientManager.ACTION_GEOFENCE_ERROR);
        filter.addCategory(LocationClientManager.CATEGORY_LOCATION_SERVICES);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregisterReceivers(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * A connection error carries a code, turned into text here; a geofence error carries its text,
     * and one without text is not passed on.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String description;
        if (LocationClientManager.ACTION_CONNECTION_ERROR.equals(action)) {
            description = LocationClientManager.getErrorString(
                    intent.getIntExtra(LocationClientManager.EXTRA_CONNECTION_ERROR_CODE, 0));
        } else {
            description = intent.getStringExtra(LocationClientManager.EXTRA_GEOFENCE_IDS);
        }
        if (description != null) {
            listener.onError(description);
        }
    }
}
