package com.zalroria.boomerang;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalroria.boomerang.gcm.NotificationsManager;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.LabelId;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.database.NotificationDatabase;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opened from a mail notification or a widget. It makes the email's account current and opens
 * what the "handler" extra asks for: the thread ("view_email", also when there is no handler, as
 * from a widget row), the inbox ("view_email_list"), a reply ("reply_to_email") or the return
 * later picker ("boomerang_email"), then closes.
 */
public class NotificationHandlerActivity extends Activity {
    public static final String EMAIL = "com.zalroria.boomerang.NotificationHandlerActivity.email";
    public static final String THREAD = "com.zalroria.boomerang.NotificationHandlerActivity.thread";
    public static final String EMAIL_ID = "com.zalroria.boomerang.NotificationHandlerActivity.emailId";
    public static final String HANDLER = "com.zalroria.boomerang.NotificationHandlerActivity.handler";

    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        address = intent.getStringExtra(EMAIL);
        String threadId = intent.getStringExtra(THREAD);
        Bundle emailId = intent.getBundleExtra(EMAIL_ID);
        String handler = intent.getStringExtra(HANDLER);

        // Only a notification carries a handler; opening it settles that account's notification.
        if (handler != null) {
            resetNotificationCount(address);
            clearNotificationForEmailAddress(address);
        }

        // The unified inbox shows every account, so only a single-account view is switched.
        if (address != null && !Locator.isUnifiedInbox() && !address.equals(Preferences.getCurrentAddress())) {
            Locator.switchToNewUser(address);
        }

        Intent next;
        if ("view_email_list".equals(handler) || threadId == null) {
            next = new Intent(this, EmailListActivity.class);
        } else if ("reply_to_email".equals(handler)) {
            next = new Intent(this, ComposeEmailActivity.class);
            next.putExtra("com.zalroria.boomerang.ComposeEmailActivity.InReplyToId", emailId);
            next.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", "reply");
        } else if ("boomerang_email".equals(handler)) {
            next = new Intent(this, BoomerangActivity.class);
            next.putExtra(BoomerangActivity.BOOMERANG_TYPE, "return-later");
            next.putExtra(BoomerangActivity.EMAIL_ID, emailId);
            // The choice comes back to onActivityResult, which schedules the return. A recreated
            // activity is already waiting for it.
            if (savedInstanceState == null) {
                startActivityForResult(next, App.BOOMERANG_REQUEST_CODE);
            }
            return;
        } else {
            ArrayList<String> threadIds = new ArrayList<>();
            threadIds.add(threadId);
            // The thread screen needs the thread's account in the unified inbox.
            HashMap<String, String> threadAccounts = new HashMap<>();
            threadAccounts.put(threadId, address);

            next = new Intent(this, EmailThreadActivity.class);
            next.putStringArrayListExtra(EmailThreadActivity.THREAD_IDS, threadIds);
            next.putExtra(EmailThreadActivity.INIT_THREAD_ID, threadId);
            // New mail arrives in the inbox.
            next.putExtra(EmailThreadActivity.CURRENT_LABEL, LabelId.INBOX.toString());
            next.putExtra(EmailThreadActivity.THREAD_ACCOUNT, threadAccounts);
        }
        startActivity(next);
        App.getTracker().sendEvent("Notification", "Opened " + (handler == null ? "widget" : handler));
        finish();
    }

    /**
     * Schedules the return later chosen in BoomerangActivity; cancelling it does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == App.BOOMERANG_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            EmailId id = EmailId.make(data.getBundleExtra(BoomerangActivity.EMAIL_ID));
            ReturnLater returnLater = new ReturnLater(data.getBundleExtra(BoomerangActivity.BOOMERANG_RESULT));
            Locator.getStorageFacade(address).returnLater(id, returnLater);
            InAppNotification.showToast(R.string.message_boomeranged);
        }
        finish();
    }

    /**
     * Takes the account's mail notification off the screen.
     */
    public static void clearNotificationForEmailAddress(String emailAddress) {
        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NotificationsManager.getNotificationId(emailAddress));
    }

    /**
     * Forgets the account's pending emails, so the next notification counts from one again.
     */
    public static void resetNotificationCount(String emailAddress) {
        new NotificationDatabase(emailAddress).clearPendingNotifications();
    }
}
