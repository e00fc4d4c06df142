package com.zalroria.boomerang.ui;

import android.content.Context;
import android.content.Intent;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.FeedbackAutoPopActivity;
import com.zalroria.boomerang.util.Preferences;

/**
 * Decides when to ask the user for feedback (FeedbackAutoPopActivity). The prompt is shown to a
 * user who has opened the app often enough, has had it installed for a while, has not seen it
 * crash lately, has not answered yet, and did not ask to be reminded later too recently. The
 * counts and times are kept in Preferences.
 */
public class FeedbackAutoPopManager {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * App starts needed before the first prompt.
     */
    private static final int MIN_OPEN_COUNT = 10;
    private static final long MIN_TIME_SINCE_INSTALL = 7 * DAY_MILLIS;
    private static final long MIN_TIME_SINCE_CRASH = 7 * DAY_MILLIS;
    /**
     * How long "ask later" (or leaving the prompt with back) holds the prompt off.
     */
    private static final long ASK_LATER_DELAY = 7 * DAY_MILLIS;

    /**
     * The prompt is offered at most once per run of the app, however many actions qualify.
     */
    private static boolean shownThisRun = false;

    /**
     * Counts an app start. The first start also records the install time.
     */
    public static void incrementOpenCount() {
        if (!Preferences.hasInstallDate()) {
            Preferences.saveInstallDate(System.currentTimeMillis());
        }
        Preferences.saveOpenCount(Preferences.getOpenCount() + 1);
    }

    public static void saveLastAppCrashTime() {
        Preferences.saveLastAppCrash(System.currentTimeMillis());
    }

    /**
     * Opens the feedback prompt if the user qualifies now; otherwise does nothing.
     */
    public static void showFeedbackIfUserQualifies() {
        if (shownThisRun || !userQualifies(System.currentTimeMillis())) {
            return;
        }
        shownThisRun = true;
        Context context = App.getContext();
        Intent intent = new Intent(context, FeedbackAutoPopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        App.getTracker().sendEvent("Feedback auto-pop", "Shown");
    }

    private static boolean userQualifies(long now) {
        return !Preferences.hasFeedbackResponse()
                && Preferences.getOpenCount() >= MIN_OPEN_COUNT
                && now - Preferences.getInstallDate() >= MIN_TIME_SINCE_INSTALL
                && now - Preferences.getLastAppCrash() >= MIN_TIME_SINCE_CRASH
                && now - Preferences.getUserDelayedFeedbackTime() >= ASK_LATER_DELAY;
    }
}
