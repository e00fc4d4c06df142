/*
 * Copies the email ids into a set, so duplicates collapse. updateCacheOptimistically saves the
 * cached emails, then writes copies with the added and removed labels applied, and undoCacheUpdate
 * writes the saved emails back. makeRequest posts the ids with the "add" and "remove" sets to
 * "/client/relabelemails" and reports true or the exception through the callback. The cache steps
 * and the post use the same stored id set.
 */
package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds and removes labels (folders and categories) on Outlook emails. Outlook relabels whole
 * threads through this request too, with the ids of every email in them. The cache is changed
 * optimistically and can be reverted.
 */
public class OutlookLabelEmailsSyncRequest extends EmailRequest {
    /**
     * An own copy of the constructor's ids: for example, ids [a, a, b] become {a, b}, and later
     * changes to the caller's collection do not reach it.
     */
    private Set<EmailId> emailIds;
    /**
     * Kept by reference and used both for relabeling the cache and for the post.
     */
    private Set<String> added;
    private Set<String> removed;
    private EmailCache cache;
    /**
     * Emails as found in the cache just before the latest optimistic update; null until that runs.
     */
    private List<Email> originalEmails;

    public OutlookLabelEmailsSyncRequest(Collection<EmailId> emailIds,
                                         Set<String> added,
                                         Set<String> removed,
                                         AsyncResult<RequestResult> callback,
                                         Network network,
                                         EmailCache cache) {
        super(network, cache, callback);
        this.emailIds = new HashSet<>(emailIds);
        this.added = added;
        this.removed = removed;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // Labels from both the added and the removed sets are reported as affected.
        return mergeSets(added, removed);
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // Only threads of emails already known to the cache are affected
        return cache.getKnownRelatedThreadIds(emailIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(emailIds);
    }

    @Override
    public void updateCacheOptimistically(EmailCache cache) {
        // The snapshot is taken before relabel runs. Ids missing from the cache are skipped, so it
        // holds only the emails that relabel will change.
        List<Email> before = new ArrayList<>(emailIds.size());
        for (EmailId id : emailIds) {
            Email orig = cache.getEmailById(id);
            if (orig != null) {
                before.add(orig);
            }
        }
        // Replaced on each call, so undo restores the state from just before the latest optimistic
        // update.
        originalEmails = before;
        // relabel reads each email from the cache again and returns only the cached ones with
        // their labels changed.
        cache.updateEmails(relabel(cache, added, removed));
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        // Reverting restores the emails as they were before the optimistic update.
        if (originalEmails != null) {
            // An empty snapshot restores nothing, and a null one means no optimistic update has
            // run.
            cache.updateEmails(originalEmails);
        }
    }

    private List<Email> relabel(EmailCache cache, Set<String> add, Set<String> remove) {
        // Sized for every id, though it holds only the emails the cache still has.
        List<Email> updated = new ArrayList<>(emailIds.size());
        for (EmailId id : emailIds) {
            Email orig = cache.getEmailById(id);
            // Emails no longer cached are still sent to the server.
            if (orig == null) {
                continue;
            }
            // Each copy gets both label sets in one withLabels call, and the cached original is
            // left unchanged until updateEmails stores the copy.
            updated.add(orig.withLabels(add, remove));
        }
        return updated;
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        // Ids are written in the form for the network's account type, from the deduplicated set.
        serializeEmailIds(data, network.getAccountType(), emailIds);
        // Both sets go out as given, even when one of them is empty.
        data.put("add", added);
        data.put("remove", removed);
        network.sendPost("/client/relabelemails", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject object) {
                // The reply body is not read; success is reported as true with no error.
                callback.onResult(new RequestResult(null, true));
            }

            @Override
            protected void onError(Exception e) {
                // The callback gets the exception first, and then the label-update error is shown.
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_labels, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    /**
     * Counted as a mutation, since the cached labels change before the server confirms.
     */
    @Override
    public boolean isMutation() {
        return true;
    }
}
