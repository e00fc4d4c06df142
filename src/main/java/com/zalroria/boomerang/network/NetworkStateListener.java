/*
 * Watches connectivity through a ConnectivityManager callback registered in the constructor,
 * telling every registered NetworkStateChangeListener true when a network becomes available and
 * false when one is lost. Listeners are added and removed under a lock on the list, and each
 * notification works on a copy, so a listener may add or remove listeners from inside onConnected.
 */
package com.zalroria.boomerang.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.zalroria.boomerang.callbacks.NetworkStateChangeListener;

import java.util.ArrayList;

public class NetworkStateListener {

    private ArrayList<NetworkStateChangeListener> listeners = new ArrayList<>();

    public NetworkStateListener(Context context) {

        networkChangeListener(context);
        listeners.clear();

    }

    @SuppressLint("MissingPermission")
    void networkChangeListener(Context context) {

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(android.net.Network network) {
                super.onLost(network);
                notifyStateChange(false);
            }

            @Override
            public void onAvailable(android.net.Network network) {
                super.onAvailable(network);
                notifyStateChange(true);
            }
        };
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Android N on, the callback follows only the system's default network; before that
        // it hears about every network with internet capability, so losing one of two such
        // networks already reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.registerDefaultNetworkCallback(networkCallback);
        } else {
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            manager.registerNetworkCallback(request, networkCallback);
        }
    }

    private void notifyStateChange(boolean isOnline) {

        ArrayList<NetworkStateChangeListener> snapshot;
        synchronized (listeners) {
            // The copy is taken under the lock and listeners are called outside it, so a slow
            // listener does not hold up addListener or removeListener.
            snapshot = new ArrayList<>(listeners);
        }
        for (NetworkStateChangeListener listener : snapshot) {
            listener.onConnected(isOnline);
        }

    }

    public void addListener(NetworkStateChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }


    public void removeListener(NetworkStateChangeListener listener) {

        synchronized (listeners) {
            listeners.remove(listener);
        }

    }


}
