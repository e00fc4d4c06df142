/*
 * Keeps this device's Firebase messaging token cached in private SharedPreferences, together with
 * the app version code and an expiry one week after saving. The constructor loads the cached
 * token. If the token is missing, was saved under another version or has expired, it counts as
 * empty and a new token is requested in the background. The completion callback updates regid and
 * persists it through setRegistrationId. Incoming messages with a data payload go to
 * NotificationsManager.handleFCMMessage. onNewToken stores the refreshed token, then asks
 * ExpiredRegistrationIdHelper to refresh each stored account.
 */
package com.zalroria.boomerang.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Preferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CloudMessagingRegistration extends FirebaseMessagingService {

    private static final String TAG = "GCM Notifications";

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    /**
     * 1000*3600*24*7 = 604,800,000 ms, which fits in an int, so the int product does not overflow
     * before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 1 week
    private String SENDER_ID = "YOUR_SENDER_ID";
    private String regid;
    private Context context;

    public CloudMessagingRegistration() {

        // Grab registration id from local storage
        context = App.getContext();
        // The context field must be set first, because isRegistrationExpired reads the field
        // rather than the parameter; an empty result here triggers a background request.
        regid = retrieveRegistrationIdFromLocalStorage(context);


        // Request a registration token in the background
        if (regid.length() == 0)
            registerBackground();
        else if (App.DEBUG)
            Log.v(TAG, regid);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Log.d(TAG, "From: " + from);
        // Messages with an empty data map are only logged, not forwarded.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            NotificationsManager.handleFCMMessage(message.getData());
        }
    }

    public String getRegistrationId() {
        return regid;
    }

    public boolean hasRegistrationId() {
        return !TextUtils.isEmpty(regid);
    }

    /**
     * Does nothing when a token is held; otherwise the request is asynchronous, so no token is
     * available when this returns.
     */
    public void backgroundRegisterIfNeccessary() {
        if (!hasRegistrationId()) {
            registerBackground();
        }
    }

    private String retrieveRegistrationIdFromLocalStorage(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The empty default marks a token that was never saved.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            if (App.DEBUG) {
                Log.v(TAG, "Registration not found.");
            }
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A version mismatch or expiry makes the cached id count as absent; the stale entry stays
        // stored until the next setRegistrationId overwrites it.
        if (registeredVersion != App.VERSION_CODE || isRegistrationExpired()) {
            if (App.DEBUG) {
                Log.v(TAG, "App version changed or registration expired.");
            }
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // All keys used by this class live in one app-private file named after the class's simple
        // name.
        return context.getSharedPreferences(CloudMessagingRegistration.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGCMPreferences(context);
        // checks if the information is not stale
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry defaults to -1, so any current time exceeds it; saved at T, a check at
        // T + 604,800,001 returns true.
        return System.currentTimeMillis() > expirationTime;
    }

    private void registerBackground() {

        // On failure only a warning is logged, and regid stays empty until another request
        // succeeds.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        // The field is set before persisting, so getRegistrationId on this
                        // instance returns the new token.
                        regid = token;
                        setRegistrationId(regid);
                    }
                });
    }

    public void setRegistrationId(String registrationId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = App.VERSION_CODE;
        if (App.DEBUG) {
            Log.v(TAG, "Saving regId on app version " + appVersion);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);
        // commit writes synchronously and blocks the calling thread until the values are stored.
        editor.commit();
    }

    @Override
    public void onNewToken(String regid) {
        Log.d(TAG, "Refreshed token");

        // register the registration id as usual
        this.regid = regid;
        // The new token is saved before the per-account loop below runs.
        setRegistrationId(regid);

        // loop over all the accounts to verify if there are other associated registration ids
        // that are not the latest token, and if so, update the registration ids on the server
        String[] addresses = Preferences.getAllAccounts();
        // An empty account list simply skips the per-account refresh.
        for (int i = 0; i < addresses.length; i++) {
            String address = addresses[i];
            Log.d(TAG, "Refreshed address: " + address);
            ExpiredRegistrationIdHelper.refreshRegistrationIdIfNeeded(address);
        }


    }
}
