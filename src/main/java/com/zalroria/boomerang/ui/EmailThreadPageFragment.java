/*
 * Shows one email thread as a page, taking its thread id and label name from the fragment
 * arguments. On start it loads the thread from local storage and, when that gives null or a thread
 * that needs a full update, loads it again from the server. Each result goes through initThread,
 * which stores the thread, enables the star button, builds the email list and runs any onPageShown
 * work that was waiting for the thread. populateThread keeps one EmailViewBuilder per email id
 * across reloads and puts runs of read, older, unstarred emails into shared CollapsedEmailGroups.
 * Labels are laid out in a row, and each label that overflows after layout is moved into a "+N
 * more" counter.
 */
package com.zalroria.boomerang.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.ReadQuery;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.LabelUtil;
import com.zalroria.boomerang.util.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class EmailThreadPageFragment extends Fragment {
    /**
     * Read from the "thread-id" argument in onAttach and used as the key for every storage lookup
     * and activity callback.
     */
    private String threadId;
    private String labelName;
    private ViewGroup page;
    private EmailThread thread;
    private boolean isStarEnabled = false;
    /**
     * Together with hasOnShownActionsPending this lets onPageShown be called before the thread has
     * loaded: the work is deferred, and initThread repeats it once a thread arrives.
     */
    private boolean hasPageBeenShown = false;
    private boolean hasOnShownActionsPending = true;
    /**
     * Runs the posted subject reset and the delayed reload of threads that have outgoing child
     * emails.
     */
    private Handler workaroundHandler = new Handler();
    /**
     * Holds the read state first seen for each email, and only that first value is used to decide
     * collapsing. An email that was unread when first shown therefore stays expanded on later
     * renders, even after the thread is marked read.
     */
    private Map<EmailId, Boolean> originalReadState = new HashMap<>();
    /**
     * Builders are kept across repopulations and reused by email id, so views already on screen
     * keep their content and their expanded or collapsed state.
     */
    private Map<EmailId, EmailViewBuilder> builders = new HashMap<>();
    /**
     * Every email id in a run of collapsed emails maps to the same group, so the map can hold one
     * group under several keys.
     */
    private Map<EmailId, CollapsedEmailGroup> collapsedGroups = new HashMap<>();
    private String[] labelList;
    private LinearLayout labelViewContainer;
    private TextView extraLabelsView;
    private String emailAddress;
    /**
     * Measured height of the single-line counter view, which serves as the reference height for
     * the layout listener of each label.
     */
    private int labelsHeight;
    /**
     * Number of labels removed because they overflowed, shown in the counter as "+N more".
     */
    private int extraLabels;
    /**
     * Labels that are not ignored; when this is zero, the counter is removed.
     */
    private int labelsToShow;
    private float density;
    private boolean labelsActive;
    private Set<String> ignoredLabels;

    public interface ThreadLoadListener {
        void onLoad(EmailThread thread);
    }

    /**
     * @return the thread id that this fragment represents
     */
    public String getThreadId() {
        return threadId;
    }

    /**
     * @return the {@link EmailThread} that this fragment represents or null
     */
    public EmailThread getThread() {
        return thread;
    }

    public String[] getLabelList() {
        return labelList;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment must be created with an arguments bundle, because getArguments() is read
        // directly here.
        this.threadId = getArguments().getString("thread-id");
        this.labelName = getArguments().getString("label-name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.page = (ViewGroup) inflater.inflate(R.layout.email_thread, container, false);
        ImageButton starButton = page.findViewById(R.id.thread_pager_email_star);
        // In Spam and Trash the star is hidden and no click listener is attached, so those pages
        // never star or unstar.
        if ("\\Spam".equals(labelName) || "\\Trash".equals(labelName)) {
            starButton.setVisibility(View.INVISIBLE);
        } else {
            /*
             * the star button will be updated with the actual star state in #initThread
             */
            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isStarEnabled is true only after initThread has received a non-null thread,
                    // so the thread field can be dereferenced below this check.
                    if (!isStarEnabled) {
                        return;
                    }
                    // reverts the star icon when the update reports false
                    AsyncResult<Boolean> onUpdate = new AsyncResult<Boolean>() {
                        @Override
                        public void onResult(Boolean isSynced) {
                            // starThread and unstarThread return the updated thread. Negating its
                            // star state therefore restores the icon from before the tap: after
                            // starring, an unsynced result calls toggleStar(false).
                            if (!isSynced) {
                                toggleStar(!thread.hasStarredEmail());
                            }
                        }
                    };
                    StorageFacade storage = ((EmailThreadActivity) requireActivity()).getStorage(threadId);
                    if (thread.hasStarredEmail()) {
                        Set<EmailId> builderIds = builders.keySet();
                        // The account type comes from the unified storage facade in the unified
                        // inbox and from the preferences otherwise.
                        boolean isOutlookAccount = (Locator.isUnifiedInbox() ? Locator.getStorageFacade().getAccountType() : Preferences.getCurrentAccountType()) == AccountType.OUTLOOK;
                        // Outlook threads with more than one email builder are unstarred email by
                        // email using the builder ids, and the thread field is not reassigned on
                        // this path.
                        if (isOutlookAccount && builderIds.size() > 1) {
                            storage.unstarEmails(builderIds, onUpdate);
                        } else {
                            thread = storage.unstarThread(threadId, onUpdate);
                        }
                        InAppNotification.showToast(R.string.message_unstarred);

                        App.getTracker().sendEvent("Thread View", "Unstar", labelName, null);
                    } else {
                        thread = storage.starThread(threadId, onUpdate);
                        InAppNotification.showToast(R.string.message_starred);
                        App.getTracker().sendEvent("Thread View", "Star", labelName, null);
                    }
                    // The icon follows the thread state after the update, and the activity is told
                    // that this thread changed.
                    toggleStar(thread.hasStarredEmail());
                    ((EmailThreadActivity) getActivity()).onThreadStateChanged(threadId);
                }
            });
        }

        ScrollView pageScroller = page.findViewById(R.id.thread_pager_scroll_list);
        pageScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes multi-pointer events, so the scroll view never handles
                // them, while single-finger touches return false and scroll normally.
                return event.getPointerCount() > 1;
            }
        });

        // make subject line a light font
        TextView subject = page.findViewById(R.id.thread_pager_email_subject);
        Fonts.makeLight(subject);

        return page;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null until updateLabels has run, in which case there is nothing to re-lay out.
        if (labelViewContainer == null) return;
        ViewTreeObserver vtObserver = labelViewContainer.getViewTreeObserver();
        // Labels are rebuilt only after the next layout pass, so that measurements reflect the new
        // configuration; the listener removes itself and runs once.
        vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ViewTreeObserver removeObserver = labelViewContainer.getViewTreeObserver();
                removeObserver.removeGlobalOnLayoutListener(this);
                updateLabels();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        this.emailAddress = getStorage().getEmailAddress().getAddress();
        // The label setting is stored per account address.
        this.labelsActive = Preferences.hasThreadLabelsActive(emailAddress);
        this.ignoredLabels = new HashSet<>(Arrays.asList(LabelUtil.HIDDEN_FROM_THREAD_VIEW_LABELS));
        // The label the thread was opened from is hidden along with the standard hidden labels.
        ignoredLabels.add(this.labelName);
        final StorageFacade storage = getStorage();
        final ReadQuery query = storage.getThreadById(threadId);
        query.fromLocal(new AsyncResult<EmailThread>() {
            @Override
            public void onResult(EmailThread value) {
                // default to using the local thread and labels
                initThread(value);
                // if the thread is invalid or needs to be re-fetched from the server
                if (value == null || value.needsFullUpdate()) {
                    // fetch the thread stored on the server to get its full updated contents
                    query.fromServer(new AsyncResult<EmailThread>() {
                        @Override
                        public void onResult(EmailThread value) {
                            initThread(value);
                            // Labels are updated only when the server returned a thread, because
                            // populateLabels reads the labels of the thread.
                            if (value != null) updateLabels();
                        }
                    });
                } else {
                    updateLabels();
                }
            }
        });
        // Refreshes builders left from an earlier populate with their locally stored emails, and
        // skips returned emails that have no builder.
        ReadQuery<List<Email>> fullyUpdatedEmails = storage.getEmailsByIds(builders.keySet());
        fullyUpdatedEmails.fromLocal(new AsyncResult<List<Email>>() {
            @Override
            public void onResult(List<Email> emails) {
                if (emails == null) return;
                for (Email email : emails) {
                    if (!builders.containsKey(email.getId())) continue;
                    builders.get(email.getId()).updateContent(email);
                }
            }
        });
    }

    /**
     * Reassigns labelViewContainer whenever the fragment is attached, even when labels are off,
     * because onResume and onConfigurationChanged read it.
     */
    public void updateLabels() {
        if (getActivity() == null) return;
        labelViewContainer = page.findViewById(R.id.thread_pager_label_container);
        if (!labelsActive) {
            return;
        }
        labelViewContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Converts dp margins to pixels; at density 2.0, the 7dp top margin becomes 14 px.
        density = getActivity().getResources().getDisplayMetrics().density;
        // The counter is laid out with placeholder text, and its height, read once after the first
        // layout, becomes labelsHeight.
        extraLabelsView = (TextView) inflater.inflate(R.layout.email_thread_label, null);
        extraLabelsView.setText("+XX more");
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.setMargins(0, (int) (7 * density), 0, 0);
        Fonts.makeLight(extraLabelsView);
        extraLabelsView.setLayoutParams(labelLayoutParams);
        ViewTreeObserver vtObserver = extraLabelsView.getViewTreeObserver();
        vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = extraLabelsView.getViewTreeObserver();
                vto.removeGlobalOnLayoutListener(this);
                EmailThreadPageFragment.this.labelsHeight = extraLabelsView.getHeight();
            }
        });
        // Added before the labels; whenever a label overflows, it is removed and added again so
        // that it stays last.
        labelViewContainer.addView(extraLabelsView);
        populateLabels();
        labelViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailThreadActivity activity = (EmailThreadActivity) getActivity();
                // Tapping anywhere in the label row hands control to the activity.
                activity.activateLabel();
            }
        });
    }

    private void populateLabels() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Set<String> labelSet = thread.getLabels();
        // Keeps every label of the thread, including ignored ones, for getLabelList.
        labelList = labelSet.toArray(new String[labelSet.size()]);
        extraLabels = 0;
        labelsToShow = 0;
        for (final String label : labelList) {
            if (ignoredLabels.contains(label)) {
                // skip hidden labels and the current label
                continue;
            }
            labelsToShow++;
            final TextView labelView = (TextView) inflater.inflate(R.layout.email_thread_label, null);
            String labelText = label;
            // A leading backslash marks a system label, which is shown without any backslashes,
            // for example "\Inbox" shown as "Inbox".
            if (labelText.startsWith("\\")) {
                labelText = labelText.replace("\\", "");
            }
            labelView.setText(labelText);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 7dp above each label and 5dp to its right, scaled by the density read in
            // updateLabels.
            labelLayoutParams.setMargins(0, (int) (7 * density), (int) (5 * density), 0);
            Fonts.makeLight(labelView);

            labelView.setLayoutParams(labelLayoutParams);
            ViewTreeObserver vtObserver = labelView.getViewTreeObserver();
            vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver viewTreeObserver = labelView.getViewTreeObserver();
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                    int labelHeight = labelView.getHeight();
                    // A label that does not fit on the row is measured taller than the single-line
                    // counter, so it is removed and counted. After two overflows the counter reads
                    // "+2 more" and is moved back to the end of the row.
                    if (labelHeight > labelsHeight) {
                        ((ViewGroup) labelView.getParent()).removeView(labelView);
                        extraLabels++;
                        extraLabelsView.setText("+" + extraLabels + " more");
                        labelViewContainer.removeView(extraLabelsView);
                        labelViewContainer.addView(extraLabelsView);

                    }
                    // Each label's listener checks this, so the counter is dropped once the labels
                    // have been laid out with no overflow.
                    if (extraLabels == 0) {
                        labelViewContainer.removeView(extraLabelsView);
                    }
                }
            });
            labelViewContainer.addView(labelView);
        }
        // No label listener runs when every label is ignored, so the counter has to be removed
        // here.
        if (labelsToShow == 0) {
            labelViewContainer.removeView(extraLabelsView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels turned off: clears any label views left from an earlier display.
        if (!labelsActive && labelViewContainer != null) {
            labelViewContainer.removeAllViews();
        }
    }


    private void initThread(EmailThread thread) {
        this.thread = thread;
        // The thread may be null when neither source found it; the star click handler relies on
        // this flag.
        this.isStarEnabled = thread != null;
        if (thread != null) populateThread(thread);

        // Runs the onPageShown work that was deferred because the page became visible before any
        // thread had loaded.
        if (hasPageBeenShown && hasOnShownActionsPending) {
            onPageShown();
        }
    }

    /**
     * Refresh the star state of this thread quickly
     */
    public void updateStarState() {
        if (threadId == null) return;
        // Nothing to refresh until a thread has been loaded once.
        if (thread == null) return;

        ReadQuery<EmailThread> threadQuery = getStorage().getThreadById(threadId);
        threadQuery.fromQuickest(new AsyncResult<EmailThread>() {
            @Override
            public void onResult(EmailThread value) {
                // A null result keeps the previous thread and icon.
                if (value == null) return;
                thread = value;
                toggleStar(thread.hasStarredEmail());
            }
        });
    }

    /**
     * Gets called when the thread is accessible to the user.
     * Because the thread loading is async, the pending actions may run later in #initThread.
     */
    public void onPageShown() {
        hasPageBeenShown = true;
        // With no thread yet, hasOnShownActionsPending stays true, so initThread calls back here
        // later.
        if (thread == null) return;

        markAsReadIfNeeded(thread);
        hasOnShownActionsPending = false;
    }

    private void toggleStar(boolean isStarred) {
        ImageButton starButton = page.findViewById(R.id.thread_pager_email_star);
        starButton.setImageResource(isStarred ? R.drawable.star_full : R.drawable.star_empty);
    }

    /**
     * Marks the given thread as read
     * @param thread the thread to mark as read if necessary
     */
    private void markAsReadIfNeeded(EmailThread thread) {
        if (!thread.hasUnReadEmail()) return;

        // The thread is replaced by the result of the storage call, so later star checks and
        // renders see the read state.
        this.thread = getStorage().markAsReadThread(thread.getThreadId());
    }

    /**
     * @return the {@link WebView}s that present the content of this
     * thread or empty list if the thread currently do not have any
     */
    public List<WebView> getWebViews() {
        // Views come in builder map order, not email order, and collapsed views or views not yet
        // laid out (height 0 or less) are left out.
        List<WebView> webViews = new ArrayList<>(thread.getEmailCount());
        for (EmailViewBuilder builder : builders.values()) {
            // Skip collapsed web views
            if (builder.isCollapsed()) continue;
            // Skip views without a height
            WebView builderView = builder.getWebView();
            if (builderView.getHeight() <= 0) continue;

            webViews.add(builderView);
        }

        return webViews;
    }

    private void populateThread(EmailThread thread) {
        if (thread == null) return;
        // Storage and inflation both need the activity, so a detached fragment does nothing.
        if (getActivity() == null) return;
        SortedSet<Email> emails = thread.getEmails();

        // show content
        if (emails.size() <= 0) {
            // load emails themselves
            ReadQuery<List<Email>> emailsByIds = getStorage().getEmailsByIds(thread.getEmailIds());
            // When the thread has no emails loaded, they are fetched by id and populate is retried
            // with the fragment's current thread field. The early return avoids rendering an empty
            // list.
            emailsByIds.fromQuickest(new AsyncResult<List<Email>>() {
                @Override
                public void onResult(List<Email> value) {
                    populateThread(EmailThreadPageFragment.this.thread);
                }
            });
            return;
        }

        // update subject
        final TextView subjectTextView = page.findViewById(R.id.thread_pager_email_subject);
        ViewTreeObserver vtObserver = subjectTextView.getViewTreeObserver();
        vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver viewTreeObserver = subjectTextView.getViewTreeObserver();
                viewTreeObserver.removeGlobalOnLayoutListener(this);
                // Cuts the subject to three lines: when the third line ends at index 120,
                // characters 0 to 116 are kept and "..." is appended. The listener runs once.
                if (subjectTextView.getLineCount() > 3) {
                    int lineEnd = subjectTextView.getLayout().getLineEnd(2); // Gets the end of third line index
                    CharSequence newSubject = subjectTextView.getText().subSequence(0, lineEnd - 3) + "...";
                    subjectTextView.setText(newSubject);
                }


            }
        });
        String subject = emails.first().getSubject();
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.email_item_no_subject);
        } else if(getStorage().getAccountType() == AccountType.GMAIL && !subject.isEmpty() && subject.contains("Recurring: ")){
            subject = subject.replace("Recurring: ", "");
            subject = "Recurring: " + subject;
        }
        // Store the uncut subject for doing the work around
        final String workaroundSubject = subject;
        subjectTextView.setText(subject);
        // set the subject again once posted as a workaround for it not updating
        workaroundHandler.post(new Runnable() {
            @Override
            public void run() {
                subjectTextView.setText(workaroundSubject);
            }
        });

        // update star state
        toggleStar(thread.hasStarredEmail());


        // add list of builders and render them
        LinearLayout list = page.findViewById(R.id.thread_pager_email_list);

        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        // Collapse all emails that are read, older than the last one and not starred.
        // The first email is always shown.
        boolean isFirstEmail = true;
        Email lastEmail = emails.last();
        int delayIdx = 0;

        /*
         * Reuse the existing builders and collapsed groups so that emails already
         * on the screen keep their state. Consecutive collapsed emails share a group.
         */
        list.removeViews(1, list.getChildCount() - 1);
        CollapsedEmailGroup collapsedGroup = null;
        for (Email email : emails) {
            EmailId emailId = email.getId();

            // if not yet stored, remember the original read state of the email
            if (!originalReadState.containsKey(emailId)) {
                originalReadState.put(emailId, email.isRead());
            }

            // unread emails are always expanded
            boolean isLastEmail = email == lastEmail;
            // Uses the first recorded read state, not the current one.
            boolean isEmailRead = originalReadState.get(emailId);
            // In a thread of three read, unstarred emails, the first two are candidates for
            // collapsing and the last is always expanded.
            boolean shouldBeCollapsed = !isLastEmail && isEmailRead && !email.isStarred();
            EmailViewBuilder builder;
            if (builders.containsKey(emailId)) {
                builder = builders.get(emailId);
                builder.updateContent(email);

                // keep already expanded emails expanded
                shouldBeCollapsed = shouldBeCollapsed && builder.isCollapsed();
            } else {
                builder = new EmailViewBuilder(email, getActivity());
                builder.setAnalyticsCategory("Thread View");
                // Disable collapse view for the single email
                if (emails.size() <= 1) {
                    // A thread with a single email can never collapse.
                    builder.disableCollapse();
                }
                builders.put(emailId, builder);
            }
            builder.toggleCollapse(shouldBeCollapsed, false);
            // Only expanded views get a rendering delay
            if (!shouldBeCollapsed) {
                // Expanded emails get delays 0, 1, 2 and so on in email order; collapsed emails do
                // not increase the counter.
                builder.setDelayIdx(delayIdx);
                delayIdx++;
            }

            View emailView = builder.getView();

            // The first email stays visible even when collapsed, and other collapsed emails are
            // hidden and represented by their group.
            emailView.setVisibility(isFirstEmail || !shouldBeCollapsed ? View.VISIBLE : View.GONE);
            // A view can have only one parent, so a reused view is detached before being added
            // again.
            if (emailView.getParent() != null) {
                ((ViewGroup)emailView.getParent()).removeView(emailView);
            }
            list.addView(emailView);

            // Picks up the group this email belonged to in an earlier render, so a run keeps the
            // same group object.
            if (collapsedGroups.containsKey(emailId)) {
                collapsedGroup = collapsedGroups.get(emailId);
            }
            // The first email never joins a group.
            if (isFirstEmail) {
                isFirstEmail = false;
                continue;
            }
            // An expanded email ends the current run; the next collapsed email starts or reuses a
            // group.
            if (!shouldBeCollapsed) {
                // an expanded email ends the current group
                collapsedGroup = null;
                continue;
            }
            // Create a collapse containers view for the read emails
            if (collapsedGroup == null) {
                // Cache the group in memory for next renderings
                collapsedGroup = new CollapsedEmailGroup(mInflater);
            }
            // Remember this view to know when to collapse
            collapsedGroup.addBuilder(builder);

            collapsedGroups.put(emailId, collapsedGroup);
            // Add the collapsed group if it has changed for the list
            ViewGroup groupViewParent = (ViewGroup) collapsedGroup.getView().getParent();
            // The group view is added once, right after the first collapsed email of its run, and
            // is moved here if it still belongs to another parent.
            if (!list.equals(groupViewParent)) {
                if (groupViewParent != null) {
                    groupViewParent.removeView(collapsedGroup.getView());
                }
                list.addView(collapsedGroup.getView());
            }
        }


        // Collapse groups of more than two emails unless the user opened them
        for (CollapsedEmailGroup group : collapsedGroups.values()) {
            // Runs of one or two emails are shown, and runs of three or more are collapsed unless
            // opened by hand. A group is toggled once for each of its member ids, each time with
            // the same value.
            boolean doCollapse = group.getBuilderCount() > 2 && !group.wasManuallyOpened();
            group.toggleCollapse(doCollapse);
        }

        // Render the expanded emails last
        for (EmailViewBuilder builder : builders.values()) {
            if (!builder.isCollapsed()) {
                builder.render();
            }
        }

        doHackyAutoRefreshForSentEmailsIfNecessary();
    }

    /**
     * Reloads the thread after 10 seconds if it has an outgoing child email.
     */
    private void doHackyAutoRefreshForSentEmailsIfNecessary() {
        StorageFacade storage = getStorage();
        // assume we don't have a sent item, and only do the auto refresh if we do
        boolean hasChildSentItem = false;
        // One email with an outgoing child is enough to schedule the reload.
        for (EmailId emailId : thread.getEmailIds()) {
            if (storage.hasOutGoingChildEmail(emailId)) {
                hasChildSentItem = true;
                break;
            }
        }
        if (!hasChildSentItem) return;

        // The reload calls populateThread, which checks again, so a reload repeats every 10
        // seconds while the thread has an outgoing child and the view exists.
        workaroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops once the fragment's view is gone.
                if (getView() == null) return;
                StorageFacade storage = getStorage();
                ReadQuery<EmailThread> threadQuery = storage.getThreadById(threadId);
                threadQuery.fromQuickest(new AsyncResult<EmailThread>() {
                    @Override
                    public void onResult(EmailThread value) {
                        if (getView() == null) return;
                        populateThread(value);
                    }
                });
            }
        }, 10000L);
    }

    /**
     * @return the storage for the current thread
     */
    private StorageFacade getStorage() {
        // The hosting activity must be an EmailThreadActivity, which supplies the storage for this
        // thread id.
        return ((EmailThreadActivity)getActivity()).getStorage(threadId);
    }
}
