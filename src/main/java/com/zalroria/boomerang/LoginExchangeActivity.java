/*
 * Signs in an Exchange account from an email and password, optionally with a manually entered
 * server, username and SSL flag, by posting them to the login endpoint. onCreate wires up the
 * form, and when server details were saved earlier for the incoming email it fills them in and
 * opens the manual panel. attemptLogin validates the fields in a fixed order and hands a PostData
 * to login. A reply holding a sessionId stores the returned server details per email and lets
 * sendResult store the token and finish with RESULT_OK; any other outcome shows a mapped error
 * message and restores the form. isManualEnabled is shared by the manual button and attemptLogin,
 * which sends the manual fields only while it is true.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.NoInternetException;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.SilentErrorException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * This activity login user to Exchange accounts
 * It contains a login form with following fields:
 *  email, password, server, username
 *
 * The server, username and SSL fields are only shown when the user turns on
 * the Manual Setup panel.
 */
public class LoginExchangeActivity extends AppCompatActivity {

    /**
     * Intent extra key for the email to prefill. onCreate also uses that email as the key for
     * saved server details, and onResume uses it for its authentication check.
     */
    public static final String EMAIL = "com.zalroria.boomerang.LoginExchangeActivity.EMAIL";

    /**
     * Email from the launching intent, possibly null. It is kept so onResume can close the screen
     * once that address reports as authenticated.
     */
    private String emailAddress;
    /**
     * Tracks whether the manual panel is open. Only the manual button flips it, so the button
     * texts, the visible fields and the fields attemptLogin posts stay in step.
     */
    private boolean isManualEnabled = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplied on every start, so a background changed by the theme manager shows when this
        // screen comes back.
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Login Exchange");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide-in entry pairs with the slide-down exit used by the Up button, onBackPressed
        // and sendResult.
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        setContentView(R.layout.activity_exchange_login);

        emailAddress = getIntent().getStringExtra(EMAIL);

        final EditText emailView = findViewById(R.id.login_exchange_email);
        final EditText passwordView = findViewById(R.id.login_exchange_password);
        final EditText usernameView = findViewById(R.id.login_exchange_username);
        final EditText serverView = findViewById(R.id.login_exchange_server);

        final Button continueButton = findViewById(R.id.login_exchange_continue);
        final Button manualButton = findViewById(R.id.login_exchange_manual);
        final CheckBox showPasswordCheckbox = findViewById(R.id.login_exchange_show_password_textbox);
        final TextView showPasswordLabel = findViewById(R.id.login_exchange_label_show_password);

        final ImageView exchangeHelpIcon = findViewById(R.id.login_exchange_help_icon);
        // Both help icons open the same in-app FAQ page and differ only in the section anchor they
        // jump to.
        exchangeHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), FaqWebViewActivity.class);
                i.putExtra(FaqWebViewActivity.URL, "https://help.mailapp.example/android/exchangehelp.html#server");
                startActivity(i);

                App.getTracker().sendEvent("Exchange Login", "Click FAQ");
            }
        });

        final ImageView exchangeUsernameHelpIcon = findViewById(R.id.login_exchange_help_icon2);
        exchangeUsernameHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), FaqWebViewActivity.class);
                i.putExtra(FaqWebViewActivity.URL, "https://help.mailapp.example/android/exchangehelp.html#username");
                startActivity(i);

                App.getTracker().sendEvent("Exchange Login", "Click FAQ");
            }
        });

        showPasswordCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Swapping between the visible and hidden password variations reveals or masks the
                // typed characters without clearing the field.
                if (compoundButton.isChecked()) {
                    passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        showPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label toggles the checkbox, which fires the listener above, so one
                // place changes the input type for both paths.
                showPasswordCheckbox.setChecked(!showPasswordCheckbox.isChecked());
            }
        });

        Fonts.makeRegular(emailView);
        Fonts.makeRegular(passwordView);
        Fonts.makeRegular(usernameView);
        Fonts.makeRegular(serverView);
        Fonts.makeRegular(continueButton);
        Fonts.makeRegular(manualButton);
        Fonts.makeRegular(showPasswordLabel);

        Fonts.makeRegular((TextView) findViewById(R.id.login_exchange_label_email));
        Fonts.makeRegular((TextView) findViewById(R.id.login_exchange_label_server));
        Fonts.makeRegular((TextView) findViewById(R.id.login_exchange_label_username));
        Fonts.makeRegular((TextView) findViewById(R.id.login_exchange_label_password));
        Fonts.makeRegular((TextView) findViewById(R.id.login_exchange_label_ssl));

        //on done of password EditText, do login
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The action id R.id.login or IME_NULL, which a hardware Enter key sends, submits
                // the form and consumes the event. Any other action returns false and gets default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // "Continue" button handler
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptLogin();
            }
        });

        //"Manual Setup" button handler
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips before the panel is redrawn, so attemptLogin always sees the same
                // state the user does.
                isManualEnabled = !isManualEnabled;
                toggleManualSetup(isManualEnabled);
            }
        });

        emailView.setText(emailAddress);

        // Saved details reopen the manual panel only when both username and server are non-empty.
        // Otherwise the form stays in its default, non-manual state.
        JsonObject loginCreds = getSavedLoginCredentials(emailAddress);
        if (loginCreds != null
                && !TextUtils.isEmpty(loginCreds.get("username").getAsString())
                && !TextUtils.isEmpty(loginCreds.get("server").getAsString())) {
            usernameView.setText(loginCreds.get("username").getAsString());
            serverView.setText(loginCreds.get("server").getAsString());
            // performClick runs the manual button's listener, so the flag becomes true and the
            // panel opens as if tapped. This depends on the flag still being false at this point.
            manualButton.performClick();
            // restore after toggling, which resets the SSL checkbox
            ((CheckBox) findViewById(R.id.login_exchange_ssl)).setChecked(loginCreds.get("ssl").getAsBoolean());
            // Focus goes to the password, which is never among the saved details.
            passwordView.requestFocus();
        }

        // Shows an Up arrow without the app icon; onOptionsItemSelected handles a tap on it.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title carries a custom typeface span over its full length.
        SpannableString string = new SpannableString(getString(R.string.title_activity_exchange_login));
        string.setSpan(new TypefaceSpan("Lato-Light"), 0, string.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(string);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes this screen when Preferences already reports the intent's email as authenticated,
        // for example on returning here after that account signed in.
        if (Preferences.isAuthenticated(emailAddress)) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen like back does, with the same slide-down exit.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back,
                        R.anim.transition_slide_down_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The transition is set right after the activity finishes, so it replaces the default exit
        // animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back,
                R.anim.transition_slide_down_out);
    }

    /**
     * Show or hide Manual panel
     *
     * Show or hide Server, Username, SSL container
     * Set continue and cancel button text depending on isEnabled
     *
     * @param isEnabled whether the manual panel is shown
     */
    public void toggleManualSetup(boolean isEnabled) {
        // These containers hold the manual-only fields. GONE also removes the space they take up
        // in the layout.
        int[] ids = new int[]{
                R.id.login_exchange_server_container,
                R.id.login_exchange_username_container,
                R.id.login_exchange_ssl_container
        };
        for (int id : ids) {
            findViewById(id).setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }

        final Button continueButton = findViewById(R.id.login_exchange_continue);
        final Button manualButton = findViewById(R.id.login_exchange_manual);
        // With the panel open, the primary button reads as authenticate and the manual button
        // becomes cancel, which closes the panel through the same listener.
        continueButton.setText(isEnabled ? R.string.login_exchange_authenticate : R.string.login_exchange_continue);
        manualButton.setText(isEnabled ? R.string.login_exchange_cancel : R.string.login_exchange_manual);

        //whenever toggling set default checkbox state
        final CheckBox sslCheckbox = findViewById(R.id.login_exchange_ssl);
        // Because checked is the default, opening, closing and reopening the panel drops an
        // unchecked choice the user made.
        sslCheckbox.setChecked(true);
        App.getTracker().sendEvent("Login Exchange", isEnabled ? "Shown" : "Hide");
    }

    /**
     * Attempts to login.
     * Field validation errors, if any, will be shown.  If there are no errors, will kick off
     * network call to authenticate.
     */
    public void attemptLogin() {
        final EditText emailView = findViewById(R.id.login_exchange_email);
        final EditText passwordView = findViewById(R.id.login_exchange_password);
        final EditText usernameView = findViewById(R.id.login_exchange_username);
        final EditText serverView = findViewById(R.id.login_exchange_server);
        final CheckBox sslCheckbox = findViewById(R.id.login_exchange_ssl);

        // Reset errors.
        emailView.setError(null);
        passwordView.setError(null);
        usernameView.setError(null);
        serverView.setError(null);

        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        // Checks run in the order password, then empty email, then missing @. Only the first
        // failure gets an error and focus; for example, with both fields empty only the password
        // is flagged.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.login_exchange_error_field_required));
            passwordView.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.login_exchange_error_field_required));
            emailView.requestFocus();
        } else if (!email.contains("@")) {
            emailView.setError(getString(R.string.login_exchange_error_invalid_email));
            emailView.requestFocus();
        } else {
            ((TextView) findViewById(R.id.login_exchange_status_message))
                    .setText(R.string.login_exchange_signing_in);

            // Email and password are always posted; the manual fields are added only while the
            // panel is open.
            PostData postData = new PostData();
            postData.put("email", email);
            postData.put("password", password);

            if (isManualEnabled) {
                String username = usernameView.getText().toString();
                String server = serverView.getText().toString();
                // SSL is posted as the text True or False, not as a JSON boolean.
                String ssl = sslCheckbox.isChecked() ? "True" : "False";

                // An early return here comes after the signing-in text is set but before
                // showProgress runs. The form therefore stays visible with the field error on it.
                if (TextUtils.isEmpty(username)) {
                    usernameView.setError(getString(R.string.login_exchange_error_field_required));
                    usernameView.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(server)) {
                    serverView.setError(getString(R.string.login_exchange_error_field_required));
                    serverView.requestFocus();
                    return;
                }

                postData.put("server", server);
                postData.put("username", username);
                postData.put("ssl", ssl);
            }

            // The form is hidden while the request runs. onError brings it back, and success
            // finishes the activity.
            showProgress(true);
            login(email, postData);
        }

        // Recorded on every call, including calls that validation stopped.
        App.getTracker().sendEvent("Login Exchange", "Login attempt");
    }

    /**
     * Reads the server details that saveLoginCredentials stored under the email key in a private
     * preferences file. Returns null when nothing is stored or the stored text is not valid JSON.
     */
    private JsonObject getSavedLoginCredentials(String email) {
        SharedPreferences preferences = App.getContext().getSharedPreferences("com.zalroria.boomerang.LoginExchangeActivity", Context.MODE_PRIVATE);
        String json = preferences.getString(email, null);
        if (json == null) {
            return null;
        }
        JsonParser parser = new JsonParser();
        try {
            return parser.parse(json).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            // Malformed data is reported to the tracker and treated as absent, so the form opens
            // in its default state.
            App.getTracker().sendException("Malformed JSON exchange login: " + json, e, false);
            return null;
        }
    }

    /**
     * Stores only server, username and SSL, as one JSON string under the email key, and never the
     * password. commit writes synchronously, so the data is saved before sendResult finishes the
     * activity.
     */
    private void saveLoginCredentials(String email, String serverUrl, String username, boolean ssl) {
        JsonObject json = new JsonObject();
        json.addProperty("server", serverUrl);
        json.addProperty("username", username);
        json.addProperty("ssl", ssl);
        SharedPreferences preferences = App.getContext().getSharedPreferences("com.zalroria.boomerang.LoginExchangeActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(email, json.toString());
        editor.commit();
    }

    /**
     * Sends the Exchange login request to the server.
     */
    private void login(final String email, PostData data) {
        // The client is built with the literal not-logged-in and the Exchange account type,
        // because no session exists yet.
        Network oauthNetwork = new Network("not-logged-in", AccountType.EXCHANGE);

        oauthNetwork.sendPost("/android/app-login", data, new JsonResponse() {

            @Override
            protected void onSuccess(JsonObject jsonObject) {
                // A reply counts as success only if it contains sessionId. Any other JSON goes to
                // onError with null, which shows the general message.
                if (jsonObject.has("sessionId")) {
                    // The signedInEmail from the server takes precedence over the typed address,
                    // so the details and token are stored under the address the server confirms. A
                    // missing server or username is stored as an empty string and a missing ssl as
                    // false.
                    String emailToUse = jsonObject.has("signedInEmail") ? jsonObject.get("signedInEmail").getAsString() : email;
                    String server = jsonObject.has("server") ? jsonObject.get("server").getAsString() : "";
                    String username = jsonObject.has("username") ? jsonObject.get("username").getAsString() : "";
                    boolean ssl = jsonObject.has("ssl") && jsonObject.get("ssl").getAsBoolean();
                    saveLoginCredentials(emailToUse, server, username, ssl);
                    sendResult(emailToUse, jsonObject.get("sessionId").getAsString());

                    App.getTracker().sendEvent("Login Exchange", "Login successful");
                } else {
                    onError(null);
                }
            }

            @Override
            protected void onError(Exception e) {
                // The field list scrolls to its top and the error text is made visible before the
                // form is restored.
                TextView errorView = findViewById(R.id.exchange_login_error);
                ScrollView scrollView = findViewById(R.id.login_exchange_fields);
                scrollView.fullScroll(View.FOCUS_UP);
                errorView.setVisibility(View.VISIBLE);
                showProgress(false);

                // The exception message is matched against known codes, each mapped to the string
                // resource of the same name; for example, the message login_exchange_error_url
                // shows R.string.login_exchange_error_url. The two exception types are checked
                // first and swap the message for a fixed tracker label. A null or unknown message
                // falls back to the general error.
                String error = e != null ? e.getMessage() : null;
                if (e instanceof SilentErrorException) {
                    errorView.setText(R.string.login_exchange_error_general);
                    error = "Silent error";
                } else if (e instanceof NoInternetException) {
                    errorView.setText(R.string.error_no_internet);
                    error = "No internet connection";
                } else if (error == null) {
                    errorView.setText(R.string.login_exchange_error_general);
                } else if (error.equals("login_exchange_error_general")) {
                    errorView.setText(R.string.login_exchange_error_general);
                } else if (error.equals("login_exchange_error_wrong_email")) {
                    errorView.setText(R.string.login_exchange_error_wrong_email);
                } else if (error.equals("login_exchange_error_no_autodiscover")) {
                    errorView.setText(R.string.login_exchange_error_no_autodiscover);
                } else if (error.equals("login_exchange_error_no_wrong_password")) {
                    errorView.setText(R.string.login_exchange_error_no_wrong_password);
                } else if (error.equals("login_exchange_error_not_exchange")) {
                    errorView.setText(R.string.login_exchange_error_not_exchange);
                } else if (error.equals("login_exchange_error_url")) {
                    errorView.setText(R.string.login_exchange_error_url);
                } else { //default the error to generic error message
                    errorView.setText(R.string.login_exchange_error_general);
                }

                // The tracked label is the raw message, one of the two fixed labels, or null.
                App.getTracker().sendEvent("Login Exchange", "Login server error", error);
            }
        });
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Status and form always show opposite states, so show=true hides the form.
        findViewById(R.id.login_exchange_status).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_exchange_form).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * With a sessionId, the account is marked as not removed, typed as Exchange and its token
     * stored before returning. The result intent carries only the email and account type, not the
     * token.
     */
    private void sendResult(String email, String sessionId) {
        if (sessionId != null) {
            Preferences.saveRemovedStatus(email, false);
            Preferences.saveAccountType(email, AccountType.EXCHANGE);
            Preferences.writeAuthenticationTokenToStorage(email, sessionId);
        }

        Intent result = new Intent();
        result.putExtra("email", email);
        result.putExtra("accountType", AccountType.EXCHANGE.toString());
        setResult(Activity.RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.transition_slide_in_back,
                R.anim.transition_slide_down_out);
    }
}
