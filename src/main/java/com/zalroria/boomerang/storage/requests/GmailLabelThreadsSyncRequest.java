/*
 * Relabels whole threads. relabel expands each cached thread into its emails and rewrites every
 * one with withLabels. The optimistic update and its undo store that batch through
 * cache.updateEmails, with the add and remove sets swapped for the undo. makeRequest posts the
 * thread ids and both label sets to /android/relabelthreads and reports Boolean.TRUE or the
 * exception to the callback. Thread ids are copied in the constructor, while the label sets stay
 * shared with the caller.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds and removes labels on whole Gmail threads. The change is applied to the cache first and can
 * be undone. Unlike LabelThreadsSyncRequest, the ids and labels go in a posted form.
 */
public class GmailLabelThreadsSyncRequest extends EmailRequest {

    /**
     * A HashSet copy, so a thread id given twice is relabelled and posted once.
     */
    private Set<String> threadIds;
    private Set<String> added;
    private Set<String> removed;
    /**
     * Hides the inherited cache field. getAffectedEmailIds reads this one; the other methods use
     * the cache they are passed.
     */
    private EmailCache cache;

    public GmailLabelThreadsSyncRequest(Collection<String> threadIds, Set<String> added,
                                        Set<String> removed, AsyncResult<RequestResult> callback,
                                        Network network, EmailCache cache) {
        super(network, cache, callback);
        this.threadIds = new HashSet<String>(threadIds);
        this.added = added;
        this.removed = removed;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return mergeSets(added, removed);
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // A read-only view of the private copy of the thread ids.
        return Collections.unmodifiableSet(this.threadIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        // Computed from the cache each time it is called, not stored.
        return cache.getKnownRelatedEmailIds(this.threadIds);
    }

    @Override
    public void updateCacheOptimistically(final EmailCache cache) {
        // Example: added {A} and removed {B} give every email of every cached thread
        // withLabels({A},{B}).
        cache.updateEmails(relabel(cache, this.added, this.removed));
    }

    @Override
    public void undoCacheUpdate(final EmailCache cache) {
        // Undo swaps the added and removed sets.
        cache.updateEmails(relabel(cache, this.removed, this.added));
    }

    /**
     * Threads not in the cache are skipped locally, but the server request still names them.
     */
    private List<Email> relabel(EmailCache cache, Set<String> add, Set<String> remove) {
        // Sized by the thread count, although each thread can add several emails: two threads of
        // three emails each start at capacity 2 and end with 6 entries.
        List<Email> affectedEmails = new ArrayList<Email>(this.threadIds.size());
        for (String tid : this.threadIds) {
            EmailThread thread = cache.getThread(tid);
            if (thread == null) {
                continue;
            }
            // Every email of the thread gets the same add and remove sets.
            for (Email email : thread.getEmails()) {
                affectedEmails.add(email.withLabels(add, remove));
            }
        }
        return affectedEmails;
    }

    @Override
    protected void makeRequest(final Network network, final EmailCache cache,
                               final AsyncResult<RequestResult> callback) {
        // Each set is sent comma-joined; an empty set gives an empty value.
        PostData post = new PostData();
        // Thread ids go under one fixed field name; unlike the email request, no field depends on
        // the account type.
        post.put("threadIds", this.threadIds);
        post.put("add", this.added);
        post.put("remove", this.removed);
        network.sendPost("/android/relabelthreads", post, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // Success carries Boolean.TRUE; the JSON body is ignored.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback is told first, then the label error is shown; the cache is not
                // reverted in this handler.
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_labels, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    @Override
    public boolean isMutation() {
        // Marked as a mutation and not a label refresh, the opposite of the calendar and
        // notification requests.
        return true;
    }
}
