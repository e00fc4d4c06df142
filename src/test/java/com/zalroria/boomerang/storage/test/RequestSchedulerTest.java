/*
 * Checks the order in which RequestScheduler completes requests that touch the same thread and a
 * different one. The constructor wires an EmailCache, with a pass-through decorator and a
 * do-nothing persister, to a MockNetwork through an EmailRequestFactory. It then stores account
 * preferences for one address and seeds the cache with one email in thread good-ol-thread.
 * testRequestQueue builds a relabel and a fetch for that thread plus a fetch for another thread,
 * enqueues them, and relies on callback assertions and a latch to check the completion order.
 */
package com.zalroria.boomerang.storage.test;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.Label;
import com.zalroria.boomerang.storage.LabelId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.RequestScheduler;
import com.zalroria.boomerang.storage.database.EmailPersister;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequestFactory;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mocks.MockNetwork;

@RunWith(RobolectricTestRunner.class)
public class RequestSchedulerTest {
    private EmailCache cache;
    private RequestScheduler scheduler;
    /**
     * Answers requests with the responses registered through mockResponse for each request path.
     */
    private MockNetwork network;
    private EmailRequestFactory requestFactory;

    public RequestSchedulerTest() {
        cache = new EmailCache(AccountType.GMAIL);
        scheduler = new RequestScheduler();
        network = new MockNetwork();
        // The factory takes the network and cache, so both must be built before this line.
        requestFactory = new EmailRequestFactory(network, cache);

        // Return this user email when creating requests
        // Fetched emails pass through the decorator, which adds nothing here
        cache.setDecorator(emails -> new ArrayList<Email>(emails));
        // Only getUserAddress returns data; the save, update and delete hooks do nothing, so
        // nothing is stored while the test runs.
        cache.setPersister(new EmailPersister() {
            @Override public String getUserAddress() {
                return "test@testing.example";
            }

            @Override public void updateLastUpdatedForLabel(String labelId, Date newDate) {
            }

            @Override public void updateLastFullUpdate(List<EmailThread> threads) {
            }

            @Override public void saveEmails(Collection<Email> email) {
            }

            @Override public void deleteLabel(String labelToDelete) {
            }

            public void updateLabels(Collection<Label> labels) {
            }
        });

        // Emails are parsed for the current account
        Preferences.saveAccountType("test@testing.example", AccountType.GMAIL);
        Preferences.writeAuthenticationTokenToStorage("test@testing.example", "token");
        Preferences.saveCurrentAddress("test@testing.example");
        // Seed cache with an email
        JsonObject email = new JsonObject();
        email.addProperty("gmailId", "gmail-id-1");
        email.addProperty("threadId", "good-ol-thread");
        email.addProperty("subject", "hi");
        email.add("labels", new JsonArray());
        // Email is built from the JSON object; the empty labels array gives it no labels.
        Email gmail = new Email(email);
        // Caching this email makes good-ol-thread known before any request targets it, while
        // some-utter-thread stays unknown.
        cache.updateEmails(Arrays.asList(gmail));
    }

    @Test

    public void testRequestQueue() throws Throwable {
        // Create some requests that will return some results 
        final CountDownLatch signal = new CountDownLatch(3);
        // Each callback appends a tag here and then checks which tags were already recorded.
        final List<String> results = new ArrayList<String>(3);

        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.add("threads", new JsonArray());
        // The relabel path and the thread-fetch path both answer with the same success response
        // and an empty threads array.
        network.mockResponse("/android/relabelthreads?threadIds=good-ol-thread&add=&remove=",
                response);
        network.mockResponse("/android/threads", response);

        EmailRequest updateThread = requestFactory.syncLabelsByThreadIds(Arrays
                .asList("good-ol-thread"), new HashSet<String>(Arrays
                .asList("added-label")), new HashSet<String>(Arrays
                .asList("removed-label")), new AsyncResult<RequestResult>() {
            public void onResult(RequestResult obj) {
                results.add("update");
                // The update must be recorded before the fetch of the same thread.
                assertEquals(-1, results.indexOf("read"));
                signal.countDown();
            }
        });
        EmailRequest readThread = requestFactory.fetchThread("good-ol-thread",
                new AsyncResult<RequestResult>() {
                    public void onResult(RequestResult obj) {
                        results.add("read");
                        assertTrue(results.indexOf("read") > results.indexOf("unrelated"));
                        signal.countDown();
                    }
                });
        EmailRequest unrelatedRead = requestFactory.fetchThread("some-utter-thread",
                new AsyncResult<RequestResult>() {
                    public void onResult(RequestResult obj) {
                        results.add("unrelated");
                        // The update must already be the first tag when the unrelated fetch
                        // completes.
                        assertEquals(0, results.indexOf("update"));
                        signal.countDown();
                    }
                });

        // Now fire them in order, make sure it's all queued up and the right ones go immediately
        scheduler.enqueueRequest(updateThread);
        // Requests are enqueued as update, unrelated, read, and the callbacks expect them to
        // complete in that same order.
        scheduler.enqueueRequest(unrelatedRead);
        scheduler.enqueueRequest(readThread);
        // await returns after ten seconds even if the count has not reached zero, so the size
        // check below catches any callback that never ran.
        signal.await(10, TimeUnit.SECONDS);
        assertTrue("All tests ran", results.size() == 3);
    }
}
