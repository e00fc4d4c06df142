/*
 * Drives the thread screen under Robolectric against a mail service that is started for each test,
 * with the app's database cleared and one account signed in. Each test reaches a thread through
 * openFromList, which opens the inbox, waits until every row's content has loaded, taps a row and
 * builds the thread activity from the intent that tap produced. Screen checks go through page and
 * bodies, which idle the main looper and walk the pager's current page. Server-side results are
 * read from the service's store while holding a lock on it. Menu clicks come after menuEnabled,
 * because the thread's actions stay inert for a moment after it loads.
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
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;

import com.zalroria.boomerang.storage.EmailThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import mailservice.MailService;
import mailservice.MailStore;

/**
 * Reading a thread of the Gmail account: a tap on a row of the inbox opens the thread screen, whose
 * menu and message views act on the thread through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailThreadActivityTest {
    /**
     * Created in setUp and stopped in tearDown; its store() holds the mailboxes whose labels,
     * attachments and reports the tests check.
     */
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // the app's database stays open from test to test here
        EmailDatabase.resetDatabase();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start a service with fresh mail.
        service.stop();
    }

    @Test
    public void tappingARowShowsTheThreadsMessages() {
        EmailThreadActivity thread = openFromList("Re: Quarterly report draft").get();
        // Folded messages put no shown body in the page, so exactly one body means only the newest
        // message is open and rendered.
        waitFor(() -> bodies(thread).size() == 1);
        List<String> shown = texts(page(thread));
        // The row was tapped as "Re: Quarterly report draft", but the page's first text is the
        // bare subject "Quarterly report draft".
        assertEquals("Quarterly report draft", shown.get(0));
        assertTrue(shown.toString(), shown.containsAll(List.of("Morgan Ellery", "Ava Reed")));
        // the read messages stay folded; the newest one is rendered
        assertTrue(bodies(thread).get(0).contains("Fixed the typo. Final version goes out Friday."));
    }

    @Test
    public void expandingAMessageShowsItsAttachmentWhichDownloads() throws Exception {
        EmailThreadActivity thread = openFromList("Re: Quarterly report draft").get();
        waitFor(() -> bodies(thread).size() == 1);
        // The attachment belongs to a message that is still folded, so its name is not on screen
        // yet.
        assertFalse(texts(page(thread)).contains("q2-summary.txt"));

        View header = find(page(thread), "Morgan Ellery");
        // The sender's name sits inside the header; climbing parents up to full_email_header
        // reaches the view that takes the click to expand. If no ancestor has that id, the loop
        // runs up to a null parent and fails.
        while (header.getId() != R.id.full_email_header) {
            header = (View) header.getParent();
        }
        header.performClick();
        // Expanding adds a second shown body, and the expanded older message comes first in page
        // order, hence get(0).
        waitFor(() -> bodies(thread).size() == 2);
        assertTrue(bodies(thread).toString(), bodies(thread).get(0).contains("attached is the draft of the Q2 summary"));

        View attachment = find(page(thread), "q2-summary.txt");
        // Climbs from the file name to the first ancestor that holds a download button.
        while (attachment.findViewById(R.id.attachment_download) == null) {
            attachment = (View) attachment.getParent();
        }
        attachment.findViewById(R.id.attachment_download).performClick();
        // The download is expected under the attachment's own name in the app's external Downloads
        // folder.
        File file = new File(thread.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "q2-summary.txt");
        // The download ends by starting an ACTION_VIEW activity, so waiting for that start also
        // means the file is complete.
        waitFor(() -> shadowOf(thread).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(thread).getNextStartedActivity().getAction());
        synchronized (service.store()) {
            MailStore.Account ava = service.store().account(TestSupport.GMAIL);
            // Compares the file's bytes, as a string, with the attachment data the store holds for
            // message a0001.
            assertEquals(new String(service.store().message(ava, "a0001").attachments.get(0).data), new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void menuLabelsRepliesToAndReportsTheThread() {
        EmailThreadActivity thread = openFromList("Re: Quarterly report draft").get();
        waitFor(() -> bodies(thread).size() == 1);
        menuEnabled();

        shadowOf(thread).clickMenuItem(R.id.menu_label);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog labels = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the list item at the index of "Travel" ticks that label; nothing reaches the
        // service until the positive button is pressed.
        labels.getListView().performItemClick(null, texts(labels.getListView()).indexOf("Travel"), 0);
        labels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Message a0003 is the one the reply below also targets, so labelling the thread shows up
        // on it.
        waitFor(() -> labelsOf("a0003").contains("Travel"));

        shadowOf(thread).clickMenuItem(R.id.menu_reply);
        waitFor(() -> shadowOf(thread).peekNextStartedActivity() != null);
        Intent reply = shadowOf(thread).getNextStartedActivity();
        assertEquals(ComposeEmailActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("reply", reply.getStringExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType"));
        assertEquals("a0003", reply.getBundleExtra("com.zalroria.boomerang.ComposeEmailActivity.InReplyToId").getString("gmailId"));

        shadowOf(thread).clickMenuItem(R.id.menu_garbled_email);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            synchronized (service.store()) {
                List<?> reports = service.store().account(TestSupport.GMAIL).garbledReports;
                return reports.size() == 1 && "thr101".equals(service.store().account(TestSupport.GMAIL).garbledReports.get(0).get("thread-id"));
            }
        });
    }

    @Test
    public void archivingTheLastThreadOfTheListClosesTheScreen() {
        // The controller is kept so the lifecycle can be run down after the screen finishes.
        ActivityController<EmailThreadActivity> controller = openFromList("Flight to Lisbon confirmed");
        EmailThreadActivity thread = controller.get();
        // page on to the next thread, the oldest of the inbox
        ((ViewPager) thread.findViewById(R.id.thread_email_pager)).setCurrentItem(4);
        assertEquals("thr109", thread.getDisplayedThreadId());
        waitFor(() -> texts(page(thread)).contains("Weekly yoga class moved"));
        menuEnabled();

        shadowOf(thread).clickMenuItem(R.id.menu_archive);
        // With no thread left after the archived one, archiving finishes the activity at once
        // instead of paging on.
        assertTrue(thread.isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> !labelsOf("a0012").contains("\\Inbox"));
        // A message of another thread keeps \Inbox, so the archive touched only the shown thread.
        assertTrue(labelsOf("a0004").contains("\\Inbox"));
    }

    @Test
    public void anUndoneArchiveNeverReachesTheServiceWhileOneLeftAloneDoes() {
        EmailThreadActivity thread = openFromList("Lunch on Friday?").get();
        waitFor(() -> bodies(thread).size() > 0);
        menuEnabled();

        shadowOf(thread).clickMenuItem(R.id.menu_archive);
        assertEquals("thr101", thread.getDisplayedThreadId());
        // undoButton fails the test if no Undo button is on screen, so reaching this click also
        // proves the archive showed its bar.
        undoButton(thread).performClick();
        assertEquals("thr103", thread.getDisplayedThreadId());

        // the next thread's archive goes through once its undo bar times out
        ((ViewPager) thread.findViewById(R.id.thread_email_pager)).setCurrentItem(1);
        menuEnabled();
        shadowOf(thread).clickMenuItem(R.id.menu_archive);
        // Six seconds of main-looper time outlast the undo bar, which lets the pending archive go
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> !labelsOf("a0003").contains("\\Inbox"));
        assertTrue(labelsOf("a0005").contains("\\Inbox"));
    }

    @Test
    public void longPressOnTheRecipientsOfAMessageWithoutToDoesNothing() {
        MailStore.Draft draft = new MailStore.Draft();
        draft.bcc = TestSupport.GMAIL;
        draft.subject = "Quiet heads-up";
        draft.html = "Only you get this one.";
        EmailThreadActivity thread = openReceived(draft);

        // performLongClick returns false when nothing handled the press, so a message with only a
        // bcc recipient offers no long-press action.
        assertFalse(page(thread).findViewById(R.id.full_email_recipient_bottom_container).performLongClick());
    }

    @Test
    public void aMessagesOwnScriptsAreLeftOutOfItsBody() {
        MailStore.Draft draft = new MailStore.Draft();
        draft.to = TestSupport.GMAIL;
        draft.subject = "Garden party photos";
        draft.html = "<p>See you <b>Saturday</b>!</p><img src=\"cid:none\" onerror=\"alert(1)\"><script>alert(2)</script>";
        EmailThreadActivity thread = openReceived(draft);

        String body = bodies(thread).get(0);
        // The image keeps its src while its onerror attribute is gone, so attributes are stripped
        // while the tag stays.
        assertTrue(body, body.contains("<p>See you <b>Saturday</b>!</p><img src=\"cid:none\">"));
        assertFalse(body, body.contains("onerror") || body.contains("alert("));
    }

    /** Ben's message to this account, opened from the list once its one body has loaded. */
    private EmailThreadActivity openReceived(MailStore.Draft draft) {
        // Sent from the OUTLOOK account, so the message lands in the signed-in account through the
        // draft's to or bcc field.
        service.store().send(service.store().account(TestSupport.OUTLOOK), draft, null, false, null, null, null, null);
        EmailThreadActivity thread = openFromList(draft.subject).get();
        waitFor(() -> bodies(thread).size() == 1);
        return thread;
    }

    /** Opens the inbox, taps the row with the subject and starts the thread screen it asks for. */
    private ActivityController<EmailThreadActivity> openFromList(String subject) {
        MailSteps steps = new MailSteps(service);
        ListView rows = steps.openList().findViewById(R.id.email_list);
        // every row's content is in first, so no answer redraws the row under the tap
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 5 && IntStream
                .range(0, rows.getAdapter().getCount())
                .allMatch(i -> ((EmailThread) rows.getAdapter().getItem(i)).getEmailsWithoutContent().isEmpty()));
        // tapRow returns the intent the list asked to start; Robolectric does not start it by
        // itself.
        Intent intent = steps.tapRow(subject);
        assertEquals(EmailThreadActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the pager and its first page exist on return.
        return Robolectric.buildActivity(EmailThreadActivity.class, intent).setup();
    }

    /** The thread's actions wait a moment after it loads. */
    private static void menuEnabled() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The page of the thread on screen. */
    private static View page(EmailThreadActivity activity) {
        ViewPager pager = activity.findViewById(R.id.thread_email_pager);
        // Asks the adapter for the fragment at the current position and returns its root view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The message bodies handed to the shown page's web views so far (rendering waits 300 ms). */
    private static List<String> bodies(EmailThreadActivity activity) {
        // Idling 300 ms first lets any render that is already posted hand its data to the web
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> out = new ArrayList<>();
        collectBodies(page(activity), out);
        return out;
    }

    private static void collectBodies(View view, List<String> out) {
        if (view instanceof WebView) {
            // Hidden web views belong to folded messages, so skipping them makes the count equal
            // the number of open messages.
            if (view.isShown() && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                out.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectBodies(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first match; it throws if no view shows the text.
        return found.get(0);
    }

    private static Button undoButton(EmailThreadActivity activity) {
        // Searches the touchable views under the content root, since the undo bar is not part of
        // the pager page.
        for (View v : activity.findViewById(android.R.id.content).getTouchables()) {
            if (v instanceof Button && "Undo".contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no undo bar");
    }

    private java.util.Set<String> labelsOf(String id) {
        synchronized (service.store()) {
            // Copies the labels into a new set under the store lock, so later checks do not read a
            // list that the service may still change.
            return new java.util.HashSet<>(service.store().message(service.store().account(TestSupport.GMAIL), id).labels);
        }
    }
}
