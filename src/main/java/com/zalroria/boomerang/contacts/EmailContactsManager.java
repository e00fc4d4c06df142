package com.zalroria.boomerang.contacts;

import android.content.SharedPreferences;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the contacts of the account that was current (Preferences' current address) when it was
 * built; Locator builds a new one after each account switch. Contacts come from the mail service
 * ({"contacts": [{"name", "address", "updated"}], "updated": ms}) and are kept in the default
 * SharedPreferences in that same form, so each load asks only for contacts updated since the
 * last one. Addresses used in mail that are not contacts are kept beside them as extra
 * autocomplete addresses. Addresses are matched without regard to case.
 */
public class EmailContactsManager {
    private static final String CONTACTS_PREFIX = "contacts_";
    private static final String EXTRA_AUTOCOMPLETE_ADDRESSES_PREFIX = "extra_autocomplete_addresses_";

    private final String account;
    /** In the order the service first sent them. */
    private final List<EmailContact> contacts = new ArrayList<>();
    /** The same contacts, by lower-case address. */
    private final Map<String, EmailContact> contactsByAddress = new HashMap<>();

    private boolean isLoading = false;
    /** Callbacks of getLoadedContacts calls made while a load runs; answered when it ends. */
    private final List<AsyncResult<List<EmailContact>>> pendingCallbacks = new ArrayList<>();

    public EmailContactsManager() {
        account = Preferences.getCurrentAddress();
        String saved = Preferences.getDefaultSettings().getString(CONTACTS_PREFIX + account, null);
        if (saved != null) {
            addContacts(JsonParser.parseString(saved).getAsJsonArray());
        }
    }

    /**
     * Asks the mail service for the contacts updated since the last load and merges them in. Does
     * nothing while a load is already running. A failed load keeps the contacts already known.
     */
    public void asynchronouslyLoadContacts() {
        synchronized (this) {
            if (isLoading) {
                return;
            }
            isLoading = true;
        }
        long updatedMin = Preferences.getContactsLastUpdatedTime(account);
        Locator.getStorageFacade(account).getContacts(updatedMin, this::onContactsLoaded);
    }

    private void onContactsLoaded(JsonObject json) {
        List<AsyncResult<List<EmailContact>>> callbacks;
        List<EmailContact> loaded;
        synchronized (this) {
            if (json != null) {
                addContacts(json.getAsJsonArray("contacts"));
                saveContacts();
                // The service's clock, so that no contact updated between its reply and the next
                // load is missed.
                Preferences.saveContactsLastUpdatedTime(account, json.get("updated").getAsLong());
            }
            isLoading = false;
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            loaded = new ArrayList<>(contacts);
        }
        for (AsyncResult<List<EmailContact>> callback : callbacks) {
            callback.onResult(new ArrayList<>(loaded));
        }
    }

    /**
     * A contact whose address is already known replaces it in place; others are appended.
     */
    private void addContacts(JsonArray array) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            String name = object.has("name") && !object.get("name").isJsonNull() ? object.get("name").getAsString() : "";
            String address = object.get("address").getAsString();
            long updated = object.has("updated") ? object.get("updated").getAsLong() : 0L;
            EmailContact contact = new EmailContact(name, address, updated, 0, null);

            EmailContact known = contactsByAddress.put(key(address), contact);
            if (known == null) {
                contacts.add(contact);
            } else {
                contacts.set(contacts.indexOf(known), contact);
            }
        }
    }

    private void saveContacts() {
        JsonArray array = new JsonArray();
        for (EmailContact contact : contacts) {
            JsonObject object = new JsonObject();
            object.addProperty("name", contact.getName());
            object.addProperty("address", contact.getAddress());
            object.addProperty("updated", contact.getUpdated());
            array.add(object);
        }
        SharedPreferences.Editor editor = Preferences.getDefaultSettings().edit();
        editor.putString(CONTACTS_PREFIX + account, array.toString());
        editor.commit();
    }

    /**
     * Hands the callback its own copy of the contacts already known, which it may change, before
     * this method returns.
     */
    public void getContacts(AsyncResult<List<EmailContact>> callback) {
        List<EmailContact> copy;
        synchronized (this) {
            copy = new ArrayList<>(contacts);
        }
        callback.onResult(copy);
    }

    /**
     * As getContacts, but while a load runs the answer waits for its end.
     */
    public void getLoadedContacts(AsyncResult<List<EmailContact>> callback) {
        synchronized (this) {
            if (isLoading) {
                pendingCallbacks.add(callback);
                return;
            }
        }
        getContacts(callback);
    }

    /**
     * The contact with this address, or null when there is none.
     */
    public synchronized EmailContact getContactFromEmailAddress(String address) {
        if (address == null) {
            return null;
        }
        return contactsByAddress.get(key(address));
    }

    /**
     * Addresses saved by saveExtraAutocompleteAddresses, in the order they were first saved. A
     * name that was empty when saved reads back as the address.
     */
    public synchronized Set<EmailAddress> getExtraAutocompleteAddresses() {
        String saved = Preferences.getDefaultSettings().getString(EXTRA_AUTOCOMPLETE_ADDRESSES_PREFIX + account, null);
        return new LinkedHashSet<>(EmailAddress.parseJson(saved));
    }

    /**
     * With append, the addresses are added to those already saved, a saved address taking the name
     * given now; without it they replace them.
     */
    public synchronized void saveExtraAutocompleteAddresses(Set<EmailAddress> addresses, boolean append) {
        Map<String, EmailAddress> byAddress = new LinkedHashMap<>();
        if (append) {
            for (EmailAddress address : getExtraAutocompleteAddresses()) {
                byAddress.put(key(address.getAddress()), address);
            }
        }
        for (EmailAddress address : addresses) {
            byAddress.put(key(address.getAddress()), address);
        }
        SharedPreferences.Editor editor = Preferences.getDefaultSettings().edit();
        editor.putString(EXTRA_AUTOCOMPLETE_ADDRESSES_PREFIX + account,
                EmailAddress.asJsonString(new ArrayList<>(byAddress.values())));
        editor.commit();
    }

    private static String key(String address) {
        return address.toLowerCase(Locale.ROOT);
    }
}
