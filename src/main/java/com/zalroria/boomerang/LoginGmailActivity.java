/*
 * Signs in a Gmail account in one of two ways: it reuses a stored token when one exists, or it
 * opens the web authorization page in a Custom Tab and handles the redirect back into this
 * activity. When the redirect arrives through onNewIntent, that method replaces the activity
 * intent. onResume then parses the one-time password and email from the URL and exchanges them
 * with the server for a session ID. enableLoadingUI and disableLoadingUI lock and unlock the email
 * form around the flow, and shouldHideLoadingScreen lets onResume tell the first resume apart from
 * a return after the tab was closed without a redirect. Success returns the email, token and
 * account type with RESULT_OK.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginGmailActivity extends AppCompatActivity {

    /**
     * Intent extra key; a non-empty value starts the flow right away in onCreate.
     */
    public static final String EMAIL = "email";

    /**
     * True when the email came from the intent. In that case, a Custom Tab closed without a
     * redirect finishes the activity instead of returning to the form.
     */
    private boolean initiatedFromDefaultEmail;
    /**
     * False until the first onResume after onCreate. After that, a resume without redirect data
     * means the user came back from the tab without signing in.
     */
    private boolean shouldHideLoadingScreen;

    private ProgressBar authProgressSpinner;
    private Button accountEmailAddressSubmit;

    public static String LOGIN_PARAMETERS_REGEX = "/onetimepassword\\?password=(.*)&emailAddress=(.*)&end(.*)";

    private EditText edittext;

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Sign in/Account selector");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        shouldHideLoadingScreen = false;

        setContentView(R.layout.activity_gmail_login);

        authProgressSpinner = findViewById(R.id.authProgressSpinner);

        TextView text = findViewById(R.id.enterEmailAddressText);
        Fonts.makeRegular(text);

        accountEmailAddressSubmit = findViewById(R.id.accountEmailAddressSubmit);
        Fonts.makeRegular(accountEmailAddressSubmit);
        accountEmailAddressSubmit.setOnClickListener(this::emailAddressSubmitted);

        Button cancelButton = findViewById(R.id.login_gmail_cancel);
        Fonts.makeRegular(cancelButton);
        // Cancel behaves exactly like the back key, including the exit animation.
        cancelButton.setOnClickListener(view -> onBackPressed());

        edittext = findViewById(R.id.accountEmailAddressEntry);
        Fonts.makeRegular(edittext);
        // Only the key-down of Enter submits, so the matching key-up cannot submit a second time.
        edittext.setOnKeyListener((view, i, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (i == KeyEvent.KEYCODE_ENTER)) {
                emailAddressSubmitted(view);
                return true;
            }
            return false;
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString string = new SpannableString(getString(R.string.login_gmail_header));
        string.setSpan(new TypefaceSpan("Lato-Light"), 0, string.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(string);

        // With an email supplied, the flow starts at once and the loading UI locks the form.
        String email = getIntent().getStringExtra(EMAIL);
        if (!TextUtils.isEmpty(email)) {
            initiatedFromDefaultEmail = true;
            edittext.setText(email);
            beginOauthFlow(email);
        } else {
            initiatedFromDefaultEmail = false;
        }

        edittext.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back,
                R.anim.transition_slide_down_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back,
                        R.anim.transition_slide_down_out);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Reads the field directly instead of using the passed view, which may be either the button or
     * the text field.
     */
    public void emailAddressSubmitted(View view) {
        String emailTextField = ((EditText) findViewById(R.id.accountEmailAddressEntry)).getText().toString();
        // If this email address does not have a "@" in it, we will assume that it is a Gmail
        // address and append "@gmail.com" to the end of it.
        if (emailTextField.indexOf("@") == -1) {
            emailTextField = emailTextField + "@gmail.com";
        }
        beginOauthFlow(emailTextField);
    }

    private void beginOauthFlow(String emailTextField) {
        // Now let's show a progress bar because we're about to attempt to log them in.
        enableLoadingUI();
        // Now let's start the OAuth flow.
        // First we should check to see if we already have an authentication token for this
        // email address. If so, there's no reason to force them to re-authorize us.
        if (Preferences.hasAuthenticationToken(emailTextField)) {
            // A stored token is returned without contacting the server. The two-argument
            // sendResult labels the result with the literal gmail.
            Preferences.saveAccountType(emailTextField, AccountType.GMAIL);
            // Yeah, we have one. Let's not mess around and just tell the app that we're done.
            sendResult(emailTextField, Preferences.getAuthenticationToken(emailTextField));
        } else {
            // Nope, this email address has not been authorized yet to use within Boomerang. Let's
            // open a Custom Tab to run the authorization flow on the website.
            Uri uri = Uri.parse(Network.server("https://auth.mailapp.example") + "/android2/login?guser=" + Uri.encode(emailTextField));
            // Control comes back through onResume, either carrying the redirect data or with none
            // if the user closed the tab.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(this, uri);
        }
    }

    // Activity lifecycle handlers

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        if (intent.getData() != null) {
            // The redirect is handled once; a later resume must not exchange the same password.
            setIntent(new Intent(intent).setData(null));
            // Declared outside the try block, but it is read only inside it.
            String urlString = null;
            try {

                // Received request for authentication
                // App takes back control from the browser
                // parse received url for email address and one-time password
                urlString = URLDecoder.decode(intent.getDataString(), "UTF-8");

                // find searches anywhere in the decoded URL, so the scheme and host before the
                // path do not affect the match.
                Pattern regex = Pattern.compile(LOGIN_PARAMETERS_REGEX);
                Matcher regexMatcher = regex.matcher(urlString);

                if (regexMatcher.find()) {
                    // Now we send a request to our servers to exchange the one-time password
                    // we just received for a new session ID.
                    String password = regexMatcher.group(1);
                    final String emailAddressFromIntentUrl = regexMatcher.group(2);

                    Network.loginWithOneTimePassword(password, emailAddressFromIntentUrl, new JsonResponse() {
                        @Override
                        protected void onSuccess(JsonObject jsonObject) {
                            String sessionId = jsonObject.get("sessionId").getAsString();
                            String emailAddress = jsonObject.get("emailAddress").getAsString();
                            // The returned email must equal the one in the redirect URL. A
                            // mismatch counts as a failed sign-in, and nothing is stored.
                            if (sessionId != null && emailAddress.equals(emailAddressFromIntentUrl)) {
                                // Yay! We got a session ID. Now we have to send it back to the
                                // activity that started this intent.
                                Preferences.saveRemovedStatus(emailAddress, false);
                                Preferences.saveAccountType(emailAddress, AccountType.GMAIL);
                                Preferences.writeAuthenticationTokenToStorage(emailAddress, sessionId);

                                // Passes the string form of the GMAIL enum, while the stored-token
                                // path passes the literal gmail.
                                sendResult(emailAddress, sessionId, AccountType.GMAIL.toString());
                                App.getTracker().sendEvent("Login Gmail", "Login successful");
                            } else {
                                disableLoadingUI();
                                InAppNotification.showToast(R.string.error_authentication_failed);
                                App.getTracker().sendEvent("Login Gmail", "OTP exchange result had mismatched email or no token");
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            // Re-enables the form so the user can submit again after a failed
                            // exchange.
                            disableLoadingUI();
                            InAppNotification.showError(R.string.error_authentication_failed, e);
                            App.getTracker().sendEvent("Login Gmail", "Login server error", e.getMessage());
                        }
                    });
                } else {
                    // A redirect whose URL does not fit the pattern unlocks the form and reports a
                    // failure.
                    disableLoadingUI();
                    InAppNotification.showToast(R.string.error_authentication_failed);
                    App.getTracker().sendEvent("Login Gmail", "Login intent URL didn't match regex");
                }

            } catch (UnsupportedEncodingException e) {
                disableLoadingUI();
                InAppNotification.showToast(R.string.error_authentication_failed);
                App.getTracker().sendEvent("Login Gmail", "URL decoding error", e.getMessage());
            }
        } else {
            // The first resume after onCreate only sets the flag. For example, opening the tab
            // pauses the activity, and closing it resumes with no data, which unlocks the form.
            if (shouldHideLoadingScreen) {
                // The Custom Tab was dismissed without a successful authentication session
                disableLoadingUI();
                // A launch with a preset email has no form step to return to, so the activity
                // closes.
                if (initiatedFromDefaultEmail) {
                    finish();
                    return;
                }
            }
            shouldHideLoadingScreen = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the launching intent and onResume would
        // never see the redirect data.
        setIntent(intent);
    }

    /**
     * Used only by the stored-token path in beginOauthFlow.
     */
    private void sendResult(String email, String sessionId) {
        sendResult(email, sessionId, "gmail");
    }

    /**
     * The result carries the token along with the email and account type, so the caller gets the
     * session directly.
     */
    private void sendResult(String email, String sessionId, String accountType) {
        Intent result = new Intent();
        result.putExtra("email", email);
        result.putExtra("token", sessionId);
        result.putExtra("accountType", accountType);
        setResult(Activity.RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.transition_slide_in_back,
                R.anim.transition_slide_down_out);
    }

    /**
     * Locks the email field and submit button while a sign-in is in progress; disableLoadingUI
     * reverses each of these settings.
     */
    private void enableLoadingUI() {
        authProgressSpinner.setVisibility(View.VISIBLE);
        accountEmailAddressSubmit.setEnabled(false);
        edittext.setFocusableInTouchMode(false);
        edittext.setFocusable(false);
        edittext.setClickable(false);
    }

    private void disableLoadingUI() {
        // INVISIBLE keeps the spinner's space, so the layout does not shift when it hides.
        authProgressSpinner.setVisibility(View.INVISIBLE);
        accountEmailAddressSubmit.setEnabled(true);
        edittext.setFocusableInTouchMode(true);
        edittext.setFocusable(true);
        edittext.setClickable(true);
    }
}
