/*
 * Drives the mail list's search screen under Robolectric against a running mail service with one
 * signed-in account. Chips and suggestion lists build the query, the field's search action submits
 * it, and the results are laid out and counted. openSearch opens EmailSearchFragment from the
 * list's menu and waits for it to resume. waitForResults waits for the fragment tagged
 * SearchListFragment, advances the main looper a second and waits for its progress view to hide.
 * It then lays the list out so that its rows exist as child views. rows leaves header views out of
 * every count.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.ui.SearchListFragment;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import mailservice.MailService;
import mailservice.MailStore;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MailService service;
    private EmailListActivity activity;

    @Before
    public void setUp() throws Exception {
        // The service is started and the account signed in before the list is built, so the list
        // opens with the account present.
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        activity = Robolectric.buildActivity(EmailListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void tagFromTheChipsFindsExactlyTheMatchingThreadsAndOpensOne() {
        View search = openSearch();
        // Picks the is: chip, then the Unread entry it brings up in the suggestion list; the field
        // then holds the tag and a trailing space.
        tapRow(search.findViewById(R.id.rvTags), "is:");
        tapRow(search.findViewById(R.id.rViewAlerts), "Unread");
        EditText field = search.findViewById(R.id.etSearch);
        assertEquals("is:unread ", field.getText().toString());
        // IME_ACTION_SEARCH submits the query the way the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        ListView results = waitForResults();
        // The joined texts of all rows serve as the assertion message, so a failing count shows
        // what was listed.
        String shown = String.join("|", texts(results));
        assertEquals(shown, 3, rows(results));
        assertTrue(shown, shown.contains("Quarterly report draft"));
        assertTrue(shown, shown.contains("Lunch on Friday?"));
        assertTrue(shown, shown.contains("Team offsite agenda"));

        // tapped again when a late answer rebinds the row under the tap
        waitFor(() -> {
            // After layout, header views come first among the children, so the child at
            // getHeaderViewsCount is the first result row.
            tap(results.getChildAt(results.getHeaderViewsCount()));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailThreadActivity.class.getName(), opened.getComponent().getClassName());
        // The thread screen is opened with the \Search label and all three result thread ids, not
        // only the id of the tapped thread.
        assertEquals("\\Search", opened.getStringExtra(EmailThreadActivity.CURRENT_LABEL));
        assertEquals(3, opened.getStringArrayListExtra(EmailThreadActivity.THREAD_IDS).size());
    }

    @Test
    public void responseFilterAsksTheServerForItsOwnQuery() {
        View search = openSearch();
        // Picks the iq: chip and its Waiting for response entry, then submits without checking the
        // field text.
        tapRow(search.findViewById(R.id.rvTags), "iq:");
        tapRow(search.findViewById(R.id.rViewAlerts), "Waiting for response");
        ((EditText) search.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // "Waiting for response" is searched as in:sent
        ListView results = waitForResults();
        String shown = String.join("|", texts(results));
        // Two rows come back, and both of them were also among the three unread results of the
        // first test.
        assertEquals(shown, 2, rows(results));
        assertTrue(shown, shown.contains("Quarterly report draft"));
        assertTrue(shown, shown.contains("Team offsite agenda"));
    }

    @Test
    public void recentSearchRunsAgainAndRefreshBringsTheServersNewMatch() {
        // The recent search is stored before search opens, so its row is there when the recent
        // list is filled.
        Preferences.addInRecentSearches(TestSupport.GMAIL, "is:unread");
        View search = openSearch();
        tapRow(search.findViewById(R.id.rvRecentSearch), "is:unread");
        ListView results = waitForResults();
        assertEquals(3, rows(results));

        MailStore store = service.store();
        // markRead with false on a0004 changes that message on the service only, so the results
        // shown so far do not yet include it.
        store.markRead(Collections.singletonList(store.message(store.account(TestSupport.GMAIL), "a0004")), false);
        // The pull gesture on the results list starts a refresh that asks the service again.
        pull(results);
        View progress = ((View) results.getParent()).findViewById(R.id.search_progress);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // The list is laid out again, because the rows added by the refresh exist as children only
        // after layout.
        results.layout(0, 0, 1080, 4000);
        String shown = String.join("|", texts(results));
        assertEquals(shown, 4, rows(results));
        assertTrue(shown, shown.contains("Flight to Lisbon confirmed"));
    }

    @Test
    public void aRecentSearchEndingAnotherLeavesItWhole() {
        Preferences.addInRecentSearches(TestSupport.GMAIL, "team lunch");
        Preferences.addInRecentSearches(TestSupport.GMAIL, "lunch");
        // Adding lunch after team lunch puts it first; removing lunch must then leave team lunch
        // unchanged.
        assertArrayEquals(new String[] {"lunch", "team lunch"}, Preferences.getRecentSearches(TestSupport.GMAIL));
        Preferences.removeItemFromRecentSearches(TestSupport.GMAIL, "lunch");
        assertArrayEquals(new String[] {"team lunch"}, Preferences.getRecentSearches(TestSupport.GMAIL));
    }

    @Test
    public void pickedSuggestionsWriteTheirQueryText() {
        // The in: suggestions list user labels from storage, so the test waits until some are
        // stored.
        waitFor(() -> !Locator.getStorageFacade().getUserLabels().isEmpty());
        View search = openSearch();
        EditText field = search.findViewById(R.id.etSearch);
        tapRow(search.findViewById(R.id.rvTags), "in:");
        tapRow(search.findViewById(R.id.rViewAlerts), "Travel");
        assertEquals("in:Travel ", field.getText().toString());

        tapRow(search.findViewById(R.id.rvTags), "before:");
        tapRow(search.findViewById(R.id.rViewAlerts), "Last week");
        // The Last week entry writes the date seven days back in the search date format, and the
        // expected text is built the same way.
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        assertEquals("in:Travel before:" + Dates.searchDateFormat.format(weekAgo.getTime()) + " ", field.getText().toString());
    }

    @Test
    public void typedDateTagOpensThePickerOnToday() {
        View search = openSearch();
        EditText field = search.findViewById(R.id.etSearch);
        // Typing a date tag opens the date picker; pressing btnDone accepts the date it starts on,
        // which is expected to be today.
        field.append("after:");
        waitFor(() -> true);
        search.findViewById(R.id.btnDone).performClick();
        assertEquals("after:" + Dates.searchDateFormat.format(Calendar.getInstance().getTime()), field.getText().toString().trim());
    }

    @Test
    public void fromSuggestsAKnownContact() {
        // Contact suggestions need READ_CONTACTS, so it is granted before the search screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        View search = openSearch();
        EditText field = search.findViewById(R.id.etSearch);
        // the first letter starts the contacts' load
        field.append("from:p");
        TestSupport.waitForContacts();
        // More letters narrow the suggestions once the contacts are loaded; tapRow throws if no
        // suggestion row shows the expected contact, and that is the test's only check.
        field.append("ri");
        waitFor(() -> true);
        tapRow(search.findViewById(R.id.rViewAlerts), "Priya Shah");
    }

    /** A search the service fails to answer ends with the matches kept on the phone. */
    @Test
    public void failedSearchShowsTheStoredMatches() {
        ListView inbox = activity.findViewById(R.id.email_list);
        // At least four inbox threads must be listed first, so that they are kept on the phone
        // before the service stops.
        waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() >= 4);
        View search = openSearch();
        // The service is stopped after the search screen opens and before the query is submitted,
        // so the server search cannot succeed.
        service.stop();
        EditText field = search.findViewById(R.id.etSearch);
        field.setText("Lisbon");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        ListView results = waitForResults();
        String shown = String.join("|", texts(results));
        // Of the stored threads, only the one whose subject holds Lisbon matches.
        assertEquals(shown, 1, rows(results));
        assertTrue(shown, shown.contains("Flight to Lisbon confirmed"));
    }

    @Test
    public void emptyQueryIsNotSubmitted() {
        View search = openSearch();
        ((EditText) search.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> true);
        // An empty query creates no results fragment and adds nothing to the recent searches.
        assertTrue(fragment("SearchListFragment") == null);
        assertEquals(0, Preferences.getRecentSearches(TestSupport.GMAIL).length);
    }

    private static int rows(ListView list) {
        // The adapter's count includes the header views, so they are subtracted. For example, a
        // count of 4 with 1 header gives 3 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        // Starts the press near the top of the list (y 10) and moves it down to y 1500 in steps
        // over 150 ms, which is the pull that starts a refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, 1500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 500, 1500, 0));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // a row takes a press of at least 5 ms (wall clock) as a tap
        long down = System.currentTimeMillis();
        // Waiting 20 ms leaves a margin over the 5 ms minimum.
        waitFor(() -> System.currentTimeMillis() - down >= 20);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 20, 0));
        waitFor(() -> true);
    }

    private View openSearch() {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        // The fragment must be resumed, not only added, before its view is read and used.
        waitFor(() -> fragment(EmailSearchFragment.TAG) != null && fragment(EmailSearchFragment.TAG).isResumed());
        return fragment(EmailSearchFragment.TAG).requireView();
    }

    private ListView waitForResults() {
        waitFor(() -> fragment("SearchListFragment") != null && fragment("SearchListFragment").isResumed());
        SearchListFragment results = (SearchListFragment) fragment("SearchListFragment");
        // the local search starts a second after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View progress = results.requireView().findViewById(R.id.search_progress);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        ListView list = results.requireView().findViewById(R.id.email_list);
        // measure(0, 0) asks for an unspecified size; laying the list out 4000 px high makes child
        // views for every row that fits, which texts and getChildAt read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Lays the list out and clicks the row showing the text. */
    private static void tapRow(RecyclerView list, String text) {
        // An exact width of 1080 and a height of at most 2000 make the RecyclerView lay out its
        // visible items as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                waitFor(() -> true);
                return;
            }
        }
        // The message lists every visible text, so a missing row can be told apart from a list
        // that did not fill.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }
}
