/*
 * Shows the current account's scheduled-messages management page in a WebView, signed in through a
 * session cookie. onCreate sets up the action bar and finds the views, then setupWebView
 * configures the WebView, stores a sessionid cookie holding the saved token for the account's
 * server, and loads "/manage". The WebViewClient and the pull-to-refresh listener share
 * currentUrl: each page start records it, and a refresh reloads it. The refresh spinner is shown
 * when a page starts and hidden when it finishes, and every cookie is removed in onDestroy.
 */
package com.zalroria.boomerang;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

public class ScheduledMessagesActivity extends AppCompatActivity {
    private WebView mWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced in setupWebView before the first load; after that it holds the page most recently
     * started.
     */
    private String currentUrl = "";

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Scheduled Messages");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        setContentView(R.layout.activity_scheduled_messages);

        setupUI();

        setupWebView();
    }

    private void setupUI()
    {
        // style the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString title = new SpannableString(getString(R.string.scheduled_messages));
        title.setSpan(new TypefaceSpan("Lato-Light"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // setupUI must run before setupWebView, which relies on both mWebView and
        // swipeRefreshLayout being set here.
        mWebView = findViewById(R.id.outlookWebivew);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reloads the last page started, which may differ from the "/manage" page first
            // loaded.
            mWebView.loadUrl(currentUrl);
        });
    }

    private void setupWebView()
    {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url)
            {
                // Load the URL
                view.loadUrl(url.getUrl().toString());
                // Loading here and returning true keeps all navigation inside this WebView.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Recorded on each start, including redirects, so a refresh reloads the latest
                // target.
                currentUrl = url;

                // The spinner shows for every page load, not only ones triggered by a pull.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        currentUrl = Network.server(getAccountDomain(Locator.getStorageFacade().getAccountType())) + "/manage";

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The cookie goes to the same resolved server as currentUrl and is set before loadUrl, so
        // the first request already carries it; the token is looked up by the current account's
        // email address.
        cookieManager.setCookie(Network.server(getAccountDomain(Locator.getStorageFacade().getAccountType())), "sessionid=" + Preferences.getAuthenticationToken(Locator.getStorageFacade().getEmailAddress().getAddress()));
        mWebView.loadUrl(currentUrl);
    }

    private String getAccountDomain(AccountType type)
    {
        // Each supported account type maps to its own fixed server base.
        if(type == AccountType.OUTLOOK)
        {
            return "https://outlook.app.example";
        }
        else if(type == AccountType.GMAIL)
        {
            return "https://gmail.app.example";
        }
        else if(type == AccountType.EXCHANGE)
        {
            return "https://exchange.app.example";
        }
        else
        {
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow behaves like back, so the same exit animation plays.
            onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is shared by every WebView in the app, so this removes all cookies, not
        // only the sessionid set in setupWebView.
        cookieManager.removeAllCookies(null);

        super.onDestroy();
    }
}
