/*
 * Lets the user pick a stored email account or sign in to a new one before reaching the inbox. If
 * the current address already has an authentication token and no sign-in is forced, it goes
 * straight to the email list. Otherwise it lists stored accounts and offers Gmail, Outlook and
 * "other" buttons, and it may open Gmail login on its own from an ACCOUNT_TYPE or gmail-looking
 * EMAIL extra. Login screens report back through onActivityResult, which passes the email and type
 * on to this activity's caller. It then either opens the email list or switches the locator's
 * user.
 */
package com.zalroria.boomerang;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.unified.InboxType;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

public class AccountTypeSelectorActivity extends AppCompatActivity {

    /**
     * Holds the name of an AccountType constant. A non-empty value must match a constant exactly,
     * or AccountType.valueOf throws.
     */
    public static final String ACCOUNT_TYPE = "account-type";
    /**
     * This key is used on incoming intents, on intents sent to the login screens, and on the
     * result returned to the caller.
     */
    public static final String EMAIL = "email";

    /**
     * When true, a successful login returns a result and switches the locator's user instead of
     * opening the email list.
     */
    public static final String RESULT_ONLY = "only-return-result";
    /**
     * Lists every stored account, uses the "select an account" title, and hides the new-account
     * section.
     */
    public static final String LOGGED_OUT_FLOW = "logged-out-flow";
    /**
     * Shows the selector even when the current address already has a token.
     */
    public static final String FORCE_SIGN_IN_FLOW = "force-sign-in";

    private boolean onlyReturnResult = false;
    /**
     * Pre-fills the Gmail login screen. clearDefaults sets it to "" once it has been used, or when
     * the user picks a provider by hand.
     */
    private String defaultEmail;
    /**
     * True while a login opened automatically is pending. If that login comes back without an OK
     * result and data, this screen finishes instead of staying open.
     */
    private boolean knownAccountType = false;

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Account Type Selector");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        final Intent startingIntent = getIntent();
        final boolean forceSignIn = startingIntent.getBooleanExtra(FORCE_SIGN_IN_FLOW, false);
        final boolean loggedOutFlow = startingIntent.getBooleanExtra(LOGGED_OUT_FLOW, false);

        // directly proceed if the current account is already authenticated
        final String currentAddress = Preferences.getCurrentAddress();
        // This runs before setContentView, so an already authenticated user never sees this
        // layout.
        if (!forceSignIn && Preferences.hasAuthenticationToken(currentAddress)) {
            proceedToEmailList(currentAddress);
            return;
        }

        // Read only after the early return, because the direct path to the email list does not use
        // them.
        onlyReturnResult = startingIntent.getBooleanExtra(RESULT_ONLY, false);
        defaultEmail = startingIntent.getStringExtra(EMAIL);
        setContentView(R.layout.activity_account_type_selector);

        final LinearLayout existingAccounts = findViewById(R.id.existing_accounts);
        String[] accounts;
        if (loggedOutFlow) {
            accounts = Preferences.getAllAccounts();
        } else {
            accounts = Preferences.getUnauthenticatedAccounts();
        }
        TextView newAddTextView = findViewById(R.id.add_new_account_text_view);
        Fonts.makeRegular(newAddTextView);

        // A row is inflated for every address, but rows for Exchange accounts are never added to
        // the layout.
        for(int i = 0; i < accounts.length; i++) {
            final String address = accounts[i];

            LayoutInflater li = LayoutInflater.from(this);
            View view = li.inflate(R.layout.account_selection, null);
            Button button = view.findViewById(R.id.account_selector_option);
            // Type and authentication state are captured for each row as finals, so each click
            // listener uses the values from when its row was built.
            final AccountType accountType = Preferences.getAccountType(address);
            final boolean isAuthenticated = Preferences.hasAuthenticationToken(address);
            button.setText(address);
            Fonts.makeRegular(button);
            // The icon goes at the end (right) of the button; getAccountIcon picks a colour or
            // black-and-white variant.
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, getAccountIcon(accountType, isAuthenticated), 0);
            if (!isAuthenticated) {
                // Unauthenticated rows get dimmed, semi-transparent white text.
                button.setTextColor(Color.parseColor("#88FFFFFF"));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continueExistingAccountLogin(address, accountType, isAuthenticated);
                }
            });
            button.setBackgroundResource(R.drawable.transparent_button);

            // Exchange accounts are not listed
            if (accountType != AccountType.EXCHANGE) {
                existingAccounts.addView(view);
            }
        }

        final Button gmail = findViewById(R.id.account_selector_gmail);
        final Button outlook = findViewById(R.id.account_selector_outlook);
        final Button other = findViewById(R.id.account_selector_other);

        Fonts.makeRegular(gmail);
        Fonts.makeRegular(outlook);
        Fonts.makeRegular(other);

        // Gmail and Outlook start their login screens for a result under
        // AUTHENTICATION_REQUEST_CODE. Calling clearDefaults means a cancelled manual login leaves
        // this screen open.
        gmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent i = new Intent(App.getContext(), LoginGmailActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, App.AUTHENTICATION_REQUEST_CODE);
                App.getTracker().sendEvent("Account Type Selector", "gmail");
                clearDefaults();
            }
        });
        outlook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent i = new Intent(App.getContext(), LoginOutlookActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, App.AUTHENTICATION_REQUEST_CODE);
                App.getTracker().sendEvent("Account Type Selector", "outlook");
                clearDefaults();
            }
        });
        // "Other" uses startActivity with no request code, so onActivityResult never hears back
        // from it.
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent i = new Intent(App.getContext(), LoginUnsupportedActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                App.getTracker().sendEvent("Account Type Selector", "other");
                clearDefaults();
            }
        });

        final String accountType = startingIntent.getStringExtra(ACCOUNT_TYPE);

        if (!TextUtils.isEmpty(accountType)) {
            knownAccountType = true;
            // Throws IllegalArgumentException if the extra is not the name of an AccountType
            // constant.
            final AccountType type = AccountType.valueOf(accountType);
            // Only GMAIL opens a login screen automatically. Any other type leaves the selector on
            // screen with knownAccountType false.
            if (type == AccountType.GMAIL) {
                final Intent i = new Intent(App.getContext(), LoginGmailActivity.class);
                i.putExtra(EMAIL, defaultEmail);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, App.AUTHENTICATION_REQUEST_CODE);
                App.getTracker().sendEvent("Account Type Selector", "gmail");
                clearDefaults();
                // clearDefaults has just reset this flag, so it is set again. The email was
                // already copied into the intent before defaultEmail was cleared.
                knownAccountType = true;
            } else {
                knownAccountType = false;
            }
        } else {
            if (!TextUtils.isEmpty(defaultEmail) && defaultEmail.endsWith("@gmail.com")) {
                knownAccountType = true;
                // Shortcut to Gmail if the email looks like gmail already
                final Intent i = new Intent(App.getContext(), LoginGmailActivity.class);
                i.putExtra(EMAIL, defaultEmail);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, App.AUTHENTICATION_REQUEST_CODE);
                App.getTracker().sendEvent("Account Type Selector", "gmail");
                clearDefaults();
                knownAccountType = true;
            }
        }

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        SpannableString s;
        // In the logged-out flow the title always asks the user to pick an account. Otherwise the
        // new-user title is used only when no address has ever signed in.
        if (loggedOutFlow) {
            s = new SpannableString(getString(R.string.account_select_an_account));
        } else {
            String[] allAddresses = Preferences.getPreviouslySignedInAddresses();
            if (allAddresses.length == 0) {
                s = new SpannableString(getString(R.string.account_selector_title_new_user));
            } else {
                s = new SpannableString(getString(R.string.account_selector_title));
            }
        }
        s.setSpan(new TypefaceSpan("Lato-Light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);

        if (loggedOutFlow) {
            // Make the "new user" signup section hidden to avoid signing up as a new user
            LinearLayout newAccounts = findViewById(R.id.new_accounts);
            newAccounts.setVisibility(View.GONE);

            // This also resets knownAccountType, so in the logged-out flow a Gmail login opened
            // automatically above leaves the selector open if it is cancelled.
            clearDefaults();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not OK, or that has no data, takes the else branch, whatever its
        // request code.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
            case App.AUTHENTICATION_REQUEST_CODE:
                final String email = data.getStringExtra(EMAIL);
                // The type is read and passed on under the literal key "accountType", not under
                // the ACCOUNT_TYPE value, so callers must read that exact key.
                final String accountType = data.getStringExtra("accountType");
                Intent i = new Intent();
                i.putExtra(EMAIL, email);
                i.putExtra("accountType", accountType);
                setResult(RESULT_OK, i);
                // finish only marks the activity for closing, so the code below still runs and can
                // start the email list.
                finish();

                if (!onlyReturnResult) {
                    proceedToEmailList(email);
                } else {
                    // While in unified mode, the locator switches to the unified inbox name
                    // instead of the new address.
                    if (Locator.isUnifiedInbox()) {
                        Locator.switchToNewUser(InboxType.UNIFIED.name());
                    } else {
                        Locator.switchToNewUser(email);
                    }
                }
                break;
            }
        } else {
            if (knownAccountType) {
                finish();
            }
        }
    }

    /**
     * Clears the pre-filled email and the auto-login flag, so later login results no longer close
     * this screen on cancel.
     */
    private void clearDefaults() {
        defaultEmail = "";
        knownAccountType = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    /**
     * An unauthenticated Gmail or Outlook account opens its login screen with the address
     * pre-filled. Authenticated accounts, and unauthenticated accounts of any other type, go
     * straight to the email list.
     */
    private void continueExistingAccountLogin(String address, AccountType accountType, boolean isAuthenticated) {
        if (!isAuthenticated && accountType == AccountType.GMAIL) {
            final Intent i = new Intent(App.getContext(), LoginGmailActivity.class);
            i.putExtra(EMAIL, address);
            App.getTracker().sendEvent("Account Type Selector", "gmail");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, App.AUTHENTICATION_REQUEST_CODE);
        } else if (!isAuthenticated && accountType == AccountType.OUTLOOK) {
            final Intent i = new Intent(App.getContext(), LoginOutlookActivity.class);
            i.putExtra(EMAIL, address);
            App.getTracker().sendEvent("Account Type Selector", "outlook");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, App.AUTHENTICATION_REQUEST_CODE);
        } else {
            proceedToEmailList(address);
        }
    }

    /**
     * Only EXCHANGE gets the Exchange icon; every other type, Outlook included, gets the Gmail
     * icon. The _bw variants mark unauthenticated accounts.
     */
    private int getAccountIcon(AccountType accountType, boolean isAuthenticated) {
        if (accountType == AccountType.EXCHANGE) {
            return isAuthenticated ? R.drawable.exchange_login : R.drawable.exchange_login_bw;
        } else {
            return isAuthenticated ? R.drawable.gmail_login : R.drawable.gmail_login_bw;
        }
    }

    /**
     * Saves the address, picks which inbox to open, resets the locator's accounts, then replaces
     * the whole task with the email list.
     */
    private void proceedToEmailList(String currentAddress) {
        Preferences.saveSignedInAddressforAuthenticationScreen(currentAddress);

        // Only save the current address if we aren't already in unified or none is saved yet
        if (!Locator.isUnifiedInbox() || Preferences.getCurrentAddress() == null) {
            Preferences.saveCurrentAddress(currentAddress);
        }

        String inboxAddress;
        // The unified inbox opens only when both the unified-inbox status and the all-inboxes
        // selection are on.
        if (Preferences.getUnifiedInboxStatus() && Preferences.getAllInboxesSelectionStatus()) {
            inboxAddress = InboxType.UNIFIED.name();
        } else {
            inboxAddress = currentAddress;
        }

        // On next access since we are in a new address list account data is reloaded
        Locator.getAccounts().clear();
        Locator.switchToNewUser(inboxAddress);

        final Intent intent = new Intent(this, EmailListActivity.class);
        // NEW_TASK with CLEAR_TOP brings the email list to the top, clearing any activities above
        // an existing copy of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // finishAffinity also closes the activities below this one in the task that share its
        // affinity. If it throws, only this activity is finished.
        try {
            // API level 16+
            finishAffinity();
        } catch (Exception e) {
            finish();
        }

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
    }
}
