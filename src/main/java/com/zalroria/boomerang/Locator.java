package com.zalroria.boomerang;

import com.zalroria.boomerang.contacts.EmailContactsManager;
import com.zalroria.boomerang.gcm.CloudMessagingRegistration;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.ExchangeStorageFacade;
import com.zalroria.boomerang.storage.GmailStorageFacade;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.storage.outlook.OutlookStorageFacade;
import com.zalroria.boomerang.unified.InboxType;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands out the app-wide services: one StorageFacade per signed-in account (built from the
 * account type and token kept in Preferences), the current one, and the unified inbox over all of
 * them. The current facade follows Preferences' current address, except while
 * updateStorageFacade has switched it to another account.
 */
public class Locator {

    /**
     * Facades built so far, by address. Cleared by callers when the account list changes, so they
     * are rebuilt with fresh tokens on next access.
     */
    private static final Map<String, StorageFacade> accounts = new LinkedHashMap<>();

    private static StorageFacade storageFacade;
    private static volatile InboxType selectedInboxType = InboxType.INDIVIDUAL;

    private static EmailContactsManager emailContactsManager;
    private static CloudMessagingRegistration cloudMessagingRegistration;
    private static final UnreadCountTracker unreadCountTracker = new UnreadCountTracker();

    /**
     * Restores the selected inbox type from Preferences. Facades are built on first use, so
     * nothing here touches the network or the database.
     */
    public static synchronized void init() {
        accounts.clear();
        storageFacade = null;
        emailContactsManager = null;
        cloudMessagingRegistration = null;
        selectedInboxType = Preferences.getAllInboxesSelectionStatus() ? InboxType.UNIFIED : InboxType.INDIVIDUAL;
    }

    /**
     * The current account has an address and a token.
     */
    public static boolean hasAccount() {
        return Preferences.isAuthenticated(Preferences.getCurrentAddress());
    }

    /**
     * The facade of the current account, or null when no address is current.
     */
    public static synchronized StorageFacade getStorageFacade() {
        if (storageFacade == null) {
            storageFacade = getStorageFacade(Preferences.getCurrentAddress());
        }
        return storageFacade;
    }

    /**
     * The facade of the given account, built on first use with the token stored for it. Null for a
     * null address.
     */
    public static synchronized StorageFacade getStorageFacade(String address) {
        if (address == null) {
            return null;
        }
        StorageFacade facade = accounts.get(address);
        if (facade == null) {
            facade = createStorageFacade(address, Preferences.getAuthenticationToken(address));
            accounts.put(address, facade);
        }
        return facade;
    }

    /**
     * Like getStorageFacade(String), but an unknown (null) owner falls back to the current facade.
     */
    public static StorageFacade getStorageFacadeByEmail(String address) {
        if (address == null) {
            return getStorageFacade();
        }
        return getStorageFacade(address);
    }

    private static StorageFacade createStorageFacade(String address, String token) {
        AccountType accountType = Preferences.getAccountType(address);
        EmailCache cache = new EmailCache(accountType);
        EmailDatabase database = new EmailDatabase(address, cache);
        cache.setPersister(database);
        Network network = new Network(token, accountType);

        switch (accountType) {
            case OUTLOOK:
                return OutlookStorageFacade.create(address, cache, database, network);
            case EXCHANGE:
                return ExchangeStorageFacade.create(address, cache, database, network);
            default:
                return GmailStorageFacade.create(address, cache, database, network);
        }
    }

    /**
     * The facades built so far, by address. Clearing it makes every facade be rebuilt on next
     * access.
     */
    public static Map<String, StorageFacade> getAccounts() {
        return accounts;
    }

    /**
     * Makes the given account current, or selects the unified inbox when given
     * InboxType.UNIFIED.name(); the unified inbox keeps Preferences' current address as its
     * default account. The choice is saved, so init restores it.
     */
    public static synchronized void switchToNewUser(String address) {
        if (InboxType.UNIFIED.name().equals(address)) {
            selectedInboxType = InboxType.UNIFIED;
            Preferences.setAllInboxesSelectionStatus(true);
            storageFacade = getStorageFacade(Preferences.getCurrentAddress());
        } else {
            selectedInboxType = InboxType.INDIVIDUAL;
            Preferences.setAllInboxesSelectionStatus(false);
            Preferences.saveCurrentAddress(address);
            storageFacade = getStorageFacade(address);
        }
        emailContactsManager = null;
    }

    /**
     * Rebuilds the account's facade with the given token and makes it current.
     */
    public static synchronized void reInit(String token, String address) {
        StorageFacade facade = createStorageFacade(address, token);
        accounts.put(address, facade);
        storageFacade = facade;
        selectedInboxType = InboxType.INDIVIDUAL;
        emailContactsManager = null;
    }

    /**
     * Points the current facade at another account without changing Preferences' current address.
     * changeToDefaultStorageFacade undoes it.
     */
    public static synchronized void updateStorageFacade(String address) {
        storageFacade = getStorageFacade(address);
    }

    public static synchronized void changeToDefaultStorageFacade() {
        storageFacade = getStorageFacade(Preferences.getCurrentAddress());
    }

    public static boolean isUnifiedInbox() {
        return selectedInboxType == InboxType.UNIFIED;
    }

    public static void setSelectedInboxType(InboxType inboxType) {
        selectedInboxType = inboxType;
    }

    /**
     * The facades of every signed-in account that was not removed, in sign-in order.
     */
    public static synchronized List<StorageFacade> getStorageInstances() {
        List<StorageFacade> instances = new ArrayList<>();
        for (String address : Preferences.getAuthenticatedAccounts()) {
            if (!Preferences.getRemovedStatus(address)) {
                instances.add(getStorageFacade(address));
            }
        }
        return instances;
    }

    public static ArrayList<EmailAddress> getAllAccountEmails() {
        ArrayList<EmailAddress> addresses = new ArrayList<>();
        for (StorageFacade facade : getStorageInstances()) {
            addresses.add(facade.getEmailAddress());
        }
        return addresses;
    }

    /**
     * In the unified inbox, the account whose memory holds the email. Otherwise, or when none
     * holds it, the current facade.
     */
    public static StorageFacade getStorageByEmailId(EmailId emailId) {
        if (isUnifiedInbox()) {
            for (StorageFacade facade : getStorageInstances()) {
                if (facade.getEmailById(emailId).fromMemory() != null) {
                    return facade;
                }
            }
        }
        return getStorageFacade();
    }

    /**
     * Groups the selected thread ids by the account owning each thread, in the order of threads.
     * Selected ids missing from threads are left out.
     */
    public static Map<String, ArrayList<String>> getEmailBasedThreads(Set<String> threadIds, List<EmailThread> threads) {
        Map<String, ArrayList<String>> byAccount = new LinkedHashMap<>();
        for (EmailThread thread : threads) {
            if (!threadIds.contains(thread.getThreadId())) {
                continue;
            }
            String account = thread.getAccount();
            if (!byAccount.containsKey(account)) {
                byAccount.put(account, new ArrayList<String>());
            }
            byAccount.get(account).add(thread.getThreadId());
        }
        return byAccount;
    }

    /**
     * Built on first use after each account switch.
     */
    public static synchronized EmailContactsManager getEmailContactsManager() {
        if (emailContactsManager == null) {
            emailContactsManager = new EmailContactsManager();
        }
        return emailContactsManager;
    }

    public static synchronized CloudMessagingRegistration getCloudMessagingRegistration() {
        if (cloudMessagingRegistration == null) {
            cloudMessagingRegistration = new CloudMessagingRegistration();
        }
        return cloudMessagingRegistration;
    }

    public static UnreadCountTracker getUnreadCountTracker() {
        return unreadCountTracker;
    }

    /**
     * Keeps, per account, the net change to the unread count made on this device: each email
     * marked read adds one and each email marked unread takes one away. Removing an account drops
     * its entry.
     */
    public static class UnreadCountTracker {
        private final Map<String, Integer> counts = new HashMap<>();

        public synchronized void adjustCount(String address, int change) {
            Integer count = counts.get(address);
            counts.put(address, (count == null ? 0 : count) + change);
        }

        public synchronized void deleteCachedCount(String address) {
            counts.remove(address);
        }
    }
}
