/*
 * Queues last-known-location lookups, geofence additions and geofence removals, runs them through
 * Google Play Services location clients, and reports each outcome to the queued callbacks and as
 * local broadcasts in CATEGORY_LOCATION_SERVICES. Every public request adds to its queue and calls
 * connect, which creates the fused client on first use and then drains the queues in order:
 * locations, additions, removals. Additions go out as one GeofencingRequest whose PendingIntent
 * targets GeofenceBroadcastReceiver, and each geofence's add time is stored in shared preferences.
 * filterFalsePositives reads those times to drop fresh geofences, and removal deletes them.
 */
package com.zalroria.boomerang.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.util.AppLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Queues are per instance, so requests made on one instance are drained, answered and failed only
 * by that instance.
 */
public class LocationClientManager {
    private GoogleApiClient locationClient;
    /**
     * Created on the first connect and reused by every later location lookup.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    private GeofencingClient geofencingClient;
    /**
     * Reset to false when an add task completes and in connectionFailure.
     */
    private boolean isConnecting = false;
    /**
     * Held weakly so the manager does not keep a finished activity alive; connectionFailure checks
     * it for null before use.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Locations are cleared on success only, removes after their task reports either outcome,
     * and adds as soon as they are issued.
     */
    private List<AsyncResult<Location>> pendingCurrentLocs;
    /**
     * Each entry pairs one geofence with its caller's callback; execPendingAdds sends all entries
     * as a single request.
     */
    private List<DataCallback<Geofence>> pendingAdds;
    /**
     * Each entry holds a list of request ids; execPendingRemoves merges all of them into one
     * removal call.
     */
    private List<DataCallback<List<String>>> pendingRemoves;

    public static final String ACTION_CONNECTION_ERROR = "com.zalroria.boomerang.geofence.ACTION_CONNECTION_ERROR";
    public static final String ACTION_GEOFENCES_ADDED = "com.zalroria.boomerang.geofence.ACTION_GEOFENCES_ADDED";
    public static final String ACTION_GEOFENCES_REMOVED = "com.zalroria.boomerang.geofence.ACTION_GEOFENCES_REMOVED";
    public static final String ACTION_GEOFENCE_ERROR = "com.zalroria.boomerang.geofence.ACTION_GEOFENCE_ERROR";
    public static final String EXTRA_CONNECTION_ERROR_CODE = "com.zalroria.boomerang.geofence.EXTRA_CONNECTION_ERROR_CODE";
    /**
     * LocationTransitionsIntentService puts the getErrorString text under this key on geofence
     * error broadcasts; no broadcast in this class sets it.
     */
    public static final String EXTRA_GEOFENCE_IDS = "com.zalroria.boomerang.geofence.EXTRA_GEOFENCE_STATUS";
    public static final String EXTRA_ERROR_STRING = "com.zalroria.boomerang.geofence.EXTRA_ERROR_STRING";
    public static final String ACTION_LOCATION_ERROR = "com.zalroria.boomerang.geofence.ACTION_LOCATION_ERROR";

    public static final String CATEGORY_LOCATION_SERVICES = "com.zalroria.boomerang.geofence.CATEGORY_LOCATION_SERVICES";

    /**
     * Request code passed to startResolutionForResult, so the activity's onActivityResult sees the
     * resolution outcome under this value.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    public LocationClientManager() {
        // With a null activity, activityRef.get() returns null and connectionFailure never starts
        // a resolution.
        this(null);
    }

    public LocationClientManager(Activity activity) {
        activityRef = new WeakReference<>(activity);

        pendingCurrentLocs = new ArrayList<AsyncResult<Location>>();
        pendingAdds = new ArrayList<DataCallback<Geofence>>();
        pendingRemoves = new ArrayList<DataCallback<List<String>>>();
    }

    /**
     * The client is created once and cached. When the flag is true, all three queues are drained;
     * each drain returns early on an empty queue, so nothing is sent for queues with no requests.
     */
    private FusedLocationProviderClient getFusedLocationClient(boolean forceExecutePendings) {
        if(fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(App.getContext());
        }
        if(forceExecutePendings) {
            execPendingCurrentLocs();
            execPendingAdds();
            execPendingRemoves();
        }

        return fusedLocationProviderClient;
    }

    /**
     * The callback can receive null, both when location permission is missing and when the
     * provider has no last known location.
     */
    public void getCurrentLocation(AsyncResult<Location> callback) {
        pendingCurrentLocs.add(callback);
        connect();
    }

    /**
     * The callback gets true only if the whole batch this geofence was sent in succeeds, because
     * one request carries every queued add.
     */
    public void addGeofence(Geofence loc, AsyncResult<Boolean> callback) {
        pendingAdds.add(new DataCallback<Geofence>(loc, callback));
        connect();
    }

    /**
     * The callback reports the outcome of the merged removal call that carries these ids.
     */
    public void removeGeofences(List<String> ids, AsyncResult<Boolean> callback) {
        pendingRemoves.add(new DataCallback<List<String>>(ids, callback));
        connect();
    }

    /**
     * Each call drains every queue again, including location and removal requests already sent
     * whose task has not reported back.
     */
    private void connect() {
        getFusedLocationClient(true);
    }

    /**
     * A known code is reported twice, once by name and once by number; an unknown code is reported
     * only by number. The returned text is the localized connection-error message formatted with
     * the numeric code.
     */
    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.DEVELOPER_ERROR: {
                App.getTracker().sendException("LocationClient error: DEVELOPER_ERROR", false);
                break;
            }
            case ConnectionResult.INTERNAL_ERROR: {
                App.getTracker().sendException("LocationClient error: INTERNAL_ERROR", false);
                break;
            }
            case ConnectionResult.INVALID_ACCOUNT: {
                App.getTracker().sendException("LocationClient error: INVALID_ACCOUNT", false);
                break;
            }
            case ConnectionResult.LICENSE_CHECK_FAILED: {
                App.getTracker().sendException("LocationClient error: LICENSE_CHECK_FAILED", false);
                break;
            }
            case ConnectionResult.NETWORK_ERROR: {
                App.getTracker().sendException("LocationClient error: NETWORK_ERROR", false);
                break;
            }
            case ConnectionResult.RESOLUTION_REQUIRED: {
                App.getTracker().sendException("LocationClient error: RESOLUTION_REQUIRED", false);
                break;
            }
            case ConnectionResult.SERVICE_DISABLED: {
                App.getTracker().sendException("LocationClient error: SERVICE_DISABLED", false);
                break;
            }
            case ConnectionResult.SERVICE_INVALID: {
                App.getTracker().sendException("LocationClient error: SERVICE_INVALID", false);
                break;
            }
            case ConnectionResult.SERVICE_MISSING: {
                App.getTracker().sendException("LocationClient error: SERVICE_MISSING", false);
                break;
            }
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                App.getTracker().sendException("LocationClient error: SERVICE_VERSION_UPDATE_REQUIRED", false);
                break;
            }
            case ConnectionResult.SIGN_IN_REQUIRED: {
                App.getTracker().sendException("LocationClient error: SIGN_IN_REQUIRED", false);
                break;
            }
        }
        App.getTracker().sendException("LocationClient error: " + errorCode, false);

        return App.getContext().getString(R.string.error_locationclient_connection_error, errorCode);
    }

    public static List<Geofence> filterFalsePositives(List<Geofence> geofences) {
        // Ids with no stored time read as 0, so their age is the full epoch time and they are
        // kept. Example: added at t, an event at t+60000 gives 60000, which is not over 180000, so
        // it is dropped; at t+200000 it is kept; exactly t+180000 is dropped.
        SharedPreferences addTimes = App.getContext().getSharedPreferences(GEOFENCE_ADD_TIMES, Context.MODE_PRIVATE);
        final long now = new Date().getTime();
        List<Geofence> filtered = new ArrayList<Geofence>();
        for (Geofence geofence : geofences) {
            // Keep only geofences that were added more than three minutes ago
            if (now - addTimes.getLong(geofence.getRequestId(), 0L) > 180000L) {
                filtered.add(geofence);
            }
        }
        return filtered;
    }

    private void getFusedLocation() {

    }

    /**
     * Only a success listener is attached, so the queue stays filled until some lookup succeeds.
     * Then onCurrentLocation answers every callback queued at that moment.
     */
    private void execPendingCurrentLocs() {
        if(pendingCurrentLocs.isEmpty()) {
            return;
        }
        try {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    onCurrentLocation(location);
                }
            });
        } catch (SecurityException e) {
            // location permission missing, so the position is unknown
            onCurrentLocation(null);
        }
    }

    private void onCurrentLocation(Location location) {
        // Callbacks added after this lookup was issued are answered too, with the same location.
        for(AsyncResult<Location> callback : pendingCurrentLocs) {
            callback.onResult(location);
        }
        pendingCurrentLocs.clear();
    }

    private void execPendingRemoves() {
        if(pendingRemoves.isEmpty()) {
            return;
        }
        // Ids are concatenated without removing duplicates, so an id named by two removals appears
        // twice in the request.
        List<String> ids = new ArrayList<String>(pendingRemoves.size());
        List<AsyncResult<Boolean>> callbacks = new ArrayList<AsyncResult<Boolean>>(pendingRemoves.size());
        for (DataCallback<List<String>> add : pendingRemoves) {
            ids.addAll(add.data);
            callbacks.add(add.callback);
        }
        // The queue is not cleared here; onRemovedGeoFences clears it once the task reports.
        removeGeoFences(ids);
    }

    /**
     * Pairs one request's payload with the boolean callback that receives its outcome.
     */
    private static class DataCallback<T> {
        public final T data;
        public final AsyncResult<Boolean> callback;

        public DataCallback(T data, AsyncResult<Boolean> callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    /**
     * The same ids list reaches both listeners, so stored add times are deleted on either outcome.
     */
    private void removeGeoFences(final List<String> ids) {
        LocationServices.getGeofencingClient(App.getContext()).removeGeofences(ids)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onRemovedGeoFences(true, ids);

                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onRemovedGeoFences(false, ids);
                    }

                });
    }

    /**
     * Broadcasts ACTION_GEOFENCES_REMOVED or ACTION_GEOFENCE_ERROR, then reports the outcome to
     * every queued removal's callback and drops it. Stored add times for these ids are deleted
     * even on failure, so filterFalsePositives will keep their events from then on.
     */
    private void onRemovedGeoFences(boolean isSuccess, List<String> ids) {
        Intent intent = new Intent();
        String action = isSuccess ? ACTION_GEOFENCES_REMOVED : ACTION_GEOFENCE_ERROR;
        intent.setAction(action)
                .addCategory(CATEGORY_LOCATION_SERVICES);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
        // Answers every queued removal, including ones whose own request is still running; when
        // those report back, the list they find is already empty.
        for (DataCallback<List<String>> remove : pendingRemoves) {
            remove.callback.onResult(isSuccess);
        }
        pendingRemoves.clear();

        SharedPreferences.Editor addTimes = App.getContext().getSharedPreferences(GEOFENCE_ADD_TIMES, Context.MODE_PRIVATE).edit();
        for (String id : ids) {
            addTimes.remove(id);
        }
        // commit writes synchronously, so the times are gone before this method returns.
        addTimes.commit();
    }

    /**
     * Preferences file holding each geofence's add time in epoch milliseconds, keyed by request
     * id.
     */
    private static final String GEOFENCE_ADD_TIMES = "com.zalroria.geofence-add-times";
    private void execPendingAdds() {
        if(pendingAdds.isEmpty()) {
            return;
        }
        List<Geofence> adds = new ArrayList<Geofence>(pendingAdds.size());
        List<AsyncResult<Boolean>> callbacks = new ArrayList<AsyncResult<Boolean>>(pendingAdds.size());
        for (DataCallback<Geofence> add : pendingAdds) {
            adds.add(add.data);
            callbacks.add(add.callback);
        }
        // Cleared before the request is issued, so a connect made while the add is in flight does
        // not resend these geofences; the callbacks live on in the local list.
        pendingAdds.clear();
        final Intent geointent = new Intent(App.getContext(), GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every batch.
        // FLAG_MUTABLE lets Location Services add the event extras when it fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, geointent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        addGeoFences(adds, pendingIntent, callbacks);

        // Times are stored right after issuing, whatever the outcome; a later add with the same
        // request id overwrites its time.
        SharedPreferences.Editor addTimes = App.getContext().getSharedPreferences(GEOFENCE_ADD_TIMES, Context.MODE_PRIVATE).edit();
        final long now = new Date().getTime();
        for (Geofence add : adds) {
            addTimes.putLong(add.getRequestId(), now);
        }
        addTimes.commit();
    }

    /**
     * Reports the add outcome to every callback and as one broadcast: from the complete listener
     * when the task finishes, or at once if permission is missing.
     */
    private void addGeoFences(List<Geofence> adds, PendingIntent pendingIntent, final List<AsyncResult<Boolean>> callbacks) {


        try {
            AppLogger.logDebug("GeoFence::Adding geo fence:");
            // adds is never empty here because execPendingAdds returns early on an empty queue,
            // and the builder rejects an empty list. The initial triggers let a device already
            // inside a geofence receive events right after adding; filterFalsePositives drops the
            // dwell events that arrive within three minutes of adding.
            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().
                    setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL).addGeofences(adds).
                    build();


            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(App.getContext());
            // The complete listener fires on both outcomes, so callbacks and the broadcast are
            // handled here; the success and failure listeners below only log.
            geofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    AppLogger.logDebug("GeoFence::Adding geo fence:onComplete");
                    AppLogger.logDebug("GeoFence::Adding geo fence:onComplete:isSuccess = " + task.isSuccessful());

                    Intent broadcast = new Intent();
                    for (AsyncResult<Boolean> callback : callbacks) {
                        callback.onResult(task.isSuccessful());
                    }
                    String action = task.isSuccessful() ? ACTION_GEOFENCES_ADDED : ACTION_GEOFENCE_ERROR;
                    broadcast.setAction(action)
                            .addCategory(CATEGORY_LOCATION_SERVICES);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(broadcast);
                    pendingAdds.clear();
                    isConnecting = false;
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    AppLogger.logDebug("GeoFence::Adding geo fence:OnSuccess");

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    AppLogger.logDebug("GeoFence::Adding geo fence:onFailure:" + e.getMessage());

                }
            });

        } catch (SecurityException e) {
            // Without location permission, every callback gets false and an error is broadcast.
            AppLogger.logDebug("GeoFence::Adding geo fence:fail:" + e.getMessage());
            for (AsyncResult<Boolean> callback : callbacks) {
                callback.onResult(false);
            }
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_GEOFENCE_ERROR)
                    .addCategory(CATEGORY_LOCATION_SERVICES);
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(broadcast);
        }
    }

    /**
     * Fails everything queued: location callbacks get null, add and removal callbacks get false,
     * and one ACTION_CONNECTION_ERROR broadcast carries the error code.
     */
    private void connectionFailure(ConnectionResult connectionResult) {
        isConnecting = false;
        Activity activity = activityRef.get();
        // A resolution is tried only if the result offers one and the activity is still alive; the
        // error broadcast and the queue failures happen either way.
        if (connectionResult.hasResolution() && activity != null) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        activity,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                App.getTracker().sendException("LocClient: " + e.getMessage(), e, false);
            }
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_CONNECTION_ERROR)
                .addCategory(CATEGORY_LOCATION_SERVICES)
                .putExtra(EXTRA_CONNECTION_ERROR_CODE, connectionResult.getErrorCode());
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
        for (AsyncResult<Location> callback : pendingCurrentLocs) {
            callback.onResult(null);
        }
        pendingCurrentLocs.clear();
        for (DataCallback<Geofence> add : pendingAdds) {
            add.callback.onResult(false);
        }
        pendingAdds.clear();
        for (DataCallback<List<String>> remove : pendingRemoves) {
            remove.callback.onResult(false);
        }
        pendingRemoves.clear();
    }

}
