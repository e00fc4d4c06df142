package com.zalroria.boomerang.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalroria.boomerang.NotificationHandlerActivity;

/**
 * Told when the user swipes a mail notification away. The account's pending emails are then
 * forgotten, so the next notification starts a new count.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_CANCELLED = "notification_cancelled";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action do nothing.
        if (NOTIFICATION_CANCELLED.equals(intent.getAction())) {
            String emailAddress = intent.getStringExtra("com.zalroria.boomerang.NotificationHandlerActivity.email");
            NotificationHandlerActivity.resetNotificationCount(emailAddress);
        }
    }
}
