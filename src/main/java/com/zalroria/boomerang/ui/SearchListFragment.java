/*
 * Shows the threads that match a search query passed in the arguments and keeps that list current.
 * On resume it first runs a local search through RequestManager.getThreadsByQuery after a
 * one-second delay. When online and the last server result is missing or older than 15 minutes, it
 * also runs getThreadsBySearch. Both paths update the same adapter, and the flags
 * hasLocalRecordsDisplayed and hasOnlineRecordsDisplayed let whichever finishes last hide the
 * spinner and show the result count. Scrolling to the end pages in more threads, after which
 * populateIncompleteThreads keeps requesting missing content while the fragment is visible;
 * onBoomerangResult schedules or reschedules a return or send through an undoable action.
 */
package com.zalroria.boomerang.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailListActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.DelayManager;
import com.zalroria.boomerang.async.DelayedAction;
import com.zalroria.boomerang.callbacks.SearchQueryListener;
import com.zalroria.boomerang.enums.HasFilter;
import com.zalroria.boomerang.enums.IqFilter;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.unified.RequestManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.ArrayListImp;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.EmailSearchTag;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.SearchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment to display current search result
 */
public class SearchListFragment extends Fragment {
    /**
     * Argument key for the raw query string; the parsed parts are read separately under the key
     * "SearchParts".
     */
    public static final String ARG_SEARCH_QUERY = "search_query";

    /**
     * Upper bound on thread ids sent in one populateThreads request;
     * getThreadIdsThatNeedToBePopulated stops collecting at this count.
     */
    private static final int NUMBER_OF_THREADS_TO_POPULATE_PER_REQUEST = 15;
    /**
     * Label handed to the adapter and returned by getLabelName; the backslash is part of the
     * literal.
     */
    private static final String labelName = "\\Search";

    /**
     * True only between onResume and onPause; the populate callbacks check it so their request
     * chains stop once the fragment is paused.
     */
    private boolean isVisible = false;
    /**
     * While true, onScroll will not start another page load; each search path sets it before its
     * request and clears it in its callback.
     */
    private boolean isLoading = false;
    /**
     * Taken from the RequestManager paging result; fetchFromServer resets it to true on every
     * fresh server result.
     */
    private boolean isMoreAvailable = true;
    /**
     * Guards populateIncompleteThreads against starting a second run while an earlier chain of
     * server requests is still going.
     */
    private boolean isCurrentlyPopulatingThreads = false;
    /**
     * Ensures the first local search, the one with the visible indicator, runs on the first resume
     * only; the retained instance keeps this across view recreation.
     */
    private boolean isLocalRecordsDisplayed = false;

    private String searchTerm;
    private boolean isPullToRefresh;
    private EmailListAdapter adapter;
    private DelayManager delayManager;
    private ListView emailListView;
    private PullToRefreshHandler refreshHandler;
    private View view;
    private RequestManager requestManager;
    /**
     * Starts true; fromLocal sets it false for address or phone filters, so the first local
     * callback keeps the loading state and only re-arms the flag.
     */
    private AtomicBoolean shouldStopProgress;
    private ArrayList<SearchHelper.SearchParts> searchParts;

    /**
     * Time of the last server search result, used by onResume to skip a server fetch made less
     * than 15 minutes earlier.
     */
    private Date lastRetrieved = null;
    /**
     * Set when the local search side has finished, so the server callback knows it may hide the
     * spinner and show the count.
     */
    private boolean hasLocalRecordsDisplayed = false;
    /**
     * Counterpart for the server side, read by the local search callback before it finalizes the
     * indicator.
     */
    private boolean hasOnlineRecordsDisplayed = false;

    @Override
    public void onStart() {
        super.onStart();
        // The divider colour comes from the theme, and checkIfRecordsAreEmpty then sets its height
        // to 0 when the list has no rows.
        emailListView.setDivider(new ColorDrawable(ThemeManager.getEmailItemDivider()));
        checkIfRecordsAreEmpty();
        App.getTracker().sendView("Search List Fragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, lastRetrieved and the flags across
        // configuration changes, so a resume can skip the server fetch.
        this.setRetainInstance(true);
        this.requestManager = RequestManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_search_list, container, false);

        // The fragment needs arguments: adapter, delayManager and searchParts are set only here,
        // and the code below uses them and getArguments without checks.
        if (getArguments() != null) {
            this.searchTerm = getArguments().getString(ARG_SEARCH_QUERY);
            this.searchParts = (ArrayList<SearchHelper.SearchParts>) getArguments().getSerializable("SearchParts");
            this.delayManager = new DelayManager(new Handler());
            this.adapter = new EmailListAdapter(getActivity(), labelName, delayManager);
        }

        shouldStopProgress = new AtomicBoolean(true);
        isPullToRefresh = false;

        MultiSelectControlBuilder multiSelectController = new MultiSelectControlBuilder(adapter, getActivity(), view);
        multiSelectController.setAnalyticsCategory("MultiSelect Search List");
        multiSelectController.build();

        boolean isThreadSidePanel = getArguments().getBoolean("is_thread_side_panel", false);
        // Tablets use narrow rows unless the fragment is shown as the thread side panel.
        if (ConfigUtils.isTablet() && !isThreadSidePanel) {
            adapter.useNarrowEmailItems();
        }

        emailListView = view.findViewById(R.id.email_list);

        // Must run before onResume, because fromLocal and fetchFromServer call refreshHandler,
        // which is created here.
        addPullToRefresh(emailListView);

        SearchView searchView = new SearchView(requireContext());
        // The header is added before setAdapter is called below, and it counts as a row, so
        // totalItems in onScroll includes it.
        emailListView.addHeaderView(searchView);


        // When the end of the list comes into view, load more emails
        emailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int totalItems) {
                if (!isMoreAvailable) return;
                if (isLoading) return;
                if (visible == 0) return;
                // Only fetch more once the end of the list is visible
                if (first + visible < totalItems) return;

                getMoreThreads();
            }
        });

        emailListView.setAdapter(adapter);

        EditText searchBar = view.findViewById(R.id.email_list_search);
        // The term is shown both in the layout's search bar and in the header SearchView.
        searchBar.setText(this.searchTerm);
        searchView.setSearchText(this.searchTerm);
        searchView.setCancelVisible();
        Fonts.makeRegular(searchBar);
        searchView.setOnQueryChangeListener(new SearchQueryListener() {
            @Override
            public void onClickedRootView() {
                // Tapping the header or cancelling leaves the search through the activity's back
                // handling.
                requireActivity().onBackPressed();
            }

            @Override
            public void onSearchCancel() {
                requireActivity().onBackPressed();
            }
        });

        return view;
    }

    private void getMoreThreads() {
        // The returned boolean is stored as isMoreAvailable; the callback replaces the adapter
        // contents with the whole list from getThreadsBySearch, then stores the new has-more value
        // and populates incomplete threads.
        isMoreAvailable = requestManager.getMoreThreadsBySearch(this.searchTerm, isMore -> {
                    List<EmailThread> list = requestManager.getThreadsBySearch();
                    adapter.updateThreads(list);
                    this.isLoading = false;
                    togglePullMore(false);
                    // Update the state of the more-threads mechanism
                    this.isMoreAvailable = isMore;
                    populateIncompleteThreads();
                    // update number of results
                    showResultsIndicator(adapter.getCount());
                }
        );
        // Loading mirrors the returned value: when false, the footer stays hidden and onScroll
        // stops asking for pages because isMoreAvailable is false too.
        this.isLoading = this.isMoreAvailable;
        togglePullMore(this.isLoading);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        if (!isLocalRecordsDisplayed) {
            // First resume: the local search runs with the spinner and "searching" title visible.
            fromLocal(true);
            isLocalRecordsDisplayed = true;
        }

        Date now = new Date();
        long oneMinute = 60000;
        // The limit is 15 * 60000 = 900000 ms; resuming 10 minutes after the last result takes the
        // else branch and reruns only the local search.
        if ((lastRetrieved == null || (now.getTime() - lastRetrieved.getTime() > 15 * oneMinute)) && Network.isOnline()) {
            // Here local results stay visible while the server runs; pull-to-refresh passes false
            // instead.
            adapter.setShowLocalResults(true);
            fetchFromServer();
        } else {
            // Always true at this point because of the block above, so a silent local search runs
            // without the indicator.
            if (isLocalRecordsDisplayed) {
                fromLocal(false);
            }
            // Marks the server side as done, so the local callback hides the spinner and shows the
            // count by itself.
            hasOnlineRecordsDisplayed = true; // Should be true if search was local
        }
    }

    private void fromLocal(boolean showIndicator) {
        if (showIndicator) {
            isLoading = true;
            refreshHandler.showRefreshing();
            showSearchingIndicator();
        }
        // Empty filter values are skipped; an address or phone filter arms shouldStopProgress and
        // ends the scan; any of the four IQ filters skips local search entirely.
        for (SearchHelper.SearchParts part : searchParts) {
            if (part.filterValue.isEmpty()) continue;
            else if (part.filterValue.equalsIgnoreCase(HasFilter.ADDRESS.getValue()) || part.filterValue.equalsIgnoreCase(HasFilter.PHONE_NUMBER.getValue())) {
                //if the filter value is address or phone number, we will always proceed with search regardless of the search results
                shouldStopProgress.set(false);
                break;
            } else if (part.filterTag == EmailSearchTag.IQ && (IqFilter.NEED_TO_RESPOND.getValue().contains(part.filterValue)
                    || IqFilter.WAITING_FOR_RESPONSE.getValue().contains(part.filterValue)
                    || IqFilter.NEW_UNREAD_MESSAGE.getValue().contains(part.filterValue)
                    || IqFilter.UNANSWERED_ITEMS.getValue().contains(part.filterValue))
            ) {//if the filter value is any of these, no local search is done
                // Counting the local side as done lets the server callback finish the indicator
                // once its results arrive.
                this.isLoading = false;
                hasLocalRecordsDisplayed = true;
                refreshHandler.hideRefreshing();
                //show 0 results
                showResultsIndicator(0);
                return;
            }
        }

        //Add delay to properly show indicator of local search
        new Handler().postDelayed(() -> requestManager.getThreadsByQuery(this.searchParts, list -> {
            adapter.updateThreads(list);
            // After an address or phone filter the first result only re-arms the flag and leaves
            // loading on; otherwise loading ends and the count shows once the server side has
            // reported.
            if (!shouldStopProgress.get()) {
                shouldStopProgress.set(true);
            } else {
                this.isLoading = false;
                hasLocalRecordsDisplayed = true;
                if (hasOnlineRecordsDisplayed) {
                    refreshHandler.hideRefreshing();
                    showResultsIndicator(adapter.getCount());
                }
            }
        }), 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isVisible = false;
        // Pending delayed actions of this fragment are flushed when it leaves the foreground.
        flushDelayManager();
    }

    public EmailListAdapter getEmailListAdapter() {
        return adapter;
    }

    public void flushDelayManager() {
        delayManager.flush();
    }

    /**
     * Toggles loading at the bottom of the pull-to-search-more list (and adjusts margins for that
     * mechanism accordingly).
     *
     * @param progress whether to show the loading indicator
     */
    private void togglePullMore(boolean progress) {
        int visibility = progress ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.search_list_pull_more_progress).setVisibility(visibility);
        view.findViewById(R.id.search_list_pull_more_text).setVisibility(visibility);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emailListView.getLayoutParams();
        // The 35 dp bottom margin makes room for the footer progress bar and text; it is removed
        // when loading stops.
        params.bottomMargin = progress? ConfigUtils.dpToPx(35): 0;
        emailListView.setLayoutParams(params);
        // Trigger feedback pop if appropriate
        if (progress) {
            // Feedback prompt and analytics event fire each time the footer appears, that is, on
            // each triggered page load.
            FeedbackAutoPopManager.showFeedbackIfUserQualifies();
            App.getTracker().sendEvent("Search List", "Triggered infinite scroll");
        }
    }

    public void onBoomerangResult(final EmailId emailId, final Bundle result, final String editType) {
        // In unified inbox mode this finds the account whose memory holds the email; otherwise the
        // default storage.
        final StorageFacade storage = getEmailStorage(emailId);
        // A null result means the email is not in memory; the action then runs at once without an
        // undo option.
        Email email = storage.getEmailById(emailId).fromMemory();
        DelayedAction delayedAction = new DelayedAction() {
            @Override
            protected void onExecute() {
                // A null editType creates a new return-later and removes the thread from the list;
                // "return-later" and "send-later" reschedule an existing one; any other value
                // changes nothing.
                if (editType == null) {
                    storage.returnLater(emailId, new ReturnLater(result));
                    adapter.removeThread(emailId, storage);
                } else if ("return-later".equals(editType)) {
                    storage.rescheduleBoomerang(emailId, new ReturnLater(result));
                } else if ("send-later".equals(editType)) {
                    storage.rescheduleBoomerang(emailId, new SendLater(result));
                }
                FeedbackAutoPopManager.showFeedbackIfUserQualifies();
            }

            @Override
            protected void onCancel() {
            }
        };

        if (email != null) {

            // The confirmation text follows the same editType cases as the action itself.
            int msgResource = R.string.email_item_boomeranged;
            if ("return-later".equals(editType)) {
                msgResource = R.string.email_list_returnlater_reschedule_confirmation;
            } else if ("send-later".equals(editType)) {
                msgResource = R.string.email_list_sendlater_reschedule_confirmation;
            }

            String threadId = email.getThreadId();
            // The action is shown as cancelable on the thread's row; onExecute does the work, and
            // onCancel leaves storage unchanged.
            adapter.showCancelableAction(threadId, msgResource, delayedAction);
        } else {
            // Same storage calls as onExecute, but done immediately and without removing any
            // thread from the adapter.
            if (editType == null) {
                storage.returnLater(emailId, new ReturnLater(result));
            } else if ("return-later".equals(editType)) {
                storage.rescheduleBoomerang(emailId, new ReturnLater(result));
            } else if ("send-later".equals(editType)) {
                storage.rescheduleBoomerang(emailId, new SendLater(result));
            }
        }
    }

    private StorageFacade getEmailStorage(EmailId emailId) {
        // The first storage that has the email in memory wins; if none does, the default storage
        // is used.
        if (Locator.isUnifiedInbox()) {
            for (StorageFacade storage : Locator.getStorageInstances()) {
                if (storage.getEmailById(emailId).fromMemory() != null) {
                    return storage;
                }
            }
        }
        // Fallback
        return Locator.getStorageFacade();
    }

    public void fetchFromServer() {
        // Offline calls return before any loading flag or indicator is changed.
        if (!Network.isOnline()) return;

        Calendar calendar = Calendar.getInstance();
        // The first IQ filter part found replaces searchTerm for good, so later paging in
        // getMoreThreads also uses the rewritten query.
        for (SearchHelper.SearchParts part : this.searchParts) {
            if (part.filterTag == EmailSearchTag.IQ && IqFilter.NEED_TO_RESPOND.getValue().contains(part.filterValue)) {
                // Inbox emails sent to me in the last 7 days
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                // The after: value is epoch seconds, e.g. a time 7 days back of 1700000000000 ms
                // becomes 1700000000.
                this.searchTerm = "-in:chats -category:social -category:promotions to:me in:inbox -unsubscribe -(\"from:calendar-notification@google.com\" notification) after:" + (calendar.getTimeInMillis()/1000);
                break;
            } else if (part.filterTag == EmailSearchTag.IQ && IqFilter.WAITING_FOR_RESPONSE.getValue().contains(part.filterValue)) {
                // Emails in the sent folder
                this.searchTerm = "in:sent";
                break;
            } else if (part.filterTag == EmailSearchTag.IQ && IqFilter.NEW_UNREAD_MESSAGE.getValue().contains(part.filterValue)) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                // Unlike the other cases, this after: value is a date formatted with
                // Dates.searchDateFormat, one day back.
                this.searchTerm = "is:unread (category:primary OR -category:(forums OR promotions OR social OR updates) in:inbox) after:" + Dates.searchDateFormat.format(calendar.getTime());
                break;
            } else if (part.filterTag == EmailSearchTag.IQ && IqFilter.UNANSWERED_ITEMS.getValue().contains(part.filterValue)) {
                // Inbox emails sent to me in the last 3 days
                calendar.add(Calendar.DAY_OF_MONTH, -3);
                this.searchTerm = "-in:chats -category:social -category:promotions to:me in:inbox -unsubscribe -(\"from:calendar-notification@google.com\" notification) after:" + (calendar.getTimeInMillis()/1000);
                break;
            }
        }
        this.isLoading = true;
        refreshHandler.showRefreshing();
        showSearchingIndicator();
        requestManager.getThreadsBySearch(this.searchTerm,
                result -> {
                    List<EmailThread> threads = result.threads;
                    // A fresh server result resets paging so scrolling to the end can request
                    // further pages again.
                    isMoreAvailable = true;
                    lastRetrieved = new Date();
                    // An empty result clears the list only after pull-to-refresh; otherwise any
                    // local results stay on screen.
                    if (threads.isEmpty()) {
                        if (isPullToRefresh) {
                            adapter.clear();
                        }
                    } else {
                        adapter.updateThreads(threads);
                    }
                    populateIncompleteThreads();
                    hasOnlineRecordsDisplayed = true;
                    // If the local search has not finished yet, its own callback later hides the
                    // spinner and shows the count.
                    if (hasLocalRecordsDisplayed) {
                        // If local results displayed, these results will cover them
                        this.showResultsIndicator(adapter.getCount());
                        this.isLoading = false;
                        refreshHandler.hideRefreshing();
                    }
                }
        );
    }

    private void populateIncompleteThreads() {
        // Prevent loading the missing emails multiple times.
        synchronized(EmailListFragment.class) {
            if (this.isCurrentlyPopulatingThreads) return;
            this.isCurrentlyPopulatingThreads = true;
        }
        // Load the content still missing from the displayed threads, per account
        for (final StorageFacade storage : Locator.isUnifiedInbox()
                ? Locator.getStorageInstances()
                : new ArrayListImp<>(new StorageFacade[]{Locator.getStorageFacade()})) {
            // Gmail accounts fill in individual emails that lack content; other accounts refetch
            // whole threads that need a full update.
            if (storage.getAccountType().equals(AccountType.GMAIL)) {
                // An empty exclusion set makes every email without content in the displayed
                // threads eligible.
                Set<EmailId> emailIds = getEmailIdsThatNeedToBePopulated(Collections.<EmailId>emptySet());
                if (emailIds.size() > 0) {
                    populateEmails(emailIds, storage);
                } else {
                    // Nothing to fetch for this account, so the guard is released straight away.
                    this.isCurrentlyPopulatingThreads = false;
                }
            } else {
                List<String> threadIds = getThreadIdsThatNeedToBePopulated();
                if (threadIds.size() > 0) {
                    populateThreads(threadIds, storage);
                } else {
                    this.isCurrentlyPopulatingThreads = false;
                }
            }
        }
        this.checkIfRecordsAreEmpty();
    }

    private void populateEmails(final Set<EmailId> populatedEmailIds, final StorageFacade storage) {
        storage.getEmailsByIds(populatedEmailIds).fromServer(new AsyncResult<List<Email>>() {
            @Override
            public void onResult(List<Email> value) {
                // When paused the chain stops here, but the flag below is still cleared so a later
                // run can start.
                if (isVisible) {
                    adapter.notifyDataSetChanged();
                    // Continue to populate the remaining emails.
                    Set<EmailId> emailIds = getEmailIdsThatNeedToBePopulated(populatedEmailIds);
                    if (emailIds.size() > 0) {
                        populateEmails(emailIds, storage);
                    }
                    // Set fully updated time on each displayed thread
                    Set<String> populatedThreadIds = new HashSet<>();
                    for (EmailThread t : adapter.getThreads()) {
                        populatedThreadIds.add(t.getThreadId());
                    }
                    // Every displayed thread, not only the ones just filled, gets its fully
                    // updated time renewed.
                    storage.renewFullyUpdatedTime(populatedThreadIds);
                }
                checkIfRecordsAreEmpty();
                isCurrentlyPopulatingThreads = false;
            }
        });
    }

    private Set<EmailId> getEmailIdsThatNeedToBePopulated(Set<EmailId> populatedEmailIds) {
        // The TreeSet drops duplicate ids across threads and keeps them in sorted order.
        Set<EmailId> emailIds = new TreeSet<>();
        for (EmailThread t : adapter.getThreads()) {
            for (final Email email : t.getEmailsWithoutContent()) {
                if (!populatedEmailIds.contains(email.getId())) {
                    emailIds.add(email.getId());
                }
            }
        }
        return emailIds;
    }

    private void populateThreads(final List<String> populatedThreadIds, final StorageFacade storage) {
        storage.getThreadsByIds(populatedThreadIds, null).fromServer(value -> {
            if (isVisible) {
                adapter.notifyDataSetChanged();
            } else {
                isCurrentlyPopulatingThreads = false;
                return;
            }
            // Repeats in batches of up to 15 thread ids until no displayed thread needs a full
            // update.
            List<String> threadIds = getThreadIdsThatNeedToBePopulated();
            if (threadIds.size() > 0) {
                populateThreads(threadIds, storage);
            } else {
                isCurrentlyPopulatingThreads = false;
            }
            checkIfRecordsAreEmpty();
        });
    }

    private void checkIfRecordsAreEmpty() {
        // Divider height 1 when there are rows, 0 when empty, so an empty list shows no line.
        emailListView.setDividerHeight(adapter.getCount() > 0 ? 1 : 0);
    }

    private List<String> getThreadIdsThatNeedToBePopulated() {
        // Collect the first N threads that need a full update
        List<String> threadIds = new ArrayList<>();
        // Example: with 20 threads needing an update, the first 15 are taken and the loop breaks
        // at the 16th.
        int i = 0; // Count the number of threads to populate
        for (final EmailThread t : adapter.getThreads()) {
            if (t.needsFullUpdate()) {
                if (i < NUMBER_OF_THREADS_TO_POPULATE_PER_REQUEST) {
                    threadIds.add(t.getThreadId());
                    i++;
                } else {
                    break;
                }
            }
        }
        return threadIds;
    }

    private void showSearchingIndicator() {
        // Returns early when the fragment is detached; a host of another activity type would fail
        // this cast.
        EmailListActivity activity = (EmailListActivity) getActivity();
        if (activity == null) return;

        final ProgressBar progress = view.findViewById(R.id.search_progress);
        progress.setVisibility(View.VISIBLE);
        activity.setActionBarTitle(getString(R.string.search_list_refresh));
    }

    private void showResultsIndicator(int resultCount) {
        EmailListActivity activity = (EmailListActivity) getActivity();
        if (activity == null) return;

        final ProgressBar progress = view.findViewById(R.id.search_progress);
        progress.setVisibility(View.GONE);
        // The title is formatted with the count, and the progress bar is hidden.
        activity.setActionBarTitle(getString(R.string.search_list_results, resultCount));
    }

    private void addPullToRefresh(final ListView listView) {
        final ImageView hintImage = view.findViewById(R.id.email_search_refresh_hint);
        final TextView hintText = view.findViewById(R.id.email_search_refresh_text);
        final ProgressBar progress = view.findViewById(R.id.search_progress);
        // The arrow hint appears only while the user pulls.
        hintImage.setVisibility(View.GONE);
        this.refreshHandler = new PullToRefreshHandler(listView, new PullToRefreshHandler.PullToRefreshListener() {
            @Override
            public void onCancel() {
                hintText.setVisibility(View.GONE);
                hintImage.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onShowRefresh() {
                hintText.setText(R.string.email_list_refresh);
                hintText.setVisibility(View.VISIBLE);
                hintText.bringToFront();
                hintImage.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRefreshAction() {
                // Never reset afterwards, so every later empty server result in this view clears
                // the list.
                SearchListFragment.this.isPullToRefresh = true;
                if (Network.isOnline()) {
                    // Local results are hidden while the refreshed server search runs; offline,
                    // the local search is redone with the indicator instead.
                    adapter.setShowLocalResults(false);
                    fetchFromServer();
                } else {
                    fromLocal(true);
                }
                App.getTracker().sendEvent("Email List", "Pulled to refresh");
            }

            @Override
            public void onPull(boolean release) {
                progress.setVisibility(View.GONE);
                hintImage.setVisibility(View.VISIBLE);
                // The arrow and text change once the pull passes the release point.
                hintImage.setImageResource(release ? R.drawable.refresh_up : R.drawable.refresh_down);
                hintText.setText(release ? R.string.email_list_refresh_release : R.string.email_list_refresh_pull);
                hintText.setVisibility(View.VISIBLE);
            }
        });
        // The handler receives the list's touch events to detect the pull gesture.
        listView.setOnTouchListener(this.refreshHandler);
    }

    public String getLabelName() {
        return labelName;
    }
}
