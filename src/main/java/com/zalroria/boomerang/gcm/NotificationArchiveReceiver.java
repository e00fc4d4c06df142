package com.zalroria.boomerang.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.NotificationHandlerActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;

/**
 * Handles the archive action from a mail notification. It archives the thread, swaps the
 * notification for a confirmation and clears that after three seconds.
 */
public class NotificationArchiveReceiver extends BroadcastReceiver {


	public static final String EMAIL_ARCHIVED = "email_archived";
	public static final int MESSAGE_ARCHIVED_TIMEOUT = 3 * 1000; // 3 seconds

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		final String emailAddress = intent.getStringExtra("com.zalroria.boomerang.NotificationHandlerActivity.email");
		String threadValue = intent.getStringExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread");
		
		// Intents with any other action do nothing.
		if (action.equals(EMAIL_ARCHIVED)) {
            // The archive call runs asynchronously; the confirmation below is shown only once
            // the call reports success.
            Locator.getStorageFacade(emailAddress).archiveThread(threadValue, new AsyncResult<Boolean>() {
                @Override
                public void onResult(Boolean success) {
                    if (!Boolean.TRUE.equals(success)) {
                        return;
                    }


            // fetches a new instance of the notification manager and displays confirmation that we archived the notification
			NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context, NotificationChannelHelper.getChannelId(emailAddress))
		        .setLargeIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? BitmapFactory.decodeResource(context.getResources(), R.drawable.archive) : BitmapFactory.decodeResource(context.getResources(), R.drawable.archive_dark))
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
		        .setContentTitle(context.getResources().getString(R.string.notification_message_archived))
			    .setContentText(emailAddress)
			    .setSmallIcon(R.drawable.notification_boomerang)
                .setContentIntent(PendingIntent.getActivity(  context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));

			Notification notification = mBuilder.build();
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This uses the account's notification id, so the confirmation replaces that address's
			// notification instead of adding a second one.
			manager.notify(NotificationsManager.getNotificationId(emailAddress), notification);


			// set our notification count to 0
			NotificationHandlerActivity.resetNotificationCount(emailAddress);
			
			// the user has seen the confirmation that we archived the message, so clear the notification after the timeout
			
			// This Handler posts to the main looper, so the clear runs on the main thread
			// 3000 ms later.
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable r = new Runnable() {
				 public void run() {
					 NotificationHandlerActivity.clearNotificationForEmailAddress(emailAddress);
				 }
			};

			handler.postDelayed(r, MESSAGE_ARCHIVED_TIMEOUT);
                }
            });
		}	
	}
}
