/*
 * Checks that Preferences keeps each signed-in account with its type and token in sign-in order,
 * and that Locator builds one StorageFacade per authenticated account, each reaching its own
 * account on the service. Removing an account in settings drops it from the authenticated list and
 * from Locator. A token the service rejects signs out only that account and starts the account
 * selector with forced sign-in. Each test runs against its own MailService, started in setUp and
 * stopped in tearDown.
 */
package com.zalroria.boomerang.util;

import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalroria.boomerang.AccountTypeSelectorActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.storage.StorageFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mailservice.MailService;

/**
 * Preferences keeps each signed-in account with its type and token, and Locator gives every
 * account a facade that talks to the service as that account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferencesTest {
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** What the sign-in screens and AccountTypeSelectorActivity store for a new account. */
    private void signIn(String address, AccountType type, String token) {
        // Any earlier removed mark is cleared first, and the account ends up both signed in and
        // current.
        Preferences.saveRemovedStatus(address, false);
        Preferences.saveAccountType(address, type);
        Preferences.writeAuthenticationTokenToStorage(address, token);
        Preferences.saveSignedInAddressforAuthenticationScreen(address);
        Preferences.saveCurrentAddress(address);
    }

    private static List<String> labelsOf(StorageFacade facade) {
        List<String> labels = new ArrayList<>();
        // Labels arrive through a callback, so the list is polled until it fills.
        facade.getLabels(labels::addAll);
        waitFor(() -> !labels.isEmpty());
        return labels;
    }

    @Test
    public void eachAccountKeepsItsTokenAndTalksToTheServiceAsItself() {
        signIn(TestSupport.GMAIL, AccountType.GMAIL, service.store().account(TestSupport.GMAIL).token);
        signIn(TestSupport.OUTLOOK, AccountType.OUTLOOK, service.store().account(TestSupport.OUTLOOK).token);

        // Accounts are listed in the order they were signed in, and the facades follow the same
        // order.
        assertArrayEquals(new String[] {TestSupport.GMAIL, TestSupport.OUTLOOK}, Preferences.getAuthenticatedAccounts());
        List<StorageFacade> facades = Locator.getStorageInstances();
        assertEquals(AccountType.GMAIL, facades.get(0).getAccountType());
        assertEquals(AccountType.OUTLOOK, facades.get(1).getAccountType());
        // Receipts is looked for only in GMAIL's labels and Family only in OUTLOOK's, so each
        // facade is shown to reach its own account.
        assertTrue(labelsOf(facades.get(0)).toString(), labelsOf(facades.get(0)).contains("Receipts"));
        assertTrue(labelsOf(facades.get(1)).toString(), labelsOf(facades.get(1)).contains("Family"));

        // removed in the settings, as SettingsMainActivity.removeAccount does
        Preferences.deleteAuthenticationTokenFromStorage(TestSupport.GMAIL);
        Preferences.saveRemovedStatus(TestSupport.GMAIL, true);
        assertArrayEquals(new String[] {TestSupport.OUTLOOK}, Preferences.getAuthenticatedAccounts());
        assertArrayEquals(new String[] {TestSupport.GMAIL}, Preferences.getUnauthenticatedAccounts());
        assertEquals(1, Locator.getStorageInstances().size());
    }

    @Test
    public void anExpiredSessionSignsOutOnlyItsAccount() {
        signIn(TestSupport.OUTLOOK, AccountType.OUTLOOK, service.store().account(TestSupport.OUTLOOK).token);
        // GMAIL is given a token other than its store token, so its requests are refused.
        signIn(TestSupport.GMAIL, AccountType.GMAIL, "expired-session");

        // The labels are ignored; the call is made only so the refused request signs the account
        // out.
        Locator.getStorageFacade(TestSupport.GMAIL).getLabels(labels -> { });
        waitFor(() -> !Preferences.isAuthenticated(TestSupport.GMAIL));

        assertTrue(Preferences.isAuthenticated(TestSupport.OUTLOOK));
        // The sign-out starts AccountTypeSelectorActivity with FORCE_SIGN_IN_FLOW set.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountTypeSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AccountTypeSelectorActivity.FORCE_SIGN_IN_FLOW, false));
        // OUTLOOK keeps working after GMAIL's sign-out.
        assertFalse(labelsOf(Locator.getStorageFacade(TestSupport.OUTLOOK)).isEmpty());
    }
}
