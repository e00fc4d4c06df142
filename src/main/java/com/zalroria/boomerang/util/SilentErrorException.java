package com.zalroria.boomerang.util;

/**
 * A failure that is logged but not reported to the user, such as an SSL handshake error.
 * InAppNotification.showError shows nothing for it.
 */
public class SilentErrorException extends Exception {

    public SilentErrorException(String message) {
        super(message);
    }
}
