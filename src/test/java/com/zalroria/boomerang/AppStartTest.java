package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import mailservice.MailService;
import mailservice.MailStore;

/**
 * The app starts with a stored account, and Locator's facade for it fetches its inbox from the
 * stand-in into the database. Each account type has its own requests and endpoints for this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // the database outlives a test run's app; start each test on an empty one
        EmailDatabase.resetDatabase();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void gmailInboxReachesTheDatabase() {
        assertInboxReachesTheDatabase(TestSupport.GMAIL, AccountType.GMAIL);
    }

    @Test
    public void outlookInboxReachesTheDatabase() {
        assertInboxReachesTheDatabase(TestSupport.OUTLOOK, AccountType.OUTLOOK);
    }

    @Test
    public void exchangeInboxReachesTheDatabase() {
        assertInboxReachesTheDatabase(TestSupport.EXCHANGE, AccountType.EXCHANGE);
    }

    private void assertInboxReachesTheDatabase(String address, AccountType type) {
        TestSupport.signIn(service, address, type);
        // the next start of the app finds the stored account
        RuntimeEnvironment.getApplication().onCreate();
        StorageFacade facade = Locator.getStorageFacade();
        assertEquals(type, facade.getAccountType());

        AtomicReference<List<EmailThread>> fetched = new AtomicReference<>();
        facade.getThreadsByLabel("\\Inbox").fromServer(fetched::set);
        waitFor(() -> fetched.get() != null);

        Set<String> expected = new TreeSet<>();
        MailStore.Account account = service.store().account(address);
        for (MailStore.Message m : service.store().byLabel(account, "\\Inbox")) {
            expected.add(m.threadId);
        }
        assertFalse(expected.isEmpty());
        assertEquals(expected, threadIds(fetched.get()));
        assertEquals(expected, threadIds(storedInbox(address, type)));
    }

    private static Set<String> threadIds(List<EmailThread> threads) {
        Set<String> ids = new TreeSet<>();
        for (EmailThread thread : threads) {
            ids.add(thread.getThreadId());
        }
        return ids;
    }

    /** The inbox as a fresh cache reads it from the database. */
    private static List<EmailThread> storedInbox(String address, AccountType type) {
        EmailCache cache = new EmailCache(type);
        EmailDatabase database = new EmailDatabase(address, cache);
        cache.setPersister(database);
        AtomicReference<List<EmailThread>> stored = new AtomicReference<>();
        database.getThreadsByLabel("\\Inbox", stored::set);
        waitFor(() -> stored.get() != null);
        return stored.get();
    }
}
