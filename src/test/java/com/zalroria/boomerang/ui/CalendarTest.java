/*
 * Drives the calendar features of the compose and thread screens under Robolectric and checks the
 * service's CalendarStore and MailStore. setUp moves three seeded events to times set relative to
 * today in the device's zone, so where they fall on the week view is known in advance. Helpers
 * wait for a fragment or dialog to be showing, tap the WeekView at pixel positions worked out from
 * its fixed size, and read back the text the view draws through ShadowCanvas. Tests then follow
 * the screens' own clicks and compare the stored suggestions, holds, events and message bodies.
 */
package com.zalroria.boomerang.ui;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alamkanak.weekview.WeekView;
import com.zalroria.boomerang.ComposeEmailActivity;
import com.zalroria.boomerang.EmailListActivity;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.DatePickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.richeditor.RichEditor;
import mailservice.CalendarStore;
import mailservice.MailService;
import mailservice.MailStore;

/**
 * Calendar in mail: suggest times and share free/busy from compose, create an event from a
 * thread, against the mail service stand-in's calendar store. Ava's seeded events are moved to
 * times of the device's own zone, whatever that is.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /** The week view laid out tall enough for the whole day: 40 header, 28 all-day row, 48 an hour. */
    private static final int WEEK_WIDTH = 320;
    /**
     * 68 + 24 × 48 = 1220 pixels, so a whole day's grid fits inside the view.
     */
    private static final int WEEK_HEIGHT = 68 + 24 * 48;

    private MailService service;
    /**
     * The signed-in Gmail account, whose calendar book the tests read and whose seeded events
     * setUp moves.
     */
    private MailStore.Account ava;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        ava = service.store().account(TestSupport.GMAIL);
        // tomorrow: the standup 9:00 to 9:15 and the review 10:00 to 11:00; in three days the
        // team's planning day
        moveEvent("Team standup", at(1, 9 * 60), at(1, 9 * 60 + 15));
        moveEvent("Revenue review with Morgan", at(1, 10 * 60), at(1, 11 * 60));
        // The epoch day times 86,400,000 ms is midnight UTC of the date three days ahead; the
        // event then spans that whole UTC day.
        long planningDay = LocalDate.now(ZoneId.systemDefault()).plusDays(3).toEpochDay() * 24 * 3600_000L;
        moveEvent("Q2 planning day", planningDay, planningDay + 24 * 3600_000L);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void suggestedTimesPickedOnTheWeekGoIntoTheMessageAndAreHeld() {
        ComposeEmailActivity compose = openCompose();
        SuggestTimeFragment suggest = openSuggestTimes(compose);
        ((TextView) suggest.requireView().findViewById(R.id.etTitle)).setText("Project kickoff");
        suggest.requireView().findViewById(R.id.layoutGuest).performClick();
        // The guest dialog is a child fragment of the suggest screen, so it is looked up in that
        // screen's child manager.
        AddGuestDialog guests = shownChild(suggest, AddGuestDialog.class);
        ((TextView) guests.requireDialog().findViewById(R.id.compose_to)).setText("morgan@company.example");
        guests.requireDialog().findViewById(R.id.done).performClick();
        suggest.requireView().findViewById(R.id.layoutAdvanceOptions).performClick();
        // Turning on reserve-these-times makes the insert below also create tentative holds on the
        // calendar.
        suggest.requireView().findViewById(R.id.reserveTheseTimesOnMyCalendarLayout).performClick();

        suggest.requireView().findViewById(R.id.layoutSuggestTime).performClick();
        CalendarViewFragment calendar = shown(compose, CalendarViewFragment.class);
        // A tap on tomorrow's grid at 13:00. The assertions show that it adds a one-hour pick,
        // 13:00 to 14:00.
        tapGrid(calendar, 1, 13 * 60);
        calendar.requireView().findViewById(R.id.done).performClick();
        shown(compose, SuggestTimeFragment.class).requireView().findViewById(R.id.insert).performClick();

        CalendarStore.Book book = service.calendars().book(ava);
        // The suggest screen leaves the fragment manager once the insert has been handled, and
        // only then is the book checked.
        waitFor(() -> compose.getSupportFragmentManager().findFragmentByTag(SuggestTimeFragment.TAG) == null);
        assertEquals(1, book.suggestions.size());
        CalendarStore.Suggestion suggestion = book.suggestions.get(0);
        long start = at(1, 13 * 60);
        // Each entry of times is a start and end pair in epoch milliseconds.
        assertEquals(start, suggestion.times.get(0)[0]);
        assertEquals(start + 3600_000L, suggestion.times.get(0)[1]);
        assertTrue(suggestion.recipients, suggestion.recipients.contains("morgan@company.example"));
        CalendarStore.Event hold = suggestion.holds.get(0);
        assertTrue(hold.tentative);
        assertEquals(List.of("morgan@company.example"), hold.attendees);
        // The hold is tentative, lists the guest, and is also one of the book's events.
        assertTrue(book.events.contains(hold));
        assertEquals("Project kickoff", ((TextView) compose.findViewById(R.id.compose_subject)).getText().toString());
        String body = ((RichEditor) compose.findViewById(R.id.compose_body2)).getHtml();
        assertTrue(body, body.contains("Would one of these times work for <b>Project kickoff</b>?")
                && body.contains("Suggested: 1:00 PM - 2:00 PM"));
    }

    @Test
    public void freeBusyOfTheComingDaysGoesIntoTheMessage() {
        ComposeEmailActivity compose = openCompose();
        ShareFreeBusyFragment share = openFreeBusy(compose);
        TextView calendars = share.requireView().findViewById(R.id.tvCalendarValue);
        // Once loaded, the calendar label reads the count followed by the calendars string
        // resource.
        assertEquals("2 " + compose.getString(R.string.calendars), calendars.getText().toString());

        share.requireView().findViewById(R.id.layoutAddToEmail).performClick();
        // The free/busy screen closes once its table has gone into the message.
        waitFor(() -> compose.getSupportFragmentManager().findFragmentByTag(ShareFreeBusyFragment.TAG) == null);
        String body = ((RichEditor) compose.findViewById(R.id.compose_body2)).getHtml();
        assertTrue(body, body.contains("Here is when I am free (times in ")
                && body.contains("<table class='boomerang-availability'><tr>"));
    }

    /** With every calendar taken out, the free times still go into the message. */
    @Test
    public void freeBusyWithNoCalendarChosenGoesIntoTheMessage() {
        ComposeEmailActivity compose = openCompose();
        ShareFreeBusyFragment share = openFreeBusy(compose);
        TextView calendars = share.requireView().findViewById(R.id.tvCalendarValue);
        // The calendar choice dialog opens, and each checked box is clicked once to clear it, so
        // no calendar is left chosen and the label turns empty.
        share.requireView().findViewById(R.id.layoutCalendar).performClick();
        Dialog choice = shownChild(share, ChoiceCalendarsDialog.class).requireDialog();
        ViewGroup list = choice.findViewById(R.id.calendarsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CheckBox) list.getChildAt(i)).isChecked()) {
                list.getChildAt(i).performClick();
            }
        }
        choice.findViewById(R.id.done).performClick();
        assertEquals("", calendars.getText().toString());

        share.requireView().findViewById(R.id.layoutAddToEmail).performClick();
        waitFor(() -> compose.getSupportFragmentManager().findFragmentByTag(ShareFreeBusyFragment.TAG) == null);
        String body = ((RichEditor) compose.findViewById(R.id.compose_body2)).getHtml();
        assertTrue(body, body.contains("<table class='boomerang-availability'><tr>"));
    }

    /** The free/busy screen of a new message, once its calendars have loaded. */
    private static ShareFreeBusyFragment openFreeBusy(ComposeEmailActivity compose) {
        // The calendar options open from the compose toolbar button, then free/busy is chosen from
        // them.
        compose.findViewById(R.id.imgBtnBoomerang).performClick();
        shown(compose, CalendarOptionsFragment.class).requireView().findViewById(R.id.layoutShareFreeBusy).performClick();
        ShareFreeBusyFragment share = shown(compose, ShareFreeBusyFragment.class);
        TextView calendars = share.requireView().findViewById(R.id.tvCalendarValue);
        // The calendar label fills in only after the calendars have loaded, and the caller relies
        // on that.
        waitFor(() -> calendars.getText().length() > 0);
        return share;
    }

    @Test
    public void eventFromAThreadReachesTheCalendarAndItsGuest() {
        CreateEventFragment create = openCreateEvent();
        ((TextView) create.requireView().findViewById(R.id.etTitle)).setText("Ramen lunch");
        // Sending invites is turned on before the guest is added.
        create.requireView().findViewById(R.id.layoutSendInvitesToGuests).performClick();
        create.requireView().findViewById(R.id.layoutGuest).performClick();
        AddGuestDialog guests = shownChild(create, AddGuestDialog.class);
        // The contacts are awaited before the guest's address is typed.
        TestSupport.waitForContacts();
        ((TextView) guests.requireDialog().findViewById(R.id.compose_to)).setText("ben@outlook.example");
        guests.requireDialog().findViewById(R.id.done).performClick();
        create.requireView().findViewById(R.id.layoutAddLocation).performClick();
        AddLocationDialog location = shownChild(create, AddLocationDialog.class);
        ((TextView) location.requireDialog().findViewById(R.id.etLocation)).setText("Ramen Ya, Station St");
        location.requireDialog().findViewById(R.id.done).performClick();
        create.requireView().findViewById(R.id.layoutTimeZone).performClick();
        ListView zones = shownChild(create, TimeZonesDialog.class).requireDialog().findViewById(R.id.lvTimeZones);
        // Each offered zone ending in "Asia/Tokyo" is clicked, passing its position as both the
        // position and the id.
        for (int i = 0; i < zones.getAdapter().getCount(); i++) {
            if (zones.getAdapter().getItem(i).toString().endsWith("Asia/Tokyo")) {
                zones.performItemClick(null, i, i);
            }
        }

        create.requireView().findViewById(R.id.btnAdd).performClick();
        // the screen closes once the service has answered: the event is then complete there
        waitFor(() -> !create.isAdded());
        CalendarStore.Event event = event("Ramen lunch");
        assertEquals("Ramen Ya, Station St", event.location);
        assertEquals("Asia/Tokyo", event.timeZone);
        assertEquals(List.of("ben@outlook.example"), event.attendees);
        assertEquals("thr103", event.threadId);
        assertEquals("ava@gmail.example", event.calendarId);
        MailStore.Account ben = service.store().account(TestSupport.OUTLOOK);
        // The recipient's first inbox message must be the invitation for the event.
        String invitation = service.store().byLabel(ben, "\\Inbox").get(0).subject;
        assertTrue(invitation, invitation.startsWith("Invitation: Ramen lunch @ "));
    }

    /** The screen closed before the service answers: the event is still made, and nothing breaks. */
    @Test
    public void eventScreenClosedBeforeTheAnswer() {
        CreateEventFragment create = openCreateEvent();
        ((TextView) create.requireView().findViewById(R.id.etTitle)).setText("Quick sync");
        // Add and then close at once, so the screen is gone before the service answers; the toast
        // shows that the event was still created.
        create.requireView().findViewById(R.id.btnAdd).performClick();
        create.requireView().findViewById(R.id.compose_close).performClick();
        waitFor(() -> "Event created".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(event("Quick sync") != null && !create.isAdded());
    }

    @Test
    public void eventEndingBeforeItStartsIsRefused() {
        CreateEventFragment create = openCreateEvent();
        // The event count before the attempt, so the check at the end can show that nothing was
        // added.
        int before = service.calendars().book(ava).events.size();
        // the start moves to tomorrow at the same time, past the end an hour from now
        create.requireView().findViewById(R.id.layoutStarts).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The date picker is a DialogFragment tagged "datePicker" in the activity's fragment
        // manager, not a child of the event screen.
        DatePickerDialog date = (DatePickerDialog) shown(create.requireActivity(), DialogFragment.class, "datePicker").requireDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) shown(create.requireActivity(), DialogFragment.class, "timePicker").requireDialog();
        // The time picker is confirmed as shown, which keeps the current time of day on the new
        // date.
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        create.requireView().findViewById(R.id.btnAdd).performClick();
        // One second of main-looper time lets the toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Please select an end time later than the start time", ShadowToast.getTextOfLatestToast());
        assertEquals(before, service.calendars().book(ava).events.size());
        // The refused event leaves the screen open and resumed.
        assertTrue(create.isResumed());
    }

    /**
     * The week shows the chosen calendars' events. Taps on it: an empty slot adds a pick, a tap on
     * a pick takes it away, a tap on an event of the calendar adds nothing, a tap on a day's
     * all-day row picks the whole day.
     */
    @Test
    public void weekTapsAddAndRemovePicks() {
        ComposeEmailActivity compose = openCompose();
        CalendarViewFragment calendar = openWeek(compose);
        // the team's calendar too, with its all-day event
        calendar.requireView().findViewById(R.id.calendars).performClick();
        Dialog calendars = shown(compose, ChoiceCalendarsDialog.class).requireDialog();
        View list = calendars.findViewById(R.id.calendarsList);
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (texts(((ViewGroup) list).getChildAt(i)).contains("Team Q2")) {
                ((ViewGroup) list).getChildAt(i).performClick();
            }
        }
        calendars.findViewById(R.id.done).performClick();
        // The team's all-day event being drawn shows that the added calendar's events have loaded.
        waitFor(() -> drawnTexts(calendar).contains("Q2 planning day"));
        // 13:00 adds a pick and 15:00 adds another. 13:30 falls inside the 13:00 pick and removes
        // it, 10:30 falls on the review and adds nothing, and the all-day tap on day 2 adds a
        // whole-day pick.
        tapGrid(calendar, 1, 13 * 60);
        tapGrid(calendar, 1, 15 * 60);
        tapGrid(calendar, 1, 13 * 60 + 30);
        // the review
        tapGrid(calendar, 1, 10 * 60 + 30);
        tapAllDay(calendar, 2);
        calendar.requireView().findViewById(R.id.done).performClick();

        View picks = shown(compose, SuggestTimeFragment.class).requireView().findViewById(R.id.rViewSuggestedEvents);
        layOut(picks);
        List<String> shown = texts(picks);
        assertTrue(shown.toString(), shown.contains("3:00 PM - 4:00 PM") && shown.contains(compose.getString(R.string.all_day)));
        // The 15:00 pick and the all-day pick remain, and the picks list's texts come to four in
        // total.
        assertEquals(shown.toString(), 4, shown.size());
    }

    /** The week view of suggest times, once the calendar's events are drawn. */
    private static CalendarViewFragment openWeek(ComposeEmailActivity compose) {
        openSuggestTimes(compose).requireView().findViewById(R.id.layoutSuggestTime).performClick();
        CalendarViewFragment calendar = shown(compose, CalendarViewFragment.class);
        // The review's drawn title shows that the calendar's events are on the week.
        waitFor(() -> drawnTexts(calendar).stream().anyMatch(text -> text.startsWith("Revenue review")));
        return calendar;
    }

    /** A tap on today's all-day row picks the whole of today. */
    @Test
    public void todaysAllDayRowIsPicked() {
        ComposeEmailActivity compose = openCompose();
        CalendarViewFragment calendar = openWeek(compose);
        tapAllDay(calendar, 0);
        calendar.requireView().findViewById(R.id.done).performClick();

        View picks = shown(compose, SuggestTimeFragment.class).requireView().findViewById(R.id.rViewSuggestedEvents);
        layOut(picks);
        assertTrue(texts(picks).toString(), texts(picks).contains(compose.getString(R.string.all_day)));
    }

    /**
     * A device zone the service does not offer falls back to an offered zone with the same
     * offset, west of UTC too, in the event and the free/busy screens.
     */
    @Test
    public void deviceZoneNotOfferedFallsBackToAnOfferedZoneOfTheSameOffset() {
        EmailThreadActivity thread = openThread();
        ComposeEmailActivity compose = openCompose();
        // The Honolulu display name is taken before the default zone changes, so it is formatted
        // under the usual zone.
        String honolulu = TimeZone.getTimeZone("Pacific/Honolulu").getDisplayName();
        TimeZone deviceZone = TimeZone.getDefault();
        // The app makes its shared date formats once, in the zone of that moment: the ones these
        // screens use are made before the device moves, so that they keep the usual zone.
        DatePickerFragment.dateFormatter.getTimeZone();
        // In the tz database's sign convention Etc/GMT+10 is ten hours west of UTC, the same
        // offset as Honolulu.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+10"));
        try {
            TextView eventZone = openCreateEvent(thread).requireView().findViewById(R.id.tvTimeZoneValue);
            assertEquals(honolulu, eventZone.getText().toString());

            compose.findViewById(R.id.imgBtnBoomerang).performClick();
            shown(compose, CalendarOptionsFragment.class).requireView().findViewById(R.id.layoutShareFreeBusy).performClick();
            TextView shareZone = shown(compose, ShareFreeBusyFragment.class).requireView().findViewById(R.id.tvTimeZoneValue);
            waitFor(() -> shareZone.getText().length() > 0);
            assertEquals(honolulu, shareZone.getText().toString());
        } finally {
            // The default zone is restored even when an assertion fails, since it is global to the
            // JVM.
            TimeZone.setDefault(deviceZone);
        }
    }

    // ---- helpers ----

    /** Compose for a new message, as the list's compose button starts it. */
    private static ComposeEmailActivity openCompose() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeEmailActivity.class)
                .putExtra(ComposeEmailActivity.DRAFT_TYPE, "new");
        return TestSupport.compose(intent);
    }

    private static SuggestTimeFragment openSuggestTimes(ComposeEmailActivity compose) {
        compose.findViewById(R.id.imgBtnBoomerang).performClick();
        shown(compose, CalendarOptionsFragment.class).requireView().findViewById(R.id.layoutSuggestTimes).performClick();
        SuggestTimeFragment suggest = shown(compose, SuggestTimeFragment.class);
        TextView calendar = suggest.requireView().findViewById(R.id.tvCalendarValue);
        // The calendar label showing the account's calendar name means the calendars have loaded.
        waitFor(() -> calendar.getText().toString().equals("Ava Reed"));
        return suggest;
    }

    /** The thread "Lunch on Friday?" opened from the inbox, then its menu's Create event. */
    private static CreateEventFragment openCreateEvent() {
        return openCreateEvent(openThread());
    }

    /** The thread "Lunch on Friday?" opened from the inbox, as a tap on its row does. */
    private static EmailThreadActivity openThread() {
        // The list activity runs through its full lifecycle, and the wait for at least four rows
        // ensures the inbox has loaded before the thread is opened.
        EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.email_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 4);
        // The extras give the pager one thread id, start it on thr103 under \Inbox, and map that
        // thread to the Gmail account.
        ArrayList<String> threadIds = new ArrayList<>(List.of("thr103"));
        HashMap<String, String> accounts = new HashMap<>();
        accounts.put("thr103", TestSupport.GMAIL);
        Intent intent = new Intent(list, EmailThreadActivity.class)
                .putStringArrayListExtra(EmailThreadActivity.THREAD_IDS, threadIds)
                .putExtra(EmailThreadActivity.INIT_THREAD_ID, "thr103")
                .putExtra(EmailThreadActivity.CURRENT_LABEL, "\\Inbox")
                .putExtra(EmailThreadActivity.THREAD_ACCOUNT, accounts);
        EmailThreadActivity thread = Robolectric.buildActivity(EmailThreadActivity.class, intent).setup().get();
        // The thread counts as loaded once the pager's texts include its subject.
        waitFor(() -> texts(thread.findViewById(R.id.thread_email_pager)).contains("Lunch on Friday?"));
        // the thread's menu answers a moment after the thread has loaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return thread;
    }

    private static CreateEventFragment openCreateEvent(EmailThreadActivity thread) {
        // The event screen opens from the thread's menu item, and the time zone label filling in
        // shows that it is ready.
        shadowOf(thread).clickMenuItem(R.id.menu_create_event);
        CreateEventFragment create = shown(thread, CreateEventFragment.class);
        TextView zone = create.requireView().findViewById(R.id.tvTimeZoneValue);
        waitFor(() -> zone.getText().length() > 0);
        return create;
    }

    /**
     * Returns null when no event of the book has the title; moveEvent only passes seeded titles.
     */
    private CalendarStore.Event event(String title) {
        for (CalendarStore.Event e : service.calendars().book(ava).events) {
            if (title.equals(e.title)) {
                return e;
            }
        }
        return null;
    }

    /** The instant of the minute of the day, days from today in the device's zone. */
    private static long at(int days, int minute) {
        // Midnight of the day in the device's zone plus the minutes; for example, at(1, 780) is
        // 13:00 tomorrow on a day with no clock change.
        return LocalDate.now(ZoneId.systemDefault()).plusDays(days).atStartOfDay(ZoneId.systemDefault())
                .plusMinutes(minute).toInstant().toEpochMilli();
    }

    private void moveEvent(String title, long start, long end) {
        CalendarStore.Event event = event(title);
        event.start = start;
        event.end = end;
    }

    /** Taps the week view's grid on the shown day (0 is today) at the minute of the day. */
    private static void tapGrid(CalendarViewFragment calendar, int day, int minute) {
        // The grid starts 68 pixels down and each hour takes 48, plus 5 to land inside the slot;
        // 13:00 gives 68 + 624 + 5 = 697.
        tap(calendar, dayCenter(day), 68 + minute * 48 / 60f + 5);
    }

    private static void tapAllDay(CalendarViewFragment calendar, int day) {
        // 54 is 40 + 14, the middle of the 28-pixel all-day row below the header.
        tap(calendar, dayCenter(day), 54);
    }

    private static float dayCenter(int day) {
        // The 56 pixels on the left are left out, and three day columns share the rest: (320 - 56)
        // / 3 = 88, so day 1's centre is 56 + 88 + 44 = 188.
        float dayWidth = (WEEK_WIDTH - 56) / 3f;
        return 56 + dayWidth * day + dayWidth / 2;
    }

    private static WeekView week(CalendarViewFragment calendar) {
        WeekView week = calendar.requireView().findViewById(R.id.weekView);
        // The view is measured and laid out on each call, so drawing and touches always use the
        // fixed size the pixel arithmetic assumes.
        week.measure(View.MeasureSpec.makeMeasureSpec(WEEK_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WEEK_HEIGHT, View.MeasureSpec.EXACTLY));
        week.layout(0, 0, WEEK_WIDTH, WEEK_HEIGHT);
        return week;
    }

    /** The texts the week view draws. */
    private static List<String> drawnTexts(CalendarViewFragment calendar) {
        // The view is drawn into a bitmap canvas, and ShadowCanvas keeps a history of every text
        // drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(WEEK_WIDTH, WEEK_HEIGHT, Bitmap.Config.ARGB_8888));
        week(calendar).draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private static void tap(CalendarViewFragment calendar, float x, float y) {
        WeekView week = week(calendar);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. Idling the main looper then
        // runs the UI work the tap posted.
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact width of 1080 and up to 4000 pixels of height lay out the picks list so its
        // rows' texts can be read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return shown(activity, type, null);
    }

    /** Waits for the fragment of the type (and tag, when given) to be on screen. */
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type, String tag) {
        // waitFor only polls, so the fragment is looked up once more to return it.
        waitFor(() -> find(activity.getSupportFragmentManager().getFragments(), type, tag) != null);
        return find(activity.getSupportFragmentManager().getFragments(), type, tag);
    }

    private static <T extends Fragment> T shownChild(Fragment parent, Class<T> type) {
        waitFor(() -> find(parent.getChildFragmentManager().getFragments(), type, null) != null);
        return find(parent.getChildFragmentManager().getFragments(), type, null);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type, String tag) {
        for (Fragment f : fragments) {
            // A DialogFragment with a dialog counts as shown while that dialog is showing; any
            // other fragment counts as shown once it has a view.
            boolean showing = f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    ? ((DialogFragment) f).getDialog().isShowing() : f.getView() != null;
            // A null tag matches any fragment of the type; the first one that matches in list
            // order is returned.
            if (type.isInstance(f) && showing && (tag == null || tag.equals(f.getTag()))) {
                return type.cast(f);
            }
        }
        return null;
    }
}
