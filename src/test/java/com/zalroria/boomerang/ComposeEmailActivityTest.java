/*
 * Robolectric tests that drive ComposeEmailActivity end to end against a MailService started for
 * each test, with the Gmail account signed in and the local email database reset. Each test opens
 * a compose screen or a thread through MailSteps and fills the fields with the typing helpers. It
 * then sends or saves and polls the service's MailStore until the message shows up under a label
 * such as \\Sent, \\Draft or \\Inbox. The fields service, ava and steps are rebuilt in setUp and
 * shared by every step of one test. The service is stopped in tearDown, so no test sees another's
 * messages. The private helpers at the end pick contact suggestions and answer the attach-file
 * chooser with real files from a temporary folder.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.EmailListActivityTest.rowOf;
import static com.zalroria.boomerang.EmailListActivityTest.swipe;
import static com.zalroria.boomerang.EmailListActivityTest.tap;
import static com.zalroria.boomerang.MailSteps.clickDialogButton;
import static com.zalroria.boomerang.MailSteps.clickThreadMenu;
import static com.zalroria.boomerang.MailSteps.lastDialogMessage;
import static com.zalroria.boomerang.MailSteps.type;
import static com.zalroria.boomerang.MailSteps.typeBody;
import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.EmailContactAutoCompleteTextView;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.richeditor.RichEditor;
import mailservice.MailService;
import mailservice.MailStore;

@RunWith(RobolectricTestRunner.class)
public class ComposeEmailActivityTest {
    /**
     * Gives each test a fresh directory for the attachment files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The running mail service for this test; its store is where sent, saved and received messages
     * are checked.
     */
    private MailService service;
    /**
     * The signed-in Gmail account's record in the store; its labels are polled to find what the
     * compose screen sent or saved.
     */
    private MailStore.Account ava;
    private MailSteps steps;

    @Before
    public void setUp() throws Exception {
        // The account must be signed in before store().account can return it, so these steps run
        // in this order.
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        ava = service.store().account(TestSupport.GMAIL);
        steps = new MailSteps(service);
        EmailDatabase.resetDatabase();
        // Grants contact access up front so the activity's contact lookups are allowed under
        // Robolectric without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Stopping the service here lets the next setUp start a fresh one with only its seeded
        // messages.
        service.stop();
    }

    @Test
    public void composedMessageWithAnAttachmentIsDeliveredToTheRecipient() throws Exception {
        ComposeEmailActivity compose = steps.openCompose();
        pickSuggestion(compose.findViewById(R.id.compose_to), "ben", "ben@outlook.example");
        type(compose, R.id.compose_subject, "Budget numbers");
        typeBody(compose, "<div>The figures are attached.</div>");
        attach(compose, "figures.csv", "q1,q2\n10,12\n");
        attach(compose, "old-figures.csv", "q1\n9\n");
        LinearLayout attachments = compose.findViewById(R.id.compose_attachments);
        // texts returns a list of whole strings, so contains matches only the row reading exactly
        // old-figures.csv and leaves figures.csv in place.
        for (int i = 0; i < attachments.getChildCount(); i++) {
            if (texts(attachments.getChildAt(i)).contains("old-figures.csv")) {
                attachments.getChildAt(i).findViewById(R.id.uploaded_attachment_remove).performClick();
            }
        }
        assertFalse(texts(attachments).contains("old-figures.csv"));

        compose.findViewById(R.id.compose_send).performClick();
        // Polls the sender's \\Sent label until a message with this subject appears, and returns
        // it.
        MailStore.Message sent = steps.waitForMessage(ava, "\\Sent", "Budget numbers");
        assertTrue(sent.to, sent.to.contains("ben@outlook.example"));
        assertTrue(sent.html, sent.html.contains("The figures are attached."));
        // No mobile signature is saved in this test, so the default signature string is expected
        // in the sent HTML.
        assertTrue("signature", sent.html.contains(compose.getString(R.string.settings_default_signature)));
        assertEquals(1, sent.attachments.size());
        assertEquals("figures.csv", sent.attachments.get(0).filename);
        // The attachment bytes must arrive unchanged; decoded as UTF-8 they equal the text written
        // to the file.
        assertEquals("q1,q2\n10,12\n", new String(sent.attachments.get(0).data, StandardCharsets.UTF_8));
        // Delivery is checked on the recipient's side as well, in the Outlook account's inbox.
        MailStore.Message received = steps.waitForMessage(service.store().account(TestSupport.OUTLOOK), "\\Inbox", "Budget numbers");
        assertEquals(1, received.attachments.size());
        // A successful send closes the compose screen.
        assertTrue(compose.isFinishing());
    }

    @Test
    public void formStaysOnScreenForTypingAfterARecipientBecomesAPill() {
        ComposeEmailActivity compose = steps.openCompose();
        TextView to = compose.findViewById(R.id.compose_to);
        to.requestFocus();
        type(compose, R.id.compose_to, "priya@company.example");
        // Enter turns the typed address into a pill; the main looper is then idled so posted
        // layout and list updates run.
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // The pill shows the contact's name rather than the address that was typed.
        assertEquals(List.of("Priya Shah"), texts(compose.findViewById(R.id.toPillboxList)));
        // getGlobalVisibleRect returns false when no part of the view is on screen, so this checks
        // the subject field was not pushed out of view by the new pill.
        assertTrue("subject on screen", compose.findViewById(R.id.compose_subject).getGlobalVisibleRect(new Rect()));

        type(compose, R.id.compose_subject, "After the pill");
        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = steps.waitForMessage(ava, "\\Sent", "After the pill");
        assertTrue(sent.to, sent.to.contains("priya@company.example"));
    }

    @Test
    public void recipientWhoseAddressLiesInsideAnotherIsStillAdded() {
        ComposeEmailActivity compose = steps.openCompose();
        type(compose, R.id.compose_to, "priya@company.example,");
        type(compose, R.id.compose_to, "ya@company.example,");
        assertEquals(List.of("Priya Shah", "ya@company.example"), texts(compose.findViewById(R.id.toPillboxList)));
    }

    @Test
    public void sendIsRefusedWithTheCodesOwnMessages() throws Exception {
        // An empty signature keeps the body truly empty, so the first send hits the blank-message
        // check.
        Preferences.saveMobileSignature(TestSupport.GMAIL, "");
        ComposeEmailActivity compose = steps.openCompose();
        View send = compose.findViewById(R.id.compose_send);

        // Each check is triggered in turn and the previous problem is fixed before the next send,
        // so every dialog shows exactly one error.
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_blank), lastDialogMessage());

        type(compose, R.id.compose_subject, "Hello");
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_no_recipients), lastDialogMessage());

        type(compose, R.id.compose_to, "ben@outlook.example,");
        type(compose, R.id.compose_cc, "bob@");
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_invalid_recipients, "bob@"), lastDialogMessage());
        // Clearing cc removes the invalid address, so the next refusal can only be about the
        // recipient count.
        type(compose, R.id.compose_cc, "");

        StringBuilder many = new StringBuilder();
        // One hundred bcc addresses plus the one in To make 101 recipients.
        for (int i = 0; i < 100; i++) {
            many.append("guest").append(i).append("@party.example,");
        }
        type(compose, R.id.compose_bcc, many.toString());
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_too_many_recipients), lastDialogMessage());

        File big = folder.newFile("video.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 10 * 1024 * 1024 + 1 is 10,485,761 bytes, one byte over 10 MiB; setLength extends
            // the file without any content being written.
            file.setLength(10 * 1024 * 1024 + 1);
        }
        pickFile(compose, big);
        assertEquals(compose.getString(R.string.compose_upload_too_big, "video.mp4"), lastDialogMessage());

        // After all the refusals the screen is still open, nothing was uploaded and the account
        // holds only its seeded messages.
        assertFalse(compose.isFinishing());
        assertTrue(ava.uploads.isEmpty());
        assertTrue(steps.onlySeeded(ava));
    }

    @Test
    public void savedDraftReopensFromTheDraftsListAndGoesWhenSent() throws Exception {
        ComposeEmailActivity compose = steps.openCompose();
        type(compose, R.id.compose_to, "morgan@company.example,");
        type(compose, R.id.compose_subject, "Notes for Friday");
        typeBody(compose, "<div>Bring the slides.</div>");
        // Back on a filled form asks whether to save; the positive button saves it as a draft.
        compose.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        MailStore.Message saved = steps.waitForMessage(ava, "\\Draft", "Notes for Friday");
        assertTrue(saved.to, saved.to.contains("morgan@company.example"));
        assertTrue(compose.isFinishing());

        steps.showLabel("Drafts");
        // The draft is reopened by tapping its row in the Drafts list, and the started activity is
        // built as a new compose screen.
        ComposeEmailActivity reopened = TestSupport.compose(steps.tapRow("Notes for Friday"));
        assertEquals("Notes for Friday", ((TextView) reopened.findViewById(R.id.compose_subject)).getText().toString());
        assertEquals(List.of("Morgan Ellery"), texts(reopened.findViewById(R.id.toPillboxList)));
        assertTrue(((RichEditor) reopened.findViewById(R.id.compose_body2)).getHtml().contains("Bring the slides."));

        reopened.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = steps.waitForMessage(ava, "\\Sent", "Notes for Friday");
        assertTrue(sent.html, sent.html.contains("Bring the slides."));
        // Sending a reopened draft must also remove it from \\Draft; this is polled because the
        // removal is not seen at once.
        waitFor(() -> service.store().byLabel(ava, "\\Draft").stream().noneMatch(m -> "Notes for Friday".equals(m.subject)));
    }

    @Test
    public void savedDraftIsDiscardedFromTheDraftsList() {
        ComposeEmailActivity compose = steps.openCompose();
        type(compose, R.id.compose_subject, "Packing list");
        compose.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        steps.waitForMessage(ava, "\\Draft", "Packing list");

        // the rows as the list's window lays them out, not as steps.row lays them out by hand: the
        // window lays them out again at its own size on the first touch, and that rebinds every row
        steps.showLabel("Drafts");
        waitFor(() -> texts(steps.list.findViewById(R.id.email_list)).contains("Packing list"));
        ListView rows = steps.list.findViewById(R.id.email_list);
        // The swipe distance is six paging slops in the negative direction, well past the slop
        // that separates a swipe from a tap.
        float page = ViewConfiguration.get(compose).getScaledPagingTouchSlop();
        String discarded = compose.getString(R.string.email_list_draft_discarded_confirmation);
        // swiped and tapped again while the rows' contents still arrive and rebind them mid-gesture
        waitFor(() -> {
            swipe(rows, "Packing list", -6 * page);
            tap(rows, rowOf(rows, "Packing list").findViewById(R.id.email_item_action_disard_draft));
            return texts(rowOf(rows, "Packing list")).contains(discarded);
        });
        // The draft is still stored while the discarded confirmation is shown, so the discard is
        // not immediate.
        assertTrue(service.store().byLabel(ava, "\\Draft").stream().anyMatch(m -> "Packing list".equals(m.subject)));
        // Advancing the main looper's clock by 2000 ms lets the pending discard run, after which
        // the draft leaves \\Draft.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> service.store().byLabel(ava, "\\Draft").stream().noneMatch(m -> "Packing list".equals(m.subject)));
    }

    @Test
    public void forwardGoesToNewRecipientsWithTheMessageQuoted() {
        EmailThreadActivity thread = steps.openThread("Re: Quarterly report draft");
        clickThreadMenu(thread, R.id.menu_forward);
        // The thread screen's forward action starts the compose screen; its intent is taken from
        // the shadow and the activity is built from it.
        ComposeEmailActivity compose = TestSupport.compose(shadowOf(thread).getNextStartedActivity());
        assertEquals("Fwd: Quarterly report draft", ((TextView) compose.findViewById(R.id.compose_subject)).getText().toString());
        // A forward starts with no recipients.
        assertTrue(texts(compose.findViewById(R.id.toPillboxList)).isEmpty());
        type(compose, R.id.compose_to, "ben@outlook.example,");

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message original = service.store().message(ava, "a0003");
        MailStore.Message received = steps.waitForMessage(service.store().account(TestSupport.OUTLOOK), "\\Inbox", "Fwd: Quarterly report draft");
        // The first 20 characters of seeded message a0003's plain text must appear in the
        // forwarded HTML, showing the original was quoted.
        assertTrue(received.html, received.html.contains(original.text.substring(0, 20)));
    }

    @Test
    public void replyAllQuotesTheMessageAndAnswersInItsThread() throws Exception {
        EmailThreadActivity thread = steps.openThread("Re: Quarterly report draft");
        clickThreadMenu(thread, R.id.menu_replyall);
        ComposeEmailActivity compose = TestSupport.compose(shadowOf(thread).getNextStartedActivity());
        assertEquals("Re: Quarterly report draft", ((TextView) compose.findViewById(R.id.compose_subject)).getText().toString());
        // Reply-all fills To from the original, here with one pill, Morgan Ellery.
        assertEquals(List.of("Morgan Ellery"), texts(compose.findViewById(R.id.toPillboxList)));
        typeBody(compose, "<div>Looks good to me.</div>");

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message original = service.store().message(ava, "a0003");
        MailStore.Message reply = steps.waitForMessage(ava, "\\Sent", "Re: Quarterly report draft");
        // The reply must stay in the original's thread and carry In-Reply-To and References
        // headers that point at its Message-ID.
        assertEquals("thr101", reply.threadId);
        assertEquals(original.messageId, reply.inReplyTo);
        assertTrue(reply.references.contains(original.messageId));
        assertTrue(reply.html, reply.html.contains("Looks good to me."));
        assertTrue(reply.html, reply.html.contains("<blockquote>"));
        assertTrue(reply.html, reply.html.contains(original.text.substring(0, 20)));
        // Reply-all added no cc recipients in this case.
        assertNull(reply.cc);
    }

    @Test
    public void readReceiptReportsTheRecipientsOpen() throws Exception {
        ComposeEmailActivity compose = steps.openCompose();
        type(compose, R.id.compose_to, "priya@company.example,");
        type(compose, R.id.compose_subject, "Did you see this?");
        compose.findViewById(R.id.compose_attach).performClick();
        // Picks the read-receipt item from the attach popup menu, which makes the receipt
        // indicator visible.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_attach_readreceipt, 0);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_readreceipt).getVisibility());

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = steps.waitForMessage(ava, "\\Sent", "Did you see this?");
        // Captures the src of the first img tag written with single quotes, which is expected to
        // be the tracking pixel.
        Matcher pixel = Pattern.compile("<img src='([^']+)'").matcher(sent.html);
        assertTrue(sent.html, pixel.find());
        // The pixel URL must point at the test service and end with guid= followed by the
        // message's tracking code.
        assertTrue(pixel.group(1), pixel.group(1).startsWith(service.baseUrl()));
        assertTrue(pixel.group(1), pixel.group(1).endsWith("guid=" + sent.trackingCode));
        // Fetching the pixel stands for the recipient opening the message, and the service counts
        // exactly one open.
        try (InputStream in = new URL(pixel.group(1)).openStream()) {
            in.readAllBytes();
        }
        assertEquals(1, sent.opens);
    }

    @Test
    public void addedSendAsAddressSendsTheMessage() {
        ComposeEmailActivity compose = steps.openCompose();
        type(compose, R.id.compose_to, "priya@company.example,");
        type(compose, R.id.compose_subject, "From the team address");
        // The toggle reveals the From, Cc and Bcc rows, so the From spinner becomes reachable.
        compose.findViewById(R.id.compose_toggle_from_cc_bcc).performClick();
        Spinner from = compose.findViewById(R.id.compose_from);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_from_container).getVisibility());
        // Choosing the last spinner entry opens the dialog for adding a send-as address, so the
        // test waits for that dialog to appear.
        from.setSelection(from.getCount() - 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.sendas_add_name)).setText("Ava at Work");
        ((TextView) dialog.findViewById(R.id.sendas_add_address)).setText("team@work.example");
        // Confirming the dialog adds the address and makes it the sender of this message.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = steps.waitForMessage(ava, "\\Sent", "From the team address");
        assertTrue(sent.from, sent.from.contains("team@work.example"));
        // The new address is also saved in preferences as a send-as option for the account.
        assertTrue(Preferences.getSendAsOptions(TestSupport.GMAIL).stream().anyMatch(a -> a.getAddress().equals("team@work.example")));
    }

    @Test
    public void calendarInsertReturnsToCompose() {
        ComposeEmailActivity compose = steps.openCompose();
        // Opens the Boomerang options and then the free/busy sharing panel, idling the looper
        // after each so the views are shown.
        compose.findViewById(R.id.imgBtnBoomerang).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        compose.findViewById(R.id.layoutShareFreeBusy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView calendars = compose.findViewById(R.id.tvCalendarValue);
        // a tap before the calendars have loaded is ignored
        waitFor(() -> calendars.getText().length() > 0);

        // Adds the free times to the message, after which the body HTML gains the availability
        // text.
        compose.findViewById(R.id.layoutAddToEmail).performClick();
        RichEditor body = compose.findViewById(R.id.compose_body2);
        waitFor(() -> body.getHtml().contains("Here is when I am free"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the times are inserted the calendar options view is gone and its fragment has been
        // popped from the back stack.
        assertNull(compose.findViewById(R.id.calendarOptions));
        assertEquals(0, compose.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Types a prefix, waits for the contact suggestions and picks the one with the address. */
    private static void pickSuggestion(EmailContactAutoCompleteTextView field, String prefix, String address) {
        // Focus comes first so the field shows suggestions for the text set next.
        field.requestFocus();
        field.setText(prefix);
        // Suggestions load in the background; this waits until the adapter exists and holds at
        // least one item.
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        ListAdapter adapter = field.getAdapter();
        int position = -1;
        // Scans every suggestion; if an address occurs twice, the last matching position is kept.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((EmailContact) adapter.getItem(i)).getAddress().equals(address)) {
                position = i;
            }
        }
        assertTrue("no suggestion " + address, position >= 0);
        // a tap on the drop-down row; Robolectric filters at once, so the popup's own completion
        // would refilter before the tap is read, and the row goes straight to the field's listener
        ListView dropDown = new ListView(field.getContext());
        dropDown.setAdapter(adapter);
        // The position is passed both as position and as row id, with a list that holds the same
        // adapter, as a tap on the drop-down row would supply.
        field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
    }

    /**
     * Writes the content to a new temporary file, attaches it through the file chooser and waits
     * until a new attachment row appears.
     */
    private void attach(ComposeEmailActivity compose, String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        LinearLayout attachments = compose.findViewById(R.id.compose_attachments);
        // The row count is taken before picking, so the wait works no matter how many files are
        // already attached.
        int before = attachments.getChildCount();
        pickFile(compose, file);
        waitFor(() -> attachments.getChildCount() > before);
    }

    /** Picks "Attach file" from the attach menu and answers the file chooser with the file. */
    private static void pickFile(ComposeEmailActivity compose, File file) {
        compose.findViewById(R.id.compose_attach).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_attach_file, 0);
        // The attach action starts a chooser for a result; its intent is checked to be
        // ACTION_CHOOSER before the result is sent back.
        Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result is delivered for that same chooser intent, with the file's URI as data, as if
        // the user had picked it.
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
