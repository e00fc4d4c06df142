/*
 * Feeds CloudMessagingRegistration the RemoteMessage data a push would carry, then reads what the
 * app posts through Robolectric's shadow NotificationManager and follows its actions back to the
 * MailService store. setUp starts the mail service, initialises Firebase by hand, signs the
 * Outlook account in and empties the database; tearDown stops the service and deletes the default
 * FirebaseApp so the next test can initialise it again. Each push goes to a fresh service
 * instance. Every check polls with TestSupport.waitFor, because the app answers on network threads
 * while the main looper runs only when the test idles it.
 */
package com.zalroria.boomerang.gcm;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.NotificationHandlerActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.SettingsAccountActivity;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import mailservice.MailService;

/**
 * Push: the app's messaging service gets the RemoteMessage the push service would deliver for
 * mail of the Outlook account (and of the Gmail one), and its notification's actions work against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static final String BEN = TestSupport.OUTLOOK;
    private MailService service;
    /**
     * Shadow of the app's NotificationManager; its list holds the notifications currently posted,
     * and the tests read the one at index 0.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        initFirebase();
        TestSupport.signIn(service, BEN, AccountType.OUTLOOK);
        Preferences.saveSignedInAddressforAuthenticationScreen(BEN);
        // the app's database stays open from test to test here
        EmailDatabase.resetDatabase();
        notifications = shadowOf((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        service.stop();
        // Deleting the default app lets the next setUp call FirebaseApp.initializeApp again, which
        // refuses to create a second default app.
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void newMailPushShowsANotificationWhoseArchiveReachesTheStore() {
        // A push with notifications left at their default posts nothing (see
        // noNotificationWhenTurnedOffOrNotAPriority), so each test that expects one turns them on
        // first.
        Preferences.setNotifications(BEN, true);
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        Notification shown = waitForNotification();
        // The title is the display name from the fromHeader without the angle-bracketed address,
        // and the text is the subject.
        assertEquals("Oak & Stone Builders", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kitchen renovation quote", shown.extras.getString(Notification.EXTRA_TEXT));

        // Archiving shows in three steps: the store's copy loses \Inbox, the same notification's
        // title changes to the archived message, and after four idle seconds no notification
        // remains.
        tap(shown, R.id.notification_action_archive);
        waitFor(() -> !labels("ben0001").contains("\\Inbox"));
        waitFor(() -> App.getContext().getString(R.string.notification_message_archived)
                .equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, notifications.size());
    }

    @Test
    public void archiveThatFailsKeepsTheNotification() {
        Preferences.setNotifications(BEN, true);
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        Notification shown = waitForNotification();
        // Stopping the service makes the archive request fail, so the notification must still show
        // the sender after the same four seconds that clear it on success.
        service.stop();

        tap(shown, R.id.notification_action_archive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Oak & Stone Builders", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void deleteActionTrashesTheThread() {
        Preferences.setNotifications(BEN, true);
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        tap(waitForNotification(), R.id.notification_action_delete);
        // Delete is checked by the \Trash label appearing on the store's copy, then by the deleted
        // message in the notification.
        waitFor(() -> labels("ben0001").contains("\\Trash"));
        waitFor(() -> App.getContext().getString(R.string.notification_message_deleted)
                .equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void tappingTheNotificationOpensTheThread() throws Exception {
        Preferences.setNotifications(BEN, true);
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        // The content intent's saved Intent is what a tap would send; building
        // NotificationHandlerActivity with it plays that tap.
        Intent tapped = shadowOf(waitForNotification().contentIntent).getSavedIntent();
        NotificationHandlerActivity handler = Robolectric.buildActivity(NotificationHandlerActivity.class, tapped).setup().get();
        // Opening the handler clears the notification before the thread screen is started from the
        // Intent the handler launched.
        assertEquals(0, notifications.size());
        Intent next = shadowOf(handler).getNextStartedActivity();
        EmailThreadActivity thread = Robolectric.buildActivity(EmailThreadActivity.class, next).setup().get();
        waitFor(() -> texts(thread.findViewById(R.id.thread_email_pager)).contains("Kitchen renovation quote"));
    }

    @Test
    public void gmailPushNamesTheSeededMessageByItsDecimalId() throws Exception {
        // The push below names the Gmail address and carries gmailId instead of the outlookId that
        // message() sets.
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        Preferences.setNotifications(TestSupport.GMAIL, true);
        // the push service sends Gmail's hex id "a0005" in decimal
        messaging().onMessageReceived(new RemoteMessage.Builder("1000@fcm.googleapis.com")
                .addData("emailAddress", TestSupport.GMAIL).addData("gmailId", "655365").addData("threadId", "thr103")
                .addData("subject", "Lunch on Friday?").addData("fromHeader", "Ben Carter <ben@outlook.example>").build());
        Intent tapped = shadowOf(waitForNotification().contentIntent).getSavedIntent();
        NotificationHandlerActivity handler = Robolectric.buildActivity(NotificationHandlerActivity.class, tapped).setup().get();
        EmailThreadActivity thread = Robolectric.buildActivity(EmailThreadActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
        // the stand-in's copy names Ava as recipient; a pushed id it doesn't hold would add a second message
        waitFor(() -> texts(thread.findViewById(R.id.thread_email_pager)).contains("to Ava"));
        // Counted after the wait, so a second copy under another id would have had time to appear.
        assertEquals(1, Collections.frequency(texts(thread.findViewById(R.id.thread_email_pager)), "Ben Carter"));
    }

    @Test
    public void severalPushesAreGroupedInOneNotification() {
        Preferences.setNotifications(BEN, true);
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        waitForNotification();
        push("ben0002", "thr202", "Family dinner Sunday", "Ruth Carter <ruth.carter@family.example>");
        // The grouped notification keeps its single slot and counts the messages in its number
        // field, which reaches 2 with the second push.
        waitFor(() -> notifications.getAllNotifications().get(0).number == 2);
        Notification grouped = notifications.getAllNotifications().get(0);
        assertEquals(1, notifications.size());
        assertEquals(App.getContext().getString(R.string.notification_new_messages, 2), grouped.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The inbox-style lines list the newest push first: the second subject at index 0, the
        // first at index 1.
        assertTrue(lines[0].toString(), lines[0].toString().contains("Family dinner Sunday"));
        assertTrue(lines[1].toString(), lines[1].toString().contains("Kitchen renovation quote"));
    }

    @Test
    public void subjectWithMarkupCharactersShowsAsSent() {
        Preferences.setNotifications(BEN, true);
        push("ben0001", "thr201", "Quote <draft> & notes", "Oak & Stone Builders <quotes@oakstone.example>");
        // Reading the expanded layout rather than the extras checks that the angle brackets and
        // ampersand show literally and are not taken as markup.
        View expanded = waitForNotification().bigContentView.apply(App.getContext(), new FrameLayout(App.getContext()));
        assertTrue(texts(expanded).toString(), texts(expanded).contains("Quote <draft> & notes"));
    }

    @Test
    public void noNotificationWhenTurnedOffOrNotAPriority() {
        // With notifications still off for the account, this push posts nothing.
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        Preferences.setNotifications(BEN, true);
        Preferences.saveNotificationType(com.zalroria.boomerang.util.Enums.NotificationType.Priority, BEN);
        // Under the Priority type a message flagged isPriority false is dropped; the following
        // push has no such flag and is shown, so its sender, not a grouped count, is the title.
        messaging().onMessageReceived(message("ben0002", "thr202", "Family dinner Sunday", "Ruth Carter <ruth.carter@family.example>")
                .addData("isPriority", "false").build());
        push("ben0001", "thr201", "Kitchen renovation quote", "Oak & Stone Builders <quotes@oakstone.example>");
        waitForNotification();
        assertEquals("Oak & Stone Builders", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void registrationTokenReachesTheServiceWhenNotificationsAreTurnedOn() {
        // The token arrives before notifications are on; turning them on in account settings must
        // send it to the service.
        messaging().onNewToken("token-1");
        Intent open = new Intent(App.getContext(), SettingsAccountActivity.class).putExtra("address", BEN);
        SettingsAccountActivity settings = Robolectric.buildActivity(SettingsAccountActivity.class, open).setup().get();
        settings.findViewById(R.id.settings_account_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TabLayout) dialog.findViewById(R.id.notificationTabLayout)).getTabAt(0).view.performClick();
        // Tab 0 of the dialog is chosen before confirming; the store records that choice as all.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Preferences.checkIfNotificationsAreOn(BEN));
        // Reads of the store hold its monitor, as labels() does, since the service's request
        // threads change it while tests run.
        synchronized (service.store()) {
            // notificationIds is keyed by registration token, and its value is the chosen
            // notification type.
            assertEquals("all", service.store().account(BEN).notificationIds.get("token-1"));
        }
    }

    private CloudMessagingRegistration messaging() {
        // Robolectric.setupService builds a new service and calls onCreate, so each push goes to a
        // fresh instance.
        return Robolectric.setupService(CloudMessagingRegistration.class);
    }

    /** The new-mail message the push service delivers for one of the account's emails. */
    private static RemoteMessage.Builder message(String outlookId, String threadId, String subject, String from) {
        // The builder's address uses the same sender id, 1000, that initFirebase configures.
        return new RemoteMessage.Builder("1000@fcm.googleapis.com")
                .addData("emailAddress", BEN)
                .addData("outlookId", outlookId)
                .addData("threadId", threadId)
                .addData("subject", subject)
                .addData("fromHeader", from);
    }

    private void push(String outlookId, String threadId, String subject, String from) {
        messaging().onMessageReceived(message(outlookId, threadId, subject, from).build());
    }

    private Notification waitForNotification() {
        waitFor(() -> notifications.size() > 0);
        // Index 0 is the notification checked throughout, since the grouping test shows that
        // pushes share one slot.
        return notifications.getAllNotifications().get(0);
    }

    /** Taps a view of the notification's expanded layout. */
    private static void tap(Notification notification, int viewId) {
        // bigContentView is a RemoteViews; applying it into a throwaway FrameLayout inflates real
        // views, and a click sends the action the app attached.
        View expanded = notification.bigContentView.apply(App.getContext(), new FrameLayout(App.getContext()));
        expanded.findViewById(viewId).performClick();
    }

    private Set<String> labels(String id) {
        synchronized (service.store()) {
            // Copies the labels while holding the lock, so callers inside waitFor test a snapshot
            // rather than a set the service may change.
            return new java.util.HashSet<>(service.store().message(service.store().account(BEN), id).labels);
        }
    }

    /**
     * Starts Firebase as a device build's merged manifest would: its components are found through
     * the discovery service's meta-data, and the options come from the project's configuration.
     */
    private static void initFirebase() {
        Context context = App.getContext();
        // A ServiceInfo for ComponentDiscoveryService is registered with the shadow package
        // manager, because Firebase finds its component registrars in that service's meta-data.
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = context.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[] {"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar"}) {
            // Each key is the prefix plus a registrar class name, with ComponentRegistrar as the
            // value; Firebase instantiates every registrar listed under such keys.
            discovery.metaData.putString("com.google.firebase.components:" + registrar, "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        // initializeApp reads the registered meta-data and builds the default app with these
        // options.
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1000:android:0001").setApiKey("stand-in-key").setProjectId("stand-in")
                .setGcmSenderId("1000").build());
    }
}
