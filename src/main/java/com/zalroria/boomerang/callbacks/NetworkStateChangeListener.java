/*
 * Callback told when network connectivity changes, with true when the device is online.
 */
package com.zalroria.boomerang.callbacks;

public interface NetworkStateChangeListener {

    void onConnected(boolean isOnline);
}
