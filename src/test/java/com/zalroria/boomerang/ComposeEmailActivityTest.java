package com.zalroria.boomerang;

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
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.EmailContactAutoCompleteTextView;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.richeditor.RichEditor;
import mailservice.MailService;
import mailservice.MailStore;

@RunWith(RobolectricTestRunner.class)
public class ComposeEmailActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MailService service;
    private MailStore.Account ava;
    private EmailListActivity list;
    private final Set<String> seeded = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        ava = service.store().account(TestSupport.GMAIL);
        for (MailStore.Account account : service.store().accounts()) {
            account.messages.forEach(m -> seeded.add(m.id));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void composedMessageWithAttachmentIsDeliveredToTheRecipient() throws Exception {
        ComposeEmailActivity compose = openCompose();
        pickSuggestion(compose.findViewById(R.id.compose_to), "ben", "ben@outlook.example");
        type(compose, R.id.compose_subject, "Budget numbers");
        typeBody(compose, "<div>The figures are attached.</div>");
        attach(compose, "figures.csv", "q1,q2\n10,12\n");

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = waitForMessage(ava, "\\Sent", "Budget numbers");
        assertTrue(sent.to, sent.to.contains("ben@outlook.example"));
        assertTrue(sent.html, sent.html.contains("The figures are attached."));
        assertTrue("signature", sent.html.contains(compose.getString(R.string.settings_default_signature)));
        assertEquals(1, sent.attachments.size());
        assertEquals("figures.csv", sent.attachments.get(0).filename);
        assertEquals("q1,q2\n10,12\n", new String(sent.attachments.get(0).data, StandardCharsets.UTF_8));
        MailStore.Message received = waitForMessage(service.store().account(TestSupport.OUTLOOK), "\\Inbox", "Budget numbers");
        assertEquals(1, received.attachments.size());
        assertTrue(compose.isFinishing());
    }

    @Test
    public void sendIsRefusedWithTheCodesOwnMessages() throws Exception {
        Preferences.saveMobileSignature(TestSupport.GMAIL, "");
        ComposeEmailActivity compose = openCompose();
        View send = compose.findViewById(R.id.compose_send);

        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_blank), lastDialogMessage());

        type(compose, R.id.compose_subject, "Hello");
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_no_recipients), lastDialogMessage());

        type(compose, R.id.compose_to, "ben@outlook.example,");
        type(compose, R.id.compose_cc, "bob@");
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_invalid_recipients, "bob@"), lastDialogMessage());
        type(compose, R.id.compose_cc, "");

        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            many.append("guest").append(i).append("@party.example,");
        }
        type(compose, R.id.compose_bcc, many.toString());
        send.performClick();
        assertEquals(compose.getString(R.string.compose_error_too_many_recipients), lastDialogMessage());

        File big = folder.newFile("video.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(10 * 1024 * 1024 + 1);
        }
        pickFile(compose, big);
        assertEquals(compose.getString(R.string.compose_upload_too_big, "video.mp4"), lastDialogMessage());

        assertFalse(compose.isFinishing());
        assertTrue(ava.uploads.isEmpty());
        assertTrue(ava.messages.stream().allMatch(m -> seeded.contains(m.id)));
    }

    @Test
    public void savedDraftReopensFromTheDraftsListAndGoesWhenSent() throws Exception {
        ComposeEmailActivity compose = openCompose();
        type(compose, R.id.compose_to, "morgan@company.example,");
        type(compose, R.id.compose_subject, "Notes for Friday");
        typeBody(compose, "<div>Bring the slides.</div>");
        compose.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        MailStore.Message saved = waitForMessage(ava, "\\Draft", "Notes for Friday");
        assertTrue(saved.to, saved.to.contains("morgan@company.example"));
        assertTrue(compose.isFinishing());

        showLabel("Drafts");
        ComposeEmailActivity reopened = Robolectric.buildActivity(ComposeEmailActivity.class, tapRow("Notes for Friday")).setup().get();
        assertEquals("Notes for Friday", ((TextView) reopened.findViewById(R.id.compose_subject)).getText().toString());
        assertEquals(List.of("Morgan Ellery"), texts(reopened.findViewById(R.id.toPillboxList)));
        assertTrue(((RichEditor) reopened.findViewById(R.id.compose_body2)).getHtml().contains("Bring the slides."));

        reopened.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = waitForMessage(ava, "\\Sent", "Notes for Friday");
        assertTrue(sent.html, sent.html.contains("Bring the slides."));
        waitFor(() -> service.store().byLabel(ava, "\\Draft").stream().noneMatch(m -> "Notes for Friday".equals(m.subject)));
    }

    @Test
    public void replyAllQuotesTheMessageAndAnswersInItsThread() throws Exception {
        list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        Intent threadIntent = tapRow("Re: Quarterly report draft");
        EmailThreadActivity thread = Robolectric.buildActivity(EmailThreadActivity.class, threadIntent).setup().get();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shadowOf(thread).clickMenuItem(R.id.menu_replyall);
            return shadowOf(thread).peekNextStartedActivity() != null;
        });
        waitFor(() -> shadowOf(thread).peekNextStartedActivity() != null);
        ComposeEmailActivity compose = Robolectric.buildActivity(ComposeEmailActivity.class,
                shadowOf(thread).getNextStartedActivity()).setup().get();
        assertEquals("Re: Quarterly report draft", ((TextView) compose.findViewById(R.id.compose_subject)).getText().toString());
        assertEquals(List.of("Morgan Ellery"), texts(compose.findViewById(R.id.toPillboxList)));
        typeBody(compose, "<div>Looks good to me.</div>");

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message original = service.store().message(ava, "ava0003");
        MailStore.Message reply = waitForMessage(ava, "\\Sent", "Re: Quarterly report draft");
        assertEquals("thr101", reply.threadId);
        assertEquals(original.messageId, reply.inReplyTo);
        assertTrue(reply.references.contains(original.messageId));
        assertTrue(reply.html, reply.html.contains("Looks good to me."));
        assertTrue(reply.html, reply.html.contains("<blockquote>"));
        assertTrue(reply.html, reply.html.contains(original.text.substring(0, 20)));
        assertNull(reply.cc);
    }

    @Test
    public void readReceiptReportsTheRecipientsOpen() throws Exception {
        ComposeEmailActivity compose = openCompose();
        type(compose, R.id.compose_to, "priya@company.example,");
        type(compose, R.id.compose_subject, "Did you see this?");
        compose.findViewById(R.id.compose_attach).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_attach_readreceipt, 0);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.compose_readreceipt).getVisibility());

        compose.findViewById(R.id.compose_send).performClick();
        MailStore.Message sent = waitForMessage(ava, "\\Sent", "Did you see this?");
        Matcher pixel = Pattern.compile("<img src='([^']+)'").matcher(sent.html);
        assertTrue(sent.html, pixel.find());
        assertTrue(pixel.group(1), pixel.group(1).startsWith(service.baseUrl()));
        assertTrue(pixel.group(1), pixel.group(1).endsWith("guid=" + sent.trackingCode));
        try (InputStream in = new URL(pixel.group(1)).openStream()) {
            in.readAllBytes();
        }
        assertEquals(1, sent.opens);
    }

    /** Starts compose the way the list's compose button does. */
    private ComposeEmailActivity openCompose() {
        list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_compose);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ComposeEmailActivity.class, intent).setup().get();
    }

    /** Picks the label in the list's drawer. */
    private void showLabel(String title) {
        ListView drawer = list.findViewById(R.id.email_list_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(drawer.getAdapter().getItem(i).toString())) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no label " + title);
    }

    /**
     * Taps the list row showing the subject and returns the screen it starts. The tap is made
     * again while the list is still being refilled under it.
     */
    private Intent tapRow(String subject) {
        waitFor(() -> {
            View row = row(subject);
            if (row != null) {
                long down = SystemClock.uptimeMillis();
                long start = System.currentTimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
                waitFor(() -> System.currentTimeMillis() - start >= 20);
                row.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 10, 10, 0));
            }
            return shadowOf(list).peekNextStartedActivity() != null;
        });
        return shadowOf(list).getNextStartedActivity();
    }

    /** The row showing the subject, once the rows' sliders have parked off screen. */
    private View row(String subject) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView rows = list.findViewById(R.id.email_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(subject)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Types a prefix, waits for the contact suggestions and picks the one with the address. */
    private static void pickSuggestion(EmailContactAutoCompleteTextView field, String prefix, String address) {
        field.requestFocus();
        field.setText(prefix);
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        ListAdapter adapter = field.getAdapter();
        int position = -1;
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
        field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Types before what the editor holds: its script reports each change with the whole body
     * through its callback URL, so the test hands it the same.
     */
    static void typeBody(Activity activity, String html) {
        RichEditor editor = activity.findViewById(R.id.compose_body2);
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor,
                "re-callback://" + Uri.encode(html + editor.getHtml()));
    }

    private void attach(ComposeEmailActivity compose, String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        LinearLayout attachments = compose.findViewById(R.id.compose_attachments);
        int before = attachments.getChildCount();
        pickFile(compose, file);
        waitFor(() -> attachments.getChildCount() > before);
    }

    /** Picks "Attach file" from the attach menu and answers the file chooser with the file. */
    private static void pickFile(ComposeEmailActivity compose, File file) {
        compose.findViewById(R.id.compose_attach).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_attach_file, 0);
        Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String lastDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the label of the account holds a new message with the subject. */
    private MailStore.Message waitForMessage(MailStore.Account account, String label, String subject) {
        List<MailStore.Message> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            service.store().byLabel(account, label).stream().filter(m -> subject.equals(m.subject) && !seeded.contains(m.id)).forEach(found::add);
            return !found.isEmpty();
        });
        return found.get(0);
    }
}
