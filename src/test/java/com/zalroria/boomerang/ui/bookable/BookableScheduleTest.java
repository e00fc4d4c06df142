/*
 * Drives the compose screen under Robolectric through the scheduling-link screens and checks what
 * reaches a service started fresh for each test, reading it back through the service's account and
 * bookable stores. The screens covered are the link list, the create and edit form, duration,
 * guests, advance options, availability sets, time zones, and the weekly and single-day editors.
 * Each test opens compose for a signed-in account and reaches the link list through the calendar
 * button. It then acts on views found by the text they show, and waits for the stored schedule or
 * the message body to change. The helpers share one pattern: idle the main looper, lay views out
 * by hand so list rows exist as children, and look fragments up by type across dialogs and child
 * fragment managers, waiting until one is showing.
 */
package com.zalroria.boomerang.ui.bookable;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.alamkanak.weekview.WeekView;
import com.google.android.material.tabs.TabLayout;
import com.zalroria.boomerang.ComposeEmailActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.SettingsAccountActivity;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.ui.BookableScheduleFragment;
import com.zalroria.boomerang.ui.CalendarOptionsFragment;
import com.zalroria.boomerang.ui.EmailMeHowDialog;
import com.zalroria.boomerang.ui.SelectDurationDialog;
import com.zalroria.boomerang.ui.bookable.availabilityset.AddAvailabilitySetTitleDialog;
import com.zalroria.boomerang.ui.bookable.availabilityset.ChooseAvailabilityFragment;
import com.zalroria.boomerang.ui.bookable.availabilityset.UpdateAvailabilityConfirmationDialog;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.meta.MetaIntervalSelectorFragment;
import com.zalroria.boomerang.ui.meta.MetaListFragment;
import com.zalroria.boomerang.util.AccountType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.richeditor.RichEditor;
import mailservice.BookableStore;
import mailservice.MailService;
import mailservice.MailStore;

/**
 * Scheduling links from compose, against the mail service stand-in's scheduling-link store.
 */
@RunWith(RobolectricTestRunner.class)
public class BookableScheduleTest {
    /**
     * Size the week grid is measured to in tapGrid; the touch arithmetic there assumes a 56 px
     * time column on the left and three day columns sharing the rest.
     */
    private static final int WEEK_WIDTH = 320;
    /**
     * Height 1220: a 68 px strip above the hours plus 48 px for each of 24 hours, the same 68 and
     * 48 that tapGrid uses to turn a minute of the day into a y position.
     */
    private static final int WEEK_HEIGHT = 68 + 24 * 48;

    /**
     * Started anew in setUp and stopped in tearDown, so each test begins from the links and sets
     * the service starts with, untouched by any other test.
     */
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so a running service never carries over into
        // the next test.
        service.stop();
    }

    @Test
    public void newLinkWithGuestAndAdvanceOptionsReachesTheService() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        BookableScheduleFragment links = openLinks(compose);
        // A new link is built on the create form, then filled with title, link name, a 45-minute
        // duration, one guest and three advance options before it is saved.
        AddEditBookableFragment link = newLink(compose, links);
        type(link, R.id.etTitle, "Design review");
        type(link, R.id.etLink, "ava-design-review");
        link.requireView().findViewById(R.id.layoutDuration).performClick();
        // The duration dialog is found by type once it is showing; its 45-minute entry is what the
        // saved duration of 45 checks.
        shown(compose, SelectDurationDialog.class).requireDialog().findViewById(R.id.tv45Minutes).performClick();
        link.requireView().findViewById(R.id.layoutGuest).performClick();
        AddAttendeesDialog guests = shown(compose, AddAttendeesDialog.class);
        type(guests, R.id.compose_to, "priya@company.example");
        // The guest dialog's done button hands the typed address back to the form; the service
        // keeps it as the first element of the first additional recipient.
        guests.requireView().findViewById(R.id.done).performClick();

        link.requireView().findViewById(R.id.layoutAdvanceOptions).performClick();
        BookableAdvanceOptionsFragment options = shown(compose, BookableAdvanceOptionsFragment.class);
        // at least 4 hours' notice, at most 2 meetings a week
        pickInterval(options, compose.getString(R.string.min_booking_notice), compose.getString(R.string.min_booking_notice_require), 3, 1);
        // Position 1 on both wheels gives a limit that the service stores as maxMeetings 2 with
        // unit w.
        pickInterval(options, compose.getString(R.string.max_bookings_per_day), compose.getString(R.string.max_booking_per_day_limit), 1, 1);
        // 15 minutes between meetings
        row(options, R.id.recyclerView, compose.getString(R.string.buffer_time_between_meetings)).performClick();
        MetaListFragment buffer = shown(compose, MetaListFragment.class);
        row(buffer, R.id.recyclerView, "15 minutes").performClick();
        done(buffer);
        ((HeaderView) options.requireView().findViewById(R.id.headerView)).getListener().onClickedCancel();

        // The save does not finish within the click, so the store is read only after waitFor finds
        // the schedule under its link name.
        done(link);
        MailStore.Account ava = service.store().account(TestSupport.GMAIL);
        waitFor(() -> service.bookables().schedule(ava, "ava-design-review") != null);
        BookableStore.Schedule saved = service.bookables().schedule(ava, "ava-design-review");
        assertEquals("Design review", saved.title);
        assertEquals(45, saved.duration);
        // No set was picked on the form, so the link follows the account's default set.
        assertEquals("Working hours", saved.availabilitySet.name);
        // The 4-hour notice is stored in minutes: 4 × 60 = 240, reached by wheel position 3 with
        // unit position 1.
        assertEquals("240", saved.advanceOptions.get("minNotice"));
        assertEquals("15", saved.advanceOptions.get("bufferBetween"));
        assertEquals("2", saved.advanceOptions.get("maxMeetings"));
        assertEquals("w", saved.advanceOptions.get("maxMeetingsUnit"));
        assertEquals("priya@company.example", saved.additionalRecipients.get(0)[0]);
        // After the save the list shows again, now with the new title among its rows.
        waitFor(() -> links.getView() != null && texts(links.getView()).contains("Design review"));
    }

    /** An own link goes in as a link, a team's link as a live calendar of its free times. */
    @Test
    public void ownAndTeamLinksGoIntoTheMessage() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        BookableScheduleFragment links = openLinks(compose);
        // Insert link on the row that holds this title; the list then closes by itself, which
        // waitFor checks before the body is read.
        near(links, "Intro call", R.id.tvInsertLink).performClick();
        waitFor(() -> find(compose, BookableScheduleFragment.class) == null);
        // An own link goes in as an anchor in single quotes whose text is the link's own address.
        assertTrue(body(compose), body(compose).contains(
                "<a href='https://meet.boomerangapp.com/ava-intro'>https://meet.boomerangapp.com/ava-intro</a>"));

        // The list closed after the first insert, so it is opened again through the calendar
        // button.
        links = openLinks(compose);
        near(links, "Support call", R.id.tvInsertLiveCalendar).performClick();
        waitFor(() -> find(compose, BookableScheduleFragment.class) == null);
        String body = body(compose);
        // The team link is an anchor in double quotes wrapping an inline PNG image carried as
        // base64 data.
        assertTrue(body, body.contains("<a href=\"https://meet.boomerangapp.com/team/support-team/support-call\"><img src=\"data:image/png;base64,"));
        // The same address also appears with a t query parameter added.
        assertTrue(body, body.contains("https://meet.boomerangapp.com/team/support-team/support-call?t="));
    }

    @Test
    public void leavingTheLinksWhileALiveCalendarLoadsLeavesTheMessageAlone() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        BookableScheduleFragment links = openLinks(compose);
        // Body saved before the click, to compare with after the late answers.
        String before = body(compose);
        near(links, "Support call", R.id.tvInsertLiveCalendar).performClick();
        // Back closes the list while the live calendar's requests are still under way.
        compose.onBackPressed();
        waitFor(() -> links.getView() == null);
        // the picture's and the free times' answers come in after the list has gone
        long end = System.currentTimeMillis() + 3000;
        // Three seconds of wall-clock time, waited out through waitFor, give the answers room to
        // arrive; any write they made to the body would break the equality below.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(before, body(compose));
    }

    /**
     * New weekly and single-day times in another zone, saved as a new availability set, which
     * the link then follows.
     */
    @Test
    public void newAvailabilitySetWithWeeklyAndSingleDayTimesIsPickedForTheLink() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        AddEditBookableFragment link = newLink(compose, openLinks(compose));
        // Suggest time opens the choice of availability sets.
        link.requireView().findViewById(R.id.layoutSuggestTime).performClick();
        ChooseAvailabilityFragment choose = shown(compose, ChooseAvailabilityFragment.class);
        // Edit on the default set's row opens its times, with the weekly tab shown first.
        near(choose, "Working hours (default)", R.id.tvEditAvailability).performClick();
        BookableTimesFragment times = shown(compose, BookableTimesFragment.class);

        // every Saturday, 9 to 5 in the set's New York time
        SelectTimesWeeklyFragment week = shown(compose, SelectTimesWeeklyFragment.class);
        // Ticking Saturday opens the time picker holding a 9 to 5 slot, which is taken as it is.
        near(week, "Sat", R.id.cbDay).performClick();
        shown(compose, ScheduleTimePicker.class).requireView().findViewById(R.id.btnDoneSelection).performClick();
        // in Tokyo time from now on
        times.requireView().findViewById(R.id.viewTimeZone).performClick();
        TimeZoneSelectorFragment zones = shown(compose, TimeZoneSelectorFragment.class);
        ((SearchView) zones.requireView().findViewById(R.id.searchView)).setQuery("Asia/Tokyo", false);
        // The search narrows the zone list, so the first laid-out row is the Tokyo zone.
        RecyclerView zoneRows = zones.requireView().findViewById(R.id.timeZonesRecyclerView);
        // Laying out makes the filtered rows exist as children before one is clicked.
        layOut(zoneRows);
        zoneRows.getChildAt(0).performClick();
        // and 2 to 3 PM Tokyo time on the day after today
        ((TabLayout) times.requireView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Day 1 of the grid is the day after today and minute 840 is 2 PM, in the Tokyo time the
        // grid now shows.
        tapGrid(shown(compose, SelectTimesIndividualFragment.class), 1, 14 * 60);
        shown(compose, ScheduleTimePicker.class).requireView().findViewById(R.id.btnDoneSingleDay).performClick();

        // Done on changed times asks whether to update the set or create a new one.
        done(times);
        // Create new keeps the default set as it was and asks for a title for the new one.
        shown(compose, UpdateAvailabilityConfirmationDialog.class).requireView().findViewById(R.id.btnCreateNewAvailability).performClick();
        AddAvailabilitySetTitleDialog title = shown(compose, AddAvailabilitySetTitleDialog.class);
        type(title, R.id.etAvailabilityTitle, "Tokyo hours");
        title.requireView().findViewById(R.id.btnSaveAvailability).performClick();
        MailStore.Account ava = service.store().account(TestSupport.GMAIL);
        // The same list object is checked below, so the test relies on the new set being added to
        // this list rather than the list being replaced.
        List<BookableStore.AvailabilitySet> sets = service.bookables().book(ava).availabilitySets;
        waitFor(() -> sets.size() == 2 && find(compose, BookableTimesFragment.class) == null);
        // The new set comes second, after the default.
        BookableStore.AvailabilitySet tokyo = sets.get(1);
        assertEquals("Tokyo hours", tokyo.name);
        assertEquals("Asia/Tokyo", tokyo.timezone);
        // the times move by the zones' difference of today: Saturday 9 AM in New York is 10 or 11 PM in Tokyo
        long now = System.currentTimeMillis();
        // Today's offsets in milliseconds: Tokyo is +9 h, New York −5 h in winter or −4 h in
        // summer, so the difference is 14 or 13 h and tokyoHour is 23 or 22, still on Saturday
        // either way.
        int tokyoHour = 9 + (TimeZone.getTimeZone("Asia/Tokyo").getOffset(now) - TimeZone.getTimeZone("America/New_York").getOffset(now)) / 3600_000;
        // Day 6 is Saturday in the stored numbering, and 480 is the 8 hours from 9 to 5, in
        // minutes.
        assertTrue(slots(tokyo.recurring).toString(), slots(tokyo.recurring).contains("6 " + tokyoHour + ":00 480"));
        ZoneId japan = ZoneId.of("Asia/Tokyo");
        // The date of tomorrow comes from the device's zone, but 14:00 of that date is read in
        // Tokyo time, since the grid showed Tokyo time when it was tapped.
        long tomorrowAt2 = LocalDate.now(ZoneId.systemDefault()).plusDays(1).atTime(14, 0).atZone(japan).toEpochSecond();
        assertEquals(tomorrowAt2, (long) tokyo.individual.get(0).start);
        // The single-day slot lasts one hour, 3600 seconds.
        assertEquals(tomorrowAt2 + 3600, (long) tokyo.individual.get(0).end);

        // Back on the choice list, the new set is picked for the link.
        row(choose, R.id.availabilityContainer, "Tokyo hours").performClick();
        type(link, R.id.etTitle, "Late call");
        type(link, R.id.etLink, "ava-late-call");
        done(link);
        waitFor(() -> service.bookables().schedule(ava, "ava-late-call") != null);
        assertEquals("Tokyo hours", service.bookables().schedule(ava, "ava-late-call").availabilitySet.name);
    }

    /**
     * A one-off time of the set on a day past New York's next clock change shows at its New York
     * wall-clock time, and saving the set leaves it where it was.
     */
    @Test
    public void oneOffTimePastAClockChangeKeepsItsWallClockTime() {
        ZoneId york = ZoneId.of("America/New_York");
        ZonedDateTime now = ZonedDateTime.now(york);
        LocalDate day = now.toLocalDate().plusDays(1);
        // Steps day by day from tomorrow until 9 AM New York time falls under an offset other than
        // today's, which is the first day past the next clock change; in summer at −4 h it stops
        // on the first day at −5 h. New York changes its clocks twice a year, so the loop ends
        // within months.
        while (day.atTime(9, 0).atZone(york).getOffset().equals(now.getOffset())) {
            day = day.plusDays(1);
        }
        // Epoch seconds of 9 AM New York time on that day, the instant the one-off slot is given.
        long start = day.atTime(9, 0).atZone(york).toEpochSecond();
        MailStore.Account ava = service.store().account(TestSupport.GMAIL);
        // The account's default set is edited in place, so the app sees the one-off slot when it
        // loads the set.
        BookableStore.AvailabilitySet hours = service.bookables().book(ava).availabilitySets.get(0);
        BookableStore.Slot slot = new BookableStore.Slot();
        // The service's own list is changed while holding the store's monitor, so any code that
        // synchronizes on the store sees it whole.
        synchronized (service.store()) {
            slot.id = 901;
            slot.start = start;
            slot.end = start + 3600;
            hours.individual.add(slot);
        }

        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        AddEditBookableFragment link = newLink(compose, openLinks(compose));
        // Laying out the form makes its rows' texts readable below.
        layOut(link.requireView());
        // Shown as 9 to 10 AM, the wall-clock time in New York on that day, although that day's
        // offset differs from today's.
        assertTrue(texts(link.requireView()).toString(), texts(link.requireView()).contains("9:00 AM - 10:00 AM"));

        link.requireView().findViewById(R.id.layoutSuggestTime).performClick();
        near(shown(compose, ChooseAvailabilityFragment.class), "Working hours (default)", R.id.tvEditAvailability).performClick();
        done(shown(compose, BookableTimesFragment.class));
        // Update saves the times back over the default set instead of making a new one.
        shown(compose, UpdateAvailabilityConfirmationDialog.class).requireView().findViewById(R.id.btnUpdateAvailability).performClick();
        // The save replaces the stored slot, so the wait is for a single slot that is a different
        // object from the one added above.
        waitFor(() -> hours.individual.size() == 1 && hours.individual.get(0) != slot);
        // Its instant is unchanged: still 9 AM New York time on that day.
        assertEquals(start, (long) hours.individual.get(0).start);
        assertEquals(start + 3600, (long) hours.individual.get(0).end);
    }

    /** A link with its own times: its Monday slot is taken out and the change saved. */
    @Test
    public void editedLinkLosesTheRemovedWeeklySlot() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        BookableScheduleFragment links = openLinks(compose);
        // Edit on the row of an existing link that has times of its own.
        near(links, "Office hours", R.id.tvEditSchedule).performClick();
        AddEditBookableFragment link = shown(compose, AddEditBookableFragment.class);
        // Waits out the load of the link's times before touching their rows.
        waitFor(() -> link.requireView().findViewById(R.id.progressBarLayout).getVisibility() != View.VISIBLE);
        // Delete on the row that shows Mon; near settles on the smallest part of the form that
        // shows Mon and holds a delete button.
        near(link, "Mon", R.id.imvDelete).performClick();
        done(link);

        MailStore.Account ava = service.store().account(TestSupport.GMAIL);
        // Waits until the stored link has one weekly slot left.
        waitFor(() -> service.bookables().schedule(ava, "ava-office-hours").recurring.size() == 1);
        BookableStore.Schedule saved = service.bookables().schedule(ava, "ava-office-hours");
        // What remains is day 3 at 15:00 for 120 minutes.
        assertEquals(List.of("3 15:00 120"), slots(saved.recurring));
        // Title and duration come back unchanged by the edit.
        assertEquals("Office hours", saved.title);
        assertEquals(15, saved.duration);
    }

    /**
     * Outlook saves links only on a paid plan: the free plan gets the upgrade offer, and once the
     * plan check in the account settings finds the paid plan the link is saved.
     */
    @Test
    public void outlookLinkNeedsAPaidPlan() {
        ComposeEmailActivity compose = openCompose(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        AddEditBookableFragment link = newLink(compose, openLinks(compose));
        type(link, R.id.etTitle, "Supplier intro");
        type(link, R.id.etLink, "ben-supplier-intro");
        // On the free plan, Done shows the upgrade offer instead of saving, so nothing is stored
        // under the link name.
        done(link);
        shown(compose, EmailMeHowDialog.class);
        MailStore.Account ben = service.store().account(TestSupport.OUTLOOK);
        assertNull(service.bookables().schedule(ben, "ben-supplier-intro"));

        // The plan changes on the service only; the app learns of it through the settings screen's
        // check.
        service.setPlan(TestSupport.OUTLOOK, "pro");
        // Settings for this account, named by the address extra, taken through setup so its views
        // exist.
        SettingsAccountActivity settings = Robolectric.buildActivity(SettingsAccountActivity.class,
                new Intent(compose, SettingsAccountActivity.class).putExtra("address", TestSupport.OUTLOOK)).setup().get();
        // Tapping the upgrade row starts the plan check; the row is gone once the paid plan is
        // found.
        settings.findViewById(R.id.layoutUpgradeToPro).performClick();
        waitFor(() -> settings.findViewById(R.id.layoutUpgradeToPro).getVisibility() == View.GONE);

        // A fresh compose screen and form for the second try at the same link.
        compose = openCompose(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        link = newLink(compose, openLinks(compose));
        type(link, R.id.etTitle, "Supplier intro");
        type(link, R.id.etLink, "ben-supplier-intro");
        done(link);
        waitFor(() -> service.bookables().schedule(ben, "ben-supplier-intro") != null);
        // With no set picked, the link follows this account's default set.
        assertEquals("Office hours", service.bookables().schedule(ben, "ben-supplier-intro").availabilitySet.name);
    }

    /** The create screen's own checks: a title, then a link name, before anything is sent. */
    @Test
    public void linkWithoutTitleOrNameIsRefused() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        AddEditBookableFragment link = newLink(compose, openLinks(compose));
        // Done on an empty form: the title check is the first to fail.
        done(link);
        assertEquals(compose.getString(R.string.please_enter_title_for_event), latestToast());
        type(link, R.id.etTitle, "Design review");
        done(link);
        // With a title but no link name, the link-name check fails next.
        assertEquals(compose.getString(R.string.please_enter_url_for_schedule), latestToast());
        // The account still has only the two links the service started with, so neither refused
        // try reached the service.
        assertEquals(2, service.bookables().book(service.store().account(TestSupport.GMAIL)).schedules.size());
    }

    /** The weekly editor keeps a slot at least half an hour long and takes the same slot only once. */
    @Test
    public void weeklyEditorRefusesShortAndRepeatedSlots() {
        ComposeEmailActivity compose = openCompose(TestSupport.GMAIL, AccountType.GMAIL);
        AddEditBookableFragment link = newLink(compose, openLinks(compose));
        link.requireView().findViewById(R.id.layoutSuggestTime).performClick();
        near(shown(compose, ChooseAvailabilityFragment.class), "Working hours (default)", R.id.tvEditAvailability).performClick();
        SelectTimesWeeklyFragment week = shown(compose, SelectTimesWeeklyFragment.class);

        // Monday's add button, then an end of 9:10 for the 9:00 start
        near(week, "Mon", R.id.imvAdd).performClick();
        ScheduleTimePicker picker = shown(compose, ScheduleTimePicker.class);
        // Switches the picker to the end time before its clock is set.
        picker.requireView().findViewById(R.id.tvEndTime).performClick();
        ((android.widget.TimePicker) picker.requireView().findViewById(R.id.timePickerView)).setHour(9);
        ((android.widget.TimePicker) picker.requireView().findViewById(R.id.timePickerView)).setMinute(10);
        // The end of 9:10 is raised to 9:30 AM, half an hour after the 9:00 start.
        assertEquals("9:30 AM", ((TextView) picker.requireView().findViewById(R.id.tvEndTime)).getText().toString());
        picker.requireView().findViewById(R.id.btnDoneSelection).performClick();
        // the same Monday slot once more
        near(week, "Mon", R.id.imvAdd).performClick();
        picker = shown(compose, ScheduleTimePicker.class);
        picker.requireView().findViewById(R.id.tvEndTime).performClick();
        ((android.widget.TimePicker) picker.requireView().findViewById(R.id.timePickerView)).setHour(9);
        ((android.widget.TimePicker) picker.requireView().findViewById(R.id.timePickerView)).setMinute(30);
        // Done on a slot equal to the one just added.
        picker.requireView().findViewById(R.id.btnDoneSelection).performClick();

        layOut(week.requireView());
        List<String> shown = texts(week.requireView());
        // Exactly one 9:00 to 9:30 slot is listed, so the repeated slot was not added.
        assertEquals(shown.toString(), 1, shown.stream().filter("9:00 AM - 9:30 AM"::equals).count());
        // Monday's existing 9 to 5 slot stays beside the new one.
        assertTrue(shown.toString(), shown.contains("9:00 AM - 5:00 PM"));
    }

    // ---- helpers ----

    /** Compose for a new message, as the list's compose button starts it. */
    private ComposeEmailActivity openCompose(String address, AccountType type) {
        // The account is signed in through TestSupport before compose starts, so compose opens for
        // it.
        TestSupport.signIn(service, address, type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeEmailActivity.class)
                .putExtra(ComposeEmailActivity.DRAFT_TYPE, "new");
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(ComposeEmailActivity.class, intent).setup().get();
    }

    /** Compose's calendar button, then scheduling links, once they are listed. */
    private static BookableScheduleFragment openLinks(ComposeEmailActivity compose) {
        compose.findViewById(R.id.imgBtnBoomerang).performClick();
        shown(compose, CalendarOptionsFragment.class).requireView().findViewById(R.id.layoutBookableSchedule).performClick();
        BookableScheduleFragment links = shown(compose, BookableScheduleFragment.class);
        // Waits for GONE, not just invisible, as the sign that the list has loaded.
        waitFor(() -> links.requireView().findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
        return links;
    }

    /** The list's New button; the create screen once the calendars have loaded. */
    private static AddEditBookableFragment newLink(ComposeEmailActivity compose, BookableScheduleFragment links) {
        // The list header's done button acts as its New button.
        done(links);
        AddEditBookableFragment link = shown(compose, AddEditBookableFragment.class);
        TextView calendar = link.requireView().findViewById(R.id.tvCalendarValue);
        // Waits until the loader is no longer visible and the calendar row has left its
        // select-calendar placeholder, so a calendar has been filled in.
        waitFor(() -> link.requireView().findViewById(R.id.progressBarLayout).getVisibility() != View.VISIBLE
                && !calendar.getText().toString().equals(compose.getString(R.string.select_calendar)));
        return link;
    }

    /** Opens the option's row, chooses its second entry and sets the wheels to the positions. */
    private static void pickInterval(BookableAdvanceOptionsFragment options, String option, String entry, int count, int unit) {
        row(options, R.id.recyclerView, option).performClick();
        MetaIntervalSelectorFragment interval = shown(options.requireActivity(), MetaIntervalSelectorFragment.class);
        // Picks the entry that turns the limit on before the wheels are set.
        row(interval, R.id.recyclerView, entry).performClick();
        ((WheelPicker) interval.requireView().findViewById(R.id.wheel_interval)).setSelectedItemPosition(count);
        ((WheelPicker) interval.requireView().findViewById(R.id.wheel_interval_type)).setSelectedItemPosition(unit);
        // Done on the interval screen returns to the advance options.
        done(interval);
    }

    private static void done(Fragment fragment) {
        ((HeaderView) fragment.requireView().findViewById(R.id.headerView)).getDoneButton().performClick();
        // Runs the work the click posted to the main looper, so the next screen is in place when
        // done returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.requireView().findViewById(id)).setText(text);
    }

    private static String body(ComposeEmailActivity compose) {
        // The rich editor's HTML, where inserted links and live calendars land.
        return ((RichEditor) compose.findViewById(R.id.compose_body2)).getHtml();
    }

    private static String latestToast() {
        // Moves the main looper on by a second, so a toast posted with a delay is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Weekly slots as "day HH:mm minutes". */
    private static List<String> slots(List<BookableStore.Slot> slots) {
        List<String> out = new ArrayList<>();
        for (BookableStore.Slot slot : slots) {
            // The day as its number and the minute padded to two digits: dayOfWeek 3, hour 15,
            // minute 0 and duration 120 give 3 15:00 120.
            out.add(slot.dayOfWeek + " " + String.format("%d:%02d", slot.hour, slot.minute) + " " + slot.duration);
        }
        return out;
    }

    /** The view with the id in the smallest part of the fragment's view that shows the text and has one. */
    private static View near(Fragment fragment, String text, int id) {
        // Laying out first makes list rows exist as children to search.
        layOut(fragment.requireView());
        return near(fragment.requireView(), text, id);
    }

    private static View near(View root, String text, int id) {
        // Descends into the first child that shows the text and contains the id, so the search
        // narrows to the smallest such part; when no child qualifies, the current view is where
        // the id is looked up.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (texts(child).contains(text) && child.findViewById(id) != null) {
                    return near(child, text, id);
                }
            }
        }
        // Fails with the texts found when the text is not there at all.
        assertTrue(text + " in " + texts(root), texts(root).contains(text));
        // Looked up within this part only, so among several rows the id found belongs to the row
        // showing the text.
        return root.findViewById(id);
    }

    /** The entry of the list (the fragment's view's list with the id) that shows the text. */
    private static View row(Fragment fragment, int listId, String text) {
        // Only direct children of the list are checked, and only those the 8000 px layout created,
        // so a row further down a long list is not found.
        ViewGroup list = fragment.requireView().findViewById(listId);
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text + " in " + texts(list));
    }

    /** Taps the week view's grid on the shown day (0 is today) at the minute of the day. */
    private static void tapGrid(SelectTimesIndividualFragment times, int day, int minute) {
        WeekView week = times.requireView().findViewById(R.id.weekView);
        week.measure(View.MeasureSpec.makeMeasureSpec(WEEK_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WEEK_HEIGHT, View.MeasureSpec.EXACTLY));
        week.layout(0, 0, WEEK_WIDTH, WEEK_HEIGHT);
        // Worked tap: day width is (320 − 56) / 3 = 88, so day 1 gives x = 56 + 88 + 44 = 188, the
        // middle of that column.
        float dayWidth = (WEEK_WIDTH - 56) / 3f;
        float x = 56 + dayWidth * day + dayWidth / 2;
        // Minute 840 gives y = 68 + 840 × 48 / 60 + 5 = 745, 5 px below the 2 PM line so the tap
        // lands inside that hour.
        float y = 68 + minute * 48 / 60f + 5;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make one short tap on the grid.
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(View view) {
        // Idles first so that pending updates, such as adapter changes, have run before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly 1080 px wide and up to 8000 px high, so a long list lays out many rows at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        waitFor(() -> find(activity, type) != null);
        // Looks again after the wait instead of keeping a match from inside the wait.
        return find(activity, type);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    /** The fragment of the type on screen, as a view or a dialog, here or among the children. */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // A dialog fragment counts only while its dialog is showing; other fragments, and
            // dialog fragments with no dialog, count while they have a view.
            boolean showing = f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    ? ((DialogFragment) f).getDialog().isShowing() : f.getView() != null;
            if (type.isInstance(f) && showing) {
                return type.cast(f);
            }
            // Searches child managers depth first, only in added fragments, since
            // getChildFragmentManager throws for a fragment that is not attached.
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        // Null when nothing of the type is showing, which shown keeps waiting on.
        return null;
    }
}
