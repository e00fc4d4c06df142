/*
 * Runs a RequestScheduler directly on a Gmail account's requests against the service and watches
 * the order in which they run. Each request is an anonymous subclass that logs "start <name>" when
 * the scheduler calls makeRequest, and its done callback logs "end <name>" and stores the
 * RequestResult under that name. Tests enqueue requests in a set order and compare log positions
 * to see which request waited for which, and compare result objects to see which ones were folded
 * together. All requests share the Network and EmailCache built in setUp for the signed-in
 * account.
 */
package com.zalroria.boomerang.storage;

import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.GmailHeadersFetchRequest;
import com.zalroria.boomerang.storage.requests.GmailLabelThreadsSyncRequest;
import com.zalroria.boomerang.storage.requests.GmailThreadsFetchRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookDraftsFetchRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookEmailRequestFactory;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mailservice.MailService;

/**
 * RequestScheduler with a Gmail account's requests against the stand-in: what waits for what
 * (EmailRequest.dependsOn) and what is folded into a queued request (mergeChildIfPossible).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSchedulingTest {
    private MailService service;
    private Network network;
    private EmailCache cache;
    /**
     * JUnit makes a new test instance for each test, so each test gets its own scheduler, log and
     * results.
     */
    private final RequestScheduler scheduler = new RequestScheduler();
    private final List<String> log = new ArrayList<>();
    private final Map<String, RequestResult> results = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // the database outlives a test run's app; start each test on an empty one
        EmailDatabase.resetDatabase();
        // Signing in comes before the cache is taken, so the requests use the cache of the Gmail
        // account's facade.
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        cache = Locator.getStorageFacade().getCache();
        // The Network is built straight from the account's token in the store, not taken from the
        // app.
        network = new Network(service.store().account(TestSupport.GMAIL).token, AccountType.GMAIL);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void requestsWaitForEarlierOnesOnTheirLabelsOrThreadsOnly() {
        // Four requests enqueued in this order: a label refresh, an archive of thr101, and fetches
        // of an unrelated thread and of thr101 itself.
        scheduler.enqueueRequest(refresh("refresh", "\\Inbox"));
        scheduler.enqueueRequest(relabel("archive", "thr101"));
        scheduler.enqueueRequest(fetch("other", "thr103"));
        scheduler.enqueueRequest(fetch("same", "thr101"));
        // Each of the four requests logs one start and one end, so 8 entries means all have
        // finished.
        waitFor(() -> log.size() == 8);

        // a label refresh holds back everything behind it
        assertTrue(log.toString(), log.indexOf("start archive") > log.indexOf("end refresh"));
        assertTrue(log.toString(), log.indexOf("start other") > log.indexOf("end refresh"));
        // an unrelated thread does not wait for the relabel, the relabelled one does
        assertTrue(log.toString(), log.indexOf("start other") < log.indexOf("end archive"));
        assertTrue(log.toString(), log.indexOf("start same") > log.indexOf("end archive"));
        // The relabel did reach the service: message a0001 has lost \Inbox.
        assertFalse(service.store().message(service.store().account(TestSupport.GMAIL), "a0001").labels.contains("\\Inbox"));
    }

    @Test
    public void flushStartsWaitingMutationsAtOnce() {
        scheduler.enqueueRequest(refresh("refresh", "\\Inbox"));
        scheduler.enqueueRequest(relabel("archive", "thr101"));
        scheduler.enqueueRequest(fetch("fetch", "thr103"));
        // Right after the flush, the log holds only the starts of the refresh and the archive. The
        // flush starts the waiting relabel at once, while the fetch still waits.
        scheduler.flushMutationRequests();

        assertEquals(Arrays.asList("start refresh", "start archive"), log);
        // Three requests, each logging a start and an end, give six entries once all have
        // finished.
        waitFor(() -> log.size() == 6);
    }

    @Test
    public void aCoveredFetchIsFoldedIntoAQueuedOneUnlessAChangeToItsThreadComesBetween() {
        scheduler.enqueueRequest(fetch("both", "thr101", "thr102"));
        scheduler.enqueueRequest(fetch("covered", "thr101"));
        scheduler.enqueueRequest(relabel("archive", "thr102"));
        scheduler.enqueueRequest(fetch("after archive", "thr102"));
        scheduler.enqueueRequest(fetch("wider", "thr101", "thr103"));
        // The wait is on results, not on the log, because a folded request gets a result without
        // ever logging a start.
        waitFor(() -> results.size() == 5);

        assertFalse(log.toString(), log.contains("start covered"));
        // The covered fetch of thr101 receives the very same result object as the queued fetch
        // that includes thr101.
        assertSame(results.get("both"), results.get("covered"));
        assertTrue(log.toString(), log.indexOf("start after archive") > log.indexOf("end archive"));
        // The fetch of thr102 queued behind the archive of thr102 is not folded; it runs after the
        // archive ends and gets its own result.
        assertNotSame(results.get("both"), results.get("after archive"));
        // A fetch that also asks for thr103 is not covered by the queued one, so it runs on its
        // own.
        assertTrue(log.toString(), log.contains("start wider"));
    }

    @Test
    public void anOutlookDraftsListingIsNotFoldedIntoAThreadFetch() {
        // With a second account signed in, the Outlook facade is looked up by address rather than
        // as the current one.
        TestSupport.signIn(service, TestSupport.OUTLOOK, AccountType.OUTLOOK);
        Network outlook = new Network(service.store().account(TestSupport.OUTLOOK).token, AccountType.OUTLOOK);
        EmailCache outlookCache = Locator.getStorageFacade(TestSupport.OUTLOOK).getCache();
        // the second phase of the last drafts listing is still under way
        scheduler.enqueueRequest(new OutlookEmailRequestFactory(outlook, outlookCache)
                .fetchThreads(Collections.<String>emptyList(), "\\Draft", null, done("threads")));
        // A drafts listing starting from an empty page token, asking for 20 items.
        scheduler.enqueueRequest(new OutlookDraftsFetchRequest("", 20, outlook, outlookCache, done("drafts")));
        waitFor(() -> results.size() == 2);

        // the listing got its own answer: the next page token
        assertEquals("", results.get("drafts").getResult());
    }

    /**
     * The returned callback logs the end and then stores the result, so a lookup of the name in
     * results means the request is done.
     */
    private AsyncResult<RequestResult> done(String name) {
        return result -> {
            log.add("end " + name);
            results.put(name, result);
        };
    }

    /**
     * Overriding makeRequest logs the moment the scheduler actually runs the request, and then
     * defers to the real request.
     */
    private EmailRequest refresh(String name, String label) {
        return new GmailHeadersFetchRequest(label, "", 20, done(name), network, cache) {
            @Override
            protected void makeRequest(Network network, EmailCache cache, AsyncResult<RequestResult> callback) {
                log.add("start " + name);
                super.makeRequest(network, cache, callback);
            }
        };
    }

    private EmailRequest relabel(String name, String threadId) {
        // The empty set and the \Inbox set come in this order; the first test shows that this
        // removes \Inbox from the thread.
        return new GmailLabelThreadsSyncRequest(Arrays.asList(threadId), Collections.<String>emptySet(),
                Collections.singleton("\\Inbox"), done(name), network, cache) {
            @Override
            protected void makeRequest(Network network, EmailCache cache, AsyncResult<RequestResult> callback) {
                log.add("start " + name);
                super.makeRequest(network, cache, callback);
            }
        };
    }

    private EmailRequest fetch(String name, String... threadIds) {
        return new GmailThreadsFetchRequest(Arrays.asList(threadIds), done(name), network, cache, false) {
            @Override
            protected void makeRequest(Network network, EmailCache cache, AsyncResult<RequestResult> callback) {
                log.add("start " + name);
                super.makeRequest(network, cache, callback);
            }
        };
    }
}
