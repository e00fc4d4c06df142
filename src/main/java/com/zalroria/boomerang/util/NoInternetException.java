package com.zalroria.boomerang.util;

/**
 * Handed to network callbacks instead of sending a request when the device is offline.
 */
public class NoInternetException extends Exception {

    public NoInternetException() {
        super("No internet connection");
    }
}
