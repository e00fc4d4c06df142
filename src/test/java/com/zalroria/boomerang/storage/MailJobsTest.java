/*
 * Drives a signed-in account's StorageFacade the way the screens do and checks the outcome
 * directly on the MailService's MailStore. Each test signs in, starts a facade call whose callback
 * fills an AtomicReference, and polls with waitFor until that reference is set before it reads
 * messages by id or by subject. setUp empties EmailDatabase so rows cached by an earlier test do
 * not show up. tearDown waits for the AsyncTask pool to go quiet before it stops the service. The
 * scheduling tests move the store's clock with later(), which also runs whatever has come due.
 */
package com.zalroria.boomerang.storage;

import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.network.DownloadResponse;
import com.zalroria.boomerang.network.UploadAttachmentResponse;
import com.zalroria.boomerang.storage.conditions.ConditionTypes;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mailservice.MailService;
import mailservice.MailStore;

/**
 * The mail jobs' request families through the current account's StorageFacade, called as the
 * screens call it, checked on the stand-in's store: fetch, relabel, send with an attachment,
 * drafts and scheduling.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
    /**
     * One hour in milliseconds (3,600,000). Scheduled mail is set one hour ahead, and later(2 *
     * HOUR) jumps safely past that time.
     */
    private static final long HOUR = 3600_000L;

    /**
     * A new service is started for each test and stopped in tearDown; message, bySubject and later
     * all read its store.
     */
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // the database outlives a test run's app; start each test on an empty one
        EmailDatabase.resetDatabase();
    }

    @After
    public void tearDown() {
        // requests the app sends on its own (refetches after a send, ...) finish before the service goes
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The counter is a one-element array so the lambda below can change it while the local
        // stays effectively final.
        int[] quietChecks = {0};
        // The counter rises on each poll that finds no active task and an empty queue, and drops
        // back to 0 on any busy poll, so three quiet polls in a row are needed. For example,
        // quiet, busy, quiet, quiet, quiet gives 1, 0, 1, 2, 3, and only the last poll passes.
        waitFor(() -> (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? ++quietChecks[0] : (quietChecks[0] = 0)) >= 3);
        service.stop();
    }

    /**
     * The facade returned is whatever Locator reports after this sign-in, so each test works on
     * the account it has just signed in.
     */
    private StorageFacade signIn(String address, AccountType type) {
        TestSupport.signIn(service, address, type);
        return Locator.getStorageFacade();
    }

    /**
     * The tests treat a null result as the message being gone, which is how they detect replaced
     * drafts and sent-out scheduled copies.
     */
    private MailStore.Message message(String address, String id) {
        return service.store().message(service.store().account(address), id);
    }

    /** The newest message of the account with the given subject, or null. */
    private MailStore.Message bySubject(String address, String subject) {
        List<MailStore.Message> all;
        // The copy is taken while holding the store's monitor, so the scan below runs over a
        // snapshot and not over the live list.
        synchronized (service.store()) {
            all = new ArrayList<>(service.store().account(address).messages);
        }
        // The list is scanned from its end, so when several messages share a subject (a draft and
        // its sent copy, say) the one added last is found first.
        Collections.reverse(all);
        for (MailStore.Message m : all) {
            if (subject.equals(m.subject)) {
                return m;
            }
        }
        return null;
    }

    /** The list screen's first load of a label. */
    private static List<EmailThread> load(StorageFacade facade, String label) {
        // fromServer delivers the list through the callback; waitFor keeps polling until a
        // non-null list has arrived.
        AtomicReference<List<EmailThread>> threads = new AtomicReference<>();
        facade.getThreadsByLabel(label).fromServer(threads::set);
        waitFor(() -> threads.get() != null);
        return threads.get();
    }

    private static EmailThread fetchThread(StorageFacade facade, String threadId) {
        AtomicReference<EmailThread> thread = new AtomicReference<>();
        facade.getThreadById(threadId).fromServer(thread::set);
        waitFor(() -> thread.get() != null);
        return thread.get();
    }

    /**
     * Every email of every thread is searched. When nothing matches, an AssertionError names the
     * subject and lists the threads, so the failure shows what did arrive.
     */
    private static Email emailIn(List<EmailThread> threads, String subject) {
        for (EmailThread thread : threads) {
            for (Email email : thread.getEmails()) {
                if (subject.equals(email.getSubject())) {
                    return email;
                }
            }
        }
        throw new AssertionError("no " + subject + " in " + threads);
    }

    private static DraftedEmail newDraft(String to, String subject, String body) {
        // A "new" draft refers to no earlier email; the single recipient goes into a mutable
        // ArrayList, not the fixed-size singleton list.
        DraftedEmail draft = new DraftedEmail("new", null);
        draft.setTo(new ArrayList<>(Collections.singletonList(new EmailAddress(to, null))));
        draft.setSubject(subject);
        draft.setBody(body);
        return draft;
    }

    private static void send(StorageFacade facade, DraftedEmail draft) {
        // The reference stays null until the callback runs, so the wait ends on failure too, and
        // the assertion then reports "send failed".
        AtomicReference<Boolean> sent = new AtomicReference<>();
        facade.sendEmail(draft, sent::set);
        waitFor(() -> sent.get() != null);
        assertTrue("send failed", sent.get());
    }

    private static UploadedAttachment upload(StorageFacade facade, File file) {
        // One slot holds either outcome: an UploadedAttachment on success or the Exception on
        // error. The check below prints whichever arrived.
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicBoolean offMain = new AtomicBoolean();
        facade.uploadAttachment(file, new UploadAttachmentResponse(file) {
            @Override
            public void onProgress(long bytesWritten, long total) {
                // Progress is expected on the main looper; a single report from any other thread
                // sets the flag and fails the upload.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    offMain.set(true);
                }
            }

            @Override
            protected void onSuccess(UploadedAttachment attachment) {
                result.set(attachment);
            }

            @Override
            protected void onError(Exception e) {
                result.set(e);
            }
        });
        waitFor(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof UploadedAttachment);
        assertFalse("progress reported off the main thread", offMain.get());
        return (UploadedAttachment) result.get();
    }

    private static File file(String name, String content) throws Exception {
        // The file lives in the app's cache directory; Files.write with no options truncates and
        // overwrites any earlier file of that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static TimeCondition inAnHour() {
        // The condition always applies and fires one hour from the system clock's current time;
        // its third argument is left null.
        return new TimeCondition(ConditionTypes.ALWAYS, new Date(System.currentTimeMillis() + HOUR), null);
    }

    /** Moves the stand-in's clock on and lets it carry out what is due. */
    private void later(long millis) {
        // The offset is measured from the system clock each time, not added to the last one. So
        // later(2 * HOUR) followed by later(26 * HOUR) puts the store 26 hours ahead, not 28.
        // runDue then carries out what is due before the next assertion runs.
        service.store().setClock(Clock.offset(Clock.systemUTC(), Duration.ofMillis(millis)));
        service.store().runDue();
    }

    // ---- sync and fetch ----

    @Test
    public void gmailThreadComesWithBodiesAndItsAttachmentDownloads() throws Exception {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        // fetchThread asks the server for the whole thread, so all three emails come with their
        // bodies and the last one's text part can be compared.
        EmailThread thread = fetchThread(facade, "thr101");

        assertEquals(3, thread.getEmailCount());
        assertEquals("Thanks! Fixed the typo. Final version goes out Friday.", thread.getEmails().last().getTextPart());
        Email first = thread.getEmails().first();
        // The first attachment of the thread's first email, converted to an emailed attachment so
        // it can be downloaded.
        EmailedAttachment attachment = first.getAttachments().get(0).asEmailed();
        File destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.txt");
        AtomicReference<Object> done = new AtomicReference<>();
        AtomicBoolean offMain = new AtomicBoolean();
        // Progress is expected on the main looper; done holds true on success or the Exception on
        // error.
        facade.downloadAttachment(attachment, destination, new DownloadResponse() {
            @Override
            public void onProgress(int downloaded, int total) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    offMain.set(true);
                }
            }

            @Override
            protected void onSuccess() {
                done.set(true);
            }

            @Override
            protected void onError(Exception e) {
                done.set(e);
            }
        });
        waitFor(() -> done.get() != null);
        assertEquals(true, done.get());
        assertFalse("progress reported off the main thread", offMain.get());
        // The downloaded file must match, byte for byte, the attachment data the store keeps for
        // message a0001.
        assertArrayEquals(message(TestSupport.GMAIL, "a0001").attachments.get(0).data, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void outlookThreadOfTheInboxComesWithBodies() {
        StorageFacade facade = signIn(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        // The inbox is listed first, so thr202 is fetched as a thread the list has already shown.
        load(facade, "\\Inbox");
        EmailThread thread = fetchThread(facade, "thr202");

        assertEquals(2, thread.getEmailCount());
        assertEquals("Sure, I'll bring the apple pie.", thread.getEmails().last().getTextPart());
    }

    // ---- relabel ----

    @Test
    public void gmailTrashAndReadReachTheService() {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        load(facade, "\\Inbox");
        AtomicReference<Boolean> trashed = new AtomicReference<>();
        // Trash and mark-as-read are started together. The wait covers both: the trash callback
        // has answered and message a0005 has been marked seen.
        facade.trashThread("thr109", trashed::set);
        facade.markAsReadThread("thr103");
        waitFor(() -> trashed.get() != null && message(TestSupport.GMAIL, "a0005").seen);

        // In the store, message a0012 has gained \Trash and lost \Inbox.
        assertTrue(message(TestSupport.GMAIL, "a0012").labels.contains("\\Trash"));
        assertFalse(message(TestSupport.GMAIL, "a0012").labels.contains("\\Inbox"));
        // The in-memory inbox list must no longer contain the cached thread thr109; the list is
        // printed if the check fails.
        assertFalse(facade.getThreadsByLabel("\\Inbox").fromMemory().toString(), facade.getThreadsByLabel("\\Inbox").fromMemory().contains(facade.getCache().getThread("thr109")));
    }

    @Test
    public void outlookArchiveGoesByEmailIds() {
        StorageFacade facade = signIn(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        load(facade, "\\Inbox");
        AtomicReference<Boolean> archived = new AtomicReference<>();
        // After the archive, message ben0001 loses \Inbox while ben0002 keeps it.
        facade.archiveThread("thr201", archived::set);
        waitFor(() -> archived.get() != null);

        assertTrue(archived.get());
        assertFalse(message(TestSupport.OUTLOOK, "ben0001").labels.contains("\\Inbox"));
        assertTrue(message(TestSupport.OUTLOOK, "ben0002").labels.contains("\\Inbox"));
    }

    @Test
    public void exchangeArchiveFilesIntoTheArchiveFolder() {
        StorageFacade facade = signIn(TestSupport.EXCHANGE, AccountType.EXCHANGE);
        load(facade, "\\Inbox");
        AtomicReference<Boolean> archived = new AtomicReference<>();
        // On an Exchange account the archived message loses \Inbox and is filed under "Archive",
        // as the assertions below check.
        facade.archiveThread("thr302", archived::set);
        waitFor(() -> archived.get() != null);

        assertFalse(message(TestSupport.EXCHANGE, "cara0002").labels.contains("\\Inbox"));
        assertTrue(message(TestSupport.EXCHANGE, "cara0002").labels.toString(), message(TestSupport.EXCHANGE, "cara0002").labels.contains("Archive"));
    }

    // ---- send with attachment ----

    @Test
    public void gmailSendsWithAnUploadedAttachment() throws Exception {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        DraftedEmail draft = newDraft(TestSupport.OUTLOOK, "Menu for Friday", "See the menu.");
        // The file is uploaded first and the returned attachment is added to the draft before the
        // send.
        draft.addAttachment(upload(facade, file("menu.txt", "ramen 12, gyoza 6")));
        send(facade, draft);

        // Both ends are checked: the sender's copy is in \Sent with the file name, and the
        // recipient's copy is in \Inbox with the same content.
        MailStore.Message sent = bySubject(TestSupport.GMAIL, "Menu for Friday");
        assertTrue(sent.labels.contains("\\Sent"));
        assertEquals("menu.txt", sent.attachments.get(0).filename);
        MailStore.Message received = bySubject(TestSupport.OUTLOOK, "Menu for Friday");
        assertTrue(received.labels.contains("\\Inbox"));
        assertEquals("ramen 12, gyoza 6", new String(received.attachments.get(0).data, StandardCharsets.UTF_8));
    }

    @Test
    public void outlookSendsWithAnUploadedAttachment() throws Exception {
        StorageFacade facade = signIn(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        DraftedEmail draft = newDraft(TestSupport.GMAIL, "Quote attached", "Here is the quote.");
        draft.addAttachment(upload(facade, file("quote.txt", "18,400")));
        send(facade, draft);

        MailStore.Message sent = bySubject(TestSupport.OUTLOOK, "Quote attached");
        assertTrue(sent.labels.contains("\\Sent"));
        // The sent copy's HTML must contain the body text; the HTML is printed if it does not.
        assertTrue(sent.html, sent.html.contains("Here is the quote."));
        assertEquals("18,400", new String(bySubject(TestSupport.GMAIL, "Quote attached").attachments.get(0).data, StandardCharsets.UTF_8));
    }

    @Test
    public void gmailForwardCarriesTheOriginalAttachment() {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        Email report = fetchThread(facade, "thr101").getEmails().first();
        // A forward only refers to the original email's id; no attachment is added here, yet the
        // recipient's copy must carry the original file with its bytes and a "Fwd: " subject.
        DraftedEmail forward = new DraftedEmail("forward", report.getId());
        forward.setTo(new ArrayList<>(Collections.singletonList(new EmailAddress(TestSupport.EXCHANGE, null))));
        send(facade, forward);

        MailStore.Message received = bySubject(TestSupport.EXCHANGE, "Fwd: Quarterly report draft");
        assertEquals("q2-summary.txt", received.attachments.get(0).filename);
        assertArrayEquals(message(TestSupport.GMAIL, "a0001").attachments.get(0).data, received.attachments.get(0).data);
    }

    // ---- drafts ----

    /** Saves a new draft, opens it from the drafts list, edits and saves it: the edit replaces it. */
    private Email saveAndEditDraft(StorageFacade facade, String address, String to) {
        // The draft is saved, then reopened from the \Draft listing. The edit is saved and must
        // replace the stored copy, and the Email of the new copy is returned because its id has
        // changed.
        AtomicReference<Boolean> saved = new AtomicReference<>();
        facade.saveDraft(newDraft(to, "Dinner plans", "first take"), saved::set);
        waitFor(() -> saved.get() != null);
        assertTrue(bySubject(address, "Dinner plans").labels.contains("\\Draft"));

        // The draft is reopened from the server's \Draft listing, as the drafts list does.
        Email stored = emailIn(load(facade, "\\Draft"), "Dinner plans");
        DraftedEmail edited = DraftedEmail.fromSavedDraft(stored);
        edited.setBody("second take");
        // The result of the first save is cleared so the wait below sees only the answer to the
        // second save.
        saved.set(null);
        facade.saveDraft(edited, saved::set);
        // A replacing save deletes the old message, so the wait also needs the old id to have left
        // the store.
        waitFor(() -> saved.get() != null && message(address, stored.getId().toRepr()) == null);
        MailStore.Message draft = bySubject(address, "Dinner plans");
        assertTrue(draft.html, draft.html.contains("second take"));
        assertTrue(draft.labels.contains("\\Draft"));
        // The \Draft listing is loaded again, since the Email opened earlier still carries the id
        // of the deleted copy.
        return emailIn(load(facade, "\\Draft"), "Dinner plans");
    }

    @Test
    public void gmailDraftIsSavedReplacedOnEditAndGoneOnceSent() {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        Email draft = saveAndEditDraft(facade, TestSupport.GMAIL, TestSupport.OUTLOOK);

        // The saved draft is sent as it stands; the wait ends once its draft message has left the
        // store.
        send(facade, DraftedEmail.fromSavedDraft(draft));
        waitFor(() -> message(TestSupport.GMAIL, draft.getId().toRepr()) == null);
        assertTrue(bySubject(TestSupport.GMAIL, "Dinner plans").labels.contains("\\Sent"));
        assertNotNull(bySubject(TestSupport.OUTLOOK, "Dinner plans"));
    }

    @Test
    public void outlookDraftIsReplacedOnEdit() {
        StorageFacade facade = signIn(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        saveAndEditDraft(facade, TestSupport.OUTLOOK, TestSupport.GMAIL);
    }

    /** A draft opened before its body arrived, as the compose screen keeps it across re-creation. */
    @Test
    public void draftWithoutItsBodyOpensEmptyAndSurvivesRecreation() {
        signIn(TestSupport.GMAIL, AccountType.GMAIL);
        // The email has headers only and no body. JsonParser accepts the single-quoted JSON, and
        // the doubled escaping in the Java string yields the label \Draft.
        Email headersOnly = new Email(null, JsonParser.parseString("{'gmailId': 'a0009', 'threadId': 'thr109',"
                + " 'from': 'ava@gmail.example', 'subject': 'Dinner plans', 'labels': ['\\\\Draft']}").getAsJsonObject());
        DraftedEmail draft = DraftedEmail.fromSavedDraft(headersOnly);
        // Recurring info is set so the round trip below can show that it is kept.
        draft.setRecurringInfoModel("{}");
        // Converting to a Bundle and building a new draft from it does what the compose screen
        // does when it is re-created.
        DraftedEmail restored = new DraftedEmail(draft.toBundle());
        // A missing body comes back as the empty string, not null.
        assertEquals("", restored.getBody());
        assertEquals(draft.getRfcMessageId(), restored.getRfcMessageId());
        assertTrue(restored.hasPackageRecurringInfo());
    }

    // ---- scheduling ----

    private void assertSendLaterDeliveredWhenDue(String from, AccountType type, String to) {
        StorageFacade facade = signIn(from, type);
        DraftedEmail draft = newDraft(to, "Reminder: rent", "Rent is due.");
        // The send-later starts from the empty value and gets a time condition one hour ahead.
        draft.setSendLater(SendLater.empty.withTimeCondition(inAnHour()));
        send(facade, draft);

        // Right after the send, the sender's copy is only scheduled and the recipient has nothing
        // yet.
        assertTrue(bySubject(from, "Reminder: rent").isScheduled());
        assertNull(bySubject(to, "Reminder: rent"));
        // Two hours on, the scheduled send is past due and runDue delivers it.
        later(2 * HOUR);
        assertTrue(bySubject(from, "Reminder: rent").labels.contains("\\Sent"));
        assertTrue(bySubject(to, "Reminder: rent").labels.contains("\\Inbox"));
    }

    @Test
    public void gmailSendLaterIsDeliveredWhenDue() {
        assertSendLaterDeliveredWhenDue(TestSupport.GMAIL, AccountType.GMAIL, TestSupport.OUTLOOK);
    }

    @Test
    public void outlookSendLaterIsDeliveredWhenDue() {
        assertSendLaterDeliveredWhenDue(TestSupport.OUTLOOK, AccountType.OUTLOOK, TestSupport.GMAIL);
    }

    /** A reply to the lunch invitation, sent later, as its thread then shows it. */
    private Email scheduleLunchReply(StorageFacade facade) {
        // The reply refers to the last email of thr103 and is scheduled for one hour ahead. The
        // thread is then fetched again, and the email whose schedule data has a send-later is
        // returned.
        DraftedEmail reply = new DraftedEmail("reply", fetchThread(facade, "thr103").getEmails().last().getId());
        reply.setBody("Friday works.");
        reply.setSendLater(SendLater.empty.withTimeCondition(inAnHour()));
        send(facade, reply);
        for (Email email : fetchThread(facade, "thr103").getEmails()) {
            if (email.getScheduleData().hasSendLater()) {
                return email;
            }
        }
        throw new AssertionError("the scheduled reply is not in its thread");
    }

    @Test
    public void scheduledReplyCanBeCancelled() {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        // Cancelling the send-later is started here; the wait ends once the store no longer marks
        // the reply as scheduled.
        facade.sendLaterNever(scheduleLunchReply(facade));
        waitFor(() -> !bySubject(TestSupport.GMAIL, "Re: Lunch on Friday?").isScheduled());

        // Even after its old time has passed, the cancelled reply stays a draft and the recipient
        // gets nothing.
        later(2 * HOUR);
        assertTrue(bySubject(TestSupport.GMAIL, "Re: Lunch on Friday?").labels.contains("\\Draft"));
        assertNull(bySubject(TestSupport.OUTLOOK, "Re: Lunch on Friday?"));
    }

    @Test
    public void editedScheduledReplyKeepsItsTimeAndGoesOutWithTheEdit() {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        Email scheduled = scheduleLunchReply(facade);
        // The cast relies on this conversion giving a ScheduledEmailEdit for an email that has a
        // send-later.
        ScheduledEmailEdit edit = (ScheduledEmailEdit) DraftedEmail.fromBoomerangEmail(scheduled);
        edit.setBody("Friday works, 12:30 at the station.");
        AtomicReference<Boolean> saved = new AtomicReference<>();
        facade.saveScheduledEmailEdits(edit, saved::set);
        waitFor(() -> saved.get() != null);

        assertTrue(saved.get());
        // Saving the edit removes the old scheduled message and leaves a new scheduled copy with
        // the same subject.
        assertNull(message(TestSupport.GMAIL, scheduled.getId().toRepr()));
        assertTrue(bySubject(TestSupport.GMAIL, "Re: Lunch on Friday?").isScheduled());
        later(2 * HOUR);
        MailStore.Message received = bySubject(TestSupport.OUTLOOK, "Re: Lunch on Friday?");
        assertTrue(received.html, received.html.contains("12:30 at the station"));
        // The delivered reply must carry the edited text and land in the recipient's thread
        // thr203.
        assertEquals("thr203", received.threadId);
    }

    private void assertReturnLaterKeepsTheThreadOutUntilDue(String address, AccountType type, String subject, String id) {
        StorageFacade facade = signIn(address, type);
        Email email = emailIn(load(facade, "\\Inbox"), subject);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The return-later uses the email's id and a condition one hour ahead; the callback fires
        // once the request has been answered.
        facade.returnLater(email.getId(), ReturnLater.empty.withTimeCondition(inAnHour()), done::set);
        waitFor(() -> done.get() != null);

        // Until the time is due, the store has set returnLaterAt and taken the message out of
        // \Inbox; after later() it is back in \Inbox.
        assertNotNull(message(address, id).returnLaterAt);
        assertFalse(message(address, id).labels.contains("\\Inbox"));
        later(2 * HOUR);
        assertTrue(message(address, id).labels.contains("\\Inbox"));
    }

    @Test
    public void gmailReturnLaterTakesTheThreadOutOfTheInboxUntilDue() {
        assertReturnLaterKeepsTheThreadOutUntilDue(TestSupport.GMAIL, AccountType.GMAIL, "Lunch on Friday?", "a0005");
    }

    @Test
    public void outlookReturnLaterTakesTheThreadOutOfTheInboxUntilDue() {
        assertReturnLaterKeepsTheThreadOutUntilDue(TestSupport.OUTLOOK, AccountType.OUTLOOK, "Kitchen renovation quote", "ben0001");
    }

    @Test
    public void recurringMessageIsSentEachTimeItIsDue() {
        StorageFacade facade = signIn(TestSupport.GMAIL, AccountType.GMAIL);
        // Daily with interval 1 on all seven weekdays, starting one hour from now.
        RecurringInfoModel daily = new RecurringInfoModel();
        daily.frequency = "DAILY";
        daily.interval = 1;
        daily.weekdays = "(0,1,2,3,4,5,6)";
        daily.start = System.currentTimeMillis() + HOUR;
        DraftedEmail draft = newDraft(TestSupport.OUTLOOK, "Daily standup notes", "Notes below.");
        draft.setRecurringInfoModel(new Gson().toJson(daily));
        // The first send is tied to the recurrence's start time.
        draft.setSendLater(SendLater.empty.withTimeCondition(new TimeCondition(ConditionTypes.ALWAYS, new Date(daily.start), null)));
        send(facade, draft);

        assertNull(bySubject(TestSupport.OUTLOOK, "Daily standup notes"));
        // At 2 hours ahead the first occurrence has gone out. At 26 hours ahead (the offset is not
        // added to the last one) the store is 25 hours past the start, so a second daily
        // occurrence is due and the search finds two messages.
        later(2 * HOUR);
        assertNotNull(bySubject(TestSupport.OUTLOOK, "Daily standup notes"));
        later(26 * HOUR);
        assertEquals(2, service.store().search(service.store().account(TestSupport.OUTLOOK), "subject:standup").size());
    }
}
