/*
 * Shows the mail threads of one label, loading them first from memory, then from the database, and
 * from the server when the label's last update is older than five minutes or nothing is stored
 * locally. A scroll listener asks for further pages once the last row is on screen. Each load ends
 * with populateIncompleteThreads, which fetches missing content in repeated rounds for as long as
 * the fragment stays visible. The flags isIniting, isLoading and isMoreAvailable are shared by the
 * scroll listener, the fetch callbacks and setEmptyViewIfNecessary, which picks an empty-state
 * layout only after loading has settled. Pull-to-refresh is allowed only while the app bar is
 * fully expanded, and results from the scheduling screen go to storage through a cancelable action
 * shown in the adapter.
 */
package com.zalroria.boomerang.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailListActivity;
import com.zalroria.boomerang.EmailSearchFragment;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.DelayManager;
import com.zalroria.boomerang.async.DelayedAction;
import com.zalroria.boomerang.async.ReadQuery;
import com.zalroria.boomerang.callbacks.SearchQueryListener;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.unified.RequestManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Fragment that handles the list of email threads for a particular folder/label
 */
public class EmailListFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Argument key for the label to show; onCreateView reads it and turns "\\BoomerangAllInboxes"
     * into "\\Inbox" before anything else uses it.
     */
    public static final String ARG_LABEL = "label_name";
    /**
     * Argument key that, when true, makes this list a side panel inside a thread screen, so
     * getActivity() is cast to EmailThreadActivity.
     */
    public static final String IS_THREAD_VIEW_SIDE_PANEL = "is_thread_side_panel";

    /**
     * Upper bound on thread ids sent in one populateThreads request; threads beyond it are picked
     * up by the follow-up rounds that the request callback starts.
     */
    private final static int MAX_THREADS_TO_POPULATE_PER_REQUEST = 15;

    private View view;
    private ListView emailListView;
    private EmailListAdapter adapter;
    private PullToRefreshHandler refreshHandler;
    /**
     * Created with a Handler on the thread that runs onCreateView and shared with the adapter; it
     * is flushed when a touch scroll begins and in onPause.
     */
    private DelayManager delayManager;
    private SearchView searchView;

    /**
     * True only between onResume and onPause; the population callbacks stop starting new rounds
     * once it is false.
     */
    private boolean isVisible = false;
    /**
     * Set while a server fetch or page request is in flight; it blocks paging, the empty view, and
     * taps that would start another fetch.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page request reports no more threads, and set back to true by every
     * fetchFromServer() result.
     */
    private boolean isMoreAvailable = true;
    /**
     * Stays true until the first load settles; while it is set, the scroll listener never pages
     * and setEmptyViewIfNecessary returns at once.
     */
    private boolean isIniting = true;
    /**
     * Records whether the last server fetch returned null, which makes the empty view the generic
     * error layout rather than the inbox layouts.
     */
    private boolean hasFetchErrorOccurred = false;
    /**
     * Guard so that only one population chain runs at a time; it is cleared when a chain finds
     * nothing more to fetch or the fragment is no longer visible.
     */
    private boolean isCurrentlyPopulatingThreads = false;
    private String labelName;
    private String emailAddress = "";
    private boolean showScrollViewEnabled = false;

    private OnThreadListUpdate threadListListener;

    private AppBarLayout appBarLayout;

    private RequestManager requestManager;

    private MultiSelectControlBuilder multiSelectBuilder;

    /**
     * Receives the current thread ids each time the adapter's list changes; a listener set through
     * setOnThreadListUpdate is called from the adapter's own callback.
     */
    public static interface OnThreadListUpdate {
        public void update(List<String> threadIDs);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestManager = RequestManager.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_email_list, container, false);

        // The arguments must carry ARG_LABEL, because a null label would fail on the equals call
        // in the next line.
        labelName = getArguments().getString(ARG_LABEL);
        labelName = labelName.equals("\\BoomerangAllInboxes") ? "\\Inbox" : labelName;

        emailAddress = getArguments().getString("emailAddress");

        delayManager = new DelayManager(new Handler());

        adapter = new EmailListAdapter(getActivity(), labelName, delayManager);

        // The multi-select controls act on the adapter's selection and live in this fragment's
        // view; hideRefreshing and the pull handler later call addBottomMargin on them.
        multiSelectBuilder = new MultiSelectControlBuilder(adapter, getActivity(), view);
        multiSelectBuilder.setAnalyticsCategory("MultiSelect Email List");
        multiSelectBuilder.build();

        // The drawer starts with the colour of the current account; onStart later replaces it with
        // ThemeManager's current multi-select colour.
        view.findViewById(R.id.email_list_multiselect_controls).setBackgroundColor(
                ThemeManager.getMultiSelectDrawerColor(Locator.getStorageFacade().getEmailAddress().getAddress()));

        boolean isThreadSidePanel = getArguments().getBoolean(IS_THREAD_VIEW_SIDE_PANEL, false);
        // In the side panel multi-select is turned off, a tap asks the activity to show that
        // thread, and a long press does the same as a tap. The activity's display-change callback
        // moves the adapter's single selection, so the highlighted row follows whichever thread is
        // shown.
        if (isThreadSidePanel) {
            adapter.permintentlyDisableMultiSelect();
            final EmailThreadActivity activity = (EmailThreadActivity) getActivity();
            activity.setOnThreadDisaplyedChange(new EmailThreadActivity.OnThreadDisplayedChange() {
                @Override
                public void displayChange(String newThreadId) {
                    adapter.selectSingleThread(newThreadId);
                }
            });
            adapter.setEmailItemListener(new EmailItemListener(activity, adapter, delayManager) {
                @Override
                public void onClick(String threadId) {
                    activity.setDisplayThreadId(threadId);
                }

                @Override
                public void onLongClick(String threadId) {
                    onClick(threadId);
                }
            });
            adapter.selectSingleThread(activity.getDisplayedThreadId());
        }
        // Narrow rows are used only for the main list on tablets, never for the side panel.
        if (ConfigUtils.isTablet() && !isThreadSidePanel)
            adapter.useNarrowEmailItems();

        // After forwarding the new ids, the empty view is checked again because the adapter may
        // have just become empty.
        adapter.setOnThreadListUpdate(new OnThreadListUpdate() {
            @Override
            public void update(List<String> threadIDs) {
                if (threadListListener != null)
                    threadListListener.update(threadIDs);
                setEmptyViewIfNecessary();
            }
        });

        searchView = view.findViewById(R.id.searchView);

        emailListView = view.findViewById(R.id.email_list);
        addPullToRefresh(emailListView);
        emailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pending delayed actions run as soon as the user starts dragging the list, before
                // rows move.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    flushDelayManager();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Paging is skipped when no more threads exist, the first load has not settled, a
                // request is already running, or the list has no visible rows.
                if (!isMoreAvailable)
                    return;
                if (isIniting)
                    return;
                if (isLoading)
                    return;
                if (visibleItemCount == 0)
                    return;

                // The next page is asked for only when the last row is on screen. Example: first
                // visible 10, 8 visible, 20 total gives 18 < 20, so it returns; at first visible
                // 12, 12 + 8 = 20, so a request starts.
                if (firstVisibleItem + visibleItemCount < totalItemCount)
                    return;

                // The return value is taken as whether a request was started. The callback
                // replaces the adapter's rows with every in-memory thread for the label, clears
                // the loading state, stores whether still more threads exist, and starts content
                // population.
                isMoreAvailable = requestManager.getMoreThreadsByLabel(labelName, new AsyncResult<Boolean>() {
                    @Override
                    public void onResult(Boolean isAvailable) {
                        List<EmailThread> threads = requestManager.getThreadsByLabel(labelName).fromMemory();
                        if(threads.isEmpty()){
                            showScrollViewEnabled = true;
                        }

                        adapter.updateThreads(threads);
                        isLoading = false;
                        togglePullMore(false);

                        isMoreAvailable = isAvailable;

                        populateIncompleteThreads();
                    }
                });
                // When no request was started, isLoading stays false and the "loading more" footer
                // stays hidden.
                isLoading = isMoreAvailable;
                togglePullMore(isMoreAvailable);
            }
        });
        emailListView.setAdapter(adapter);

        Fonts.makeRegular((TextView)view.findViewById(R.id.email_list_refresh_text));

        // Tapping the search bar replaces this fragment in content_frame with EmailSearchFragment,
        // passing along this list's account address.
        searchView.setOnQueryChangeListener(new SearchQueryListener() {
            @Override
            public void onClickedRootView() {
                EmailSearchFragment fragment = new EmailSearchFragment();
                Bundle bundle = new Bundle();
                bundle.putString("emailAddress", emailAddress);
                fragment.setArguments(bundle);

                FragmentHandler.replace(requireActivity().getSupportFragmentManager(), R.id.content_frame,
                        fragment, EmailSearchFragment.TAG, true, false);
            }

            @Override
            public void onSearchCancel() {
                // not needed
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        // Pull-to-refresh is allowed only at vertical offset 0, that is, with the app bar fully
        // expanded; onOffsetChanged applies the same rule after onResume registers this fragment.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) ->
                refreshHandler.setSwipeEnabled(verticalOffset == 0));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Divider and drawer colours are read again from ThemeManager on each start, so values set
        // in onCreateView are overwritten here.
        emailListView.setDivider(new ColorDrawable(ThemeManager.getEmailItemDivider()));
        emailListView.setDividerHeight(1);

        view.findViewById(R.id.email_list_multiselect_controls).setBackgroundColor(
                ThemeManager.getCurrentMultiSelectDrawerColor());

        appBarLayout = view.findViewById(R.id.app_bar_layout);



        App.getTracker().sendView("Email List Fragement");

        // The draft list is emptied on every start, and getThreadIdsThatNeedToBePopulated never
        // asks for drafts.
        if ("\\Draft".equals(labelName)) {
            adapter.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, so onOffsetChanged keeps swipe-to-refresh limited to the
        // fully expanded app bar.
        appBarLayout.addOnOffsetChangedListener(this);
        isVisible = true;

        // Re-enable the inbox zero share button, which is disabled once clicked
        View settingsButton = view.findViewById(R.id.inbox_zero_share_button);
        settingsButton.setEnabled(true);

        // Five minutes in milliseconds: 1000 * 60 * 5 = 300000. Example: a label last updated 4
        // minutes ago gives 240000, which is not above 300000, so no server request is made here.
        final long MIN_REFRESH_TIME = 1000l * 60 * 5;
        boolean doServerRequest =
                new Date().getTime() - requestManager.getLastUpdatedForLabel(labelName).getTime()
                        > MIN_REFRESH_TIME;

        if (doServerRequest) {
            fetchFromServer();
        }

        // Rows come from memory at once and the placeholder shows if there are none; rows from the
        // database are then appended asynchronously.
        final ReadQuery<List<EmailThread>> threadsByLabelRequest =
                requestManager.getThreadsByLabel(labelName);
        List<EmailThread> memoryThreads = threadsByLabelRequest.fromMemory();
        adapter.updateThreads(memoryThreads);
        final View placeholder = view.findViewById(R.id.email_list_email_placeholder);
        if (adapter.getCount() <= 0) {
            placeholder.setVisibility(View.VISIBLE);
        }
        threadsByLabelRequest.fromDatabase(new AsyncResult<List<EmailThread>>() {
            @Override
            public void onResult(List<EmailThread> threads) {
                adapter.addThreads(threads);
                populateIncompleteThreads();
                // If memory and database are both empty and no server fetch was started, one is
                // started now. Otherwise, with no fetch pending, the first load ends here; with a
                // fetch pending, that fetch's callback clears isIniting instead.
                if (adapter.getCount() <= 0 && !doServerRequest) {
                    fetchFromServer();
                }
                else {
                    if (!doServerRequest) {
                        isIniting = false;
                    }
                    if (adapter.getCount() > 0) {
                        placeholder.setVisibility(View.GONE);
                    }
                    setEmptyViewIfNecessary();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;

        // Runs any delayed actions still pending, so they are not left waiting while the fragment
        // is hidden.
        flushDelayManager();
    }

    public String getLabelName() {
        return labelName;
    }

    public EmailListAdapter getEmailListAdapter() {
        return adapter;
    }

    public void flushDelayManager() {
        delayManager.flush();
    }

    public void setOnThreadListUpdate(OnThreadListUpdate threadListListener) {
        this.threadListListener = threadListListener;
    }

    /**
     * The parameter hides the field of the same name, so this changes only the footer and the
     * list's 35dp bottom margin, never the loading state.
     */
    private void togglePullMore(final boolean isLoading) {
        int visibility = isLoading ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.email_list_pull_more_progress).setVisibility(visibility);
        view.findViewById(R.id.email_list_pull_more_text).setVisibility(visibility);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emailListView.getLayoutParams();
        params.bottomMargin = isLoading ? ConfigUtils.dpToPx(35) : 0;
        emailListView.setLayoutParams(params);

        if (isLoading) {
            FeedbackAutoPopManager.showFeedbackIfUserQualifies();
            App.getTracker().sendEvent("Email List",
                    "Triggered infinite scroll");
        }
    }

    /**
     * A null editType schedules a new return-later and removes the thread from the list, while
     * "return-later" and "send-later" reschedule an existing one; any other value changes nothing
     * in storage. When the email is in memory, the change is deferred through the adapter with a
     * cancelable confirmation. Otherwise it runs at once, without removing a row or the feedback
     * prompt.
     */
    public void onBoomerangResult(EmailId emailId, Bundle args, String editType) {
        final StorageFacade storage = Locator.getStorageByEmailId(emailId);
        Email email = storage.getEmailById(emailId).fromMemory();

        final EmailId originalEmailId = emailId;
        DelayedAction action = new DelayedAction() {
            @Override
            protected void onExecute() {
                if (editType == null) {
                    storage.returnLater(originalEmailId, new ReturnLater(args));
                    adapter.removeThread(originalEmailId, storage);
                } else if ("return-later".equals(editType)) {
                    storage.rescheduleBoomerang(originalEmailId, new ReturnLater(args));
                } else if ("send-later".equals(editType)) {
                    storage.rescheduleBoomerang(originalEmailId, new SendLater(args));
                }
                FeedbackAutoPopManager.showFeedbackIfUserQualifies();
            }

            @Override
            protected void onCancel() {
                // Nothing should happen
            }
        };

        if (email != null) {
            int textId = R.string.email_item_boomeranged;
            // The confirmation text follows editType, with the new-return-later message as the
            // default for null or unknown values.
            if ("return-later".equals(editType)) {
                textId = R.string.email_list_returnlater_reschedule_confirmation;
            } else if ("send-later".equals(editType)) {
                textId = R.string.email_list_sendlater_reschedule_confirmation;
            }
            String threadId = email.getThreadId();
            adapter.showCancelableAction(threadId, textId, action);
        } else {
            if (editType == null) {
                storage.returnLater(originalEmailId, new ReturnLater(args));
            } else if ("return-later".equals(editType)) {
                storage.rescheduleBoomerang(originalEmailId, new ReturnLater(args));
            } else if ("send-later".equals(editType)) {
                storage.rescheduleBoomerang(originalEmailId, new SendLater(args));
            }
        }
    }

    /**
     * Wires pull-to-refresh to the hint icon, text and spinner: pulling shows a direction arrow
     * and text, a release fetches from the server, and a cancel hides all three.
     */
    private void addPullToRefresh(ListView emailList) {
        final ImageView hintIcon =
                view.findViewById(R.id.email_list_refresh_hint);
        final TextView hintText =
                view.findViewById(R.id.email_list_refresh_text);
        final ProgressBar progress =
                view.findViewById(R.id.email_list_refresh_progress);

        hintIcon.setVisibility(View.GONE);
        refreshHandler = new PullToRefreshHandler(emailList,
                new PullToRefreshHandler.PullToRefreshListener() {
                    @Override
                    public void onPull(boolean up) {
                        progress.setVisibility(View.GONE);
                        hintIcon.setVisibility(View.VISIBLE);
                        hintIcon.setImageResource(up
                                ? R.drawable.refresh_up : R.drawable.refresh_down);
                        hintText.setText(up
                                ? R.string.email_list_refresh_release
                                        : R.string.email_list_refresh_pull);
                        hintText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRefreshAction() {
                        multiSelectBuilder.addBottomMargin();
                        fetchFromServer();
                        App.getTracker().sendEvent("Email List",
                                "Pulled to refresh");
                    }

                    @Override
                    public void onShowRefresh() {
                        hintText.setText(R.string.email_list_refresh);
                        hintText.setVisibility(View.VISIBLE);
                        hintText.bringToFront();
                        hintIcon.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);
                        progress.bringToFront();
                    }

                    @Override
                    public void onCancel() {
                        hintText.setVisibility(View.GONE);
                        hintIcon.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        // The multi-select bottom margin is applied once right away and once more
                        // 20 ms later on a new Handler.
                        multiSelectBuilder.addBottomMargin();
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        multiSelectBuilder.addBottomMargin();
                                    }
                                }, 20);
                    }
        });
        // The handler is installed as the list's touch listener so it receives the gestures that
        // drive the hint callbacks.
        emailList.setOnTouchListener(refreshHandler);
    }

    /**
     * Unlike fetchFromServer(), this variant neither resets isMoreAvailable nor fetches sent mail.
     * When isInboxPause is set and the server returns as many threads as the adapter held before,
     * it runs fetchFromServer() once more. Example: 20 rows before, 20 returned, so a second fetch
     * starts.
     */
    public void fetchFromServer(final boolean isInboxPause) {
        this.isLoading = true;
        refreshHandler.showRefreshing();
        // Captured before the request, so the comparison in the callback uses the count from
        // before the update.
        final int originalThreadCount = adapter.getCount();
        requestManager.getThreadsByLabel(labelName).fromServer(new AsyncResult<List<EmailThread>>() {
            @Override
            public void onResult(List<EmailThread> result) {
                isLoading = false;
                isIniting = false;

                hideRefreshing();
                view.findViewById(R.id.email_list_email_placeholder).setVisibility(View.GONE);

                // Both a null and an empty result set showScrollViewEnabled, but only a non-null
                // result updates the adapter.
                if(result == null || result.isEmpty()) {
                    showScrollViewEnabled = true;
                }

                if (result != null) {
                    adapter.updateThreads(result);
                    if (result.size() == originalThreadCount && isInboxPause) {
                        fetchFromServer();
                    }
                }

                // Only a null result counts as an error; an empty list leads to the normal empty
                // view for the label.
                hasFetchErrorOccurred = (result == null) ? true : false;
                setEmptyViewIfNecessary();

                populateIncompleteThreads();
            }
        });
        // When hosted in EmailListActivity, the user's labels are reloaded alongside the thread
        // fetch.
        if(getActivity() instanceof EmailListActivity)
        ((EmailListActivity)getActivity()).loadUserLabels();
    }

    public void fetchFromServer() {
        this.isLoading = true;
        refreshHandler.showRefreshing();
        // Sent threads are fetched only while the account has no sent-mail contacts flag, and
        // never in the unified inbox. The flag is set in the callback whatever the result holds,
        // so after one completed request it is not repeated.
        final boolean doRequestSentThreads =
                !Preferences.hasSentMailContacts(emailAddress) && !Locator.isUnifiedInbox();
        if (doRequestSentThreads) {
            Locator.getStorageFacade().getThreadsByLabel("\\Sent")
                    .fromServer(new AsyncResult<List<EmailThread>>() {
                        @Override
                        public void onResult(List<EmailThread> result) {
                            Preferences.setSentMailContacts(emailAddress);
                        }
                    });
        }
        requestManager.getThreadsByLabel(labelName).fromServer(new AsyncResult<List<EmailThread>>() {
            @Override
            public void onResult(List<EmailThread> result) {
                isLoading = false;
                isIniting = false;
                // A fresh load turns paging back on, even after a page request reported no more
                // threads.
                isMoreAvailable = true;

                hideRefreshing();
                view.findViewById(R.id.email_list_email_placeholder).setVisibility(View.GONE);

                if(result == null || result.isEmpty()) {
                    showScrollViewEnabled = true;
                }

                if (result != null) {
                    adapter.updateThreads(result);
                }

                hasFetchErrorOccurred = (result == null) ? true : false;
                setEmptyViewIfNecessary();

                populateIncompleteThreads();
            }
        });
        if(getActivity() instanceof EmailListActivity)
        ((EmailListActivity)getActivity()).loadUserLabels();
    }

    /**
     * The check and the set of the flag are inside one synchronized block, so two callers cannot
     * both start a chain. Accounts of GMAIL type fill emails that lack content, while other
     * accounts refetch threads that need a full update. In the unified inbox each storage starts
     * its own chain, and all of them share the single flag.
     */
    private void populateIncompleteThreads() {
        synchronized (EmailListFragment.class) {
            if (isCurrentlyPopulatingThreads)
                return;
            isCurrentlyPopulatingThreads = true;
        }

        if (Locator.isUnifiedInbox()) {
            for (StorageFacade storage : Locator.getStorageInstances()) {
                if (storage.getAccountType().equals(AccountType.GMAIL )) {
                    populateEmails(getEmailIdsThatNeedToBePopulated(
                            Collections.<EmailId>emptySet(), storage), storage);
                } else {
                    populateThreads(getThreadIdsThatNeedToBePopulated(storage), storage);
                }
            }
        } else {
            StorageFacade storage = Locator.getStorageFacade();
            if (storage.getAccountType().equals(AccountType.GMAIL)) {
                populateEmails(getEmailIdsThatNeedToBePopulated(Collections.<EmailId>emptySet(),
                        storage), storage);
            } else {
                populateThreads(getThreadIdsThatNeedToBePopulated(storage), storage);
            }
        }
    }

    /**
     * previousEmailIds is both the set requested in this round and the set excluded from the next.
     * Example: round one asks for {a, b}; if c still lacks content, round two asks for {c}, and
     * the set checked afterwards excludes only {c}. While visible, each round also renews the
     * fully-updated time for every adapter thread of this account.
     */
    private void populateEmails(final Set<EmailId> previousEmailIds,
            final StorageFacade storage) {
        storage.getEmailsByIds(previousEmailIds).fromServer(new AsyncResult<List<Email>>() {

            @Override
            public void onResult(List<Email> result) {
                if (isVisible) {
                    adapter.refreshThreads();
                    Set<EmailId> ids = getEmailIdsThatNeedToBePopulated(previousEmailIds, storage);
                    if (ids.size() > 0) {
                        populateEmails(ids, storage);
                    }
                    Set<String> ThreadIds = new HashSet<String>();
                    for (EmailThread t : adapter.getThreads()) {
                        if (storage.getEmailAddress().getAddress().equals(t.getAccount()))
                            ThreadIds.add(t.getThreadId());
                    }
                    storage.renewFullyUpdatedTime(ThreadIds);
                    if (ids.size() > 0) {
                        // The flag stays set while a further round is running, and is cleared once
                        // no ids remain or the fragment is no longer visible.
                        return;
                    }
                }
                isCurrentlyPopulatingThreads = false;;
            }
        });
    }

    /**
     * A TreeSet keeps the ids sorted and without duplicates, which requires EmailId to be
     * comparable. Only threads of this storage's account are examined.
     */
    private Set<EmailId> getEmailIdsThatNeedToBePopulated(Set<EmailId> previous, StorageFacade storage) {
        Set<EmailId> ids = new TreeSet<EmailId>();
        for (EmailThread t : adapter.getThreads()) {
            // In the unified inbox each account fills only its own threads.
            if (!storage.getEmailAddress().getAddress().equals(t.getAccount()))
                continue;
            Set<Email> emails = t.getEmailsWithoutContent();
            for (Email e : emails) {
                if (!previous.contains(e.getId())) {
                    ids.add(e.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Requests the given threads for the current label from the server, then repeats with the next
     * batch until none needs a full update. If the fragment is hidden, it clears the guard flag
     * and stops.
     */
    private void populateThreads(List<String> threadIds, final StorageFacade storage) {
        storage.getThreadsByIds(threadIds, labelName).fromServer(new AsyncResult<List<EmailThread>>() {
            @Override
            public void onResult(List<EmailThread> result) {

                if (!isVisible) {
                    isCurrentlyPopulatingThreads = false;
                    return;
                }

                adapter.refreshThreads();
                List<String> remainingThreads = getThreadIdsThatNeedToBePopulated(storage);
                if (remainingThreads.size() > 0) {
                    populateThreads(remainingThreads, storage);
                }
                else{
                    isCurrentlyPopulatingThreads = false;
                }
            }
        });
    }

    /**
     * Drafts are never populated. Otherwise, this account's threads that need a full update are
     * collected in adapter order up to the cap. Example: with 20 such threads, the first 15 are
     * returned and the loop breaks at the 16th; later rounds ask for the rest.
     */
    private List<String> getThreadIdsThatNeedToBePopulated(StorageFacade storage) {
        List<String> threadIds = new ArrayList<String>();
        if ("\\Draft".equals(labelName)) {
            return threadIds;
        }

        int requestCount = 0;
        for (EmailThread t : adapter.getThreads()) {
            if (!storage.getEmailAddress().getAddress().equals(t.getAccount()))
                continue;
            if (t.needsFullUpdate()) {
                if (requestCount < MAX_THREADS_TO_POPULATE_PER_REQUEST) {
                    threadIds.add(t.getThreadId());
                    requestCount++;
                } else {
                    break;
                }
            }
        }
        return threadIds;
    }

    /**
     * Installs an empty-state layout only once the first load has settled, nothing is loading, the
     * fragment is attached, the list is empty, and no empty view is set yet. After that, later
     * calls return at the getEmptyView check. The layout depends on a fetch error, an online
     * inbox, an offline inbox, the two folder labels named below, or any other label.
     */
    private void setEmptyViewIfNecessary() {
        if (isIniting)
            return;
        if (isLoading)
            return;
        if (getActivity() == null)
            return;
        if (adapter.getCount() > 0)
            return;
        if (((RelativeLayout) emailListView.getEmptyView()) != null)
            return;

        RelativeLayout emptyView;
        if (hasFetchErrorOccurred) {
            emptyView = view.findViewById(R.id.empty_email_list_view);
            TextView textView = view.findViewById(R.id.empty_email_list_text);
            Fonts.makeRegular(textView);
        } else if ("\\Inbox".equals(labelName) && Network.isOnline()) {

            // The online inbox shows HTML from InboxZeroFrame in a WebView. The page and the share
            // button stay hidden until the page finishes loading, then fade in together, provided
            // the fragment is still attached.
            final RelativeLayout layout = view.findViewById(R.id.empty_inbox_view);

            final InboxZeroFrame frame = new InboxZeroFrame();

            final WebView gif = view.findViewById(R.id.inbox_zero_gif);
            final ImageView share = view.findViewById(R.id.inbox_zero_share_button);

            String data = frame.getHtmlBody();
            gif.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (getActivity() == null)
                        return;

                    Animation anim = AnimationUtils.loadAnimation(EmailListFragment.this.getActivity(), android.R.anim.fade_in);
                    gif.setBackgroundColor(0x00000000);// Set the background color to transparent for the WebView
                    gif.setVisibility(View.VISIBLE);
                    share.setVisibility(View.VISIBLE);
                    gif.startAnimation(anim);
                    share.startAnimation(anim);
                }
            });
            // The asset folder is the base URL, so relative references in the generated HTML load
            // from the app's assets.
            gif.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "about:blank");
            gif.requestLayout();

            // Lifting a finger on the animation starts a server fetch unless one is running;
            // returning true keeps the WebView itself from handling the touch.
            gif.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isLoading && event.getAction() == MotionEvent.ACTION_UP) {
                        fetchFromServer();
                    }
                    return true;
                }
            });

            //Retrieves the composite inbox zero share image
            final AsyncResult<Bitmap> retrieveImage = new AsyncResult<Bitmap>() {
                @Override
                public void onResult(Bitmap image) {

                    if (getActivity() == null)
                        return;
                    if (!isAdded()) { //if not attached to an activity
                        return;
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "I reached Inbox Zero using Boomerang for Android!");

                    if (image != null) {
                        //Save shared image onto local storage
                        share.setBackgroundColor(0x00000000);

                        // The bitmap is written as PNG to a fixed file under external storage,
                        // replacing any earlier copy. If the write fails, the exception is
                        // reported and the share still goes ahead with the same file.
                        String shareImagePath = Environment.getExternalStorageDirectory().toString();
                        File file = new File(shareImagePath + "/shared_images");
                        file.mkdirs();
                        File imageFile = new File(file, "inbox_zero_share");
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        try {
                            FileOutputStream fos = new FileOutputStream(imageFile);
                            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            App.getTracker().sendException("Could not save Inbox Zero Share image to local storage", e, false);
                        }

                        // FileProvider turns the file into a content URI, and
                        // FLAG_GRANT_READ_URI_PERMISSION on the intent lets the receiving app read
                        // it.
                        Uri uri = FileProvider.getUriForFile(App.getContext(),
                                "com.zalroria.boomerang.fileprovider",
                                imageFile);

                        Resources resources = getResources();
                        shareIntent.setType("image/png");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        //Give list of choices for apps to share the composite image
                        PackageManager pm = getActivity().getPackageManager();
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");

                        Intent openInChooser = Intent.createChooser(shareIntent,
                                resources.getString(R.string.inbox_zero_share_dialog_title));
                        List<ResolveInfo> resInfo = pm.queryIntentActivities(
                                sendIntent, 0);
                        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                        for (int i = 0; i < resInfo.size(); i++) {
                            // Extract the label, append it, and repackage it in a
                            // LabeledIntent
                            ResolveInfo ri = resInfo.get(i);
                            String packageName = ri.activityInfo.packageName;
                            // Apps whose package name contains one of the listed substrings get
                            // their own targeted intent. Each gets a type and extras chosen by
                            // substring: the saved PNG with a tailored text, or for one of them a
                            // remote GIF address built from the frame. All other apps reach the
                            // chooser only through shareIntent.
                            if (packageName.contains("twitter") || packageName.contains("facebook")
                                    || packageName.contains("instagram") || packageName.contains("tumblr")
                                    || packageName.contains("plus") || packageName.contains("flickr")
                                    || packageName.contains("picasa") || packageName.contains("tweetcaster")) {
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                                //For Twitter, attach image to tweet
                                if (packageName.contains("twitter") || packageName.contains("tweetcaster")) {
                                    intent.setType("image/png");
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.putExtra(Intent.EXTRA_TEXT, "I reached Inbox Zero using Boomerang for Android by @exampleco #inboxzero");
                                } else if (packageName.contains("plus")) {
                                    intent.setType("image/png");
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.putExtra(Intent.EXTRA_TEXT, "I reached Inbox Zero using Boomerang for Android by +exampleco #inboxzero");
                                } else if (packageName.contains("tumblr")) {
                                    String host = "https://s3.amazonaws.com/b4a-gifs/";
                                    String gifName = frame.getInboxZeroHorizontalImage();
                                    Uri tumblrImage = Uri.parse(host + gifName);
                                    intent.setType("image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.putExtra(Intent.EXTRA_STREAM, tumblrImage);
                                } else if (packageName.contains("facebook") || packageName.contains("instagram")
                                        || packageName.contains("flickr") || packageName.contains("picasa")) {
                                    intent.setType("image/png");
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.putExtra(Intent.EXTRA_TEXT, "I reached Inbox Zero using Boomerang for Android!");
                                }
                                // Each targeted intent is labelled with the app's own label and
                                // icon, and its package name is used as the source package.
                                intentList.add(new LabeledIntent(intent, packageName, ri
                                        .loadLabel(pm), ri.icon));
                            } else {
                                // Other apps are listed through the chooser's main intent.
                            }
                        }

                        LabeledIntent[] extraIntents = intentList
                                .toArray(new LabeledIntent[intentList.size()]);

                        // EXTRA_INITIAL_INTENTS adds the targeted intents to the chooser next to
                        // the apps that match shareIntent.
                        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                        startActivity(openInChooser);
                    }
                    else {
                        // there was an error downloading the gif
                        share.setBackgroundColor(0x00000000);
                        shareIntent.setType("text/*");
                        InAppNotification.showToast(R.string.inbox_zero_share_no_image);
                        startActivity(Intent.createChooser(shareIntent, "Share your Inbox Zero Moment!"));
                        InAppNotification.showToast(R.string.inbox_zero_share_no_image);

                    }
                }
            };

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps only show a toast. Otherwise the image for the current frame is
                    // requested, and the button is disabled until the next onResume enables it
                    // again.
                    if (Network.isOnline() == false){
                        InAppNotification.showToast(R.string.inbox_zero_share_no_connection);
                        return;
                    }
                    // Make the actual request to share the image
                    // Based on frame
                    Network.getInboxZeroShareImage(frame.getInboxZeroShareImage(), retrieveImage);

                    v.setEnabled(false);
                    App.getTracker().sendEvent("Email List - Inbox Zero", "Click Share");

                }
            });

            // show share button has been clicked
            share.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (frame.getInboxZeroImageName() == "lanterns") {
                            v.setBackgroundColor(0x50FFFFFF);
                        }  else {
                            v.setBackgroundColor(0x70000000);
                        }
                    }
                    return false;
                }
            });

            // The online inbox layout is set here directly, so the tap-to-refresh listener below
            // is never attached to it.
            emailListView.setEmptyView(layout);
            return; // Return early since we've already set the empty view

        } else if (labelName.equals("\\Inbox")) {
            emptyView = view.findViewById(R.id.inbox_zero_poem);
            Fonts.makeLight((TextView)view.findViewById(R.id.empty_inbox_text));
            Fonts.makeBold((TextView)view.findViewById(R.id.empty_inbox_text_header));
        } else if (labelName.equals("Boomerang") ||
                labelName.equals("Boomerang-Outbox")) {
            emptyView = view.findViewById(R.id.empty_boomerang_folder_view);
            Fonts.makeLight((TextView)view.findViewById(R.id.empty_boomerang_folder_text));
        } else {
            emptyView = view.findViewById(R.id.empty_email_list_view);
            TextView textView = view.findViewById(R.id.empty_email_list_text);
            Fonts.makeRegular(textView);
        }
        // Tapping any other empty view retries the fetch, unless a fetch is already running.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading)
                    fetchFromServer();
            }
        });
        emailListView.setEmptyView(emptyView);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The same rule as the listener added in onViewCreated: swipe-to-refresh only while the
        // app bar is fully expanded.
        refreshHandler.setSwipeEnabled(i == 0);
    }

    /**
     * Hides the refresh indicator and applies the multi-select bottom margin again; both fetch
     * callbacks finish through here.
     */
    private void hideRefreshing() {
        refreshHandler.hideRefreshing();
        multiSelectBuilder.addBottomMargin();
    }
}
