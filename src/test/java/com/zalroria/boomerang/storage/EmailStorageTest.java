/*
 * Writes one email through the account's EmailCache and reads it back through a fresh EmailCache
 * and EmailDatabase pair, the way a restarted app would see it. Each test starts from an empty
 * database with the Gmail account signed in, feeds JSON in the cache's input shape, and waits with
 * TestSupport.waitFor for the database's callbacks. The checks cover labels, schedule data, spam
 * threads and local search.
 */
package com.zalroria.boomerang.storage;

import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.storage.conditions.ConditionTypes;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.EmailSearchTag;
import com.zalroria.boomerang.util.SearchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mailservice.MailService;

/**
 * Mail kept by the cache reaches SQLite through EmailDatabase and comes back, after a restart,
 * with its labels and schedule data.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailStorageTest {
    /**
     * Template for one email, filled by emails() with a label array through %s; Gson's lenient
     * parser accepts the single quotes. The timeCondition type R is read back as
     * ConditionTypes.IF_NO_REPLY.
     */
    private static final String EMAIL = "{'gmailId': 'g1', 'threadId': 't1', 'messageId': '<g1@x>',"
            + " 'from': 'Morgan Ellery <morgan@company.example>', 'to': 'ava@gmail.example',"
            + " 'subject': 'Quarterly report', 'preview': 'Check the table', 'textpart': 'Check the table',"
            + " 'date': '2025-05-05T09:12:00Z', 'receivedDate': '2025-05-05T09:12:00Z', 'seen': false,"
            + " 'labels': %s, 'references': [], 'attachment-info': [],"
            + " 'schedule-data': {'returnLater': {'id': 7, 'notes': 'call Morgan',"
            + " 'timeCondition': {'type': 'R', 'date': 1750000000000}}}}";

    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // the database outlives a test run's app; start each test on an empty one
        EmailDatabase.resetDatabase();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void storedEmailComesBackWithLabelsAndScheduleAndLosesRemovedLabels() {
        EmailCache cache = Locator.getStorageFacade().getCache();
        // The Java literal '\\\\Inbox' becomes the JSON text '\\Inbox', which parses to the label
        // \Inbox that the assertions compare against.
        cache.updateEmails(emails("['\\\\Inbox', 'Work', '\\\\Unread']"));

        // The thread is looked up by the Work label, yet its stored email still lists \Inbox among
        // its labels.
        Email stored = readBack("Work").getEmails().first();
        assertTrue(stored.getLabels().toString(), stored.getLabels().contains("\\Inbox"));
        assertEquals("Quarterly report", stored.getSubject());
        ReturnLater returnLater = stored.getScheduleData().getReturnLater();
        assertEquals(7, returnLater.getId());
        assertEquals("call Morgan", returnLater.getNotes());
        // The time condition's millisecond value survives storage unchanged.
        assertEquals(1750000000000L, returnLater.getTimeCondition().getDate().getTime());
        assertEquals(ConditionTypes.IF_NO_REPLY, returnLater.getTimeCondition().getType());

        // archived: the stored labels follow
        cache.updateEmails(emails("['Work']"));
        // After an update that carries Work alone, the email is counted once under Work and no
        // thread is found for \Inbox.
        assertEquals(1, readBack("Work").getEmailCount());
        assertEquals(null, readBack("\\Inbox"));
    }

    @Test
    public void emailMarkedAsSpamLeavesItsThread() {
        EmailCache cache = Locator.getStorageFacade().getCache();
        cache.updateEmails(emails("['\\\\Inbox']"));
        cache.updateEmails(emails("['\\\\Spam']"));
        // A message moved to \Spam leaves thread t1 empty and is found in the thread whose id
        // carries the -spam suffix.
        assertEquals(0, cache.getThread("t1").getEmailCount());
        assertEquals(1, cache.getThread("t1-spam").getEmailCount());
    }

    @Test
    public void localSearchJoinsWordsByOrAndFindsAllMail() {
        Locator.getStorageFacade().getCache().updateEmails(emails("['\\\\Inbox', '\\\\All']"));
        // With or joining the words, report alone matches the stored subject, so the one thread is
        // found.
        assertEquals(1, search(null, "", "report or lunch").size());
        // The IN filter named All Mail finds the email labelled \All.
        assertEquals(1, search(EmailSearchTag.IN, "All Mail", "report").size());
    }

    /** The threads a fresh cache's local search finds for a filter part followed by plain text. */
    private static List<EmailThread> search(EmailSearchTag tag, String value, String text) {
        // Passes the filter part and the plain text as two SearchParts, in that order.
        SearchHelper.SearchParts filter = new SearchHelper.SearchParts();
        filter.filterTag = tag;
        filter.filterValue = value;
        SearchHelper.SearchParts plain = new SearchHelper.SearchParts();
        plain.normalText.append(text);
        EmailCache fresh = new EmailCache(AccountType.GMAIL);
        EmailDatabase database = new EmailDatabase(TestSupport.GMAIL, fresh);
        // The cache and database point at each other: the database is built with the cache and
        // then set as its persister.
        fresh.setPersister(database);
        AtomicReference<List<EmailThread>> threads = new AtomicReference<>();
        // The result arrives by callback while the looper is idled; the AtomicReference holds it
        // until waitFor sees it.
        database.getThreadsByQuery(new ArrayList<>(Arrays.asList(filter, plain)), result -> threads.set(new ArrayList<>(result)));
        waitFor(() -> threads.get() != null);
        return threads.get();
    }

    private static JsonArray emails(String labels) {
        JsonArray array = new JsonArray();
        array.add(JsonParser.parseString(String.format(EMAIL, labels)));
        return array;
    }

    /** The only thread of a label as a fresh cache (a restarted app) reads it from the database. */
    private static EmailThread readBack(String label) {
        EmailCache fresh = new EmailCache(AccountType.GMAIL);
        EmailDatabase database = new EmailDatabase(TestSupport.GMAIL, fresh);
        fresh.setPersister(database);
        AtomicReference<List<EmailThread>> threads = new AtomicReference<>();
        database.getThreadsByLabel(label, result -> threads.set(new ArrayList<>(result)));
        waitFor(() -> threads.get() != null);
        // An empty result returns null, which the archive check relies on.
        return threads.get().isEmpty() ? null : threads.get().get(0);
    }
}
