/*
 * Drives the app's sign-in screens under Robolectric against a MailService started for each test,
 * and checks what each screen leaves behind: the result it returns, the token and account type
 * kept in Preferences, the toast or error shown, and the inbox rows that follow. Each test builds
 * its activities itself and carries intents and results between them by hand, reading the next
 * started intent from one activity's shadow and building the next activity from it. The private
 * helpers play the browser and WebView parts: signInOnPage posts the service's own sign-in form
 * with Jsoup, finishGmailInBrowser returns its redirect to LoginGmailActivity, and
 * finishPageInWebView hands the answered page's title to the activity's WebViewClient.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import mailservice.MailService;

/**
 * Sign-in and accounts against the mail service stand-in. Robolectric's WebView runs no pages, so
 * the tests fill in the stand-in's sign-in page themselves and hand the activity what the page
 * would: the browser's redirect with the one-time password, or the finished page's title.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Started before and stopped after every test, so each test sees the service's accounts
     * afresh; tests compare the tokens the app stored with service.store().account(address).token.
     */
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * The whole first-run path: the launcher starts AccountTypeSelectorActivity, the Gmail choice
     * starts LoginGmailActivity with the typed address, the browser round trip gives a result, and
     * the selector, given that result, starts EmailListActivity, whose rows must include a known
     * subject of that account.
     */
    @Test
    public void newUserSignsInToGmailFromTheLauncherAndReachesTheInbox() throws IOException {
        // finished in onCreate, the launcher gets no further lifecycle
        Activity launcher = Robolectric.buildActivity(EmailListActivity.class).create().get();
        // The selector is built from the very intent the launcher started, so any extras the
        // launcher set reach it.
        Intent selectorIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AccountTypeSelectorActivity.class.getName(), selectorIntent.getComponent().getClassName());
        AccountTypeSelectorActivity selector = Robolectric.buildActivity(AccountTypeSelectorActivity.class, selectorIntent).setup().get();

        selector.findViewById(R.id.account_selector_gmail).performClick();
        // Kept so the same intent can be passed to receiveResult, which matches a result to the
        // intent that asked for it.
        Intent login = shadowOf(selector).getNextStartedActivity();
        ActivityController<LoginGmailActivity> gmail = Robolectric.buildActivity(LoginGmailActivity.class, login).setup();
        ((EditText) gmail.get().findViewById(R.id.accountEmailAddressEntry)).setText(TestSupport.GMAIL);
        gmail.get().findViewById(R.id.accountEmailAddressSubmit).performClick();
        // The returned redirect is not needed here; the helper itself waits until the Gmail
        // activity finishes.
        finishGmailInBrowser(gmail, "ava-password");

        assertEquals(Activity.RESULT_OK, shadowOf(gmail.get()).getResultCode());
        // Activities built one by one are not linked, so the Gmail activity's result is handed to
        // the selector here, as the system would on finish.
        shadowOf(selector).receiveResult(login, Activity.RESULT_OK, shadowOf(gmail.get()).getResultIntent());
        // The stored token must be the one the service issued for the address.
        assertEquals(service.store().account(TestSupport.GMAIL).token, Preferences.getAuthenticationToken(TestSupport.GMAIL));
        // The selector's next started intent must open the inbox, and the helper waits until the
        // expected subject is listed.
        waitForInbox(shadowOf(selector).getNextStartedActivity(), "Flight to Lisbon confirmed");
    }

    /**
     * The Outlook path has no browser: LoginOutlookActivity signs in through its own WebView, and
     * its result goes to the selector as in the Gmail test.
     */
    @Test
    public void newUserSignsInToOutlookAndReachesTheInbox() throws IOException {
        AccountTypeSelectorActivity selector = Robolectric.buildActivity(AccountTypeSelectorActivity.class).setup().get();
        selector.findViewById(R.id.account_selector_outlook).performClick();
        Intent login = shadowOf(selector).getNextStartedActivity();
        LoginOutlookActivity outlook = Robolectric.buildActivity(LoginOutlookActivity.class, login).setup().get();
        // The WebView has only recorded the URL it was asked to load; the helper submits that page
        // and reports the finished page's title to the WebView's client.
        finishPageInWebView(outlook.findViewById(R.id.outlookWebivew), TestSupport.OUTLOOK, "ben-password");

        // Result code and data are passed on unchanged rather than asserted, so a failed sign-in
        // fails in the checks below.
        shadowOf(selector).receiveResult(login, shadowOf(outlook).getResultCode(), shadowOf(outlook).getResultIntent());
        assertEquals(AccountType.OUTLOOK, Preferences.getAccountType(TestSupport.OUTLOOK));
        waitForInbox(shadowOf(selector).getNextStartedActivity(), "Kitchen renovation quote");
    }

    /**
     * The Exchange form posts from the activity itself, with no browser or WebView step.
     */
    @Test
    public void exchangeFormSignsInAgainstTheService() {
        // Built with no intent, as when the form is opened directly.
        LoginExchangeActivity form = Robolectric.buildActivity(LoginExchangeActivity.class).setup().get();
        fillExchangeForm(form, TestSupport.EXCHANGE, "cara-password");
        form.findViewById(R.id.login_exchange_continue).performClick();
        waitFor(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result intent carries the signed-in address under the "email" extra, and the account
        // type and token are kept in Preferences.
        assertEquals(TestSupport.EXCHANGE, shadowOf(form).getResultIntent().getStringExtra("email"));
        assertEquals(AccountType.EXCHANGE, Preferences.getAccountType(TestSupport.EXCHANGE));
        assertEquals(service.store().account(TestSupport.EXCHANGE).token, Preferences.getAuthenticationToken(TestSupport.EXCHANGE));
    }

    /**
     * The same form with a wrong password must stay open with its error line shown and keep no
     * token.
     */
    @Test
    public void exchangeFormRefusesAWrongPassword() {
        LoginExchangeActivity form = Robolectric.buildActivity(LoginExchangeActivity.class).setup().get();
        fillExchangeForm(form, TestSupport.EXCHANGE, "not-caras-password");
        form.findViewById(R.id.login_exchange_continue).performClick();
        TextView error = form.findViewById(R.id.exchange_login_error);
        // The error view turning visible is the sign that the service's refusal has come back.
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(form.getString(R.string.login_exchange_error_no_wrong_password), error.getText().toString());
        // The form stays visible for another try and the activity does not finish.
        assertEquals(View.VISIBLE, form.findViewById(R.id.login_exchange_form).getVisibility());
        assertFalse(form.isFinishing());
        assertFalse(Preferences.hasAuthenticationToken(TestSupport.EXCHANGE));
    }

    /**
     * Two refusals: a wrong password in the Outlook WebView, then a replayed one-time password in
     * the Gmail browser flow; each must show the authentication-failed toast, leave the activity
     * open and keep no token.
     */
    @Test
    public void refusedWebSignInsShowTheFailureAndKeepNoSession() throws IOException {
        String failed = App.getContext().getString(R.string.error_authentication_failed);
        LoginOutlookActivity outlook = Robolectric.buildActivity(LoginOutlookActivity.class).setup().get();
        finishPageInWebView(outlook.findViewById(R.id.outlookWebivew), TestSupport.OUTLOOK, "not-bens-password");
        // The toast is posted to the main looper; idling it lets getTextOfLatestToast see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(outlook.isFinishing());
        assertFalse(Preferences.hasAuthenticationToken(TestSupport.OUTLOOK));

        // a one-time password is good once: the same redirect again is refused
        Intent start = new Intent().putExtra(LoginGmailActivity.EMAIL, TestSupport.GMAIL);
        // This first Gmail sign-in succeeds and spends the one-time password; its redirect is kept
        // for the replay.
        Intent redirect = finishGmailInBrowser(Robolectric.buildActivity(LoginGmailActivity.class, start).setup(), "ava-password");
        // The first sign-in's token is removed and earlier toasts are cleared, so the checks below
        // see only what the replay produced.
        Preferences.deleteAuthenticationTokenFromStorage(TestSupport.GMAIL);
        ShadowToast.reset();
        // A new LoginGmailActivity, built without the EMAIL extra, receives the spent redirect as
        // if the browser had sent it again.
        ActivityController<LoginGmailActivity> again = Robolectric.buildActivity(LoginGmailActivity.class).setup();
        returnFromBrowser(again, redirect);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(again.get().isFinishing());
        // After the refusal the submit button is enabled again, so the user can retry.
        assertTrue(again.get().findViewById(R.id.accountEmailAddressSubmit).isEnabled());
        assertFalse(Preferences.hasAuthenticationToken(TestSupport.GMAIL));
    }

    /**
     * After a refused redirect the user tries again; when the browser is then left with no
     * redirect, the activity must finish.
     */
    @Test
    public void gmailSignInClosesWhenTheBrowserIsLeftAfterARefusedRedirect() {
        Intent start = new Intent().putExtra(LoginGmailActivity.EMAIL, TestSupport.GMAIL);
        ActivityController<LoginGmailActivity> gmail = Robolectric.buildActivity(LoginGmailActivity.class, start).setup();
        // Takes the browser intent started at setup off the queue, so it is not mistaken for a
        // later one.
        shadowOf(gmail.get()).getNextStartedActivity();
        // A redirect of the shape the browser hands back, carrying a password value the service
        // does not accept; the submit button turning enabled shows the refusal has been handled.
        returnFromBrowser(gmail, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://auth.mailapp.example/onetimepassword?password=spent&emailAddress=" + TestSupport.GMAIL + "&end")));
        waitFor(() -> gmail.get().findViewById(R.id.accountEmailAddressSubmit).isEnabled());

        // tries again, then leaves the browser without signing in
        gmail.get().findViewById(R.id.accountEmailAddressSubmit).performClick();
        // Pausing, stopping, restarting and resuming with no newIntent is how a return from the
        // browser without a redirect looks to the activity.
        gmail.pause().stop().restart().resume();
        assertTrue(gmail.get().isFinishing());
    }

    /**
     * Checks done in the form before any request: each attemptLogin must set an error on the field
     * at fault.
     */
    @Test
    public void exchangeFormChecksItsFieldsBeforePosting() {
        LoginExchangeActivity form = Robolectric.buildActivity(LoginExchangeActivity.class).setup().get();
        EditText email = form.findViewById(R.id.login_exchange_email);
        EditText password = form.findViewById(R.id.login_exchange_password);
        String required = form.getString(R.string.login_exchange_error_field_required);

        // An empty password puts the required-field error on the password field.
        fillExchangeForm(form, TestSupport.EXCHANGE, "");
        form.attemptLogin();
        assertEquals(required, String.valueOf(password.getError()));

        // An address the form rejects puts the invalid-address error on the email field, and the
        // password's earlier error is cleared.
        fillExchangeForm(form, "cara", "cara-password");
        form.attemptLogin();
        assertEquals(form.getString(R.string.login_exchange_error_invalid_email), String.valueOf(email.getError()));
        assertNull(password.getError());

        fillExchangeForm(form, TestSupport.EXCHANGE, "cara-password");
        // The manual toggle brings in username and server fields; with the server left empty, the
        // server field gets the required-field error.
        form.findViewById(R.id.login_exchange_manual).performClick();
        ((EditText) form.findViewById(R.id.login_exchange_username)).setText("cara");
        form.attemptLogin();
        assertEquals(required, String.valueOf(((EditText) form.findViewById(R.id.login_exchange_server)).getError()));
        // The status view staying GONE shows the form did not move on to it.
        assertEquals(View.GONE, form.findViewById(R.id.login_exchange_status).getVisibility());
    }

    /**
     * Choosing another provider opens LoginUnsupportedActivity while the selector stays open
     * underneath.
     */
    @Test
    public void otherProviderOpensTheUnsupportedScreen() {
        AccountTypeSelectorActivity selector = Robolectric.buildActivity(AccountTypeSelectorActivity.class).setup().get();
        selector.findViewById(R.id.account_selector_other).performClick();
        Intent started = shadowOf(selector).getNextStartedActivity();
        assertEquals(LoginUnsupportedActivity.class.getName(), started.getComponent().getClassName());

        Activity unsupported = Robolectric.buildActivity(LoginUnsupportedActivity.class, started).setup().get();
        // The unsupported screen's WebView is the first child of android.R.id.content; only the
        // last URL it was asked to load is checked.
        WebView page = (WebView) ((ViewGroup) unsupported.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("viewform"));
        assertFalse(selector.isFinishing());
    }

    /**
     * Adds a Gmail account through AddAccountActivity while an Outlook account is signed in,
     * checks that a finished page from another host is ignored, then switches back through the
     * drawer.
     */
    @Test
    public void secondAccountIsAddedAndTheDrawerSwitchesBetweenThem() throws IOException {
        signInBefore(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.accountEmailAddressEntry)).setText(TestSupport.GMAIL);
        add.findViewById(R.id.accountEmailAddressSubmit).performClick();
        Intent login = shadowOf(add).getNextStartedActivity();
        // The address screen starts AuthenticationWebViewActivity, whose WebView is the first
        // child of its content root.
        Activity web = Robolectric.buildActivity(AuthenticationWebViewActivity.class, login).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // a page of another site with a session-shaped title signs nobody in
        WebView elsewhere = new WebView(web) {
            @Override
            public String getTitle() {
                return "sessionId=forged=email=" + TestSupport.GMAIL;
            }
        };
        shadowOf(page).getWebViewClient().onPageFinished(elsewhere, "https://elsewhere.example/signin");
        assertFalse(web.isFinishing());
        assertFalse(Preferences.hasAuthenticationToken(TestSupport.GMAIL));
        // Only then is the real sign-in page submitted and its title handed to the same client.
        finishPageInWebView(page, TestSupport.GMAIL, "ava-password");

        shadowOf(add).receiveResult(login, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The new account becomes the current address, and its inbox is shown.
        assertEquals(TestSupport.GMAIL, Preferences.getCurrentAddress());
        EmailListActivity list = waitForInbox(shadowOf(add).getNextStartedActivity(), "Flight to Lisbon confirmed");

        ListView drawer = list.findViewById(R.id.email_list_drawer);
        // Drawer entries are compared by their adapter items' toString; the loop assumes the
        // Outlook address is listed.
        int position = 0;
        while (!drawer.getAdapter().getItem(position).toString().equals(TestSupport.OUTLOOK)) {
            position++;
        }
        // A null view is passed, so only position and id reach the item listener.
        drawer.performItemClick(null, position, position);
        // Switching reloads the list with the Outlook inbox and makes that address current.
        waitForRows(list, "Kitchen renovation quote");
        assertEquals(TestSupport.OUTLOOK, Preferences.getCurrentAddress());
    }

    /**
     * With two accounts signed in earlier and no current address, AccountSelectorActivity lists
     * one choice per account, each tagged with its address; choosing one switches to it.
     */
    @Test
    public void accountSelectorSwitchesToAnEarlierSignIn() {
        signInBefore(TestSupport.GMAIL, AccountType.GMAIL);
        signInBefore(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        Preferences.clearCurrentAddress();
        Activity selector = Robolectric.buildActivity(AccountSelectorActivity.class).setup().get();
        ViewGroup choices = selector.findViewById(R.id.accountList_radio_group);
        assertEquals(2, choices.getChildCount());

        choices.findViewWithTag(TestSupport.OUTLOOK).performClick();
        assertEquals(TestSupport.OUTLOOK, Preferences.getCurrentAddress());
        // The choice updates both Preferences and the storage facade from Locator before the inbox
        // opens.
        assertEquals(TestSupport.OUTLOOK, Locator.getStorageFacade().getEmailAddress().getAddress());
        waitForInbox(shadowOf(selector).getNextStartedActivity(), "Kitchen renovation quote");
    }

    /**
     * Removing the current Gmail account asks for confirmation, deletes its token, marks it
     * removed and makes the Outlook account current.
     */
    @Test
    public void removingTheCurrentAccountSwitchesToTheOtherOne() {
        signInBefore(TestSupport.GMAIL, AccountType.GMAIL);
        signInBefore(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        Preferences.saveCurrentAddress(TestSupport.GMAIL);
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();

        // Child 2 of the account's row is its remove button.
        accountRow(settings, TestSupport.GMAIL).getChildAt(2).performClick();
        // Idling shows the confirmation dialog; its positive button confirms, and the second idle
        // lets the removal run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Preferences.hasAuthenticationToken(TestSupport.GMAIL));
        assertTrue(Preferences.getRemovedStatus(TestSupport.GMAIL));
        assertEquals(TestSupport.OUTLOOK, Preferences.getCurrentAddress());
        assertEquals(TestSupport.OUTLOOK, Locator.getStorageFacade().getEmailAddress().getAddress());
        // Settings then starts AccountTypeSelectorActivity, which with a signed-in account left
        // goes straight on to EmailListActivity.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountTypeSelectorActivity.class.getName(), next.getComponent().getClassName());
        // the selector goes on to the remaining account's inbox
        Activity selector = Robolectric.buildActivity(AccountTypeSelectorActivity.class, next).setup().get();
        assertEquals(EmailListActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A Gmail account whose token is gone signs in again from its settings row; the selector must
     * only return a result and not open the inbox.
     */
    @Test
    public void expiredAccountSignsInAgainFromSettingsWithOnlyAResult() throws IOException {
        signInBefore(TestSupport.GMAIL, AccountType.GMAIL);
        signInBefore(TestSupport.OUTLOOK, AccountType.OUTLOOK);
        Preferences.deleteAuthenticationTokenFromStorage(TestSupport.GMAIL);
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();

        // Child 1 of the row is its settings button; for this account it starts the sign-in flow.
        accountRow(settings, TestSupport.GMAIL).getChildAt(1).performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        // shown although the current account is signed in, and straight on to Gmail with the address
        AccountTypeSelectorActivity selector = Robolectric.buildActivity(AccountTypeSelectorActivity.class, signIn).setup().get();
        assertFalse(selector.isFinishing());
        // The selector starts LoginGmailActivity at once, with no provider chosen.
        Intent login = shadowOf(selector).getNextStartedActivity();
        ActivityController<LoginGmailActivity> gmail = Robolectric.buildActivity(LoginGmailActivity.class, login).setup();
        finishGmailInBrowser(gmail, "ava-password");

        shadowOf(selector).receiveResult(login, shadowOf(gmail.get()).getResultCode(), shadowOf(gmail.get()).getResultIntent());
        // In this result-only flow the selector starts nothing and finishes, and its own result is
        // passed up to settings.
        assertNull(shadowOf(selector).getNextStartedActivity());
        assertTrue(selector.isFinishing());
        shadowOf(settings).receiveResult(signIn, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Settings then opens SettingsAccountActivity for the address, given under "address".
        Intent accountSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsAccountActivity.class.getName(), accountSettings.getComponent().getClassName());
        assertEquals(TestSupport.GMAIL, accountSettings.getStringExtra("address"));
        assertTrue(Preferences.hasAuthenticationToken(TestSupport.GMAIL));
    }

    /**
     * Cancelling the Gmail sign-in that settings started must close the selector.
     */
    @Test
    public void cancellingTheGmailSignInStartedFromSettingsClosesTheSelector() {
        // The extras settings would send: forced sign-in, result only, the address and the Gmail
        // type, so the selector goes straight to LoginGmailActivity.
        Intent signIn = new Intent().putExtra(AccountTypeSelectorActivity.FORCE_SIGN_IN_FLOW, true)
                .putExtra(AccountTypeSelectorActivity.RESULT_ONLY, true)
                .putExtra(AccountTypeSelectorActivity.EMAIL, TestSupport.GMAIL)
                .putExtra(AccountTypeSelectorActivity.ACCOUNT_TYPE, AccountType.GMAIL.toString());
        AccountTypeSelectorActivity selector = Robolectric.buildActivity(AccountTypeSelectorActivity.class, signIn).setup().get();
        Intent login = shadowOf(selector).getNextStartedActivity();
        // A cancelled result with no data must finish the selector rather than leave it showing.
        shadowOf(selector).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(selector.isFinishing());
    }

    /** An account signed in earlier, as the sign-in screens leave it. */
    private void signInBefore(String address, AccountType type) {
        // The Preferences call below completes the state a successful sign-in screen would leave.
        TestSupport.signIn(service, address, type);
        Preferences.saveSignedInAddressforAuthenticationScreen(address);
    }

    /**
     * The browser that LoginGmailActivity opened: the stand-in's sign-in page is filled in, and its
     * redirect with the one-time password comes back to the activity, which trades it for a session.
     * Returns the redirect.
     */
    private static Intent finishGmailInBrowser(ActivityController<LoginGmailActivity> gmail, String password) throws IOException {
        // The browser intent must be ACTION_VIEW; its data URL is the service's sign-in page,
        // posted with address null so the address the page already holds is used. The POST is not
        // followed, so its Location header is the redirect a browser would hand back.
        Intent browser = shadowOf(gmail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Connection.Response answer = signInOnPage(browser.getDataString(), null, password);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(answer.header("Location")));
        // Waits until the activity finishes, so this helper only suits sign-ins that succeed.
        returnFromBrowser(gmail, redirect);
        waitFor(() -> gmail.get().isFinishing());
        return redirect;
    }

    /**
     * Pause and stop as when the browser comes to the front, deliver the redirect through
     * onNewIntent while stopped, then restart and resume as when the user comes back.
     */
    private static void returnFromBrowser(ActivityController<LoginGmailActivity> gmail, Intent redirect) {
        gmail.pause().stop();
        gmail.newIntent(redirect);
        gmail.restart().resume();
    }

    /** A sign-in page shown in a WebView: filled in on the stand-in, its title handed to the activity's client. */
    private static void finishPageInWebView(WebView view, String address, String password) throws IOException {
        // The page is fetched and submitted here; the title of the page that answers the POST,
        // with redirects not followed, is what the activity reads, so a WebView returning that
        // title goes to the client's onPageFinished with the original URL.
        String url = shadowOf(view).getLastLoadedUrl();
        String title = signInOnPage(url, address, password).parse().title();
        WebView finished = new WebView(view.getContext()) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        shadowOf(view).getWebViewClient().onPageFinished(finished, url);
    }

    /** Submits the stand-in's sign-in form at url, as its user would; address null keeps the one filled in. */
    private static Connection.Response signInOnPage(String url, String address, String password) throws IOException {
        // Takes the first form on the page, whose action absUrl resolves against the page URL;
        // with address null, the value of the #Email input is posted. followRedirects(false) keeps
        // the redirect answer itself, so callers can read its Location header or its title.
        Element form = Jsoup.connect(url).get().selectFirst("form");
        return Jsoup.connect(form.absUrl("action"))
                .data("emailAddress", address != null ? address : form.selectFirst("#Email").val())
                .data("password", password)
                .followRedirects(false)
                .method(Connection.Method.POST)
                .execute();
    }

    /**
     * Both fields are overwritten on each call, so a later call replaces earlier text.
     */
    private static void fillExchangeForm(Activity form, String email, String password) {
        ((EditText) form.findViewById(R.id.login_exchange_email)).setText(email);
        ((EditText) form.findViewById(R.id.login_exchange_password)).setText(password);
    }

    /** The settings row of an account: its address, settings and remove buttons. */
    private static LinearLayout accountRow(Activity settings, String address) {
        // A row matches when it is a LinearLayout whose first child is a Button containing the
        // first ten characters of the address; an address shorter than ten characters makes
        // substring throw. The first matching row is returned, and none raises AssertionError.
        ViewGroup accounts = settings.findViewById(R.id.view_individual_accounts);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            View row = accounts.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(0) instanceof Button
                    && ((Button) ((LinearLayout) row).getChildAt(0)).getText().toString().contains(address.substring(0, 10))) {
                return (LinearLayout) row;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    private static EmailListActivity waitForInbox(Intent intent, String subject) {
        // Asserts the intent targets EmailListActivity, builds the activity from it and waits
        // until a row shows the subject.
        assertEquals(EmailListActivity.class.getName(), intent.getComponent().getClassName());
        EmailListActivity activity = Robolectric.buildActivity(EmailListActivity.class, intent).setup().get();
        waitForRows(activity, subject);
        return activity;
    }

    private static void waitForRows(EmailListActivity activity, String subject) {
        // Each poll measures the list and lays it out at a fixed 1080 by 4000 pixels so its
        // adapter's rows exist as views, then joins the rows' texts with "|" and looks for the
        // subject.
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.email_list);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            return String.join("|", texts(list)).contains(subject);
        });
    }
}
