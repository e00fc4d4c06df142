/*
 * Drives the list screen's pause-inbox menu under Robolectric and checks each outcome in the
 * service's pause store as well as on screen. Each test gets a fresh MailService from setUp, signs
 * an account in, builds EmailListActivity, then clicks through the pause dialogs and fragments.
 * Results arrive asynchronously, so tests poll with waitFor, and the helpers find fragments by
 * class only once they are visible. ListView and RecyclerView rows are measured and laid out by
 * hand so they exist before being clicked or read. Schedule and zone tests write pause state
 * straight into the store before the list opens, so the menu's check reports it.
 */
package com.zalroria.boomerang.ui.inboxpause;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalroria.boomerang.EmailListActivity;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.ui.FirstTimeUnpauseYourInboxDialog;
import com.zalroria.boomerang.ui.UnpauseYourInboxDialog;
import com.zalroria.boomerang.ui.custom.WheelTimePickerView;
import com.zalroria.boomerang.ui.inboxpause.focustime.FocusTimeFragment;
import com.zalroria.boomerang.ui.inboxpause.workhour.PauseScheduleWorkHoursFragment;
import com.zalroria.boomerang.ui.inboxpause.workhour.WorkHourDayFragment;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mailservice.MailService;
import mailservice.MailStore;
import mailservice.PauseStore;

/**
 * Inbox pause from the list screen's menu, against the mail service stand-in's pause state.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxPauseTest {
    /**
     * The running service; tests read pause state from its store, and some seed schedules into it
     * before opening the list.
     */
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        // zoneUpdateClosedBeforeItFailsLeavesTheListRunning has already stopped the service by the
        // time this runs.
        service.stop();
    }

    @Test
    public void pauseNowHoldsNewMailUntilUnpaused() {
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        ActivityController<EmailListActivity> screen = Robolectric.buildActivity(EmailListActivity.class).setup();
        EmailListActivity list = screen.get();
        shadowOf(list).clickMenuItem(R.id.menu_pause_inbox);
        shown(list, PauseYourInboxFragment.class).requireView().findViewById(R.id.layoutPauseNow).performClick();
        // The click's effect arrives asynchronously, so both the store's paused flag and the
        // closed fragment are awaited rather than asserted straight after the click.
        waitFor(() -> pause(TestSupport.GMAIL).paused && find(list, PauseYourInboxFragment.class) == null);

        // Mail delivered while paused lacks the \Inbox label; held is the store's own message
        // object, so the later assertion sees the label the unpause adds to it.
        MailStore.Message held = mailToAva("Minutes of the board meeting");
        assertFalse(held.labels.contains("\\Inbox"));

        // Ava leaves the app before the check answers, and comes back
        shadowOf(list).clickMenuItem(R.id.menu_pause_inbox);
        // The menu click starts the pause check, and the activity is paused, saved and stopped
        // before that check answers, so the unpause dialog is added while state is saved.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // Only the tag is awaited, not visibility, because a stopped activity does not show the
        // dialog.
        waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("UnpauseYourInboxDialog") != null);
        // Restarting and resuming shows the dialog, so shown can then find it.
        screen.start().resume();
        shown(list, UnpauseYourInboxDialog.class).requireDialog().findViewById(R.id.layoutUnpause).performClick();
        waitFor(() -> !pause(TestSupport.GMAIL).paused && find(list, UnpauseYourInboxDialog.class) == null);
        assertTrue(held.labels.contains("\\Inbox"));
        ListView rows = list.findViewById(R.id.email_list);
        // ListView has no child rows until it is measured and laid out, and the adapter refreshes
        // asynchronously, so each poll lays it out again before reading the texts.
        waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 4000);
            return texts(rows).contains("Minutes of the board meeting");
        });
    }

    @Test
    public void workHoursCopiedToSaturdayBecomeTheServiceSchedule() {
        EmailListActivity list = openList(TestSupport.GMAIL, AccountType.GMAIL);
        PauseScheduleWorkHoursFragment workHours = openWorkHours(list);
        // The copy icon inside Monday's row opens the copy dialog, and
        // ShadowDialog.getLatestDialog returns it for choosing Saturday.
        workHours.requireView().findViewById(R.id.viewMonday).findViewById(R.id.imvCopyWorkHours).performClick();
        Dialog copy = ShadowDialog.getLatestDialog();
        copy.findViewById(R.id.daySat).performClick();
        copy.findViewById(R.id.btnCopy).performClick();
        workHours.requireView().findViewById(R.id.btnTurnOnWorkHours).performClick();
        // Turning work hours on brings up the first-time unpause dialog, which is dismissed with
        // Got it.
        shown(list, FirstTimeUnpauseYourInboxDialog.class).requireDialog().findViewById(R.id.btnGotIt).performClick();

        // Waits until a non-empty schedule reaches the store and the work hours screen has closed.
        waitFor(() -> pause(TestSupport.GMAIL).schedule.size() > 0 && find(list, PauseScheduleWorkHoursFragment.class) == null);
        // Flattens the store's schedule to strings such as "saturday unpause 9:00", so a single
        // contains check covers day, action and time.
        List<String> steps = steps(pause(TestSupport.GMAIL).schedule);
        // Saturday carries Monday's copied 9:00 to 17:00 hours, Monday to Friday keep theirs, and
        // Sunday, which was never copied to, has no steps at all.
        assertTrue(steps.toString(), steps.contains("saturday unpause 9:00") && steps.contains("saturday pause 17:00"));
        assertTrue(steps.toString(), steps.contains("monday unpause 9:00") && steps.contains("friday pause 17:00"));
        assertFalse(steps.toString(), steps.toString().contains("sunday"));
        // The schedule is stored in the device's zone.
        assertEquals(TimeZone.getDefault().getID(), pause(TestSupport.GMAIL).timezone);
    }

    /** The list's menu opens the schedule screen when the check reports a schedule; it turns it off. */
    @Test
    public void scheduledInboxOpensTheScheduleScreenWhichTurnsItOff() {
        // Seeds a single Monday midnight pause step in New York time directly in the store, before
        // the list opens, so the menu's check finds a schedule.
        Map<String, String> form = new HashMap<>();
        form.put("timezone", "America/New_York");
        form.put("schedule", "[{\"action\":\"pause\",\"day\":\"monday\",\"localHour\":0,\"localMinute\":0}]");
        service.store().pauses().pause(service.store().account(TestSupport.GMAIL), form);
        EmailListActivity list = openList(TestSupport.GMAIL, AccountType.GMAIL);
        shadowOf(list).clickMenuItem(R.id.menu_pause_inbox);
        InboxPauseScheduleActiveFragment active = shown(list, InboxPauseScheduleActiveFragment.class);
        TextView status = active.requireDialog().findViewById(R.id.tvInboxPauseStatus);
        // The status line is the two strings joined by a space and closed with a period.
        assertEquals(list.getString(R.string.your_inbox_is_currently_status) + " " + list.getString(R.string.paused_status) + ".",
                status.getText().toString());

        // The action button turns the schedule off; afterwards the store holds no steps and the
        // inbox is not paused.
        active.requireDialog().findViewById(R.id.btnScheduleAction).performClick();
        waitFor(() -> find(list, InboxPauseScheduleActiveFragment.class) == null);
        assertEquals(0, pause(TestSupport.GMAIL).schedule.size());
        assertFalse(pause(TestSupport.GMAIL).paused);
    }

    /** The zone screen closed while its update fails leaves the failure to the app's own notice. */
    @Test
    public void zoneUpdateClosedBeforeItFailsLeavesTheListRunning() {
        EmailListActivity list = scheduleInAnotherZone();
        shown(list, InboxPauseScheduleActiveFragment.class).requireDialog().findViewById(R.id.tvUpdateTimeZone).performClick();
        InboxPauseTimeZoneUpdateFragment zone = shown(list, InboxPauseTimeZoneUpdateFragment.class);
        // With the service stopped, the update request fails; resetting the toasts means the wait
        // below only sees a toast raised after this point.
        service.stop();
        ShadowToast.reset();

        zone.requireDialog().findViewById(R.id.btnUpdate).performClick();
        // dismissNow removes the zone screen at once, before the failure arrives, so the failure
        // is handled with that screen gone.
        zone.dismissNow();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(list.isFinishing());
    }

    /** A day's ranges: an empty range is an error that blocks Done, an overlap only a warning. */
    @Test
    public void workHourRangesAreCheckedBeforeTheyAreKept() {
        EmailListActivity list = openList(TestSupport.GMAIL, AccountType.GMAIL);
        PauseScheduleWorkHoursFragment workHours = openWorkHours(list);
        // Tapping Monday's row opens that day's range editor.
        workHours.requireView().findViewById(R.id.viewMonday).performClick();
        WorkHourDayFragment day = shown(list, WorkHourDayFragment.class);
        RecyclerView ranges = day.requireView().findViewById(R.id.rvTimings);
        layOut(ranges);
        // After this click, child 1 is the second range, the one the empty-range error reports on
        // and setTime later edits; laying out again brings its row up to date.
        ranges.getChildAt(1).performClick();
        layOut(ranges);

        day.requireView().findViewById(R.id.btnDoneTimings).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.from_time_must_be_later_than_to_time),
                ((TextView) alert.findViewById(R.id.tvAlertMessage)).getText().toString());
        // With the positive button gone, the error can only be dismissed, so Done cannot keep the
        // empty range.
        assertEquals(View.GONE, alert.findViewById(R.id.btnPositive).getVisibility());
        alert.findViewById(R.id.btnNegative).performClick();

        // the new range becomes 4 PM to 6 PM, over the end of 9 to 5
        setTime(ranges, R.id.toTimePicker, 18);
        setTime(ranges, R.id.fromTimePicker, 16);
        day.requireView().findViewById(R.id.btnDoneTimings).performClick();
        alert = ShadowDialog.getLatestDialog();
        // The warning text is formatted with the work hours label in lower case; the positive
        // button accepts the overlap.
        assertEquals(list.getString(R.string.overlapping_time_ranges, list.getString(R.string.work_hours).toLowerCase()),
                ((TextView) alert.findViewById(R.id.tvAlertMessage)).getText().toString());
        alert.findViewById(R.id.btnPositive).performClick();

        // Accepting closes the day editor and returns to the work hours screen, whose Monday
        // summary then shows the new range on a 12-hour clock.
        waitFor(() -> find(list, WorkHourDayFragment.class) == null && find(list, PauseScheduleWorkHoursFragment.class) != null);
        String monday = ((TextView) find(list, PauseScheduleWorkHoursFragment.class).requireView()
                .findViewById(R.id.viewMonday).findViewById(R.id.tvTiming)).getText().toString();
        assertTrue(monday, monday.contains("4:00") && monday.contains("6:00"));
    }

    /** A focus time range that overlaps only the middle one of three is flagged as well. */
    @Test
    public void focusTimeFlagsEachRangeThatOverlapsAnother() {
        EmailListActivity list = openList(TestSupport.GMAIL, AccountType.GMAIL);
        // Four ranges, by days and hours: day 2 from 9 to 11, days 2 and 3 from 10 to 13, day 3
        // from 12 to 14, and day 1 from 1 to 2. The first overlaps the second from 10 to 11 and
        // the second overlaps the third from 12 to 13, while the first and third never meet; the
        // fourth is the one deleted below.
        Preferences.saveInboxPauseFocusTimes(TestSupport.GMAIL, "[" + range("2", 9, 11) + "," + range("2,3", 10, 13) + ","
                + range("3", 12, 14) + "," + range("1", 1, 2) + "]");
        shadowOf(list).clickMenuItem(R.id.menu_pause_inbox);
        shown(list, PauseYourInboxFragment.class).requireView().findViewById(R.id.viewFocusTime).performClick();
        RecyclerView ranges = shown(list, FocusTimeFragment.class).requireView().findViewById(R.id.rvFocusTime);
        layOut(ranges);
        // a removal checks the ranges that are left
        ranges.getChildAt(3).findViewById(R.id.imBtnDelete).performClick();
        layOut(ranges);
        // All three rows that are left are flagged, including the first and third, which overlap
        // only the middle range.
        for (int row = 0; row < 3; row++) {
            assertEquals("range " + row, View.VISIBLE, ranges.getChildAt(row).findViewById(R.id.tvInvalidTimeRange).getVisibility());
        }
    }

    /**
     * An Outlook schedule kept in another zone offers to move it to the device's zone; the service
     * then counts its times there.
     */
    @Test
    public void scheduleMovesToTheDeviceTimeZone() {
        EmailListActivity list = scheduleInAnotherZone();
        InboxPauseScheduleActiveFragment active = shown(list, InboxPauseScheduleActiveFragment.class);
        View update = active.requireDialog().findViewById(R.id.tvUpdateTimeZone);
        // The update link shows only because the stored zone differs from the device's.
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        shown(list, InboxPauseTimeZoneUpdateFragment.class).requireDialog().findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> find(list, InboxPauseTimeZoneUpdateFragment.class) == null);
        assertEquals(TimeZone.getDefault().getID(), pause(TestSupport.OUTLOOK).timezone);
        // After the update the same link view is hidden, so the dialog's state follows the new
        // zone.
        assertEquals(View.GONE, update.getVisibility());
    }

    // ---- helpers ----

    private EmailListActivity openList(String address, AccountType type) {
        TestSupport.signIn(service, address, type);
        return Robolectric.buildActivity(EmailListActivity.class).setup().get();
    }

    /** Ben's Outlook schedule, kept in a zone other than the device's, as the list's menu opens it. */
    private EmailListActivity scheduleInAnotherZone() {
        // Chooses a zone whose raw offset differs from the device's: Tokyo (UTC+9) unless the
        // device shares its offset, and then Honolulu (UTC−10). Daylight saving is ignored because
        // only raw offsets are compared.
        String away = TimeZone.getDefault().getRawOffset() == TimeZone.getTimeZone("Asia/Tokyo").getRawOffset()
                ? "Pacific/Honolulu" : "Asia/Tokyo";
        Map<String, String> form = new HashMap<>();
        form.put("timezone", away);
        form.put("schedule", "[{\"action\":\"unpause\",\"day\":\"monday\",\"localHour\":9,\"localMinute\":0}]");
        // The seeded Monday 9:00 unpause step is stored in that other zone for the OUTLOOK
        // account.
        service.store().pauses().pause(service.store().account(TestSupport.OUTLOOK), form);
        EmailListActivity list = openList(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        // Returns as soon as the menu is clicked; callers wait for the schedule screen with shown.
        shadowOf(list).clickMenuItem(R.id.menu_pause_inbox);
        return list;
    }

    private PauseScheduleWorkHoursFragment openWorkHours(EmailListActivity list) {
        shadowOf(list).clickMenuItem(R.id.menu_pause_inbox);
        shown(list, PauseYourInboxFragment.class).requireView().findViewById(R.id.viewWorkHours).performClick();
        return shown(list, PauseScheduleWorkHoursFragment.class);
    }

    /**
     * Reads the store afresh on every call, so waitFor lambdas see state as it changes.
     */
    private PauseStore.Pause pause(String address) {
        return service.store().pauses().pause(service.store().account(address));
    }

    /** Ben mails Ava. */
    private MailStore.Message mailToAva(String subject) {
        MailStore store = service.store();
        MailStore.Draft draft = new MailStore.Draft();
        draft.to = TestSupport.GMAIL;
        draft.subject = subject;
        draft.html = "See attached notes.";
        // Sent from the OUTLOOK account's store entry to the GMAIL address.
        store.send(store.account(TestSupport.OUTLOOK), draft, null, false, null, null, null, null);
        MailStore.Account ava = store.account(TestSupport.GMAIL);
        // Takes the recipient's last message, relying on the send having appended it to the end.
        return ava.messages.get(ava.messages.size() - 1);
    }

    private static String range(String days, int from, int to) {
        // For example, range("2,3", 10, 13) yields
        // {"days":[2,3],"localHourPause":10,"localMinutePause":0,"localHourUnPause":13,"localMinuteUnPause":0}.
        return "{\"days\":[" + days + "],\"localHourPause\":" + from + ",\"localMinutePause\":0,\"localHourUnPause\":" + to + ",\"localMinuteUnPause\":0}";
    }

    private static List<String> steps(JsonArray schedule) {
        List<String> steps = new java.util.ArrayList<>();
        for (int i = 0; i < schedule.size(); i++) {
            JsonObject step = schedule.get(i).getAsJsonObject();
            // Minutes are zero-padded to two digits, so 9 h 0 min becomes "9:00".
            steps.add(step.get("day").getAsString() + " " + step.get("action").getAsString() + " "
                    + step.get("localHour").getAsInt() + ":" + String.format("%02d", step.get("localMinute").getAsInt()));
        }
        return steps;
    }

    /** Turns a wheel of the second range; the range hears of it once the wheel has settled. */
    private static void setTime(RecyclerView ranges, int wheel, int hour) {
        ((WheelTimePickerView) ranges.getChildAt(1).findViewById(wheel)).setHour(hour);
        // Advancing the paused main looper by one second runs callbacks posted with a delay, which
        // a plain idle would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layOut(ranges);
    }

    private static void layOut(View view) {
        // Runs pending main-thread work first so adapter changes are applied, then fixes the width
        // at 1080 px and caps the height at 4000 px, laying the view out at its measured height so
        // its rows become children.
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Waits until a visible fragment of the type exists, then looks it up again to return it.
        waitFor(() -> find(activity, type) != null);
        return find(activity, type);
    }

    /** The fragment of the type that is on screen, as a view or a dialog, or null. */
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A DialogFragment with a dialog counts only while that dialog is showing; any other
            // fragment counts when it has a view, so dismissed or view-less fragments are skipped.
            boolean showing = f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    ? ((DialogFragment) f).getDialog().isShowing() : f.getView() != null;
            if (type.isInstance(f) && showing) {
                // Returns the first match in the fragment manager's order.
                return type.cast(f);
            }
        }
        return null;
    }
}
