/*
 * Turns incoming push-message data into stored emails and, when the account's preferences allow,
 * into one system notification per account; it also builds each account's notification channel on
 * Android O and later. handleFCMMessage saves the email, fetches its thread, applies the priority
 * filter, records a pending row in NotificationDatabase and then calls sendNotification.
 * createNotification reads every pending row for the account: fewer than two gives a single-email
 * notification with a custom expanded view and action buttons, and two or more give an inbox-style
 * list. The notification id is the account's index among previously signed-in addresses, so each
 * new email replaces that account's earlier notification. Each PendingIntent's request code is
 * derived from that id so that they stay distinct from one another.
 */
package com.zalroria.boomerang.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.NotificationHandlerActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.database.NotificationDatabase;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.widget.UpdateService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationsManager {
    static final String TAG = "GCMDemo";
    /**
     * Assigned inside createNotification; sendNotification relies on that call running first,
     * before it uses this field to post.
     */
    private static NotificationManager mNotificationManager;

    /**
     * Inbox-style notifications show at most this many sender/subject lines, plus one extra "more"
     * line when there are further pending emails.
     */
    private static final int MAX_NOTIFICATION_ROWS = 6;
    /**
     * Each request code is notificationId * REQUEST_CODE_MULTIPLIER plus one of these distinct
     * offsets (0 to 4). For account index 2 the codes are archive 200, reply 201, boomerang 202,
     * content 203 and delete 204.
     */
    private static final int ARCHIVE_REQUEST_CODE_OFFSET = 0;
    private static final int REPLY_REQUEST_CODE_OFFSET = 1;
    private static final int BOOMERANG_REQUEST_CODE_OFFSET = 2;

    private static final int CONTENT_REQUEST_CODE_OFFSET = 3;
    private static final int DELETE_REQUEST_CODE_OFFSET = 4;
    private static final int REQUEST_CODE_MULTIPLIER = 100;

    /**
     * The map is modified in place (gmailId is rewritten), so callers must pass a mutable map.
     * Messages without an emailAddress key only trigger the widget refresh at the end.
     */
    static void handleFCMMessage(Map<String,String> data) {

        if(data.containsKey("emailAddress")) {
            // An outlookId takes precedence; the gmailId branch runs only when no outlookId is
            // present.
            if(data.containsKey("outlookId")) {
                data.put("outlookId", data.get("outlookId"));
            }

            // gmailId arrives as a decimal string; store it as a lowercase hex string
            else if(data.containsKey("gmailId")) {
                // Long.parseLong throws NumberFormatException on a non-decimal value. Example:
                // "255" becomes "ff".
                data.put("gmailId", Long.toHexString(Long.parseLong(data.get("gmailId"))));
            }

            // Built after the rewrite above, so the Email sees the hex gmailId.
            Email email = new Email(data);
            // This value keys storage, preferences and the notification database for the account.
            String primaryEmailHash = data.get("emailAddress");
            String threadId = email.getThreadId();
            String senderName = email.getFrom().getName();

            //Save the email
            Locator.getStorageFacade(primaryEmailHash).saveEmail(email);

            // The thread is fetched if either setting is on, but the callback only notifies when
            // notifications are on. With only background fetch enabled, the thread is fetched and
            // nothing is shown.
            if (Preferences.getBackgroundFetchStatus(primaryEmailHash) || Preferences.checkIfNotificationsAreOn(primaryEmailHash)) {
                Locator.getStorageFacade(primaryEmailHash).getThreadByIdForBackgroundFetch(threadId).fromServer(gotThread -> {
                    // In priority mode, skip emails the server marked as not priority
                    if (Preferences.getNotificationType(primaryEmailHash) == Enums.NotificationType.Priority &&
                            data.containsKey("isPriority") && !Boolean.parseBoolean(data.get("isPriority"))) {
                        // A message with no isPriority key is not treated as non-priority, so it
                        // still notifies in priority mode.
                        return;
                    }

                    if (Preferences.checkIfNotificationsAreOn(primaryEmailHash)) {
                        EmailId id = EmailId.make(data);
                        // Must be saved before sendNotification: createNotification counts the
                        // pending rows, including this one, to choose a layout. For example, the
                        // first email gives 1 row and a single-email view; a second email arriving
                        // before dismissal gives 2 rows and the list view.
                        new NotificationDatabase(primaryEmailHash).saveNotification(senderName, email.getSubject(), id);
                        sendNotification(primaryEmailHash, email);
                    }

                });
            }

        }

        Log.d("GcmBroadcastreceiver", "RECIEVER widget notification updates");
        // Runs for every message, including ones without an emailAddress.
        UpdateService.refreshWidgetsFromServer();
    }

    private static void sendNotification(String primaryEmailAddress, Email email) {
        // A new email reuses the account's id, so it replaces that account's existing
        // notification. An account not found in the list gets id -1.
        int notificationId = getNotificationId(primaryEmailAddress);
        Notification notification = createNotification(notificationId, primaryEmailAddress, email);
        mNotificationManager.notify(notificationId, notification);
    }

    private static Notification createNotification(int notificationId, String primaryEmailAddress, Email email) {
        // Basic notification
        Context ctx = App.getContext();
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String threadId = email.getThreadId();
        EmailId emailId = email.getId();

        NotificationDatabase db = new NotificationDatabase(primaryEmailAddress);
        // This list already contains the current email's row, saved just before in
        // handleFCMMessage.
        List<NotificationDisplayData> pendingNotifications = db.getPendingNotifications();
        int pendingNotificationsSize = pendingNotifications.size();

        Intent contentIntent = new Intent(ctx, NotificationHandlerActivity.class);
        contentIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", primaryEmailAddress);
        contentIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        contentIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());

        // The same threshold as the layout choice below: tapping opens the single email when one
        // is pending, or the list when several are.
        if (pendingNotificationsSize < 2) {
            contentIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "view_email");
        } else {
            contentIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "view_email_list");
        }

        Intent deleteIntent = new Intent(ctx, NotificationDismissReceiver.class);
        deleteIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", primaryEmailAddress);
        deleteIntent.setAction("notification_cancelled");
        // A dismissal broadcast to NotificationDismissReceiver carrying only the account.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the newest extras are used.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(ctx, getDeleteRequestCode(notificationId), deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent contentPendingIntent = PendingIntent.getActivity(ctx, getContentRequestCode(notificationId), contentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Used only as the expanded view of a single-email notification. Tapping the email area or
        // the avatar fires the same content intent as the notification itself.
        RemoteViews next = new RemoteViews(ctx.getPackageName(), R.layout.notification_big);
        next.setOnClickPendingIntent(R.id.notification_email_layer, contentPendingIntent);
        next.setOnClickPendingIntent(R.id.notification_avatar, contentPendingIntent);

        // The channel id is per account and must match the channel that setNotificationSettings
        // creates on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NotificationChannelHelper.getChannelId(primaryEmailAddress))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.boomerang)
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setSubText(primaryEmailAddress)
                .setColor(ctx.getResources().getColor(R.color.notificationIconBackground));

        boolean buzzEnabled = Preferences.getVibratePreference(primaryEmailAddress);        // Should vibrate phone?
        boolean flashEnabled = Preferences.getLightPreference(primaryEmailAddress);         // Should flash phone?
        boolean notifyAnyChanges = Preferences.getNotifyEachEmailPreference(primaryEmailAddress); // Should we show a new notification for each incoming email?

        if (buzzEnabled) {
            // Android vibration patterns start with an off duration: wait 100 ms, then vibrate for
            // 500 ms.
            builder.setVibrate(new long[]{100, 500});
        }

        // When per-email alerts are off, later updates to this account's notification id do not
        // sound or vibrate again.
        builder.setOnlyAlertOnce(!notifyAnyChanges);

        // Set chosen audio notification sound
        Uri soundUri = Preferences.getNotificationSound(primaryEmailAddress);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        // the sender's contact thumbnail, a default avatar, or a multi-email icon
        Bitmap notificationIcon = getNotificationIcon(email, pendingNotificationsSize);

        builder.setLargeIcon(notificationIcon);

        // The same scaled bitmap also fills the avatar slot in the custom expanded view.
        next.setImageViewBitmap(R.id.notification_avatar, notificationIcon);

        if (pendingNotificationsSize < 2) {
            builder.setContentTitle(email.getFrom().getName());
            builder.setContentText(email.getSubject());
        } else {
            populateMultiEmailNotification(pendingNotifications, builder);
        }

        Notification notification = builder.build();

        // Set after build(), so this custom view replaces whatever expanded view the builder
        // produced.
        if (pendingNotificationsSize < 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            populateBigContentViewSingleEmail(notificationId, primaryEmailAddress, email, next);
            notification.bigContentView = next;
        }

        // White light, 300 ms on and 1000 ms off. On Android O and later, the channel's
        // enableLights setting applies instead.
        if (flashEnabled) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.WHITE;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
        }

        return notification;
    }

    /**
     * Reverses the caller's list in place. The loop runs i from 0 to MAX_NOTIFICATION_ROWS
     * inclusive: indices 0 to 5 add email lines, and index 6 is reached only with at least 7
     * pending emails. With 9 pending it shows six lines plus a "3 more" line; with exactly 6 it
     * breaks at i = 6 and adds no "more" line.
     */
    private static void populateMultiEmailNotification( List<NotificationDisplayData> pendingNotifications, NotificationCompat.Builder builder
    ) {

        Context ctx = App.getContext();
        int pendingNotificationsSize = pendingNotifications.size();

        builder.setNumber(pendingNotificationsSize);
        builder.setContentTitle(ctx.getString(R.string.notification_new_messages, pendingNotificationsSize));

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // reverse the order of pending notifications to make it show latest first
        Collections.reverse(pendingNotifications);

        for (int i = 0; i <= MAX_NOTIFICATION_ROWS; i++) {

            if (i >= pendingNotifications.size()) {
                // if we have added all pending notification, return
                break;
            }

            if (i < MAX_NOTIFICATION_ROWS) {
                // show first n pending notifications

                NotificationDisplayData notificationDisplayData = pendingNotifications.get(i);

                // Sender and subject are escaped by txtToHtml before being placed in the HTML
                // template, so their own angle brackets and ampersands show as text. Five
                // non-breaking spaces separate the two fields.
                inboxStyle.addLine(Html.fromHtml(String.format("<strong>%s</strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s<br>", txtToHtml(notificationDisplayData.sender), txtToHtml(notificationDisplayData.subject))));

            } else {
                inboxStyle.addLine(ctx.getString(R.string.notification_more, pendingNotificationsSize - MAX_NOTIFICATION_ROWS));
            }

        }

        builder.setStyle(inboxStyle);
    }

    /**
     * Icon size comes from the system large-icon dimensions, with 48 used when a dimension is zero
     * or less, and the smaller side is taken. For example, 64 x 48 gives a 48 x 48 icon. A contact
     * thumbnail that fails to load is reported to the tracker, and the default avatar is used
     * instead.
     */
    private static Bitmap getNotificationIcon(Email email, int pendingNotificationsSize) {
        Context ctx = App.getContext();
        Resources res = ctx.getResources();
        Bitmap notificationIcon = null;
        int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        largeIconWidth = (largeIconWidth <= 0) ? 48 : largeIconWidth;
        largeIconHeight = (largeIconHeight <= 0) ? 48 : largeIconHeight;
        int iconSize = Math.min(largeIconWidth, largeIconHeight);

        // Uses the same threshold as createNotification: more than one pending email gets the
        // multi-email icon.
        if (pendingNotificationsSize > 1) {
            notificationIcon = BitmapFactory.decodeResource(res, R.drawable.notification_emails);
        } else {

            EmailContact fromContact = Locator.getEmailContactsManager().getContactFromEmailAddress(email.getFrom().getAddress());
            // A sender with no matching contact has no thumbnail URI, so the code goes straight to
            // the default avatar.
            String uriString = (null == fromContact) ? null : fromContact.getThumbnailUri();

            if ( uriString != null ) {
                Uri uri = Uri.parse( uriString );
                try {
                    notificationIcon = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
                } catch (FileNotFoundException e) {
                    App.getTracker().sendException("GCM thumbnail not found.", e, false);
                } catch (IOException e) {
                    App.getTracker().sendException("Noti icon: " + e.getMessage(), e, false);
                }
            }

            // fall back to the default avatar
            if (notificationIcon == null) {
                // Below Lollipop the light avatar drawable is used; from Lollipop on, the dark
                // one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    notificationIcon = BitmapFactory.decodeResource(res, R.drawable.notification_avatar);
                else
                    notificationIcon = BitmapFactory.decodeResource(res, R.drawable.notification_avatar_dark);
            }
        }

        // The result is always square at iconSize, with filtering on. The source aspect ratio is
        // not kept.
        notificationIcon = Bitmap.createScaledBitmap(notificationIcon, iconSize, iconSize, true);
        return notificationIcon;
    }

    /**
     * Does nothing below Android O. Otherwise it creates a per-account channel inside a
     * per-account group labelled with the address, using the vibration, light and sound
     * preferences.
     */
    public static void setNotificationSettings(String primaryEmailAddress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean buzzEnabled = Preferences.getVibratePreference(primaryEmailAddress);        // Should vibrate phone?
            boolean flashEnabled = Preferences.getLightPreference(primaryEmailAddress);         // Should flash phone?

            Context ctx = App.getContext();
            NotificationChannel newMessageChannel = new NotificationChannel(
                    NotificationChannelHelper.getChannelId(primaryEmailAddress),
                    ctx.getString(R.string.email_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            newMessageChannel.setDescription(ctx.getString(R.string.email_notification_channel_description));
            newMessageChannel.enableVibration(buzzEnabled);
            newMessageChannel.enableLights(flashEnabled);

            // Set chosen audio notification sound
            Uri soundUri = Preferences.getNotificationSound(primaryEmailAddress);
            if (soundUri != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
                        .build();
                newMessageChannel.setSound(soundUri, audioAttributes);
            } else {
                // With no chosen sound, the channel is explicitly silent rather than using the
                // default sound.
                newMessageChannel.setSound(null, null);
            }

            // Create notification channel
            NotificationManager groupNotificationManager = ctx.getSystemService(NotificationManager.class);
            String notificationGroupId = NotificationChannelHelper.getGroupId(primaryEmailAddress);
            NotificationChannelGroup group = new NotificationChannelGroup(notificationGroupId, primaryEmailAddress);
            // The group is registered before the channel is assigned to it and created.
            groupNotificationManager.createNotificationChannelGroup(group);
            newMessageChannel.setGroup(notificationGroupId);
            groupNotificationManager.createNotificationChannel(newMessageChannel);
        }
    }

    /**
     * Fills the single-email expanded view and wires four buttons. Archive and delete send
     * broadcasts to their receivers with distinct actions; boomerang and reply open
     * NotificationHandlerActivity with different handler extras. Each uses its own request-code
     * offset.
     */
    private static void populateBigContentViewSingleEmail(int notificationId, String primaryEmailAddress, Email email, RemoteViews next) {
        String threadId = email.getThreadId();
        EmailId emailId = email.getId();

        String subject = email.getSubject();
        String preview = txtToHtml(email.getPreview());

        next.setTextViewText(R.id.notification_email_subject, Html.fromHtml(txtToHtml(subject)));
        next.setTextViewText(R.id.notification_email_content, Html.fromHtml(preview));

        Context ctx = App.getContext();
        Intent archiveIntent = new Intent(ctx, NotificationArchiveReceiver.class);
        archiveIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", primaryEmailAddress);
        archiveIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        archiveIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        archiveIntent.setAction("email_archived");
        PendingIntent archivePendingIntentDelete = PendingIntent.getBroadcast(ctx, getArchiveRequestCode(notificationId), archiveIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent deleteIntent = new Intent(ctx, NotificationDeleteReceiver.class);
        deleteIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", primaryEmailAddress);
        deleteIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        deleteIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        deleteIntent.setAction("email_deleted");
        // Shares the delete request code with the dismissal intent in createNotification, but the
        // two intents differ in target class and action, so the system keeps them as separate
        // PendingIntents.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(ctx, getDeleteRequestCode(notificationId), deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent boomerangIntent = new Intent(ctx, NotificationHandlerActivity.class);
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", primaryEmailAddress);
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        boomerangIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "boomerang_email");
        PendingIntent boomerangPendingIntent = PendingIntent.getActivity(ctx, getBoomerangRequestCode(notificationId), boomerangIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent replyIntent = new Intent(ctx, NotificationHandlerActivity.class);
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.email", primaryEmailAddress);
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.thread", threadId);
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.emailId", emailId.toBundle());
        replyIntent.putExtra("com.zalroria.boomerang.NotificationHandlerActivity.handler", "reply_to_email");
        PendingIntent replyPendingIntent = PendingIntent.getActivity(ctx, getReplyRequestCode(notificationId), replyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        next.setOnClickPendingIntent(R.id.notification_action_archive, archivePendingIntentDelete);
        next.setOnClickPendingIntent(R.id.notification_action_delete, deletePendingIntent);
        next.setOnClickPendingIntent(R.id.notification_action_boomerang, boomerangPendingIntent);
        next.setOnClickPendingIntent(R.id.notification_action_reply, replyPendingIntent);


        // The time shown is when the notification is built, not a time read from the email. The
        // "h:mm a" pattern gives, for example, "3:07 PM" in the default locale.
        Date date = new Date();
        String dateFormatted = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);

        next.setTextViewText(R.id.notification_from_name, email.getFrom().getName());
        next.setTextViewText(R.id.notification_time, dateFormatted);
        next.setTextViewText(R.id.notification_account_address, primaryEmailAddress);
    }

    /**
     * Returns the first index of the address among previously signed-in addresses, or -1 if it is
     * absent.
     */
    public static int getNotificationId(String primaryEmailAddress) {
        String[] emails = Preferences.getPreviouslySignedInAddresses();

        for (int i = 0; i < emails.length; i++) {
            if (emails[i].equals(primaryEmailAddress)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null or empty input returns "". Escapes <, >, & and " as entities, turns a tab into three
     * non-breaking spaces and a newline into <br>. Within a run of spaces, every second one
     * becomes &nbsp; so HTML does not collapse the run. For example, "a   b" (three spaces)
     * becomes "a &nbsp; b".
     */
    private static String txtToHtml(String preview) {
        if (TextUtils.isEmpty(preview)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        final char[] chars = preview.toCharArray();
        boolean hadSpace = false;
        for(char c: chars) {
            // every second space in a run becomes a non-breaking space
            if(c == ' ') {
                if(hadSpace) {
                    sb.append("&nbsp;");
                    hadSpace = false;
                    // Skips the switch; the &nbsp; already stands in for this space.
                    continue;
                } else {
                    hadSpace = true;
                }
            } else {
                hadSpace = false;
            }
            switch(c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\t': sb.append("&nbsp; &nbsp; &nbsp;"); break;
                case '\n': sb.append("<br>"); break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Example: notificationId -1 gives archive request code -100.
     */
    private static int getArchiveRequestCode(int notificationId) { return notificationId*REQUEST_CODE_MULTIPLIER + ARCHIVE_REQUEST_CODE_OFFSET; }
    private static int getBoomerangRequestCode(int notificationId) { return notificationId*REQUEST_CODE_MULTIPLIER + BOOMERANG_REQUEST_CODE_OFFSET; }
    private static int getContentRequestCode(int notificationId) { return notificationId*REQUEST_CODE_MULTIPLIER + CONTENT_REQUEST_CODE_OFFSET; }
    private static int getDeleteRequestCode(int notificationId) { return notificationId*REQUEST_CODE_MULTIPLIER + DELETE_REQUEST_CODE_OFFSET; }
    private static int getReplyRequestCode(int notificationId) { return notificationId*REQUEST_CODE_MULTIPLIER + REPLY_REQUEST_CODE_OFFSET; }

}
