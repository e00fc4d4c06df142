/*
 * Handles incoming cloud messages: a registration message stores its id, and a new-email message
 * is turned into an Email, saved, and, once its thread is fetched, shown as a per-account
 * notification. onReceive drives the flow. sendNotification calls createNotification, which builds
 * either a single-email notification with a custom expanded view and action buttons or an
 * inbox-style summary from the pending rows in NotificationDatabase. The ctx field is set on each
 * onReceive, and mNotificationManager is assigned inside createNotification, so both are set
 * before sendNotification posts. Every PendingIntent uses a request code derived from the
 * account's notification id.
 */
package com.zalroria.boomerang.gcm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.NotificationHandlerActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.database.NotificationDatabase;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.widget.UpdateService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = "GCMDemo";

    /**
     * Set at the start of each onReceive and read by the notification helpers, including from
     * inside the async fetch callback.
     */
    private Context ctx;
    /**
     * Assigned in createNotification, which sendNotification calls before notify; it stays null
     * until the first notification is built.
     */
    private NotificationManager mNotificationManager;
    private static final int ARCHIVE_REQUEST_CODE_OFFSET = 0;
    private static final int REPLY_REQUEST_CODE_OFFSET = 1;
    private static final int BOOMERANG_REQUEST_CODE_OFFSET = 2;
    private static final int CONTENT_REQUEST_CODE_OFFSET = 3;
    private static final int DELETE_REQUEST_CODE_OFFSET = 4;
    private static final int REQUEST_CODE_MULTIPLIER = 100;

    /**
     * Number of message rows shown in the inbox-style summary before the rest are folded into one
     * footer line.
     */
    private static final int MAX_NOTIFICATION_ROWS = 6;
    
    // request code for notification actions is id*REQUEST_CODE_MULTIPLIER + offset, make sure none of them collide
    private static int getArchiveRequestCode(int id) {
        // With id 2 the codes are 200 archive, 201 reply, 202 boomerang, 203 content and 204
        // delete; the offsets stay below the multiplier, so non-negative ids get separate blocks
        // of codes.
        return id*REQUEST_CODE_MULTIPLIER+ARCHIVE_REQUEST_CODE_OFFSET;
    }
    private static int getReplyRequestCode(int id) {
        return id*REQUEST_CODE_MULTIPLIER+REPLY_REQUEST_CODE_OFFSET;
    }
    private static int getBoomerangRequestCode(int id) {
        return id*REQUEST_CODE_MULTIPLIER+BOOMERANG_REQUEST_CODE_OFFSET;
    }
    private static int getContentRequestCode(int id) {
        return id*REQUEST_CODE_MULTIPLIER+CONTENT_REQUEST_CODE_OFFSET;
    }
    private static int getDeleteRequestCode(int id) {
        return id*REQUEST_CODE_MULTIPLIER+DELETE_REQUEST_CODE_OFFSET;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        String messageType = gcm.getMessageType(intent);
        Bundle bundle = intent.getExtras();
        // Send errors, deleted-message notices and bundles carrying an error key are ignored, but
        // the result code and widget refresh below still run for them.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        } else if (bundle != null && !bundle.containsKey("error")) {
            // A registration message with a missing or empty id is dropped without changing the
            // stored registration.
            if (bundle.containsKey("registration_id")) {
                String regId = intent.getExtras().getString("registration_id");
                if (regId != null && !regId.equals("")) {
                    Locator.getCloudMessagingRegistration().setRegistrationId(regId);
                }
			} else if (bundle.containsKey("emailAddress")) {
				
				// The message id arrives as a decimal string and is replaced by its hex form, so
				// "255" becomes "ff"; a non-numeric value makes parseLong throw.
				if (bundle.containsKey("gmailId")) {
					long intId = Long.parseLong(bundle.getString("gmailId"));
					String hexIdStr = Long.toHexString(intId);
					bundle.putString("gmailId", hexIdStr);
				}
				
				// without a received date, set the date to the time the email was downloaded
				if (!bundle.containsKey("receivedDate")) {
					bundle.putLong("receivedDate", new Date().getTime());
				}
				final Map<String, String> data = new HashMap<String, String>();
				// Every extra is flattened to its String.valueOf text, so the long receivedDate
				// set above reaches Email as decimal digits.
				for (String key : bundle.keySet()) data.put(key, String.valueOf(bundle.get(key)));
				final Email email = new Email(data);
				final String emailAddress = bundle.getString("emailAddress");
                final String threadId = email.getThreadId();
                final String senderName = email.getFrom().getName();
				// The email is saved before any preference check, so it is stored even when
				// background fetch and notifications are both off.
				Locator.getStorageFacade(emailAddress).saveEmail(email);
								
				// Background fetch alone still triggers the thread fetch but posts nothing;
				// notifications come only from the callback.
				if (Preferences.getBackgroundFetchStatus(emailAddress) || Preferences.checkIfNotificationsAreOn(emailAddress)) {
	                //get the other messages from the thread
					StorageFacade storage = Locator.getStorageFacade(emailAddress);
					storage.getThreadByIdForBackgroundFetch(threadId).fromServer(new AsyncResult<EmailThread>() {

						@Override
						public void onResult(EmailThread result) {							
							// The notification preference is read again when the fetch returns, so
							// a change made while it was running takes effect.
							if (Preferences.checkIfNotificationsAreOn(emailAddress)) {
                                // Built from the bundle after gmailId was rewritten to hex above.
                                // The row is saved before sendNotification because
                                // createNotification counts pending rows from this same database,
                                // including this one.
                                final EmailId emailId = EmailId.make(bundle);
                                final NotificationDatabase database = new NotificationDatabase(emailAddress);
                                database.saveNotification(senderName, email.getSubject(), emailId);
                                sendNotification(emailAddress, email);
								
							}
						}

					});
				}
            }
        }
        // Reached for every message type that completes without an exception, so widgets refresh
        // even when nothing was stored.
        this.setResultCode(Activity.RESULT_OK);
        
			Log.d("GcmBroadcastreceiver", "RECIEVER widget notification updates");
			UpdateService.refreshWidgetsFromServer();
    }
    
    // Put the message into a notification and post it.
    private void sendNotification(String userEmailAddress, Email email) {
        // The id is the account's index in the signed-in list, so each account keeps one
        // notification that later emails replace.
        final int id = getNotificationId(userEmailAddress);
        final Notification notification = createNotification(id, userEmailAddress, email);
        mNotificationManager.notify(id, notification);
        
    }

    // create the prepped notification object
    @SuppressLint({"InlinedApi", "NewApi"})
    private Notification createNotification(final int id, String userEmailAddress, Email email) {
        mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        final String threadId = email.getThreadId();
        final EmailId emailId = email.getId();
        final NotificationDatabase database = new NotificationDatabase(userEmailAddress);
        // Pending rows include the email just saved in onReceive; fewer than two selects the
        // single-email layout, and two or more select the summary.
        final List<NotificationDisplayData> pendingNotifications = database.getPendingNotifications();

        final int notificationCount = pendingNotifications.size();

        final Intent viewEmailIntent = new Intent(ctx, NotificationHandlerActivity.class);
        viewEmailIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", userEmailAddress);
        viewEmailIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        viewEmailIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());

        // if there is more than one message, pass along a different intent to the handler activity
        if (notificationCount < 2) {
            viewEmailIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "view_email");
        } else {
            viewEmailIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "view_email_list");
        }

        final Intent deleteIntent = new Intent(ctx, NotificationDismissReceiver.class);
        deleteIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", userEmailAddress);
        deleteIntent.setAction("notification_cancelled");
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code, so the
        // extras reflect the latest email.
        PendingIntent deletePending = PendingIntent.getBroadcast(ctx, getDeleteRequestCode(id), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx,
                getContentRequestCode(id),
                viewEmailIntent, 
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Custom expanded layout; its avatar and text area open the same content intent as tapping
        // the notification body.
        final RemoteViews remote = new RemoteViews(ctx.getPackageName(), R.layout.notification_big);
        remote.setOnClickPendingIntent(R.id.notification_email_layer, contentIntent);
        remote.setOnClickPendingIntent(R.id.notification_avatar, contentIntent);

        final NotificationCompat.Builder setup = new NotificationCompat.Builder(ctx)
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.boomerang)
        .setContentIntent(contentIntent)
        .setDeleteIntent(deletePending)
		.setSubText(userEmailAddress)			
        .setColor(ctx.getResources().getColor(R.color.notificationIconBackground));

        boolean notificationVibrate = Preferences.getVibratePreference(userEmailAddress);
        boolean notificationLight = Preferences.getLightPreference(userEmailAddress);
        boolean notifyEachEmail = Preferences.getNotifyEachEmailPreference(userEmailAddress);
        
        if (notificationVibrate) {
            // Android vibration patterns start with a delay, so this waits 100 ms and then
            // vibrates for 500 ms.
            setup.setVibrate(new long[]{100, 500});
        }

        // When each email should alert, updates to the same notification id sound again; otherwise
        // only the first posting alerts.
        if (notifyEachEmail) {
            setup.setOnlyAlertOnce(false);
        } else {
            setup.setOnlyAlertOnce(true);
        }

        Uri notificationSound = Preferences.getNotificationSound(userEmailAddress);
        if (notificationSound!=null)
            setup.setSound(notificationSound);

        // One scaled bitmap serves as both the large icon and the avatar in the custom view.
        final Bitmap iconBitmap = getNotificationIcon(email, notificationCount);
        setup.setLargeIcon(iconBitmap);
        remote.setImageViewBitmap(R.id.notification_avatar, iconBitmap);

        if (notificationCount < 2) {
            setup.setContentTitle(email.getFrom().getName());
            setup.setContentText(email.getSubject());

        } else {
            populateMultiEmailNotification(pendingNotifications, setup);
        }

        Notification notification = setup.build();

        // The custom expanded view is attached after build, and only for a single email on API 16
        // and above; the summary uses InboxStyle instead.
        if (notificationCount < 2 && Build.VERSION.SDK_INT >= 16) { //4.1 and above
            populateBigContentViewSingleEmail(id, userEmailAddress, email, remote);
            notification.bigContentView = remote;        
        }
        
        if (notificationLight) {
            // White LED blinking 300 ms on and 1000 ms off.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.WHITE;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
        }
        
        return notification;
    }

    
    // populate the notification with the multi email content
    private void populateMultiEmailNotification(final List<NotificationDisplayData> pendingNotifications, final NotificationCompat.Builder setup) {
        final int notificationCount = pendingNotifications.size();
        setup.setNumber(notificationCount);
        setup.setContentTitle(ctx.getString(R.string.notification_new_messages, notificationCount));
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // display the notifications in reverse order; the list is modified in place
        Collections.reverse(pendingNotifications);

        // The bound lets i reach MAX_NOTIFICATION_ROWS once, which adds a footer only when there
        // are more than six rows: with 9 pending, six message lines are added and the footer
        // reports 3 more, while exactly 6 gives no footer.
        for (int i = 0; i <= MAX_NOTIFICATION_ROWS && i < pendingNotifications.size(); i++) {
            if (i < MAX_NOTIFICATION_ROWS) {
                final NotificationDisplayData data = pendingNotifications.get(i);
                final String tmpl = "<strong>%s</strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s<br>";
                // Sender and subject are escaped by txtToHtml before formatting, so any brackets
                // or ampersands in them show as text inside the bold markup.
                final Spanned html = Html.fromHtml(String.format(tmpl, txtToHtml(data.sender), txtToHtml(data.subject)));
                inboxStyle.addLine(html);
            } else {
                // add the footer with the number of extra messages
                int remaining = notificationCount - MAX_NOTIFICATION_ROWS;
                inboxStyle.addLine(ctx.getString(R.string.notification_more, remaining));
            }
        }

        setup.setStyle(inboxStyle);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Bitmap getNotificationIcon(final Email email, final int notificationCount) {
        final Bitmap bitmap;
        final Resources res = ctx.getResources();

        // Dimensions that resolve to zero or less fall back to 48 pixels, and the icon is squared
        // to the smaller side: 64 by 48 gives 48 by 48.
        int maxWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        int maxHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        if (maxHeight <= 0) {
            maxHeight = 48;
        }
        if (maxWidth <= 0) {
            maxWidth = 48;
        }
        maxHeight = maxWidth = Math.min(maxHeight, maxWidth);

        // Several pending emails use a fixed drawable instead of one sender's picture.
        if (notificationCount > 1) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.notification_emails);
        } else {
            // Without a contact, a thumbnail or a successful load, a bundled avatar is used, with
            // the dark variant from Lollipop on.
            final EmailContact contact = Locator.getEmailContactsManager().getContactFromEmailAddress(email.getFrom().getAddress());
            Bitmap tmpBitmap = null;

            final String uri;

            if (contact != null) {
                uri = contact.getThumbnailUri();
            } else {
                uri = null;
            }

            if (uri != null) {
                Uri thumbnailUri = Uri.parse(uri);
                try {
                    tmpBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), thumbnailUri);
                } catch (FileNotFoundException e) {
                    // Load failures are reported without failing the notification; the fallback
                    // below then supplies the avatar.
                    App.getTracker().sendException("GCM thumbnail not found.", e, false);
                } catch (IOException e) {
                    App.getTracker().sendException("Noti icon: " + e.getMessage(), e, false);
                }
            }

            if (tmpBitmap == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.notification_avatar);
                } else {
                    tmpBitmap = BitmapFactory.decodeResource(res, R.drawable.notification_avatar_dark);
                }
            }
            bitmap = tmpBitmap;
        }
        // Filtered scaling yields the square size computed above, whichever source bitmap was
        // chosen.
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    // populate the notification with the single email content
    private void populateBigContentViewSingleEmail(final int id, final String userEmailAddress, final Email email, final RemoteViews remote) {
        final String threadId = email.getThreadId();
        final EmailId emailId = email.getId();

        final String noteSubject = txtToHtml(email.getSubject());
        // The preview and the subject are both escaped by txtToHtml before Html.fromHtml.
        final String noteBody = txtToHtml(email.getPreview());

        remote.setTextViewText(R.id.notification_email_subject, Html.fromHtml(noteSubject));
        remote.setTextViewText(R.id.notification_email_content, Html.fromHtml(noteBody));

        // The four action intents carry the same account, thread and email id extras. Archive and
        // trash broadcasts are told apart by action and receiver class, and the boomerang and
        // reply activities by the handler extra.
        final Intent archiveIntent = new Intent(ctx, NotificationArchiveReceiver.class);
        archiveIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", userEmailAddress);
        archiveIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        archiveIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        archiveIntent.setAction("email_archived");
        final PendingIntent pendingArchiveIntent = PendingIntent.getBroadcast(ctx, getArchiveRequestCode(id), archiveIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final Intent trashIntent = new Intent(ctx, NotificationDeleteReceiver.class);
        trashIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", userEmailAddress);
        trashIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        trashIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        trashIntent.setAction("email_deleted");
        final PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(ctx, getDeleteRequestCode(id), trashIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final Intent boomerangIntent = new Intent(ctx, NotificationHandlerActivity.class);
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", userEmailAddress);
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "boomerang_email");
        // Separate request codes per action keep each button's PendingIntent from replacing
        // another for the same account.
        final PendingIntent pendingBoomerangIntent = PendingIntent.getActivity(ctx, getBoomerangRequestCode(id), boomerangIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final Intent replyIntent = new Intent(ctx, NotificationHandlerActivity.class);
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", userEmailAddress);
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "reply_to_email");
        final PendingIntent pendingReplyIntent = PendingIntent.getActivity(ctx, getReplyRequestCode(id), replyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        remote.setOnClickPendingIntent(R.id.notification_action_archive, pendingArchiveIntent);
        remote.setOnClickPendingIntent(R.id.notification_action_delete, pendingDeleteIntent);
        remote.setOnClickPendingIntent(R.id.notification_action_boomerang, pendingBoomerangIntent);
        remote.setOnClickPendingIntent(R.id.notification_action_reply, pendingReplyIntent);

        // The time shown is when the notification is built, not the email's received date,
        // formatted like 3:07 PM.
        final Date myDate = new Date();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        final String time = dateFormat.format(myDate);
        remote.setTextViewText(R.id.notification_from_name, email.getFrom().getName());
        remote.setTextViewText(R.id.notification_time, time);
		remote.setTextViewText(R.id.notification_account_address, userEmailAddress);
    }

    /**
     * Returns the account's position in the previously signed-in addresses, or -1 when it is not
     * found; if an address repeats, the first match wins.
     */
    public static int getNotificationId(final String userEmailAddress) {
        int id = -1;
        String[] emails = Preferences.getPreviouslySignedInAddresses();
        for (int i = 0; i < emails.length; i++) {
            if (emails[i].equals(userEmailAddress)) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Escapes plain text for Html.fromHtml: null or empty gives an empty string, markup characters
     * become entities, newlines become line breaks and a tab becomes three non-breaking spaces
     * separated by normal spaces.
     */
    private static String txtToHtml(String text) {
    	String content;
    	if (TextUtils.isEmpty(text)) {
    		content = "";
    	} else {
    		StringBuilder escaped = new StringBuilder();
			boolean previousWasASpace = false;
    		// previousWasASpace tracks runs of spaces; the first space of each pair falls through
    		// to the switch and is appended unchanged.
    		for (char currentChar : text.toCharArray()) {
				if (currentChar == ' ') {
					// Every second space in a run becomes &nbsp; so HTML keeps the run's width
					// instead of collapsing it. For example, three spaces become " &nbsp; ".
					if (previousWasASpace) {
						escaped.append("&nbsp;");
						previousWasASpace = false;
						continue;
					}
					previousWasASpace = true;
				} else {
					previousWasASpace = false;
				}
				switch (currentChar) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				// Double quotes are escaped too, so the text stays literal if it is placed inside
				// a quoted attribute.
				case '"':
					escaped.append("&quot;");
					break;
				case '\n':
					escaped.append("<br>");
					break;
				case '\t':
					escaped.append("&nbsp; &nbsp; &nbsp;");
					break;
				default:
					escaped.append(currentChar);
					break;
				}
    		}
    		content = escaped.toString();
		}
    	return content;
    }
}
