package com.zalroria.boomerang.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.util.Preferences;

/**
 * Moves an account's push registration on the mail service over to the device's newest
 * registration token, when the token stored for the account is an older one.
 */
public class ExpiredRegistrationIdHelper {

    /**
     * An account with no stored registration id has none on the service to replace, and an
     * account already on the newest token is left alone.
     */
    public static void refreshRegistrationIdIfNeeded(String emailAddress) {
        String newestId = getNewestRegistrationId();
        String storedId = Preferences.getRegistrationId(emailAddress);
        if (TextUtils.isEmpty(newestId) || TextUtils.isEmpty(storedId) || storedId.equals(newestId)) {
            return;
        }
        Locator.getStorageFacade(emailAddress).replaceExpiredRegistrationIdOnBoomerangServer(storedId, newestId);
        Preferences.saveRegistrationId(emailAddress, newestId);
    }

    /**
     * Read from where CloudMessagingRegistration saves each new token, as that is written before
     * the accounts are refreshed.
     */
    private static String getNewestRegistrationId() {
        return App.getContext()
                .getSharedPreferences(CloudMessagingRegistration.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString(CloudMessagingRegistration.PROPERTY_REG_ID, "");
    }
}
