/*
 * Hosts a WebView that opens the URL carried as the launching intent's data, fills the page's
 * 'Email' field from the EMAIL_ADDRESS extra after every finished page load, and reads the page
 * title to pick up a session. When a page on the same scheme and host as that URL sets its title
 * to "sessionId=<token>=email=<address>", optionally followed by "=accountType=<type>", sendResult
 * stores the token and account type through Preferences and returns them to the caller with
 * RESULT_OK. onResume closes the screen early once Preferences reports the address as
 * authenticated.
 */
package com.zalroria.boomerang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

/**
 * Handles different AccountTypes
 */
public class AuthenticationWebViewActivity extends Activity {

    /**
     * Intent extra key for the address to prefill; the field is neither final nor checked, so a
     * missing extra leaves emailAddress null.
     */
    public static String EMAIL_ADDRESS = "INTENDED_EMAIL";

    private String emailAddress;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        Intent intent = getIntent();
        emailAddress = intent.getStringExtra(EMAIL_ADDRESS);
        // Must run before setContentView further down, or the window throws; the progress it
        // enables is fed by onProgressChanged.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        WebView wv = new WebView(this);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        // The password-saving setting is only touched on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setSavePassword(false);
        }
        settings.setSaveFormData(false);
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so 57
                // percent becomes 5700.
                AuthenticationWebViewActivity.this.setProgress(progress * 100);
            }
        });
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Escape the address so it cannot break out of the JavaScript string literal
                String safeEmail = String.valueOf(emailAddress)
                        .replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // Runs after every finished page, not only the sign-in form; String.valueOf makes
                // a null address the text "null".
                view.loadUrl("javascript:(function() { document.getElementById('Email').value='" +
                        safeEmail + "';document.getElementById('Passwd').focus();})()");

                String documentTitle = view.getTitle();
                // Only a page of the sign-in service that was opened may hand over a session.
                Uri signIn = getIntent().getData();
                if (documentTitle == null || signIn == null
                        || !TextUtils.equals(Uri.parse(url).getScheme(), signIn.getScheme())
                        || !TextUtils.equals(Uri.parse(url).getHost(), signIn.getHost())) {
                    return;
                }
                // A limit of 6 keeps any further '=' inside the last part, but an '=' inside the
                // token or address shifts the fields so neither pattern matches.
                String[] parts = documentTitle.split("=", 6);

                if (parts.length == 4 &&
                        parts[0].equalsIgnoreCase("sessionId") &&
                        parts[2].equalsIgnoreCase("email")) {
                    // Four parts, e.g. "sessionId=abc=email=x", always mean a GMAIL account.
                    sendResult(parts[3], parts[1], AccountType.GMAIL);
                } else if (parts.length == 6 &&
                        parts[0].equalsIgnoreCase("sessionId") &&
                        parts[2].equalsIgnoreCase("email") &&
                        parts[4].equalsIgnoreCase("accountType")) {
                    // Only the exact lowercase "gmail" maps to GMAIL; any other value, including
                    // "Gmail", becomes EXCHANGE.
                    AccountType accountType = "gmail".equals(parts[5]) ? AccountType.GMAIL: AccountType.EXCHANGE;
                    sendResult(parts[3], parts[1], accountType);
                }
            }

        });
        setContentView(wv);
        if (intent.getData() != null) {
            wv.loadUrl(intent.getDataString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes without a result when the address already has a session.
        if (Preferences.isAuthenticated(emailAddress)) {
            finish();
        }
    }

    /**
     * Persists result once the email address has been authenticated.
     *
     * @param emailAddress The email address that was authenticated
     * @param authenticationToken The authentication token, null if token could not be retrieved
     * @param accountType The type of account that was authenticated
     */
    private void sendResult(String emailAddress, String authenticationToken, AccountType accountType) {
        // A null token skips storage but still returns RESULT_OK with a null "token" extra.
        if (authenticationToken != null) {
            Preferences.saveRemovedStatus(emailAddress, false);
            Preferences.saveAccountType(emailAddress, accountType);
            Preferences.writeAuthenticationTokenToStorage(emailAddress, authenticationToken);
        }

        Intent result = new Intent();
        result.putExtra("email", emailAddress);
        result.putExtra("token", authenticationToken);
        result.putExtra("accountType", accountType.toString());

        setResult(RESULT_OK, result);
        // setResult must precede finish so the caller receives the extras.
        finish();
    }

}
