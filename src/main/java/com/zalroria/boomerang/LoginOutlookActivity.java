/*
 * Runs the Outlook sign-in inside an embedded WebView and hands the resulting account back to the
 * calling activity. onCreate styles the action bar, then beginOauthFlow configures the WebView and
 * loads the login page, passing along an email address if the EMAIL extra holds one. Each time a
 * page on the login server finishes loading, its title is parsed. A sessionid/email result is
 * saved to Preferences, the WebView's browsing state is wiped, and the account is returned through
 * sendResult, which finishes the activity. An errorJson result shows a toast instead.
 */
package com.zalroria.boomerang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOutlookActivity extends AppCompatActivity {
    /**
     * Intent extra key read in beginOauthFlow; a non-empty value is sent to the login page as
     * emailAddress with source=i, otherwise source=a is used.
     */
    public static final String EMAIL = "email";
    /**
     * Passed through Network.server both when building login URLs and in isLoginServerPage, so
     * both work from the same resolved server.
     */
    private static final String LOGIN_SERVER = "https://outlook.app.example";
    private WebView mWebView;
    private boolean shouldHideLoadingScreen;

    @Override
    protected void onStart() {
        super.onStart();
        // Re-applied on every start so the background follows ThemeManager's current choice even
        // after a theme change.
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Login Outlook");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-up entry; the matching slide-down exit is applied in onBackPressed and sendResult.
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        setContentView(R.layout.activity_login_outlook);

        setupUI();

        // Must follow setContentView, because beginOauthFlow looks up the WebView from the layout.
        beginOauthFlow();
    }

    private void setupUI()
    {
        // style the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString title = new SpannableString(getString(R.string.login_outlook_header));
        // The span runs from 0 to the title's length, so the whole title uses the Lato-Light
        // typeface.
        title.setSpan(new TypefaceSpan("Lato-Light"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
    }

    private void beginOauthFlow()
    {
        mWebView = findViewById(R.id.outlookWebivew);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // No cache, so each login page is fetched fresh from the server.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        settings.setSaveFormData(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Load the URL
                view.loadUrl(url);
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Only pages on the login server are read, so a title from any other site
                // reached in this WebView never creates an account.
                if (!isLoginServerPage(url))
                {
                    return;
                }

                final String pageTitle = view.getTitle();

                // The login result is passed back in the page title as key=value pairs
                String[] parts = pageTitle.split("=");
                if (parts[0].equalsIgnoreCase("sessionid") && parts[2].equalsIgnoreCase("email"))
                {
                    String sessionId = parts[1];
                    String emailAddress = parts[3];

                    // save the new account
                    Preferences.saveRemovedStatus(emailAddress, false);
                    // The address marked not-removed on the line above is the key under which the
                    // account type and session token are stored.
                    Preferences.saveAccountType(emailAddress, AccountType.OUTLOOK);
                    Preferences.writeAuthenticationTokenToStorage(emailAddress, sessionId);

                    // Cookies, form data, history and cache are cleared after a successful login,
                    // so no session is left behind in the WebView for the next login.
                    CookieManager.getInstance().removeAllCookies(null);
                    view.clearFormData();
                    view.clearHistory();
                    view.clearCache(true);

                    // sendResult finishes the activity, so it comes after the account has been
                    // saved.
                    sendResult(emailAddress, sessionId, AccountType.OUTLOOK.toString());

                    App.getTracker().sendEvent("Login Outlook", "Login successful");
                }
                else if(parts[0].equalsIgnoreCase("errorJson"))
                {
                    // Stays empty if parts[1] is not valid JSON or has no "message"; the toast
                    // still shows and the event is sent with nothing appended.
                    String errorMessage = "";
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(parts[1]);
                        errorMessage = jsonObject.getString("message");
                    }
                    catch (JSONException exception){}

                    // The user sees a fixed message; the server's text only goes to the tracker.
                    InAppNotification.showToast(R.string.error_authentication_failed);
                    App.getTracker().sendEvent("Login Outlook", "Login server error " + errorMessage);
                }
            }
        });

        String requestedEmailAddress = getIntent().getStringExtra(EMAIL);
        if(requestedEmailAddress != null && !requestedEmailAddress.isEmpty())
        {
            // Uri.encode escapes the address for the query string, so for example '@' becomes %40.
            mWebView.loadUrl(Network.server(LOGIN_SERVER) + "/client/login?source=i&emailAddress=" + Uri.encode(requestedEmailAddress));
        }
        else
        {
            mWebView.loadUrl(Network.server(LOGIN_SERVER) + "/client/login?source=a");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed, which finishes the activity, so the slide-down
        // replaces the default exit animation.
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow behaves exactly like back, including its exit animation.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static boolean isLoginServerPage(String url)
    {
        // A null URL never counts as a login server page.
        if (url == null)
        {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri server = Uri.parse(Network.server(LOGIN_SERVER));
        return server.getScheme().equalsIgnoreCase(uri.getScheme()) && server.getHost().equalsIgnoreCase(uri.getHost());
    }

    private void sendResult(String emailAddress, String sessionId, String accountType)
    {
        Intent resultData = new Intent();
        // The caller reads the account from the extras "email", "token" and "accountType".
        resultData.putExtra("email", emailAddress);
        resultData.putExtra("token", sessionId);
        resultData.putExtra("accountType", accountType);

        setResult(Activity.RESULT_OK, resultData);
        finish();

        // Set after finish so the slide-down exit replaces the default transition.
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }
}
