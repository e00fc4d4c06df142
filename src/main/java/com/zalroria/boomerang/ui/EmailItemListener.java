package com.zalroria.boomerang.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.ComposeEmailActivity;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.async.DelayManager;
import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.EmailThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * What the rows of an email list do when touched. A click opens the thread (a draft opens in
 * compose), or toggles the row while multi-select is on; a long click starts multi-select with
 * the row selected. Row actions go through one EmailActionListener bound to the list's label and
 * delay manager. Only one row's slider stays open: a new touch closes the one opened last.
 */
public class EmailItemListener {
    private final FragmentActivity context;
    private final EmailListAdapter adapter;
    private final EmailActionListener actions;
    private EmailItemGestureDetector openedActionBar;

    public EmailItemListener(FragmentActivity context, EmailListAdapter adapter, DelayManager delayManager) {
        this.context = context;
        this.adapter = adapter;
        this.actions = new EmailActionListener(context, adapter.getLabelName(), delayManager);
    }

    public FragmentActivity getContext() {
        return context;
    }

    public EmailActionListener getActions() {
        return actions;
    }

    public String getLabelName() {
        return adapter.getLabelName();
    }

    public Set<String> getSelectedThreadIds() {
        return adapter.getSelectedThreadIds();
    }

    public void onClick(String threadId) {
        if (adapter.isMultiSelectEnabled()) {
            adapter.toggleSelectThread(threadId);
            return;
        }

        if (threadId.startsWith("draft:")) {
            // Drafts are listed as threads of their own, named by DraftId.toRepr().
            Intent intent = new Intent(context, ComposeEmailActivity.class);
            intent.putExtra(ComposeEmailActivity.SAVED_DRAFT, new DraftId(threadId).toBundle());
            context.startActivity(intent);
            App.getTracker().sendEvent("Email Item", "Open draft");
            return;
        }

        // The thread view pages through the same threads as the list, in the list's order.
        ArrayList<String> threadIds = new ArrayList<String>();
        HashMap<String, String> threadAccounts = new HashMap<String, String>();
        for (EmailThread thread : adapter.getThreads()) {
            threadIds.add(thread.getThreadId());
            threadAccounts.put(thread.getThreadId(), thread.getAccount());
        }
        Intent intent = new Intent(context, EmailThreadActivity.class);
        intent.putStringArrayListExtra(EmailThreadActivity.THREAD_IDS, threadIds);
        intent.putExtra(EmailThreadActivity.INIT_THREAD_ID, threadId);
        intent.putExtra(EmailThreadActivity.CURRENT_LABEL, adapter.getLabelName());
        intent.putExtra(EmailThreadActivity.THREAD_ACCOUNT, threadAccounts);
        context.startActivity(intent);
        App.getTracker().sendEvent("Email Item", "Open thread");
    }

    public void onLongClick(String threadId) {
        if (!adapter.isMultiSelectEnabled() && !adapter.enableMultiSelect()) {
            return;
        }
        adapter.toggleSelectThread(threadId);
        App.getTracker().sendEvent("Email Item", "Long click");
    }

    /**
     * The row's action is done and the thread leaves this list.
     */
    public void onItemRemoved(String threadId) {
        adapter.removeThread(threadId);
    }

    /**
     * The thread changed (read, starred, ...) and its row is drawn again.
     */
    public void onItemStateChange(String threadId) {
        adapter.onStateChange(threadId);
    }

    /**
     * Remembers the row whose slider the user swiped open last.
     */
    public void saveOpenedActionBar(EmailItemGestureDetector detector) {
        this.openedActionBar = detector;
    }

    /**
     * Closes the slider opened last, when a new touch starts.
     */
    public void removeLastActionBar() {
        if (openedActionBar != null && openedActionBar.isSliderOpen()) {
            openedActionBar.closeSliders();
        }
        openedActionBar = null;
    }
}
