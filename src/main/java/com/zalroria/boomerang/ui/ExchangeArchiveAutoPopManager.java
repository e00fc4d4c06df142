package com.zalroria.boomerang.ui;

import android.content.Context;
import android.content.Intent;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.ExchangeArchiveFolder;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.Preferences;

/**
 * Decides when to show the archive tutorial (ExchangeArchiveFolder), where a user of an account
 * that archives into a folder picks that folder. It opens once per account, after a number of
 * opened messages, or on the next opened message after the user first archives. The count of
 * opened messages is kept in Preferences and shared by all accounts.
 */
public class ExchangeArchiveAutoPopManager {

    /**
     * Messages opened before the tutorial shows.
     */
    private static final int OPEN_EMAIL_COUNT_FOR_TUTORIAL = 5;

    /**
     * Counts a message opened in the current account, if it archives into a folder and has not
     * seen the tutorial, and shows the tutorial once the count is reached.
     */
    public static void incrementOpenEmailCountIfNecessary() {
        StorageFacade storage = Locator.getStorageFacade();
        String address = storage.getEmailAddress().getAddress();
        if (!storage.getAccountCapabilities().canSpecifyArchiveFolder()
                || Preferences.hasSeenExchangeArchiveTutorial(address)) {
            return;
        }
        int openCount = Preferences.getExchangeOpenEmailCount() + 1;
        Preferences.saveExchangeOpenEmailCount(openCount);
        if (openCount >= OPEN_EMAIL_COUNT_FOR_TUTORIAL) {
            showTutorial(address);
        }
    }

    /**
     * Called when the user archives: if the current account has not seen the tutorial, it shows
     * on the next opened message instead of waiting for the full count.
     */
    public static void saveExchangeTutorialShouldBeSeenForFirstAccount() {
        String address = Locator.getStorageFacade().getEmailAddress().getAddress();
        if (!Preferences.hasSeenExchangeArchiveTutorial(address)
                && Preferences.getExchangeOpenEmailCount() < OPEN_EMAIL_COUNT_FOR_TUTORIAL - 1) {
            Preferences.saveExchangeOpenEmailCount(OPEN_EMAIL_COUNT_FOR_TUTORIAL - 1);
        }
    }

    private static void showTutorial(String address) {
        Preferences.saveExchangeArchiveTutorialStatus(address, true);
        Context context = App.getContext();
        Intent intent = new Intent(context, ExchangeArchiveFolder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        App.getTracker().sendEvent("Exchange Archive", "Shown tutorial");
    }
}
