package com.zalroria.boomerang.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.BoomerangPreferences;
import com.zalroria.boomerang.storage.EmailAddress;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The class holds only constants and static methods; each accessor looks up its preferences when
 * called and caches nothing.
 */
public class Preferences {
    // Keys
    private static final String SIGNED_IN_ADDRESSES_KEY = "emails";
    /**
     * Sentinel value meaning no address has been saved yet. getPreviouslySignedInAddresses turns
     * it into an empty array, and saveSignedInAddressforAuthenticationScreen replaces it instead
     * of appending to it.
     */
    private static final String SIGNED_IN_ADDRESSES_DEFAULT_VALUE = "no_address";
    /**
     * A single global key for the selected address, not prefixed per account.
     */
    private static final String CURRENTLY_SIGNED_IN_ADDRESS = "current_address";
    /**
     * Per-account prefix for a display name, which getName checks before it looks up contacts.
     */
    private static final String NAME_PREFIX = "name_";
    private static final String HAS_SEEN_FTUE_KEY = "first_load_ftue";
    /**
     * Public, unlike most keys, so other code can name the same preference key directly.
     */
    public static final String HAS_SHOWN_CONTACTS_EXPLANATION = "has-shown-contacts-explanation";
    private static final String RIGHT_SWIPE_ACTION = "right_swipe";
    private static final String LEFT_SWIPE_ACTION = "left_swipe";
    private static final String SENDAS_PREFIX = "sendas_";
    private static final String SEND_AS_DEFAULT_PREFIX = "send_as_default_";

    /**
     * ARCHIVE and LIST are values stored under the swipe keys. ARCHIVE is the right-swipe default
     * and DISPLAY_ACTIONS is the left-swipe default.
     */
    public static final String ARCHIVE = "archive";
    public static final String LIST = "list";
    public static final String DISPLAY_ACTIONS = "show_action_bar";

    private static final String AUTO_ADVANCE_ACTION = "auto_advance";
    /**
     * Values for AUTO_ADVANCE_ACTION; OLDER is returned when nothing is stored.
     */
    public static final String NEWER = "newer";
    public static final String OLDER = "older";

    private static final String PERMISSION_DIALOG_KEY = "permission_dialog_shown";

    private static final String REMOVED_PREFIX = "removed_";

    private static final String FONT_SIZE = "font_size";
    /**
     * Values stored under FONT_SIZE; getFontSize falls back to FONT_SIZE_MEDIUM.
     */
    public static final String FONT_SIZE_SMALL = "small";
    public static final String FONT_SIZE_MEDIUM = "medium";
    public static final String FONT_SIZE_LARGE = "large";
    public static final String FONT_SIZE_XL = "xl";

    /**
     * Per-account prefixes for the raw plan string and for the time it was last updated.
     */
    private static final String LAST_PLAN_UPDATED_PREFIX = "last_plan_updated_";
    private static final String PLAN_TYPE_PREFIX = "plan_type_";

    public static final String DELETE = "delete";

    private static final String LAST_USED_CALENDAR_TIMEZONE = "LastUsedCalendarTimeZone";

    private static final String CONTACTS_LAST_UPDATED_TIME = "contacts-last-updated-time";

    // Prefixes
    private static final String MOBILE_SIGNATURE_PREFIX = "mobile_signature_";
    /**
     * Resolved from a string resource when the class is initialised, so App.getContext() must
     * already return a context before any member of this class is first used.
     */
    public static final String DEFAULT_MOBILE_SIGNATURE = App.getContext().getString(R.string.settings_default_signature);
    private static final String NOTIFICATION_REGISTRATION_ID_PREFIX = "registration_id_";
    @Deprecated
    private static final String OLD_NOTIFICATION_REGISTRATION_ID_PREFIX = "notification_id_";
    /**
     * The empty string marks an account with no registration id. clearRegistrationId writes it
     * rather than removing the key, so getRegistrationId returns "" in both cases.
     */
    private static final String NOTIFICATION_REGISTRATION_ID_NONE_VALUE = "";
    @Deprecated
    private static final String OLD_NOTIFICATION_REGISTRATION_ID_OFF_VALUE = "off";
    private static final String NOTIFICATION_REGISTRATION_ID_LAST_CHECK_IN_DATE_PREFIX = "last_reg_check_in_";
    private static final String NOTIFICATION_ON_PREFIX = "notification_on_";
    /**
     * Per-account key for the web client session token. hasAuthenticationToken compares the stored
     * value with AUTHENTICATION_TOKEN_DEFAULT_VALUE to decide whether the account is signed in.
     */
    private static final String AUTHENTICATION_TOKEN_PREFIX = "DJANGO_COOKIE_";
    /**
     * Sentinel meaning no token. Signing out writes this value rather than removing the key.
     */
    private static final String AUTHENTICATION_TOKEN_DEFAULT_VALUE = "no_token";
    private static final String BACKGROUND_FETCH_PREFIX = "background_fetch_";
    private static final String NOTIFICATION_VIBRATE_PREFIX = "notification_vibrate_";
    @Deprecated
    private static final String NOTIFICATION_RINGTONE_INDEX_PREFIX = "notification_ringtone_index_";
    /**
     * The ringtone uri as a string. saveNotificationSound writes an empty string for a null uri
     * and, in the same step, sets the sound flag below to false.
     */
    private static final String NOTIFICATION_RINGTONE_URI_PREFIX = "notification_ringtone_uri_";
    private static final String NOTIFICATION_SOUND_PREFIX = "notification_sound_"; // is ringtone on or off? since null value means ringtone is off
    private static final String NOTIFICATION_LIGHT_PREFIX = "notification_light_";
    private static final String NOTIFICATION_EACH_MESSAGE_PREFIX = "notification_message_";
    private static final String EXCHANGE_HAS_SEEN_TUTORIAL_PREFIX = "exchange-has-seen-archive-";
    private static final String EXCHANGE_HAS_SEEN_DEPRECATION_PREFIX = "exchange-has-seen-deprecation-";

    private static final String LAST_FEEDBACK_TIME = "feedback-delayed-feedback";
    private static final String FEEDBACK_RESPONSE = "feedback-response";

    private static final String THEME_PREFIX = "theme_";
    /**
     * Default folder name for getArchiveFolder, also read from resources during class
     * initialisation.
     */
    public static final String DEFAULT_EXCHANGE_ARCHIVED_FOLDER = App.getContext().getString(R.string.settings_archive_folder_default);
    private static final String ARCHIVE_FOLDER_PREFIX = "archive_folder_";
    /**
     * Per-account key holding AccountType.toString(). getAccountType turns it back with valueOf,
     * so a stored string that no longer names a constant makes that read throw.
     */
    private static final String ACCOUNT_TYPE_PREFIX = "account_type_";

    private static final String EMAIL_ME_HOW_PREFIX = "email_me_how_";

    // preference for unified inbox
    private static final String UNIFIED_INBOX = "unified_inbox";

    // preference for all inboxes
    private static final String ALL_INBOXES = "all_inboxes";

    // preference for thread labels enabled/disabled
    private static final String THREAD_LABELS_PREFIX = "thread_labels_";

    // preference for unread view enabled/disabled
    private static final String UNREAD_VIEW_PREFIX = "unread_view_";

    /**
     * Global flag, not per account, read by getLastUsedBookableOverlaySetting.
     */
    private static final String OVER_LAY_TOGGLED = "overlayToggled";

    /**
     * All accessors except the crash-time pair go through this app-wide default preferences file.
     */
    public static SharedPreferences getDefaultSettings() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    // region Authentication (Web client cookie) Settings
    public static boolean isAuthenticated(String email) {
        // A null address returns false at once. getAuthenticationToken would also return the
        // sentinel for null, so the result is the same either way.
        if (email != null) {
            return hasAuthenticationToken(email);
        } else {
            return false;
        }
    }

    /**
     * True when any value other than the "no_token" sentinel is stored, including an empty string.
     */
    public static boolean hasAuthenticationToken(String email) {
        return !getAuthenticationToken(email).equals(AUTHENTICATION_TOKEN_DEFAULT_VALUE);
    }

    /**
     * Returns the sentinel for null, so callers can call equals on the result without checking for
     * null.
     */
    public static String getAuthenticationToken(String email) {
        if (email == null) {
            return AUTHENTICATION_TOKEN_DEFAULT_VALUE;
        }
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString(AUTHENTICATION_TOKEN_PREFIX+email, AUTHENTICATION_TOKEN_DEFAULT_VALUE);
    }

    /**
     * Writes the sentinel instead of removing the key, and also deletes the unread count cached
     * for the address.
     */
    public static void deleteAuthenticationTokenFromStorage(String email) {
        writeAuthenticationTokenToStorage(email, AUTHENTICATION_TOKEN_DEFAULT_VALUE);
        Locator.getUnreadCountTracker().deleteCachedCount(email);
    }

    /**
     * Uses apply, so the next read sees the new token at once while the disk write finishes in the
     * background. A null email writes nothing.
     */
    public static void writeAuthenticationTokenToStorage(String email, String token) {
        if (email != null) {
            SharedPreferences preferences = getDefaultSettings();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AUTHENTICATION_TOKEN_PREFIX + email, token);
            editor.apply();
        }
    }

    /**
     * Reads the stored token back; an account without one gets the "no_token" sentinel.
     */
    public static String getAuthenticationTokenFromStorage(String email) {
        return getAuthenticationToken(email);
    }

    /**
     * The login WebViews share one CookieManager, so the session of the last sign-in is dropped
     * before the next one starts.
     */
    public static void deleteCookiesInEmbeddedBrowser() {
        // Passing null skips the completion callback. removeAllCookies works asynchronously, so
        // cookies may still be present right after this returns.
        CookieManager.getInstance().removeAllCookies(null);
    }
    // EOF region

    // region Account management

    /**
     * Returns the accounts that we have signed in before (values are strings)
     *
     * @return all signed-in accounts
     */
    public static String[] getPreviouslySignedInAddresses() {
        String previouslySignedInAddresses = getDefaultSettings().getString(SIGNED_IN_ADDRESSES_KEY, SIGNED_IN_ADDRESSES_DEFAULT_VALUE);
        if (previouslySignedInAddresses.equals(SIGNED_IN_ADDRESSES_DEFAULT_VALUE)) {
            return new String[0];
        } else {
            return previouslySignedInAddresses.split(",");
        }
    }

    /**
     * Returns the accounts that we have signed in before AND have signed in with.
     *
     * @return authenticated accounts
     */
    public static String[] getAuthenticatedAccounts() {
        // using an arraylist because we need to make it dynamic
        List<String> authenticatedAddresses = new ArrayList<>();

        // Keeps the stored order and leaves out every address whose token is the sentinel.
        String[] allAccounts = getPreviouslySignedInAddresses();

        for (String address : allAccounts) {
            if (hasAuthenticationToken(address)) {
                authenticatedAddresses.add(address);
            }
        }

        // todo: may need to clean up to avoid duplicates
        return authenticatedAddresses.toArray(new String[authenticatedAddresses.size()]);
    }

    /**
     * Returns the Google accounts registered with the device
     *
     * @return email addresses of Google accounts
     */
    public static List<String> getGoogleAccounts() {
        // Asks the platform AccountManager for every device account of type "com.google".
        Account[] accounts = AccountManager.get(App.getContext()).getAccountsByType("com.google");
        List<String> googleAccounts = new ArrayList<>();
        for (Account account : accounts) {
            // Side effect: the account type of each device Google address is overwritten with
            // GMAIL. Any caller of this method, including getUnauthenticatedAccounts and
            // getAllAccounts, therefore rewrites stored types.
            String email = account.name;
            // set emails as Gmail accounts in preferences
            saveAccountType(email, AccountType.GMAIL);
            googleAccounts.add(email);
        }
        return googleAccounts;
    }

    /**
     * Returns the accounts, previously signed in to or registered with the device, that have no
     * authentication token
     *
     * @return unique unauthenticated accounts
     */
    public static String[] getUnauthenticatedAccounts() {
        // merge and deduplicate results
        List<String> allEmails = new ArrayList<>();

        // Previously signed-in addresses come first, then device Google accounts, and the contains
        // checks drop repeats. Example: stored "a,b", where only a has a token, plus device
        // accounts b and c gives [b, c].
        String[] previouslySignedIn = getPreviouslySignedInAddresses();

        for (String s : previouslySignedIn) {
            if (!hasAuthenticationToken(s)) {
                if (!allEmails.contains(s)) {
                    allEmails.add(s);
                }
            }
        }

        List<String> googleAccounts = getGoogleAccounts();

        for (String email : googleAccounts) {
            if (!hasAuthenticationToken(email)) {
                if (!allEmails.contains(email)) {
                    allEmails.add(email);
                }
            }
        }

        return allEmails.toArray(new String[allEmails.size()]);
    }

    /**
     * Returns the set of previously signed-in accounts merged with accounts registered on the device
     * @return the unique set of all accounts
     */
    public static String[] getAllAccounts() {
        // The same merge as getUnauthenticatedAccounts without the token filter. Example: stored
        // "a,b" plus device accounts b and c gives [a, b, c]; reading the device accounts also
        // saves them as GMAIL.
        List<String> allEmails = new ArrayList<>();

        String[] previouslySignedIn = getPreviouslySignedInAddresses();

        for (String s : previouslySignedIn) {
            if (!allEmails.contains(s)) {
                allEmails.add(s);
            }
        }

        List<String> googleAccounts = getGoogleAccounts();

        for (String email : googleAccounts) {
            if (!allEmails.contains(email)) {
                allEmails.add(email);
            }
        }

        return allEmails.toArray(new String[allEmails.size()]);
    }

    /**
     * Appends the address to the comma-joined list only when it is not already there, so calling
     * this on every sign-in keeps a single entry per address.
     */
    public static void saveSignedInAddressforAuthenticationScreen(String emailAddress) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        // this is just so that the account can be presented in the account picker so we don't
        // care whom the user signed in as

        boolean saveNewEmail = !Arrays.asList(getPreviouslySignedInAddresses()).contains(emailAddress);

        if (saveNewEmail) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String rawAddresses = sharedPreferences.getString(SIGNED_IN_ADDRESSES_KEY,
                                                              SIGNED_IN_ADDRESSES_DEFAULT_VALUE);

            if (rawAddresses.equals(SIGNED_IN_ADDRESSES_DEFAULT_VALUE)) {
                editor.putString(SIGNED_IN_ADDRESSES_KEY, emailAddress);
            } else {
                editor.putString(SIGNED_IN_ADDRESSES_KEY, rawAddresses + "," + emailAddress);
            }
            // commit writes synchronously, so the updated list is on disk before the caller goes
            // on.
            editor.commit();
        }
    }

    /**
     * getPlanType and getCurrentAccountType read back the address stored here.
     */
    public static void saveCurrentAddress(String email) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENTLY_SIGNED_IN_ADDRESS, email);
        editor.commit();
    }

    /**
     * SharedPreferences treats putting a null string as removing the key, so getCurrentAddress
     * returns null afterwards.
     */
    public static void clearCurrentAddress() {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CURRENTLY_SIGNED_IN_ADDRESS, null);
        editor.commit();
    }

    /**
     * Null when no address has been saved, or after clearCurrentAddress.
     */
    public static String getCurrentAddress() {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString(CURRENTLY_SIGNED_IN_ADDRESS, null);
    }

    // EOF region

    public static boolean hasSeenTutorial() {
        // Returns false until saveTutorialStatus stores true.
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getBoolean(HAS_SEEN_FTUE_KEY,
                                            false); // First time launch?
    }

    public static void saveTutorialStatus(boolean saveStatus) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HAS_SEEN_FTUE_KEY, saveStatus);
        editor.commit();
    }


    /**
     * Stores the given action string unchecked; the expected values are constants such as ARCHIVE
     * or DISPLAY_ACTIONS.
     */
    public static void saveLeftSwipeAction(String action) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LEFT_SWIPE_ACTION, action);
        editor.commit();
    }

    public static void saveRightSwipeAction(String action) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(RIGHT_SWIPE_ACTION, action);
        editor.commit();
    }

    public static void saveHasShownContactsDoNotAskAgain(boolean saveStatus) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(HAS_SHOWN_CONTACTS_EXPLANATION, saveStatus);
        editor.commit();
    }

    public static boolean getHasShownContactsDoNotAskAgain() {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getBoolean(HAS_SHOWN_CONTACTS_EXPLANATION, false);
    }

    /**
     * The left swipe defaults to DISPLAY_ACTIONS, while the right swipe below defaults to ARCHIVE.
     */
    public static String getLeftSwipeAction() {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getString(LEFT_SWIPE_ACTION, DISPLAY_ACTIONS);
    }

    public static String getRightSwipeAction() {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return  sharedPreferences.getString(RIGHT_SWIPE_ACTION, ARCHIVE);
    }

    public static void saveAutoAdvanceAction(String action) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AUTO_ADVANCE_ACTION, action);
        editor.commit();
    }

    public static String getAutoAdvanceAction() {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getString(AUTO_ADVANCE_ACTION, OLDER);
    }

    public static void saveFontSize(String size) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(FONT_SIZE, size);
        editor.commit();
    }

    public static String getFontSize() {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getString(FONT_SIZE, FONT_SIZE_MEDIUM);
    }

    /**
     * Saving an empty signature keeps it empty. The resource default applies only when the key is
     * absent, for example after clearAccountPreferences.
     */
    public static void saveMobileSignature(final String email, final String signature) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MOBILE_SIGNATURE_PREFIX + email, signature);
        editor.commit();
    }

    public static String getMobileSignature(final String email) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getString(MOBILE_SIGNATURE_PREFIX + email, DEFAULT_MOBILE_SIGNATURE);
    }

    /**
     * Combines the stored token, or the "no_token" sentinel, with the stored account type.
     * getAccountType throws when no type is saved, so saveAccountType must have run for this
     * address first.
     */
    public static Network getNetworkFor(String email) {
        String token = Preferences.getAuthenticationToken(email);
        AccountType accountType = getAccountType(email);
        return new Network(token, accountType);
    }

    /**
     * Fetches the server-side preferences asynchronously and passes them to the callback. The
     * endpoint depends on the account type.
     */
    public static void getBoomerangPreferences(final String emailAddress, final AsyncResult<BoomerangPreferences> callback) {
        Network network = getNetworkFor(emailAddress);
        AccountType accountType = getAccountType(emailAddress);
        String url = "/android/getboomerangpreferences?";
        // OUTLOOK accounts use the /client/ endpoint; every other account type uses the /android/
        // one.
        if (accountType == AccountType.OUTLOOK) {
            url = "/client/getboomerangpreferences?";
        }

        network.sendRequest(url, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject response) {
                // The response must contain a "preferences" object with the boolean members
                // unread, topInbox, starred and labelled for the reads below to succeed.
                JsonObject preferencesJson = response.get("preferences").getAsJsonObject();
                boolean unread = preferencesJson.get("unread").getAsBoolean();
                boolean topInbox = preferencesJson.get("topInbox").getAsBoolean();
                boolean starred = preferencesJson.get("starred").getAsBoolean();
                boolean labeled = preferencesJson.get("labelled").getAsBoolean();

                BoomerangPreferences boomerangPreferences = new BoomerangPreferences(
                        unread, topInbox, starred, labeled);
                // The callback is optional. On a network error it is not called, and only an
                // in-app error is shown.
                if (callback != null) {
                    callback.onResult(boomerangPreferences);
                }
            }

            @Override
            protected void onError(Exception error) {
                InAppNotification.showError(R.string.error_boomerang_prefs_call_failed, error);
            }
        });
    }

    /**
     * Posts the four flags and shows a toast on success. Nothing is reported back to the caller,
     * and failures only show an in-app error.
     */
    public static void saveBoomerangPreferences(String emailAddress, BoomerangPreferences preferences) {
        Network network = getNetworkFor(emailAddress);
        AccountType accountType = getAccountType(emailAddress);
        String url = "/android/saveboomerangpreferences";
        if (accountType == AccountType.OUTLOOK) {
            url = "/client/saveboomerangpreferences";
        }

        PostData postData = new PostData();
        // Booleans are sent to the server as the strings "True" and "False". The fourth field is
        // spelled "labelled" in both the request and the response.
        postData.put("unread", preferences.unread ? "True" : "False");
        postData.put("topInbox", preferences.topInbox ? "True" : "False");
        postData.put("starred", preferences.starred ? "True" : "False");
        postData.put("labelled", preferences.labelled ? "True" : "False");

        network.sendPost(url, postData, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject result) {
                InAppNotification.showToast(R.string.boomerang_settings_prefs_saved);
            }

            @Override
            protected void onError(Exception error) {
                InAppNotification.showError(R.string.error_boomerang_prefs_call_failed, error);
            }
        });
    }

    /**
     * Lookup order: a locally saved name, then the name of the contact matching the address, then
     * an empty string.
     */
    public static String getName(String email) {
        SharedPreferences preferences = getDefaultSettings();
        String name = preferences.getString(NAME_PREFIX + email, null);
        if (name != null) {
            return name;
        }

        EmailContact contact = Locator.getEmailContactsManager().getContactFromEmailAddress(email);
        if (contact != null) {
            return contact.getName();
        }
        return "";
    }

    public static void saveName(String email, String name) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(NAME_PREFIX + email, name);
        editor.commit();
    }

    /**
     * Clears the signature and name saved on a particular device, leaves everything saved on the server intact.
     */
    public static void clearAccountPreferences(String emailAddress) {
        // Removes only these two local keys. The token, account type, theme and notification
        // settings for the address stay.
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(NAME_PREFIX + emailAddress);
        editor.remove(MOBILE_SIGNATURE_PREFIX + emailAddress);
        editor.commit();
    }

    public static boolean getRemovedStatus(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getBoolean(REMOVED_PREFIX + emailAddress, false);
    }

    public static void saveRemovedStatus(String emailAddress, final boolean removed) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(REMOVED_PREFIX + emailAddress, removed);
        editor.commit();
    }

    /**
     * The whole list is stored as one JSON string per account and parsed by
     * EmailAddress.parseJson, which receives null when nothing has been saved.
     */
    public static List<EmailAddress> getSendAsOptions(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        String options = preferences.getString(SENDAS_PREFIX + emailAddress, null);
        return EmailAddress.parseJson(options);
    }

    /**
     * Reads the current list, appends without a duplicate check and writes the whole list back as
     * JSON, so adding the same option twice stores it twice.
     */
    public static void addSendAsOption(String emailAddress, EmailAddress sendAsOption) {
        List<EmailAddress> currentSendAsOptions = getSendAsOptions(emailAddress);
        currentSendAsOptions.add(sendAsOption);

        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SENDAS_PREFIX + emailAddress, EmailAddress.asJsonString(currentSendAsOptions));
        editor.commit();
    }

    public static void removeSendAsOption(String emailAddress, EmailAddress sendAsOption) {
        List<EmailAddress> currentSendAsOptions = getSendAsOptions(emailAddress);
        // List.remove(Object) removes only the first element that EmailAddress.equals matches; if
        // nothing matches, the list is saved again unchanged.
        currentSendAsOptions.remove(sendAsOption);

        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SENDAS_PREFIX + emailAddress, EmailAddress.asJsonString(currentSendAsOptions));
        editor.commit();
    }

    public static void setSendAsDefault(String emailAddress, String alias) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SEND_AS_DEFAULT_PREFIX + emailAddress, alias);
        editor.commit();
    }

    /**
     * Falls back to the account's own address when no alias has been chosen.
     */
    public static String getSendAsDefault(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString(SEND_AS_DEFAULT_PREFIX + emailAddress, emailAddress);
    }

    /**
     * A missing value reads as 0, which is the epoch, so any elapsed-time comparison treats an
     * account that never checked in as very old.
     */
    public static Date getLastCheckInDate(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        long millis = preferences.getLong(NOTIFICATION_REGISTRATION_ID_LAST_CHECK_IN_DATE_PREFIX
                                                  + emailAddress, 0);
        return new Date(millis);
    }

    /**
     * Stores the current wall-clock time in milliseconds under the per-account key.
     */
    public static void setLastCheckInDate(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        Date now = new Date();
        editor.putLong(NOTIFICATION_REGISTRATION_ID_LAST_CHECK_IN_DATE_PREFIX + emailAddress, now.getTime());
        editor.commit();
    }

    /**
     * Returns "" when no id is stored or after clearRegistrationId.
     */
    public static String getRegistrationId(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString(NOTIFICATION_REGISTRATION_ID_PREFIX + emailAddress, NOTIFICATION_REGISTRATION_ID_NONE_VALUE);
    }

    public static void saveRegistrationId(String emailAddress, String registrationId) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(NOTIFICATION_REGISTRATION_ID_PREFIX + emailAddress, registrationId);
        editor.commit();
    }

    public static void clearRegistrationId(String emailAddress) {
        saveRegistrationId(emailAddress, NOTIFICATION_REGISTRATION_ID_NONE_VALUE);
    }

    public static void setNotifications(String emailAddress, boolean areNotificationsOn) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATION_ON_PREFIX + emailAddress, areNotificationsOn);
        editor.commit();
    }

    /**
     * An explicitly stored on/off flag wins in every branch; the branches below only choose the
     * default used when no flag is stored.
     */
    public static boolean checkIfNotificationsAreOn(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();

        AccountCapabilities accountCapabilities = new AccountCapabilities(emailAddress);
        // For accounts that can separate notifications from background fetch, a legacy value other
        // than "off" makes the default true. For example, a legacy id "abc" with no new flag gives
        // true, and no legacy value gives false.
        if (accountCapabilities.canSeparateNotificationsAndBackgroundFetch()) {
            // if an old registration id is stored for the account, notifications default to on
            if (!preferences.getString(OLD_NOTIFICATION_REGISTRATION_ID_PREFIX + emailAddress, OLD_NOTIFICATION_REGISTRATION_ID_OFF_VALUE)
                    .equals(OLD_NOTIFICATION_REGISTRATION_ID_OFF_VALUE)) {
                return preferences.getBoolean(NOTIFICATION_ON_PREFIX + emailAddress, true);
            } else {
                return preferences.getBoolean(NOTIFICATION_ON_PREFIX + emailAddress, false);
            }
        } else {
            // Accounts without that capability default to off.
            return preferences.getBoolean(NOTIFICATION_ON_PREFIX + emailAddress, false);
        }
    }

    /**
     * Iterates over accounts to replace their registration ids currently stored in default settings.
     *
     * @param newStoredRegistrationId to be stored against all accounts
     */
    public static void replaceStoredRegistrationIds(String newStoredRegistrationId) {
        // Only addresses in the signed-in list are updated; device accounts that never signed in
        // keep whatever id they had.
        final String[] accounts = getPreviouslySignedInAddresses();
        for (String account : accounts) {
            saveRegistrationId(account, newStoredRegistrationId);
        }
    }

    /**
     * Background fetch defaults to off for an account with no stored value.
     */
    public static boolean getBackgroundFetchStatus(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getBoolean(BACKGROUND_FETCH_PREFIX+emailAddress, false);
    }

    public static void setBackgroundFetchStatus(String emailAddress, boolean backgroundFetchStatus) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(BACKGROUND_FETCH_PREFIX + emailAddress, backgroundFetchStatus);
        editor.commit();
    }

    /**
     * Simply delegates to getThreadLabelsStatus.
     */
    public static boolean hasThreadLabelsActive(String emailAddress) {
        return getThreadLabelsStatus(emailAddress);
    }

    public static boolean getThreadLabelsStatus(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getBoolean(THREAD_LABELS_PREFIX + emailAddress, false);
    }

    public static void setThreadLabelsStatus(String emailAddress, boolean threadLabelsStatus) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(THREAD_LABELS_PREFIX + emailAddress, threadLabelsStatus);
        editor.commit();
    }

    public static boolean getUnreadViewStatus(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getBoolean(UNREAD_VIEW_PREFIX + emailAddress, false);
    }

    public static void setUnreadViewStatus(String emailAddress, boolean unreadViewStatus) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UNREAD_VIEW_PREFIX + emailAddress, unreadViewStatus);
        editor.commit();
    }

    public static void saveVibratePreference(String emailAddress, boolean vibrate) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATION_VIBRATE_PREFIX + emailAddress, vibrate);
        editor.commit();
    }

    public static boolean getVibratePreference(String emailAddress) {
        // Vibrate defaults to on, as do the light and per-message notification settings below.
        return getDefaultSettings().getBoolean(NOTIFICATION_VIBRATE_PREFIX + emailAddress, true);
    }

    public static void saveNotificationSound(String emailAddress, Uri uri) {
        SharedPreferences preferences = getDefaultSettings();
        final SharedPreferences.Editor editor = preferences.edit();

        // preference will be stored as an empty string to help in checking if the sound is on or not
        String uriString = (uri == null) ? "" : uri.toString();

        // Writes the uri string and the sound flag in one commit. A null uri becomes "" with the
        // flag false, so getNotificationSound then returns null.
        editor.putString(NOTIFICATION_RINGTONE_URI_PREFIX + emailAddress, uriString);
        editor.putBoolean(NOTIFICATION_SOUND_PREFIX + emailAddress, uri != null);
        editor.commit();
    }

    /**
     * Retrieves the ringtone Uri that the user selected (or is using as their default), if the
     * notification sound preference is checked (turned on). If an empty string is stored for the
     * ringtone uri, then we will need to retrieve from the ringtone index preference, for backwards
     * compatibility purposes. And if there is no ringtone index preference set as well, then they
     * are using the system default.
     *
     * @param emailAddress user's email address
     * @return Uri of the selected ringtone, or null if no ringtone should play
     */
    public static Uri getNotificationSound(String emailAddress) {
        Uri ringtoneUri = null;

        SharedPreferences preferences = getDefaultSettings();

        // play sound if ringtone preference is turned on
        if (preferences.getBoolean(NOTIFICATION_SOUND_PREFIX + emailAddress, true)) {
            // A non-empty uri string is parsed and returned. An empty or missing one falls through
            // to the legacy index lookup.
            String uriString = preferences.getString(NOTIFICATION_RINGTONE_URI_PREFIX + emailAddress, null);
            if (!TextUtils.isEmpty(uriString)) {
                ringtoneUri = Uri.parse(uriString);

            } else {
                // no ringtone uri was saved, fall back to the deprecated index preference
                RingtoneManager ringtoneManager = new RingtoneManager(App.getContext());
                // Restricts the manager's cursor to notification sounds, so the legacy index is
                // looked up in that list.
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

                // backwards compatibility, attempt to retrieve index value for custom ringtone if it exists
                int ringtoneIndex = preferences.getInt(NOTIFICATION_RINGTONE_INDEX_PREFIX + emailAddress, -1);

                // if ringtone index is < 0, retrieve Uri of system default ringtone
                if (ringtoneIndex < 0) {
                    // The system default notification sound. This path saves nothing, so the same
                    // lookup runs again on every call.
                    ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(App.getContext(),
                                                                              RingtoneManager.TYPE_NOTIFICATION);

                } else {
                    // else, get custom ringtone Uri at given index, then resave as string, and return
                    Cursor cursor = ringtoneManager.getCursor();
                    // Moves the cursor to the stored index, and getRingtoneUri then reads the uri
                    // at the cursor's resulting position.
                    cursor.moveToPosition(ringtoneIndex);
                    int index = cursor.getPosition();
                    ringtoneUri = ringtoneManager.getRingtoneUri(index);
                    cursor.close();
                    // Migrates the legacy index by saving the uri and the sound flag, so the next
                    // call takes the string path above. If the lookup gave null, saving it
                    // switches the sound flag off.
                    saveNotificationSound(emailAddress, ringtoneUri);

                }
            }
        }
        // else return null, no sound should play for notification
        return ringtoneUri;
    }

    public static void saveLightPreference(String emailAddress, boolean light) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATION_LIGHT_PREFIX + emailAddress, light);
        editor.commit();
    }

    public static boolean getLightPreference(String emailAddress) {
        return getDefaultSettings().getBoolean(NOTIFICATION_LIGHT_PREFIX + emailAddress, true);
    }

    public static void saveNotifyEachEmailPreference(String emailAddress, boolean notify) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFICATION_EACH_MESSAGE_PREFIX + emailAddress, notify);
        editor.commit();
    }

    public static boolean getNotifyEachEmailPreference(String emailAddress) {
        return getDefaultSettings().getBoolean(NOTIFICATION_EACH_MESSAGE_PREFIX + emailAddress, true);
    }

    /**
     * Uses contains so that a stored 0 can be told apart from no value; getInstallDate returns 0
     * in both cases.
     */
    public static boolean hasInstallDate() {
        return getDefaultSettings().contains("install-date");
    }

    public static void saveInstallDate(long date) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("install-date", date);
        editor.commit();
    }

    public static long getInstallDate() {
        return getDefaultSettings().getLong("install-date", 0);
    }

    /**
     * Stores the count as given; any incrementing happens in the caller.
     */
    public static void saveOpenCount(int openCount) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("open-count", openCount);
        editor.commit();
    }

    public static int getOpenCount() {
        return getDefaultSettings().getInt("open-count", 0);
    }

    public static void saveCreateEmailListCount(int openCount) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("create-email-list-count", openCount);
        editor.commit();
    }

    public static int getCreateEmailListCount() {
        return getDefaultSettings().getInt("create-email-list-count", 0);
    }

    public static void saveLastAppCrash(long time) {
        // Stored in a separate private preferences file named "crash-times", not in the default
        // settings. getLastAppCrash reads the same file and returns 0 when nothing is recorded.
        SharedPreferences preferences = App.getContext().getSharedPreferences("crash-times", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last-crash-time", time);
        editor.commit();
    }

    public static long getLastAppCrash() {
        SharedPreferences preferences = App.getContext().getSharedPreferences("crash-times", Context.MODE_PRIVATE);
        return preferences.getLong("last-crash-time", 0);
    }

    /**
     * True once any response has been saved, even an empty string.
     */
    public static boolean hasFeedbackResponse() {
        return getDefaultSettings().contains(FEEDBACK_RESPONSE);
    }

    public static void saveFeedbackResponse(String response) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FEEDBACK_RESPONSE, response);
        editor.commit();
    }

    public static String getFeedbackResponse() {
        return getDefaultSettings().getString(FEEDBACK_RESPONSE, null);
    }

    public static void saveUserDelayedFeedbackTime(long time) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_FEEDBACK_TIME, time);
        editor.commit();
    }

    public static long getUserDelayedFeedbackTime() {
        return getDefaultSettings().getLong(LAST_FEEDBACK_TIME, 0);
    }

    public static void saveTheme(String emailAddress, String theme) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(THEME_PREFIX + emailAddress, theme);
        editor.commit();
    }

    public static String getTheme(String emailAddress) {
        // The default theme name is "blue".
        return getDefaultSettings().getString(THEME_PREFIX + emailAddress, "blue");
    }

    public static void saveArchiveFolder(String emailAddress, String folder) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ARCHIVE_FOLDER_PREFIX + emailAddress, folder);
        editor.commit();
    }

    public static String getArchiveFolder(String emailAddress) {
        // Falls back to the folder name taken from resources.
        return getDefaultSettings().getString(ARCHIVE_FOLDER_PREFIX + emailAddress,
                                              DEFAULT_EXCHANGE_ARCHIVED_FOLDER);
    }

    /**
     * type must not be null, since toString is called on it.
     */
    public static void saveAccountType(String emailAddress, AccountType type) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ACCOUNT_TYPE_PREFIX + emailAddress, type.toString());
        editor.commit();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an empty or unknown stored string, so the
     * address needs a saved type first; hasKnownAccountType tests for that.
     */
    public static AccountType getAccountType(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        // The "All inboxes" pseudo-address, matched in any case, is reported through the tracker
        // and then resolved to the address the storage facade returns.
        if (emailAddress.equalsIgnoreCase("All inboxes")) {
            App.getTracker().sendException("getAccountType : All inboxes", false);
            return AccountType.valueOf(preferences.getString(ACCOUNT_TYPE_PREFIX + Locator.getStorageFacade().getEmailAddress().email, ""));
        } else {
            return AccountType.valueOf(preferences.getString(ACCOUNT_TYPE_PREFIX + emailAddress, ""));
        }
    }

    /**
     * Stores the raw plan string with apply; it is converted to the enum only when read.
     */
    public static void savePlanType(String emailAddress, String planType) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PLAN_TYPE_PREFIX + emailAddress, planType);
        editor.apply();
    }

    public static Enums.PlanType getPlanType(String emailAddress) {
        // No address means the current account, as ScheduleRecurringMessageFragment asks outside
        // the unified inbox.
        if (emailAddress == null) emailAddress = getCurrentAddress();
        // If both the argument and the current address are null, string concatenation builds the
        // key "plan_type_null", which gives Unknown unless something was saved under it.
        return getPlanTypeValue(getDefaultSettings().getString(PLAN_TYPE_PREFIX + emailAddress, ""));
    }

    /**
     * "pro - trial" in any letter case maps to ProTrial, and "" maps to Unknown. Any other string
     * has only its first letter upper-cased before valueOf, e.g. "basic" becomes "Basic", and
     * valueOf throws if no constant has exactly that name.
     */
    public static Enums.PlanType getPlanTypeValue(String planType) {
        if(planType.equalsIgnoreCase("pro - trial")){
            return Enums.PlanType.ProTrial;
        } else if (!planType.equals("")) {
            return Enums.PlanType.valueOf(planType.substring(0, 1).toUpperCase() + planType.substring(1)) ;
        } else {
            return Enums.PlanType.Unknown;
        }
    }

    public static void saveLastPlanUpdated(String emailAddress, long lastPlanUpdated) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_PLAN_UPDATED_PREFIX + emailAddress, lastPlanUpdated);
        editor.apply();
    }

    /**
     * Returns 0 for an account whose plan has never been recorded.
     */
    public static long getLastPlanUpdated(String emailAddress) {
        return getDefaultSettings().getLong(LAST_PLAN_UPDATED_PREFIX + emailAddress, 0);
    }

    public static boolean hasKnownAccountType(String emailAddress) {
        // Reads the raw string, so unlike getAccountType it returns false instead of throwing when
        // no type is stored.
        return !TextUtils.isEmpty(getDefaultSettings().getString(ACCOUNT_TYPE_PREFIX + emailAddress,
                                                                 ""));
    }

    public static AccountType getCurrentAccountType() {
        // Needs a saved current address, because getAccountType calls equalsIgnoreCase on its
        // argument.
        return getAccountType(getCurrentAddress());
    }

    public static boolean hasSeenExchangeArchiveTutorial(String emailAddress) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getBoolean(EXCHANGE_HAS_SEEN_TUTORIAL_PREFIX + emailAddress,
                                            // First time for each user?
                                            false);
    }

    public static void saveExchangeArchiveTutorialStatus(String emailAddress, boolean saveStatus) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(EXCHANGE_HAS_SEEN_TUTORIAL_PREFIX + emailAddress, saveStatus);
        editor.commit();
    }

    public static int getExchangeOpenEmailCount() {
        // A single count shared by all accounts, unlike the per-account Exchange flags around it.
        return getDefaultSettings().getInt("exchange-open-email-count", 0);
    }

    public static void saveExchangeOpenEmailCount(int openCount) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("exchange-open-email-count", openCount);
        editor.commit();
    }

    public static boolean hasSeenExchangeDeprecationNotice(String emailAddress) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        return sharedPreferences.getBoolean(EXCHANGE_HAS_SEEN_DEPRECATION_PREFIX + emailAddress,
                                            // First time for each user?
                                            false);
    }

    public static void saveExchangeDeprecationNoticeStatus(String emailAddress, boolean saveStatus) {
        SharedPreferences sharedPreferences = getDefaultSettings();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(EXCHANGE_HAS_SEEN_DEPRECATION_PREFIX + emailAddress, saveStatus);
        editor.commit();
    }

    public static long getContactsLastUpdatedTime(String emailAddress) {
        // The key is the constant followed directly by the address, with no separator; 0 means the
        // contacts were never updated.
        return getDefaultSettings().getLong(CONTACTS_LAST_UPDATED_TIME + emailAddress, 0L);
    }

    public static void saveContactsLastUpdatedTime(String emailAddress, long time) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(CONTACTS_LAST_UPDATED_TIME + emailAddress, time);
        editor.commit();
    }

    public static void saveUserFirstTimeUnpauseInbox(boolean flag) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("UserFirstTimeUnpauseInbox", flag);
        editor.apply();
    }

    /**
     * Defaults to false and is written with apply by saveUserFirstTimeUnpauseInbox.
     */
    public static boolean getUserFirstTimeUnpauseInbox() {
        return getDefaultSettings().getBoolean("UserFirstTimeUnpauseInbox", false);
    }

    public static void addInRecentSearches(String emailAddress, String searchName) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        String allSearches = preferences.getString("recentSearchesOf" + emailAddress, "");
        String newKey = searchName + "@RS@";
        if (allSearches.contains(newKey)) {
            allSearches = withoutRecentSearch(allSearches, searchName);
        }

        // String.split drops the trailing empty piece, so "b@RS@a@RS@" gives [b, a]. An empty
        // string still gives one empty element, so the length is 1.
        String[] arraySearches = allSearches.split("@RS@");
        // With five earlier entries only the first four are kept. For example, adding f to
        // e,d,c,b,a stores f,e,d,c,b. With four or fewer, the new entry is simply put in front.
        if (arraySearches.length > 4) {
            // Keep only the 4 most recent earlier searches behind the new one
            StringBuffer updatedReplacement = new StringBuffer();
            for (int i = 0; i < Math.min(arraySearches.length, 4); i++) {
                updatedReplacement.append(arraySearches[i] + "@RS@");
            }
            editor.putString("recentSearchesOf" + emailAddress, newKey + updatedReplacement);
        } else {
            editor.putString("recentSearchesOf" + emailAddress, newKey + allSearches);
        }

        editor.apply();
    }

    /**
     * Rewrites the string without that entry; a name that is not stored leaves the string
     * unchanged.
     */
    public static void removeItemFromRecentSearches(String emailAddress, String searchName) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        String allSearches = preferences.getString("recentSearchesOf" + emailAddress, "");
        editor.putString("recentSearchesOf" + emailAddress, withoutRecentSearch(allSearches, searchName));
        editor.apply();
    }

    /**
     * The stored searches without the given one. Only a whole entry, from one "@RS@" to the next,
     * matches, so removing "lunch" leaves "team lunch@RS@" as it is.
     */
    private static String withoutRecentSearch(String allSearches, String searchName) {
        // Prefixing "@RS@" lets the first entry match the same pattern as the others, and
        // substring(4) strips the prefix again. For example, removing b from "b@RS@a@RS@" goes via
        // "@RS@b@RS@a@RS@" to "@RS@a@RS@" and returns "a@RS@".
        return ("@RS@" + allSearches).replace("@RS@" + searchName + "@RS@", "@RS@").substring(4);
    }

    public static String[] getRecentSearches(String emailAddress) {
        String allSearches = getDefaultSettings().getString("recentSearchesOf" + emailAddress, "");
        // An empty string would split into one empty element, so it is returned as an empty array
        // instead.
        if (allSearches.isEmpty()) {
            return new String[0];
        }
        return allSearches.split("@RS@");
    }

    public static void saveNotificationType(Enums.NotificationType type, String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the enum's rawValue string, which getNotificationType compares against, not its
        // constant name.
        editor.putString("NotificationTypeForEmail=" + emailAddress, type.rawValue);
        editor.apply();
    }

    public static Enums.NotificationType getNotificationType(String email) {
        SharedPreferences preferences = getDefaultSettings();

        String type = preferences.getString("NotificationTypeForEmail=" + email, "");

        // Compares the stored string with each rawValue in turn; a missing, empty or unrecognised
        // value gives Empty.
        if (!type.isEmpty()) {
            if (type.equals(Enums.NotificationType.None.rawValue)) {
                return Enums.NotificationType.None;
            } else if (type.equals(Enums.NotificationType.AllOn.rawValue)) {
                return Enums.NotificationType.AllOn;
            } else if (type.equals(Enums.NotificationType.Priority.rawValue)) {
                return Enums.NotificationType.Priority;
            }
        }
        return Enums.NotificationType.Empty;
    }

    public static String getLastUsedCalendarTimeZoneID() {
        // Returns an empty string when no time zone has been saved yet.
        return getDefaultSettings().getString(LAST_USED_CALENDAR_TIMEZONE, "");
    }

    public static void setLastUsedCalendarTimeZoneID(String timeZoneId) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_USED_CALENDAR_TIMEZONE, timeZoneId);
        editor.apply();
    }

    public static boolean getAllowAllTimeDialogStatus() {
        return getDefaultSettings().getBoolean(PERMISSION_DIALOG_KEY, false);
    }

    public static void setAllowAllTimeDialogStatus(boolean flag) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PERMISSION_DIALOG_KEY, flag);
        editor.apply();
    }

    public static boolean getLastUsedBookableOverlaySetting() {
        return getDefaultSettings().getBoolean(OVER_LAY_TOGGLED, false);
    }

    public static void setLastUsedBookableOverlaySetting(boolean status) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(OVER_LAY_TOGGLED, status);
        editor.apply();
    }

    public static List<String> getLabels(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        // Labels are stored per account as a Gson JSON array. When nothing is saved, Gson parses
        // the empty string to null, so this method can return null.
        String labels = preferences.getString("UserLabels" + emailAddress, "");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type List<String>, so Gson builds a
        // list of strings instead of raw objects.
        Type listType =
                new TypeToken<List<String>>() {

                }.getType();
        return gson.fromJson(labels, listType);
    }

    public static void updateLabels(List<String> labels, String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // Serialises the whole list, replacing whatever was stored for the address.
        editor.putString("UserLabels" + emailAddress, gson.toJson(labels));
        editor.apply();
    }

    public static int getLastAppVersion(String email) {
        SharedPreferences preferences = getDefaultSettings();
        // Returns -1 when nothing has been written for the address.
        return preferences.getInt("AppVersion" + email, -1);
    }

    public static void setLastAppVersion(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the fixed constant 329 for the address; no version is passed in or read here.
        editor.putInt("AppVersion" + emailAddress, 329);
        editor.apply();
    }

    public static boolean hasSentMailContacts(String email) {
        SharedPreferences preferences = getDefaultSettings();
        // A one-way flag: in this class it is only ever set to true, by setSentMailContacts.
        return preferences.getBoolean("sentMailContacts" + email, false);
    }

    public static void setSentMailContacts(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sentMailContacts" + emailAddress, true);
        editor.apply();
    }

    public static boolean isVersionUpdated(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        // Also a one-way flag, set to true only by updateVersion.
        return preferences.getBoolean("versionUpdated" + emailAddress, false);
    }

    public static void updateVersion(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("versionUpdated" + emailAddress, true);
        editor.apply();
    }

    public static boolean getUnifiedInboxStatus() {
        return getDefaultSettings().getBoolean(UNIFIED_INBOX, false);
    }

    public static void setUnifiedInboxStatus(boolean addressesMultiSelectStatus) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UNIFIED_INBOX, addressesMultiSelectStatus);
        // Turning the unified inbox off also clears ALL_INBOXES in the same commit. Turning it on
        // leaves ALL_INBOXES as it was.
        if (!addressesMultiSelectStatus) {
            // resetting unified inbox status thus switching multi address view off
            editor.putBoolean(ALL_INBOXES, addressesMultiSelectStatus);
        }
        editor.commit();
    }

    public static boolean getAllInboxesSelectionStatus() {
        // While the unified inbox is off, even a stored true is ignored.
        if (getUnifiedInboxStatus()) {
            // all inboxes can only be selected if multi inbox view is set to true
            return getDefaultSettings().getBoolean(ALL_INBOXES, false);
        } else {
            return false;
        }
    }

    public static void setAllInboxesSelectionStatus(boolean allInboxesSelectionStatus) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the flag without checking the unified inbox; getAllInboxesSelectionStatus applies
        // that rule when reading.
        editor.putBoolean(ALL_INBOXES, allInboxesSelectionStatus);
        editor.commit();
    }

    public static void saveStickySettings(String emailAddress, String json) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();

        // The key prefix is "stick_settings_", and getStickySettings reads the same spelling.
        editor.putString("stick_settings_" + emailAddress, json);
        editor.apply();
    }

    public static <T> T getStickySettings(AccountType type, String emailAddress, Class<T> returnClass) {
        SharedPreferences preferences = getDefaultSettings();
        // The stored JSON is deserialised into returnClass with Gson. When nothing is saved, null
        // is returned without calling Gson.
        String json = preferences.getString("stick_settings_" + emailAddress, null);
        Gson gson = new Gson();
        if (json != null) {
            return gson.fromJson(json, returnClass);
        }
        return null;
    }

    public static void saveInboxPauseWorkHours(String emailAddress, String json) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();

        // This and the following inbox pause values are strings stored per account with apply.
        // Their getters return null when nothing has been saved.
        editor.putString("work_hours_" + emailAddress, json);
        editor.apply();
    }

    public static String getInboxPauseWorkHours(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString("work_hours_" + emailAddress, null);
    }

    public static void saveInboxPauseBatchedDelivery(String emailAddress, String batchedDelivery) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("batched_deliveries_" + emailAddress, batchedDelivery);
        editor.apply();
    }

    public static String getInboxPauseBatchedDelivery(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString("batched_deliveries_" + emailAddress, null);
    }

    public static void saveInboxPauseFocusTimes(String emailAddress, String focusTimes) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("focus_times_" + emailAddress, focusTimes);
        editor.apply();
    }

    public static String getInboxPauseFocusTimes(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString("focus_times_" + emailAddress, null);
    }

    public static void saveInboxMixAndMatch(String emailAddress, String mixAndMatch) {
        SharedPreferences preferences = getDefaultSettings();
        SharedPreferences.Editor editor = preferences.edit();

        // Stored as given, like the pause settings above; getInboxMixAndMatch returns null when
        // absent.
        editor.putString("mix_and_match_" + emailAddress, mixAndMatch);
        editor.apply();
    }

    public static String getInboxMixAndMatch(String emailAddress) {
        SharedPreferences preferences = getDefaultSettings();
        return preferences.getString("mix_and_match_" + emailAddress, null);
    }
}
