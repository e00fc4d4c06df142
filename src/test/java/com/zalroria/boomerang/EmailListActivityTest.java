/*
 * Robolectric tests that drive EmailListActivity against a mail service started fresh for each
 * test, then check what the list shows and what the server's store holds afterwards. Each test
 * signs accounts in before it builds the activity, because the launcher reads the signed-in
 * accounts when it starts. Gestures are built by hand: every touch is a MotionEvent sent to the
 * ListView, and the main looper is idled after each one, so handlers it posts run before the next
 * event. Rows are found by their visible text, so a row has to be among the list's laid-out
 * children. Server state is always read while holding the store's monitor.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.ui.EmailItemBuilder;
import com.zalroria.boomerang.ui.EmailItemGestureDetector;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mailservice.MailService;
import mailservice.MailStore;

/**
 * The mail list's jobs on the launcher screen, against the mail service stand-in: the inbox, the
 * label lists of the drawer, pull to refresh, paging to older mail, the unified inbox, swipe
 * actions with their undo window and the multi-select actions; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EmailListActivityTest {
    /**
     * Set in setUp and stopped in tearDown. The helpers send mail through it and read labels and
     * seen flags from its store.
     */
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // The database is a static singleton that outlives the previous test.
        EmailDatabase.resetDatabase();
    }

    @After
    public void tearDown() {
        // Stopping it after every test lets the next setUp start its own service.
        service.stop();
    }

    @Test
    public void launcherShowsTheSeededInbox() {
        // The account is signed in before the activity is built, so the launcher has an inbox to
        // load when it starts.
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        ActivityController<EmailListActivity> controller = Robolectric.buildActivity(EmailListActivity.class).setup();
        EmailListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.email_list);
        // Four rows is the count used throughout this class to mean the seeded first page has
        // arrived.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
        // An unspecified measure followed by a tall layout creates a child view for each row of
        // the page, and texts reads only from views.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String shown = String.join("|", texts(list));
        assertTrue(shown, shown.contains("Lunch on Friday?"));
        assertTrue(shown, shown.contains("Flight to Lisbon confirmed"));
        // Spam is seeded for the account but has to stay out of the inbox.
        assertTrue(shown, !shown.contains("WIN A FREE CRUISE"));
    }

    @Test
    public void drawerOpensTheListOfEachLabel() {
        EmailListActivity activity = open();
        pick(activity, "Work");
        waitFor(() -> subjects(activity).contains("Re: Team offsite agenda"));
        // The whole list is compared, so the order is checked too, and so is the absence of any
        // inbox-only thread.
        assertEquals(List.of("Re: Quarterly report draft", "Re: Team offsite agenda"), subjects(activity));
        assertEquals("Work", activity.getSupportActionBar().getTitle().toString());

        pick(activity, "Spam");
        waitFor(() -> subjects(activity).contains("WIN A FREE CRUISE"));
        assertEquals(List.of("WIN A FREE CRUISE"), subjects(activity));
    }

    @Test
    public void pullingPastTheThresholdRefreshesTheList() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        TextView hint = activity.findViewById(R.id.email_list_refresh_text);
        // The mail is sent after the list has loaded, so only a refresh can bring it in.
        mail("Fresh news");
        // The refresh threshold is taken as a fifth of the list's height. With a 1000 px list it
        // is 200 px, so the two pulls go 100 px and 300 px.
        float releaseDistance = list.getHeight() * 0.2f;

        pull(list, releaseDistance * 0.5f);
        // A short pull sets the pull hint, and the hint is hidden again once the finger lifts.
        assertEquals(activity.getString(R.string.email_list_refresh_pull), hint.getText().toString());
        assertEquals(View.GONE, hint.getVisibility());
        pull(list, releaseDistance * 1.5f);
        // Past the threshold the hint switches to the refreshing text.
        assertEquals(activity.getString(R.string.email_list_refresh), hint.getText().toString());
        waitFor(() -> subjects(activity).contains("Fresh news"));
        assertEquals("Fresh news", subjects(activity).get(0));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderMail() {
        // Judging by the checks below, the first page holds 20 threads, Note 22 down to Note 3.
        // After paging there are 27: the 22 notes plus five seeded inbox threads, with the oldest
        // at index 26.
        for (int i = 1; i <= 22; i++) {
            mail("Note " + i);
        }
        EmailListActivity activity = open();
        ListView list = list(activity);
        assertTrue(subjects(activity).contains("Note 3"));
        assertFalse(subjects(activity).contains("Note 2"));
        assertFalse(subjects(activity).contains("Flight to Lisbon confirmed"));

        // Selecting the last row scrolls the list to its end, and that starts loading the next
        // page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getAdapter().getCount() == 27);
        assertTrue(subjects(activity).containsAll(List.of("Note 2", "Note 1", "Flight to Lisbon confirmed")));
        assertEquals("Weekly yoga class moved", subjects(activity).get(26));
    }

    @Test
    public void unifiedInboxMergesTwoAccounts() {
        // The Outlook account signs in here, and open() signs in the Gmail one after it, so both
        // accounts are listed.
        signInFromAccountScreen(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        // The preference is set before the activity opens, so the drawer is built with the
        // all-inboxes entry.
        Preferences.setUnifiedInboxStatus(true);
        EmailListActivity activity = open();
        pick(activity, activity.getString(R.string.email_list_all_inboxes));
        // The Outlook thread's subject only shows up once the second account's mail has been
        // merged in.
        waitFor(() -> subjects(activity).contains("Kitchen renovation quote") && isComplete(list(activity)));
        // Threads from the two accounts come interleaved in one list, and the exact order is
        // checked.
        assertEquals(List.of("Lunch on Friday?", "Re: Quarterly report draft", "Kitchen renovation quote",
                "Re: Family dinner Sunday", "Re: Team offsite agenda", "Flight to Lisbon confirmed",
                "Weekly yoga class moved"), subjects(activity));
    }

    @Test
    public void allInboxesJoinTheDrawerWhenTheUnifiedInboxIsSwitchedOnInSettings() {
        signInFromAccountScreen(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        signInFromAccountScreen(TestSupport.GMAIL, AccountType.GMAIL);
        ActivityController<EmailListActivity> controller = Robolectric.buildActivity(EmailListActivity.class).setup();
        // the labels have come, so no late answer rebuilds the drawer
        ListView drawer = controller.get().findViewById(R.id.email_list_drawer);
        // Receipts is taken as the drawer's last label once it has fully loaded.
        waitFor(() -> drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1).toString().equals("Receipts"));
        // The menu item starts the settings screen, and its Intent is built into a real
        // SettingsMainActivity.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_settings);
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // The launcher is paused and stopped, as it would be while settings covers it.
        controller.pause().stop();
        settings.findViewById(R.id.view_unified_inbox).performClick();
        waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag("unified_inbox_settings") != null);
        ((Switch) settings.getSupportFragmentManager().findFragmentByTag("unified_inbox_settings").requireView()
                .findViewById(R.id.settings_unified_switch)).setChecked(true);

        settings.onBackPressed();
        // Restarting and resuming the launcher lets it rebuild its drawer. If the all-inboxes
        // entry is missing, pick throws an AssertionError, and that is this test's check.
        controller.restart().resume();
        pick(controller.get(), controller.get().getString(R.string.email_list_all_inboxes));
    }

    @Test
    public void rowSlidersOpenOnlyPastTheirThresholds() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        // Swipe distances are counted in paging touch slops, so they scale with the screen
        // density.
        float page = ViewConfiguration.get(activity).getScaledPagingTouchSlop();

        // slider returns the slider's left edge: zero means the slider is open, and below zero
        // means it is closed. Six slops right does not open the quick bar, four slops left does
        // not open the action bar, and six slops left does open it.
        swipe(list, "Lunch on Friday?", 6 * page);
        assertTrue(slider(list, "Lunch on Friday?", R.id.email_item_quickbar_slider) < 0);
        swipe(list, "Lunch on Friday?", -4 * page);
        assertTrue(slider(list, "Lunch on Friday?", R.id.email_item_action_slider) < 0);
        swipe(list, "Lunch on Friday?", -6 * page);
        assertEquals(0, slider(list, "Lunch on Friday?", R.id.email_item_action_slider));
        assertTrue(slider(list, "Lunch on Friday?", R.id.email_item_quickbar_slider) < 0);

        // a new swipe closes the bar left open on another row
        swipe(list, "Flight to Lisbon confirmed", 8 * page);
        // Eight slops right opens this row's quick bar and closes the action bar left open on the
        // other row.
        assertEquals(0, slider(list, "Flight to Lisbon confirmed", R.id.email_item_quickbar_slider));
        assertTrue(slider(list, "Lunch on Friday?", R.id.email_item_action_slider) < 0);
    }

    @Test
    public void swipeActionsRunAfterTheUndoWindowUnlessUndone() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        float page = ViewConfiguration.get(activity).getScaledPagingTouchSlop();

        // Eight slops right archives. The row shows the result at once, while the server keeps the
        // Inbox label until the undo window ends.
        swipe(list, "Lunch on Friday?", 8 * page);
        assertTrue(texts(rowOf(list, "Lunch on Friday?")).contains("Archived"));
        assertTrue(labels(TestSupport.GMAIL, "a0005").contains("\\Inbox"));
        // Idling two seconds lets the window's delayed action run, and that removes the label on
        // the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> !labels(TestSupport.GMAIL, "a0005").contains("\\Inbox"));
        assertFalse(subjects(activity).contains("Lunch on Friday?"));

        swipe(list, "Flight to Lisbon confirmed", 8 * page);
        // Tapping undo inside the window, then idling three seconds, leaves the thread in the
        // list.
        tap(list, rowOf(list, "Flight to Lisbon confirmed").findViewById(R.id.email_item_quickbar_undo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(subjects(activity).contains("Flight to Lisbon confirmed"));

        // the action bar's trash, from a swipe the other way
        swipe(list, "Flight to Lisbon confirmed", -6 * page);
        tap(list, rowOf(list, "Flight to Lisbon confirmed").findViewById(R.id.email_item_action_trash));
        assertTrue(texts(rowOf(list, "Flight to Lisbon confirmed")).contains("Deleted"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> labels(TestSupport.GMAIL, "a0004").contains("\\Trash"));
        assertFalse(labels(TestSupport.GMAIL, "a0004").contains("\\Inbox"));
        // Only the swiped thread changes; the other inbox thread keeps its label.
        assertTrue(labels(TestSupport.GMAIL, "a0001").contains("\\Inbox"));
    }

    @Test
    public void aSwipeThatTurnsBackRunsTheActionItShows() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        float page = ViewConfiguration.get(activity).getScaledPagingTouchSlop();
        // a left swipe deletes, a right one archives
        View row = rowOf(list, "Lunch on Friday?");
        // The new detector reuses the shown detector's listener, so results still reach the list.
        // Only the swipe preferences differ.
        EmailItemGestureDetector shown = (EmailItemGestureDetector) row.getTag(R.id.EMAIL_ITEM_GESTURE_DETECTOR);
        row.setOnTouchListener(new EmailItemGestureDetector((String) row.getTag(R.id.EMAIL_ITEM_THREAD_ID), row,
                shown.getEmailItemListener(), new EmailItemBuilder.EmailItemPreferences(Preferences.DELETE, Preferences.ARCHIVE)));

        // a little to the right, then far to the left: the quick bar opens from the right
        swipe(list, "Lunch on Friday?", page / 2, -8 * page);
        assertTrue(texts(rowOf(list, "Lunch on Friday?")).contains("Deleted"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> !labels(TestSupport.GMAIL, "a0005").contains("\\Inbox"));
        assertTrue(labels(TestSupport.GMAIL, "a0005").contains("\\Trash"));

        // with the usual settings: a little to the left, then far to the right archives
        swipe(list, "Flight to Lisbon confirmed", page / 2, 8 * page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> !labels(TestSupport.GMAIL, "a0004").contains("\\Inbox"));
        // Losing Inbox without gaining Trash is the archive result.
        assertFalse(labels(TestSupport.GMAIL, "a0004").contains("\\Trash"));
    }

    @Test
    public void multiSelectControlsFollowTheSelection() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        TextView count = activity.findViewById(R.id.email_list_multiselect_count);

        // A long press enters multi-select with that row selected.
        longPress(list, "Lunch on Friday?");
        // the bar slides in as the window draws, and then is on screen for the one row
        View window = activity.getWindow().getDecorView();
        // Each draw lets the bar's animation step, and each idle advances the looper 300 ms. Two
        // rounds put the bar fully on screen.
        for (int i = 0; i < 2; i++) {
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // getGlobalVisibleRect returns true only while part of the view is on screen.
        assertTrue(count.getGlobalVisibleRect(new Rect()));
        assertEquals("1", count.getText().toString());
        assertEquals(R.drawable.read, icon(activity, R.id.email_list_multiselect_read));
        assertEquals(R.drawable.star_empty, icon(activity, R.id.email_list_multiselect_star));
        longPress(list, "Flight to Lisbon confirmed");
        assertEquals("2", count.getText().toString());
        // The read button's icon follows the selection and changes once a second thread is added.
        assertEquals(R.drawable.unread, icon(activity, R.id.email_list_multiselect_read));
        assertEquals(R.drawable.star_empty, icon(activity, R.id.email_list_multiselect_star));
        // In multi-select a tap unselects the row. The remaining thread is the starred one, so the
        // star shows full.
        tap(list, rowOf(list, "Lunch on Friday?"));
        assertEquals("1", count.getText().toString());
        assertEquals(R.drawable.star_full, icon(activity, R.id.email_list_multiselect_star));

        // unselecting the last row leaves multi-select, so a tap opens the thread again
        tap(list, rowOf(list, "Flight to Lisbon confirmed"));
        // This tap unselects the last row and leaves multi-select, so it starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        tap(list, rowOf(list, "Flight to Lisbon confirmed"));
        assertEquals(EmailThreadActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void multiSelectLabelDialogRelabelsOnTheServer() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        longPress(list, "Lunch on Friday?");
        longPress(list, "Flight to Lisbon confirmed");
        activity.findViewById(R.id.email_list_multiselect_label).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Add label/move email dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Add label/move email dialog")).getDialog();
        ListView choices = dialog.getListView();
        // The choices are the account's labels. Inbox is checked because both selected threads
        // carry it, and Travel is unchecked because neither does.
        assertEquals(List.of("Inbox", "Work", "Travel", "Receipts"), texts(choices));
        assertTrue(choices.isItemChecked(0));
        assertFalse(choices.isItemChecked(2));

        // The item click goes with a null view, with position and id both set to the index. It
        // unchecks Inbox and checks Travel.
        choices.performItemClick(null, 0, 0);
        choices.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> labels(TestSupport.GMAIL, "a0005").contains("Travel")
                && !labels(TestSupport.GMAIL, "a0004").contains("\\Inbox"));
        assertEquals(List.of("Travel"), labels(TestSupport.GMAIL, "a0005"));
        // The starred thread keeps Starred, gains Travel and loses Inbox.
        assertEquals(List.of("\\Starred", "Travel"), labels(TestSupport.GMAIL, "a0004"));
        assertFalse(subjects(activity).contains("Lunch on Friday?"));
    }

    @Test
    public void multiSelectMarksReadArchivesAndTrashes() {
        EmailListActivity activity = open();
        ListView list = list(activity);
        longPress(list, "Lunch on Friday?");
        longPress(list, "Re: Team offsite agenda");
        activity.findViewById(R.id.email_list_multiselect_read).performClick();
        // One click marks both selected threads as read.
        waitFor(() -> seen(TestSupport.GMAIL, "a0005") && seen(TestSupport.GMAIL, "a0008"));

        // Pressing read again with only this thread selected turns it back to unread.
        longPress(list, "Lunch on Friday?");
        activity.findViewById(R.id.email_list_multiselect_read).performClick();
        waitFor(() -> !seen(TestSupport.GMAIL, "a0005"));

        longPress(list, "Lunch on Friday?");
        activity.findViewById(R.id.email_list_multiselect_archive).performClick();
        waitFor(() -> !labels(TestSupport.GMAIL, "a0005").contains("\\Inbox"));

        longPress(list, "Flight to Lisbon confirmed");
        activity.findViewById(R.id.email_list_multiselect_trash).performClick();
        waitFor(() -> labels(TestSupport.GMAIL, "a0004").contains("\\Trash"));
        assertFalse(subjects(activity).contains("Lunch on Friday?"));
        assertFalse(subjects(activity).contains("Flight to Lisbon confirmed"));
    }

    @Test
    public void multiSelectInSpamMovesBackToTheInbox() {
        EmailListActivity activity = open();
        pick(activity, "Spam");
        waitFor(() -> subjects(activity).contains("WIN A FREE CRUISE"));
        longPress(list(activity), "WIN A FREE CRUISE");
        // In spam the archive and trash buttons are hidden and permanent delete is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.email_list_multiselect_archive).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email_list_multiselect_trash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_list_multiselect_permanently_delete).getVisibility());

        activity.findViewById(R.id.email_list_multiselect_move_to_inbox).performClick();
        waitFor(() -> labels(TestSupport.GMAIL, "a0009").contains("\\Inbox"));
        assertEquals(List.of("\\Inbox"), labels(TestSupport.GMAIL, "a0009"));
        // The thread left spam, so the spam list is now empty.
        assertEquals(List.of(), subjects(activity));
    }

    // ---- helpers ----

    /** Signs the account in as the sign-in screens leave it, so it joins the account list. */
    private void signInFromAccountScreen(String address, AccountType type) {
        TestSupport.signIn(service, address, type);
        Preferences.saveSignedInAddressforAuthenticationScreen(address);
    }

    /**
     * Starts the launcher on Ava's inbox and waits until its first page is shown with the
     * messages' content, so no answer redraws the rows under a gesture.
     */
    private EmailListActivity open() {
        signInFromAccountScreen(TestSupport.GMAIL, AccountType.GMAIL);
        EmailListActivity activity = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        // Besides the row count, the refresh hint must be gone and every thread must have its
        // content, so no late answer rebuilds rows during a gesture.
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() >= 4
                && activity.findViewById(R.id.email_list_refresh_text).getVisibility() == View.GONE
                && isComplete(list(activity)));
        return activity;
    }

    private static boolean isComplete(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Any message still waiting for its content makes the list count as incomplete.
            if (!((EmailThread) list.getAdapter().getItem(i)).getEmailsWithoutContent().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private boolean seen(String address, String messageId) {
        // The flag is read while holding the store's monitor.
        synchronized (service.store()) {
            return service.store().message(service.store().account(address), messageId).seen;
        }
    }

    /** The shown row of the subject. */
    static View rowOf(ListView list, String subject) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(subject)) {
                return list.getChildAt(i);
            }
        }
        // Only laid-out children are searched, so a subject scrolled off screen fails here.
        throw new AssertionError("no row " + subject);
    }

    /** The left edge of a slider (action bar or quick bar) of the subject's row. */
    private static int slider(ListView list, String subject, int id) {
        // Idling 100 ms lets the slider settle before its left edge is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rowOf(list, subject).findViewById(id).getLeft();
    }

    private static int icon(EmailListActivity activity, int id) {
        ImageButton button = activity.findViewById(id);
        // The button's drawable is identified by the resource id it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The view's centre in the list's coordinates. */
    private static float[] centre(ListView list, View view) {
        // The view's offsets are summed up the parent chain until the list is reached, so the view
        // must sit inside the list. For example, a 40×40 button at (20, 10) in a row whose top is
        // 300 gives (40, 330).
        float[] point = {view.getWidth() / 2f, view.getHeight() / 2f};
        for (View v = view; v != list; v = (View) v.getParent()) {
            point[0] += v.getLeft();
            point[1] += v.getTop();
        }
        return point;
    }

    /** A finger put down on the view and lifted a moment later. */
    static void tap(ListView list, View view) {
        float[] point = centre(list, view);
        touch(list, MotionEvent.ACTION_DOWN, point[0], point[1]);
        long down = System.currentTimeMillis();
        // The finger stays down at least 10 ms of wall-clock time before lifting.
        waitFor(() -> System.currentTimeMillis() - down >= 10);
        touch(list, MotionEvent.ACTION_UP, point[0], point[1]);
    }

    /** A finger held on the subject's row for the long-press time. */
    private static void longPress(ListView list, String subject) {
        float[] point = centre(list, rowOf(list, subject));
        // The press sits 60 px from the row's left edge, at the row's height.
        point[0] = 60;
        touch(list, MotionEvent.ACTION_DOWN, point[0], point[1]);
        long down = System.currentTimeMillis();
        int timeout = ViewConfiguration.getLongPressTimeout();
        // The looper is advanced by the long-press timeout so the delayed long-press check runs.
        // Wall-clock time must also pass the same timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
        waitFor(() -> System.currentTimeMillis() - down >= timeout);
        touch(list, MotionEvent.ACTION_UP, point[0], point[1]);
    }

    private static ListView list(EmailListActivity activity) {
        return activity.findViewById(R.id.email_list);
    }

    /** The subjects of the list's threads, in list order. */
    private static List<String> subjects(EmailListActivity activity) {
        ListView list = list(activity);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each thread is named by the subject of its last email.
            subjects.add(((EmailThread) list.getAdapter().getItem(i)).getEmails().last().getSubject());
        }
        return subjects;
    }

    /** Taps the drawer entry with the title. */
    private static void pick(EmailListActivity activity, String title) {
        ListView drawer = activity.findViewById(R.id.email_list_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i).toString().equals(title)) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Mail from Ben arrives in Ava's inbox. */
    private void mail(String subject) {
        MailStore.Draft draft = new MailStore.Draft();
        draft.to = TestSupport.GMAIL;
        draft.subject = subject;
        draft.html = "About " + subject;
        // The mail is sent from the Outlook account's store entry to the Gmail address.
        service.store().send(service.store().account(TestSupport.OUTLOOK), draft, null, false, null, null, null, null);
    }

    private List<String> labels(String address, String messageId) {
        synchronized (service.store()) {
            // The labels are copied while holding the lock, so the caller gets a snapshot rather
            // than the store's live collection.
            return new ArrayList<>(service.store().message(service.store().account(address), messageId).labels);
        }
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets its own down time, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
        // Idling after every event runs whatever the views posted before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the list down from its top row by the distance and lets go. */
    private static void pull(ListView list, float distance) {
        float x = list.getWidth() / 2f;
        // The drag starts 10 px below the list's top edge.
        float y = 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // There are ten equal steps. For a distance of 300 px the finger moves to y 40, 70, and so
        // on up to 310.
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + distance * step / 10);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + distance);
    }

    /** Drags the row of the subject sideways by dx (right when positive) and lets go. */
    static void swipe(ListView list, String subject, float dx) {
        swipe(list, subject, 0, dx);
    }

    /** The same swipe, with the finger first moving back by the given distance, against dx. */
    static void swipe(ListView list, String subject, float back, float dx) {
        View row = rowOf(list, subject);
        float y = row.getTop() + row.getHeight() / 2f;
        // Right swipes start near the left edge and left swipes 60 px in from the right. On a 1080
        // px list with no back-move, a left swipe starts at 1020.
        float x = dx > 0 ? 10 + back : list.getWidth() - 60 - back;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        if (back > 0) {
            // The turn-back moves against dx by back.
            touch(list, MotionEvent.ACTION_MOVE, x - Math.signum(dx) * back, y);
        }
        for (int step = 1; step <= 10; step++) {
            // The steps are measured from the start point, not from the turn, so after a turn the
            // finger travels back plus dx.
            touch(list, MotionEvent.ACTION_MOVE, x + dx * step / 10, y);
        }
        // The lift comes at the final step's point, so the up event adds no movement.
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
    }
}
