/*
 * Covers the help, about and feedback screens under Robolectric against a mail service that is
 * started for each test, with one account signed in and the inbox screen built. Robolectric
 * records activities that a screen starts but does not launch them, so started takes the last
 * recorded intent, checks its target class and builds that activity. The prompt test changes one
 * stored preference at a time and expects no prompt after each change, then clears the last block
 * and expects the prompt. Answers and sent mail are read back from the signed-in account in the
 * service's store.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.zalroria.boomerang.ui.FeedbackAutoPopManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import mailservice.MailService;
import mailservice.MailStore;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {
    /**
     * 86,400,000 ms in a day; the tests subtract multiples of it from the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private MailService service;
    private EmailListActivity list;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        // Built now so the help test can click its menu.
        list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void feedbackMailReachesTheTeamWithTheAppsDetails() {
        // the user lets compose read the contacts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_option_needswork).performClick();
        assertTrue(feedback.isFinishing());
        // Choosing "needs work" finishes the feedback screen and asks for compose;
        // TestSupport.compose builds that compose screen from the recorded intent.
        ComposeEmailActivity compose = TestSupport.compose(shadowOf(feedback).getNextStartedActivity());
        compose.findViewById(R.id.compose_send).performClick();

        MailStore store = service.store();
        MailStore.Message[] sent = new MailStore.Message[1];
        // Scans the account's mail for a message labelled \Sent to the feedback address; the last
        // match found wins.
        waitFor(() -> {
            synchronized (store) {
                for (MailStore.Message m : store.account(TestSupport.GMAIL).messages) {
                    if (m.labels.contains("\\Sent") && m.to != null && m.to.contains("feedback@mailapp.example")) {
                        sent[0] = m;
                    }
                }
            }
            return sent[0] != null;
        });
        assertEquals("Feedback on Boomerang for Android", sent[0].subject);
        // Joining text and html lets the check pass whichever part holds the details; a null part
        // appends "null", which the check does not look for.
        String body = sent[0].text + sent[0].html;
        assertTrue(body, body.contains("App version: 2.0"));
        assertTrue(body, body.contains("Account Type: GMAIL"));
    }

    @Test
    public void promptComesOnlyOnceEveryThresholdIsMetAndItsAnswerReachesTheService() {
        long now = System.currentTimeMillis();
        Preferences.saveInstallDate(now - 8 * DAY);
        Preferences.saveOpenCount(9);
        // Installed eight days ago with only nine opens, so no prompt yet.
        assertNoPrompt();
        // the tenth start of the app
        FeedbackAutoPopManager.incrementOpenCount();
        // Ten opens now, but an install only six days old blocks the prompt again.
        Preferences.saveInstallDate(now - 6 * DAY);
        assertNoPrompt();
        Preferences.saveInstallDate(now - 8 * DAY);
        // Back to eight days old; a crash two days ago blocks it.
        Preferences.saveLastAppCrash(now - 2 * DAY);
        assertNoPrompt();
        Preferences.saveLastAppCrash(now - 8 * DAY);
        // An older crash passes, but a "later" chosen two days ago blocks it.
        Preferences.saveUserDelayedFeedbackTime(now - 2 * DAY);
        assertNoPrompt();
        Preferences.saveUserDelayedFeedbackTime(now - 8 * DAY);
        // Once any answer is stored the prompt stays away.
        Preferences.saveFeedbackResponse("love-it");
        assertNoPrompt();
        Preferences.saveFeedbackResponse(null);

        // All conditions hold now, so the prompt is started from the application context.
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        FeedbackAutoPopActivity prompt = started(RuntimeEnvironment.getApplication(), FeedbackAutoPopActivity.class);
        prompt.findViewById(R.id.feedback_option_asklater).performClick();
        assertTrue(prompt.isFinishing());
        List<String> answers = service.store().account(TestSupport.GMAIL).feedback;
        waitFor(() -> !answers.isEmpty());
        // Ask-later is recorded on the service as the single answer ask_later.
        assertEquals("[ask_later]", answers.toString());
    }

    @Test
    public void helpOpensTheFaqAndTheTutorial() {
        shadowOf(list).clickMenuItem(R.id.menu_help);
        HelpMainActivity help = started(list, HelpMainActivity.class);
        help.findViewById(R.id.help_faq_button).performClick();
        FaqWebViewActivity faq = started(help, FaqWebViewActivity.class);
        // The FAQ loads help.html from the service's base URL.
        assertEquals(service.baseUrl() + "/android/help.html", shadowOf(webView(faq)).getLastLoadedUrl());

        help.findViewById(R.id.help_view_tutorial).performClick();
        FtueActivity tutorial = started(help, FtueActivity.class);
        ViewPager pages = tutorial.findViewById(R.id.ftuepager);
        // Each Next click moves the pager one page, from 1 up to 8, and on the last page the
        // item's title becomes the finish string.
        for (int i = 1; i < 9; i++) {
            shadowOf(tutorial).clickMenuItem(R.id.action_next);
            assertEquals(i, pages.getCurrentItem());
        }
        waitFor(() -> true);
        assertEquals(tutorial.getString(R.string.ftue_finish),
                shadowOf(tutorial).getOptionsMenu().findItem(R.id.action_next).getTitle().toString());
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(texts(about.findViewById(R.id.version_number)).contains("Version: 2.0"));
    }

    private static WebView webView(Activity activity) {
        // The FAQ screen's web view is the first child of its content root.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void assertNoPrompt() {
        FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        // getNextStartedActivity removes the intent it returns, so null means nothing was started
        // since the last check.
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the screen that was asked for, as the system would. */
    private static <T extends Activity> T started(android.content.Context from, Class<T> type) {
        // The feedback prompt is started from the application rather than from an activity, so its
        // intent is recorded on the application's shadow.
        Intent intent = from instanceof Activity
                ? shadowOf((Activity) from).getNextStartedActivity()
                : shadowOf((Application) from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }
}
