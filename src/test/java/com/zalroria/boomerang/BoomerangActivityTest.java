/*
 * Drives BoomerangActivity, the picker for send later and return later times, through the app's
 * own screens against a MailService started for each test, then checks the MailStore behind it
 * directly. Every test signs in the Gmail account, resets the email database and grants
 * READ_CONTACTS before anything runs. Helpers open the picker from the intent a screen started for
 * result, tap its buttons, and hand its result back with receiveResult. Effects due later are
 * checked by moving the store's clock past the due time with runDueAt and running what is due,
 * while waitFor polls until the app's asynchronous requests show in the store.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.MailSteps.clickDialogButton;
import static com.zalroria.boomerang.MailSteps.clickThreadMenu;
import static com.zalroria.boomerang.MailSteps.lastDialogMessage;
import static com.zalroria.boomerang.MailSteps.type;
import static com.zalroria.boomerang.MailSteps.typeBody;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.zalroria.boomerang.geofence.GeofenceBroadcastReceiver;
import com.zalroria.boomerang.geofence.GeofenceManager;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.GmailId;
import com.zalroria.boomerang.storage.RangedLocation;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.storage.database.ToLocationDatabase;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.DatePickerFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.SubscriptionChecker;
import com.zalroria.boomerang.util.TimePickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mailservice.MailService;
import mailservice.MailStore;

@RunWith(RobolectricTestRunner.class)
public class BoomerangActivityTest {
    /**
     * One hour in milliseconds; days and weeks are built from it, so a week is 7 * 24 * HOUR =
     * 604,800,000 ms.
     */
    private static final long HOUR = 3600_000L;

    private MailService service;
    private MailStore store;
    /**
     * The signed-in Gmail account, read straight from the store so tests can see labels and
     * timestamps the app's requests set.
     */
    private MailStore.Account ava;
    /**
     * The Outlook account that messages are sent to; its inbox shows whether a send really went
     * out.
     */
    private MailStore.Account ben;
    private MailSteps steps;

    @Before
    public void setUp() throws Exception {
        // The service has to be running before sign-in, which talks to it.
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        store = service.store();
        ava = store.account(TestSupport.GMAIL);
        ben = store.account(TestSupport.OUTLOOK);
        steps = new MailSteps(service);
        // Rows left by an earlier test would otherwise show up in this test's lists and threads.
        EmailDatabase.resetDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Each test gets a fresh service from setUp, so the old one is stopped here.
        service.stop();
    }

    @Test
    public void sendLaterIsKeptUntilDueThenDelivered() {
        ComposeEmailActivity compose = newMessage("Monday plans");
        BoomerangActivity picker = openPicker(compose, R.id.compose_sendlater);
        // A preset tap finishes the picker at once, so pickedTime can read its result straight
        // after.
        picker.findViewById(R.id.boomerang_sendlater_time_2hr).performClick();
        long picked = pickedTime(picker);
        returnResult(compose, picker);

        // The message reaches the account before its schedule may be set, hence the separate wait
        // on sendLaterAt.
        MailStore.Message scheduled = steps.waitForNew(ava, "Monday plans");
        waitFor(() -> scheduled.sendLaterAt != null);
        assertEquals(picked, (long) scheduled.sendLaterAt);
        assertFalse(scheduled.labels.contains("\\Sent"));
        // Until it is due, nothing with this subject may be in the recipient's inbox.
        assertTrue(store.byLabel(ben, "\\Inbox").stream().noneMatch(m -> "Monday plans".equals(m.subject)));

        // A minute past the due time, so the store's due check surely includes it.
        runDueAt(scheduled.sendLaterAt + 60_000);
        assertTrue(scheduled.labels.contains("\\Sent"));
        steps.waitForMessage(ben, "\\Inbox", "Monday plans");
    }

    @Test
    public void sentMessageWithReturnLaterComesBackToTheInbox() {
        ComposeEmailActivity compose = newMessage("Contract signed?");
        BoomerangActivity picker = openPicker(compose, R.id.compose_remindme);
        picker.findViewById(R.id.boomerang_remindme_time_1month).performClick();
        long picked = pickedTime(picker);
        returnResult(compose, picker);
        // After the result comes back, compose shows the chosen return time.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_remindme_time).getVisibility());

        compose.findViewById(R.id.compose_send).performClick();
        // The return is attached to the message after sending, so it is read only once it is in
        // the sent folder.
        MailStore.Message sent = steps.waitForMessage(ava, "\\Sent", "Contract signed?");
        waitFor(() -> sent.returnLaterAt != null);
        assertEquals(picked, (long) sent.returnLaterAt);
        // A return-later message stays out of the inbox until its time comes.
        assertFalse(sent.labels.contains("\\Inbox"));
        runDueAt(picked + 60_000);
        assertTrue(sent.labels.contains("\\Inbox"));
    }

    @Test
    public void chosenTimeIsSent() {
        ComposeEmailActivity compose = newMessage("Quarter close");
        BoomerangActivity picker = openPicker(compose, R.id.compose_sendlater);
        // Three days ahead, so the chosen moment is safely in the future whatever the current
        // hour.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DATE, 3);
        pickDate(picker, chosen);
        picker.findViewById(R.id.boomerang_specific_time).performClick();
        // Lets the main looper show the time dialog so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        picker.findViewById(R.id.boomerang_confirm).performClick();
        returnResult(compose, picker);

        MailStore.Message scheduled = steps.waitForNew(ava, "Quarter close");
        waitFor(() -> scheduled.sendLaterAt != null);
        // The expected value is the chosen day at 9:45:00.000; the one-second tolerance below
        // covers the dropped seconds.
        chosen.set(Calendar.HOUR_OF_DAY, 9);
        chosen.set(Calendar.MINUTE, 45);
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        // the picker drops the seconds of the time it started from
        assertEquals(chosen.getTimeInMillis(), scheduled.sendLaterAt, 999);
    }

    /** A dialog or screen over the picker closes when the system recreates the activity. */
    @Test
    public void screensOverThePickerCloseWhenItIsRecreated() {
        // Starts the picker as compose does for a new thread in send later mode.
        ActivityController<BoomerangActivity> controller = Robolectric.buildActivity(BoomerangActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoomerangActivity.class)
                        .putExtra(BoomerangActivity.IS_NEW_THREAD, true)
                        .putExtra(BoomerangActivity.BOOMERANG_TYPE, "send_later")).setup();
        // Opens the time picker, a fragment tagged "timePicker"; after recreate no fragment with
        // that tag may be left.
        controller.get().findViewById(R.id.boomerang_specific_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("timePicker"));

        // Same check for the recurring schedule screen; afterwards the recurring button must be
        // shown again, so the picker is back on its main view.
        controller.get().findViewById(R.id.boomerang_sendlater_time_schedule_recurring).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ScheduleRecurringMessageFragment"));
        assertTrue(controller.get().findViewById(R.id.boomerang_sendlater_time_schedule_recurring).isShown());
    }

    @Test
    public void presetTimesFollowTheirRules() {
        // Relative presets are compared with the tap moment plus the amount, to the minute, in
        // assertPresetAfter.
        assertPresetAfter(R.id.boomerang_sendlater_time_2hr, Calendar.HOUR_OF_DAY, 2);
        assertPresetAfter(R.id.boomerang_sendlater_time_1week, Calendar.DATE, 7);
        assertPresetAfter(R.id.boomerang_sendlater_time_1month, Calendar.MONTH, 1);
        // Tomorrow morning must fall between 6:00 and 6:30 (minutes 360 to 390); tomorrow
        // afternoon between 13:15 and 13:45 (795 to 825).
        assertTomorrowBetween(presetTime("send_later", R.id.boomerang_sendlater_time_tmrwmorning), 6 * 60, 6 * 60 + 30);
        assertTomorrowBetween(presetTime("return-later", R.id.boomerang_remindme_time_tmrwafternoon), 13 * 60 + 15, 13 * 60 + 45);

        // The 7 PM preset is checked without fixing the day: it must be ahead, less than a day
        // away, at hour 19 and at most half past.
        Calendar now = Calendar.getInstance();
        Calendar evening = Calendar.getInstance();
        evening.setTime(presetTime("return-later", R.id.boomerang_remindme_time_7pm));
        assertTrue(evening.after(now));
        assertTrue(evening.getTimeInMillis() - now.getTimeInMillis() < 24 * HOUR);
        assertEquals(19, evening.get(Calendar.HOUR_OF_DAY));
        assertTrue(evening.get(Calendar.MINUTE) <= 30);
    }

    @Test
    public void pastTimesAndSendsAfterTheReturnAreRefused() {
        // A picker with no return time set, so only the past-date rule applies.
        BoomerangActivity picker = newPicker("send_later", null);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        pickDate(picker, yesterday);
        // Confirming yesterday shows the past-time error, and the picker must stay open for a new
        // choice.
        picker.findViewById(R.id.boomerang_confirm).performClick();
        assertEquals(picker.getString(R.string.boomerang_error_past), lastDialogMessage());
        assertFalse(picker.isFinishing());

        // Return due in one hour while the 2hr preset sends after it; the error names the return's
        // date and time formatted by the two picker fragments.
        Date returnsAt = new Date(System.currentTimeMillis() + HOUR);
        picker = newPicker("send_later", returnsAt.getTime());
        picker.findViewById(R.id.boomerang_sendlater_time_2hr).performClick();
        assertEquals(picker.getString(R.string.boomerang_error_return_before_send, DatePickerFragment.dateFormatter.format(returnsAt),
                TimePickerFragment.timeFormatter.format(returnsAt)), lastDialogMessage());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void returnLaterTakesTheThreadAwayAndBringsItBack() {
        EmailThreadActivity thread = steps.openThread("Lunch on Friday?");
        clickThreadMenu(thread, R.id.menu_boomerang);
        // The thread started the picker for result; the same request is passed back in
        // returnToThread.
        ShadowActivity.IntentForResult request = shadowOf(thread).getNextStartedActivityForResult();
        BoomerangActivity picker = Robolectric.buildActivity(BoomerangActivity.class, request.intent).setup().get();
        picker.findViewById(R.id.boomerang_remindme_time_2days).performClick();
        long picked = pickedTime(picker);
        returnToThread(thread, request, picker);

        // a0005 is the message of the thread opened above, as the id check in the location test
        // also shows.
        MailStore.Message lunch = store.message(ava, "a0005");
        waitFor(() -> lunch.returnLaterAt != null);
        assertEquals(picked, (long) lunch.returnLaterAt);
        assertFalse(lunch.labels.contains("\\Inbox"));

        // Once due, the message is back in the inbox, unread, and its return time is cleared.
        runDueAt(lunch.returnLaterAt + 60_000);
        assertTrue(lunch.labels.contains("\\Inbox"));
        assertFalse(lunch.seen);
        assertNull(lunch.returnLaterAt);
    }

    @Test
    public void recurringReplyGoesOutOnItsWeeklyPattern() {
        // The recurring schedule needs the pro plan; checkPlan runs the app's own check so it sees
        // the plan set here.
        store.setPlan(TestSupport.GMAIL, "pro");
        checkPlan();
        BoomerangActivity picker = openRecurring(replyTo("Lunch on Friday?"));
        picker.findViewById(R.id.layoutSchedule).performClick();
        // The start is read from the picker's result, where the schedule screen stores the
        // recurrence as JSON.
        long start = new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("RecurringInfo"), RecurringInfoModel.class).start;
        // The default start is ten minutes from now, allowing two minutes of drift.
        assertEquals(System.currentTimeMillis() + 10 * 60_000, start, 2 * 60_000);
        // compose here is the field replyTo set, the screen that started this picker.
        returnResult(compose, picker);

        MailStore.Message template = steps.waitForNew(ava, "Re: Lunch on Friday?");
        waitFor(() -> template.recurring != null);
        assertEquals("WEEKLY", template.recurring.frequency);
        assertEquals(Integer.valueOf(10), template.recurring.occurrences);
        assertEquals(start, template.recurring.start);
        // The weekly day is the start's weekday in UTC, as ISO numbers Monday 1 to Sunday 7; a
        // start on a UTC Wednesday gives {3}.
        int utcDay = Instant.ofEpochMilli(template.recurring.start).atZone(ZoneOffset.UTC).getDayOfWeek().getValue();
        assertEquals(Set.of(utcDay), template.recurring.weekdays);

        // After the first occurrence runs, next moves one week on and the sent count becomes 1.
        long first = template.recurring.next;
        runDueAt(first + 60_000);
        steps.waitForMessage(ben, "\\Inbox", "Re: Lunch on Friday?");
        assertEquals(first + 7 * 24 * HOUR, template.recurring.next);
        assertEquals(1, template.recurring.sent);
    }

    @Test
    public void recurringPatternsAsTheScheduleScreenSetsThem() {
        store.setPlan(TestSupport.GMAIL, "pro");
        checkPlan();
        // Daily with no end date: all seven days, end option 3 and no occurrence count.
        RecurringInfoModel daily = recurringFrom(R.id.tvDay, R.id.layoutNoEndDate);
        assertEquals("DAILY", daily.frequency);
        assertEquals("(0,1,2,3,4,5,6)", daily.weekdays);
        assertEquals(3, daily.selectedEndOption);
        assertEquals(0, daily.numOccurrences);

        // Today in the server's day numbering; tomorrow wraps, so today 6 gives tomorrow 0.
        int today = Dates.getDayLocalToServer(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        int tomorrow = (today + 1) % 7;
        // Ordered so that the server day number indexes the array; day 0 is tvMonday.
        int[] dayButtons = {R.id.tvMonday, R.id.tvTuesday, R.id.tvWednesday, R.id.tvThursday, R.id.tvFriday, R.id.tvSaturday, R.id.tvSunday};
        // The weekly default already holds today, and tapping tomorrow's button adds it, with the
        // default end after 10 occurrences.
        RecurringInfoModel weekly = recurringFrom(dayButtons[tomorrow]);
        assertEquals("WEEKLY", weekly.frequency);
        assertEquals("(" + today + "," + tomorrow + ")", weekly.weekdays);
        assertEquals(1, weekly.selectedEndOption);
        assertEquals(10, weekly.numOccurrences);

        // Monthly keeps set position 0 and all seven days.
        RecurringInfoModel monthly = recurringFrom(R.id.tvMonth);
        assertEquals("MONTHLY", monthly.frequency);
        assertEquals(0, monthly.setPosition);
        assertEquals("(0,1,2,3,4,5,6)", monthly.weekdays);
    }

    @Test
    public void recurringStaysBehindThePlanCheck() {
        // No setPlan call here, so the account keeps the plan the service starts with.
        checkPlan();
        BoomerangActivity picker = openRecurring(replyTo("Lunch on Friday?"));
        picker.findViewById(R.id.layoutSchedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Instead of scheduling, the picker shows the EmailMeHowDialog and stays open, and no
        // message beyond the seeded ones reaches the account.
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("EmailMeHowDialog"));
        assertFalse(picker.isFinishing());
        assertTrue(steps.onlySeeded(ava));
    }

    @Test
    public void scheduledRepliesAreSentNowOrStoppedFromTheThread() {
        // One reply scheduled a day ahead and one weekly recurring reply starting a day ahead,
        // both in the lunch thread.
        MailStore.Message later = scheduleReply("Running late", null);
        MailStore.Recurring weekly = store.newRecurring();
        weekly.frequency = "WEEKLY";
        weekly.start = System.currentTimeMillis() + 24 * HOUR;
        MailStore.Message recurring = scheduleReply("Weekly lunch", weekly);
        EmailThreadActivity thread = steps.openThread("Re: Lunch on Friday?");
        View page = page(thread, "Lunch on Friday?");

        // Cancelling the recurring reply removes its message from the account altogether.
        shown(page, R.id.schedule_data_recur_cancel).get(0).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !has(ava, recurring));

        // the send later is the message after Ben's, shown folded
        shown(page, R.id.full_email_header).get(1).performClick();
        // Send now delivers the scheduled reply at once: it gets the sent label and loses its send
        // time.
        shown(page, R.id.schedule_data_send_now).get(0).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        MailStore.Message received = steps.waitForMessage(ben, "\\Inbox", "Re: Lunch on Friday?");
        assertTrue(received.html, received.html.contains("Running late"));
        assertTrue(later.labels.contains("\\Sent"));
        assertNull(later.sendLaterAt);
    }

    @Test
    public void scheduledMessagesPageListsWhatIsScheduled() throws Exception {
        // A scheduled reply gives the manage page something to list.
        scheduleReply("Running late", null);
        EmailListActivity list = steps.openList();
        shadowOf(list).clickMenuItem(R.id.menu_scheduled_messages);
        ScheduledMessagesActivity page = Robolectric.buildActivity(ScheduledMessagesActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.outlookWebivew);
        String url = shadowOf(web).getLastLoadedUrl();
        // The screen loads the service's manage page rather than building the list itself.
        assertEquals(service.baseUrl() + "/manage", url);

        // what the web view fetches with the session cookie the screen set
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without the cookie the request would not carry the screen's session.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(service.baseUrl()));
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("Re: Lunch on Friday?"));
    }

    @Test
    public void ifNoReplyReturnIsDroppedWhenAReplyCame() {
        EmailThreadActivity thread = steps.openThread("Lunch on Friday?");
        clickThreadMenu(thread, R.id.menu_boomerang);
        ShadowActivity.IntentForResult request = shadowOf(thread).getNextStartedActivityForResult();
        BoomerangActivity picker = Robolectric.buildActivity(BoomerangActivity.class, request.intent).setup().get();
        // The if-no-reply box is offered for an existing thread; ticking it stores condition "R"
        // with the return.
        CheckBox ifNoReply = picker.findViewById(R.id.boomerang_condition);
        assertEquals(View.VISIBLE, ifNoReply.getVisibility());
        ifNoReply.setChecked(true);
        picker.findViewById(R.id.boomerang_remindme_time_2days).performClick();
        returnToThread(thread, request, picker);
        MailStore.Message lunch = store.message(ava, "a0005");
        waitFor(() -> lunch.returnLaterAt != null);
        assertEquals("R", lunch.returnLaterCondition);

        // Ben answers in the thread before the return is due
        MailStore.Draft answer = new MailStore.Draft();
        answer.to = "Ava Reed <ava@gmail.example>";
        answer.subject = "Re: Lunch on Friday?";
        answer.html = "<div>Friday works.</div>";
        answer.inReplyTo = lunch.messageId;
        // A reply referencing the message's id arrives in the thread before the return is due.
        store.send(ben, answer, null, false, null, null, null, null);
        runDueAt(lunch.returnLaterAt + 60_000);
        // At the due time the return is dropped: its time is cleared and the thread stays out of
        // the inbox.
        assertNull(lunch.returnLaterAt);
        assertFalse(lunch.labels.contains("\\Inbox"));
    }

    @Test
    public void placePickedOnTheMapBecomesTheReturnCondition() {
        BoomerangActivity picker = lunchPicker();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.boomerang_to_location_container).getVisibility());
        // ToLocationActivity's answer: the map and geocoder are Play services', not here
        RangedLocation place = office();
        // Hands the picker the location result directly with request code 18 and the place as a
        // bundle.
        picker.onActivityResult(18, Activity.RESULT_OK, new Intent().putExtra(ToLocationActivity.TOLOCATION_RESULT, place.toBundle()));

        // The picker finishes with a return condition that holds the place and no time, together
        // with the original message's id.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        ReturnLater returnLater = new ReturnLater(result.getBundleExtra(BoomerangActivity.BOOMERANG_RESULT));
        assertFalse(returnLater.hasTimeCondition());
        assertEquals(place, returnLater.getLocationCondition().getLocation());
        assertEquals("a0005", EmailId.make(result.getBundleExtra(BoomerangActivity.EMAIL_ID)).toRepr());
    }

    @Test
    public void interruptedLocationPermissionRequestLeavesThePickerOpen() {
        BoomerangActivity picker = lunchPicker();
        // the system hands back no results when the request is interrupted
        picker.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(picker.isFinishing());
    }

    @Test
    public void arrivalAtTheReminderPlaceBringsTheThreadBackWithANotification() {
        // a reminder set earlier: the thread filed away and the app's row for its fence
        RangedLocation place = office();
        // Files the thread under Boomerang and takes it out of the inbox, as a location reminder
        // does.
        store.relabelThreads(ava, List.of("thr103"), List.of("Boomerang"), List.of("\\Inbox"));
        Email lunch = new Email(new GmailId("a0005"), "thr103", store.message(ava, "a0005").messageId,
                "Ben Carter <ben@outlook.example>", "Lunch on Friday?", new Date(), ScheduledEmailData.empty);
        // The row id comes back through a callback, so it is captured in an array and awaited.
        Long[] row = new Long[1];
        new ToLocationDatabase(TestSupport.GMAIL).saveLocation(lunch, place, id -> row[0] = id);
        waitFor(() -> row[0] != null);

        // The fence id is built from the account and the stored row, which lets the receiver find
        // the reminder again.
        new GeofenceBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                dwellEvent(place.toGeofence(GeofenceManager.createFenceId(TestSupport.GMAIL, row[0]))));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification shows the subject as text and the place's feature name in its title.
        assertEquals("Lunch on Friday?", shadowOf(shown).getContentText().toString());
        assertTrue(shadowOf(shown).getContentTitle().toString(), shadowOf(shown).getContentTitle().toString().contains("Rua Augusta 100"));
        MailStore.Message message = store.message(ava, "a0005");
        // Besides the notification, the thread goes back to the inbox.
        waitFor(() -> message.labels.contains("\\Inbox"));
    }

    /** The Boomerang picker that the "Lunch on Friday?" thread's menu opens. */
    private BoomerangActivity lunchPicker() {
        // Opens the thread and the picker the thread's menu starts for result.
        EmailThreadActivity thread = steps.openThread("Lunch on Friday?");
        clickThreadMenu(thread, R.id.menu_boomerang);
        return Robolectric.buildActivity(BoomerangActivity.class,
                shadowOf(thread).getNextStartedActivityForResult().intent).setup().get();
    }

    private static RangedLocation office() {
        // A place with coordinates and a feature name; the feature name is what the notification
        // title must contain.
        Address office = new Address(Locale.US);
        office.setLatitude(38.7223);
        office.setLongitude(-9.1393);
        office.setFeatureName("Rua Augusta 100");
        office.setThoroughfare("Rua Augusta");
        office.setLocality("Lisbon");
        return new RangedLocation(office);
    }

    /** The Intent Play services delivers when the device has stayed inside the fence. */
    private static Intent dwellEvent(Geofence fence) {
        // Each fence travels as the bytes of its parcel, in a list under the extra that the Play
        // services geofencing event reads.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>(List.of(parcel.marshall()));
        // marshall has already copied the bytes, so the parcel can be recycled before the intent
        // is built.
        parcel.recycle();
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    /** Hands the picker's result to the thread, whose undo bar then gives way. */
    private static void returnToThread(EmailThreadActivity thread, ShadowActivity.IntentForResult request, BoomerangActivity picker) {
        // The picker must have finished, otherwise it has no result to hand back.
        assertTrue(picker.isFinishing());
        shadowOf(thread).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs the main looper's tasks due within the next six seconds, so delayed work after the
        // result has taken place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void scheduledRepliesAreRescheduledSkippedOrCancelledFromTheThread() {
        MailStore.Message later = scheduleReply("Running late", null);
        MailStore.Recurring weekly = store.newRecurring();
        weekly.frequency = "WEEKLY";
        weekly.start = System.currentTimeMillis() + 24 * HOUR;
        MailStore.Message recurring = scheduleReply("Weekly lunch", weekly);
        EmailThreadActivity thread = steps.openThread("Re: Lunch on Friday?");
        View page = page(thread, "Lunch on Friday?");

        // Skipping moves the recurring reply's next send from its start to a week later.
        shown(page, R.id.schedule_data_recur_skip).get(0).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> recurring.recurring.next == weekly.start + 7 * 24 * HOUR);

        shown(page, R.id.full_email_header).get(1).performClick();
        // Rescheduling starts the picker for result; the 4hr preset then becomes the reply's new
        // send time.
        shown(page, R.id.schedule_data_send_reschedule).get(0).performClick();
        waitFor(() -> shadowOf(thread).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(thread).getNextStartedActivityForResult();
        BoomerangActivity picker = Robolectric.buildActivity(BoomerangActivity.class, request.intent).setup().get();
        picker.findViewById(R.id.boomerang_sendlater_time_4hr).performClick();
        long picked = pickedTime(picker);
        returnToThread(thread, request, picker);
        waitFor(() -> later.sendLaterAt == picked);

        // Cancelling a send later puts the reply back among drafts without sending it.
        shown(page, R.id.schedule_data_send_cancel).get(0).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> later.sendLaterAt == null);
        assertTrue(later.labels.contains("\\Draft"));
        assertFalse(later.labels.contains("\\Sent"));
    }

    /** The pager's page showing the thread with the subject. */
    private static View page(EmailThreadActivity thread, String subject) {
        // The pager may hold more than one page; the one whose texts contain the subject is
        // wanted.
        ViewGroup pager = thread.findViewById(R.id.thread_email_pager);
        View[] page = new View[1];
        waitFor(() -> {
            // Each round gives the main looper 300 ms so pages are laid out; if several match, the
            // last child found is kept.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (TestSupport.texts(pager.getChildAt(i)).contains(subject)) {
                    page[0] = pager.getChildAt(i);
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** The shown views with the id below the view, in layout order, once there is one. */
    private static List<View> shown(View root, int id) {
        // Retries until at least one shown view has the id, since pages fill in asynchronously.
        List<View> found = new ArrayList<>();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Cleared each round so repeated polls do not collect the same views twice.
            found.clear();
            collect(root, id, found);
            return !found.isEmpty();
        });
        return found;
    }

    private static void collect(View view, int id, List<View> out) {
        // A hidden view hides its whole subtree, so the walk stops there; the rest is collected
        // depth-first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    private boolean has(MailStore.Account account, MailStore.Message m) {
        // Reads the account's messages while holding the store's monitor.
        synchronized (store) {
            return account.messages.contains(m);
        }
    }

    /**
     * Sends straight through the store into the lunch thread; a plain send later is due a day
     * ahead, while a recurring one has no send time and follows its recurrence.
     */
    private MailStore.Message scheduleReply(String text, MailStore.Recurring recurring) {
        MailStore.Draft reply = new MailStore.Draft();
        reply.to = "Ben Carter <ben@outlook.example>";
        reply.subject = "Re: Lunch on Friday?";
        reply.html = "<div>" + text + "</div>";
        reply.threadId = "thr103";
        return store.send(ava, reply, recurring == null ? System.currentTimeMillis() + 24 * HOUR : null, false, null, null, recurring, null);
    }

    /** A compose screen with a recipient, subject and body typed in. */
    private ComposeEmailActivity newMessage(String subject) {
        ComposeEmailActivity compose = steps.openCompose();
        // The trailing comma ends the address so the field takes it as a recipient.
        type(compose, R.id.compose_to, "ben@outlook.example,");
        type(compose, R.id.compose_subject, subject);
        typeBody(compose, "<div>See you there.</div>");
        return compose;
    }

    /**
     * Set by replyTo and read by the recurring reply test, which returns the picker's result to
     * that compose screen.
     */
    private ComposeEmailActivity compose;

    /** A picker started the way compose starts it for a new message. */
    private static BoomerangActivity newPicker(String type, Long returnLaterTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoomerangActivity.class)
                .putExtra(BoomerangActivity.IS_NEW_THREAD, true)
                .putExtra(BoomerangActivity.BOOMERANG_TYPE, type);
        // The return time is only added when given, as compose only passes one when a return is
        // already set.
        if (returnLaterTime != null) {
            intent.putExtra(BoomerangActivity.RETURN_LATER_TIME, returnLaterTime);
        }
        return Robolectric.buildActivity(BoomerangActivity.class, intent).setup().get();
    }

    /** The time a preset button hands back. */
    private static Date presetTime(String type, int button) {
        BoomerangActivity picker = newPicker(type, null);
        picker.findViewById(button).performClick();

        return new Date(pickedTime(picker));
    }

    /** A send later preset lands the amount after the moment it is tapped, to the minute. */
    private static void assertPresetAfter(int button, int field, int amount) {
        BoomerangActivity picker = newPicker("send_later", null);
        Calendar expected = Calendar.getInstance();
        picker.findViewById(button).performClick();
        expected.add(field, amount);
        expected.set(Calendar.SECOND, 0);
        assertEquals(expected.getTimeInMillis(), pickedTime(picker), 1000);
    }

    /** The time in the picker's result (kept the same way for send and return later). */
    private static long pickedTime(BoomerangActivity picker) {
        // Send later and return later both store their time as the time condition of a ReturnLater
        // bundle.
        Bundle result = shadowOf(picker).getResultIntent().getBundleExtra(BoomerangActivity.BOOMERANG_RESULT);
        return new ReturnLater(result).getTimeCondition().getDate().getTime();
    }

    private static void assertTomorrowBetween(Date date, int fromMinute, int toMinute) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // Compares day of year only, then the time as minutes of the day; 6:15 gives 375.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        assertTrue(date.toString(), fromMinute <= minute && minute <= toMinute);
    }

    /** Replies from the thread's menu and types the reply. */
    private ComposeEmailActivity replyTo(String subject) {
        EmailThreadActivity thread = steps.openThread(subject);
        clickThreadMenu(thread, R.id.menu_reply);
        // The reply screen is built from the intent the thread started.
        compose = TestSupport.compose(shadowOf(thread).getNextStartedActivity());
        typeBody(compose, "<div>Same time next week?</div>");
        return compose;
    }

    /** Opens send later and its recurring schedule, on its defaults. */
    private static BoomerangActivity openRecurring(ComposeEmailActivity compose) {
        BoomerangActivity picker = openPicker(compose, R.id.compose_sendlater);
        // Idling lets the schedule fragment appear before taps on its views.
        picker.findViewById(R.id.boomerang_sendlater_time_schedule_recurring).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** The recurrence the schedule screen hands back after the given taps. */
    private static RecurringInfoModel recurringFrom(int... taps) {
        BoomerangActivity picker = newPicker("send_later", null);
        // Each call uses a fresh picker, so taps from one pattern do not carry into the next.
        picker.findViewById(R.id.boomerang_sendlater_time_schedule_recurring).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int tap : taps) {
            picker.findViewById(tap).performClick();
        }
        picker.findViewById(R.id.layoutSchedule).performClick();
        // Tapping schedule finishes the picker with the recurrence in the RecurringInfo extra.
        assertTrue(picker.isFinishing());
        return new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("RecurringInfo"), RecurringInfoModel.class);
    }

    /** The app's own plan check, against the plan the stand-in holds. */
    private static void checkPlan() {
        Enums.PlanType[] plan = new Enums.PlanType[1];
        // The result comes through a callback, so it is kept in an array and awaited.
        SubscriptionChecker.checkPlan(TestSupport.GMAIL, result -> plan[0] = result);
        waitFor(() -> plan[0] != null);
    }

    /** Taps the button that opens the time picker and starts the picker it asks for. */
    private static BoomerangActivity openPicker(Activity from, int button) {
        from.findViewById(button).performClick();
        // Peeks instead of taking the request, so returnResult can later take the same one and
        // reply to it.
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(BoomerangActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(BoomerangActivity.class, request.intent).setup().get();
    }

    /** Hands the picker's result back to the screen that asked for it. */
    private static void returnResult(Activity from, BoomerangActivity picker) {
        assertTrue(picker.isFinishing());
        // Takes the request openPicker only peeked at, so the result goes back under that request.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void pickDate(BoomerangActivity picker, Calendar day) {
        picker.findViewById(R.id.boomerang_specific_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the dialog's date and confirms it, then idles so the picker handles the choice.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the stand-in's clock to the time and lets it carry out what is due. */
    private void runDueAt(long millis) {
        // Offsets the store's clock so its current time equals millis; a time two hours ahead
        // gives an offset of two hours.
        store.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMillis(millis - System.currentTimeMillis())));
        store.runDue();
    }
}
