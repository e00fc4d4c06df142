/*
 * Puts a list of emails back in the inbox. The cache shows them there before the server is asked,
 * and this can be undone. Every email is taken from the cache when present, and those copies are
 * saved as the undo snapshot. Each one then gets "\\Inbox". The post sends every id at once. The
 * callback receives Boolean.TRUE or the exception, and after an exception a move-to-inbox error is
 * shown.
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
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts boomeranged emails back in the inbox, as when their place is reached. The emails get
 * "\\Inbox" in the cache before the server confirms; undo restores them.
 */
public class ReturnToInboxRequest extends EmailRequest {
    private List<Email> emails;
    private Set<EmailId> emailIds;
    private EmailCache cache;
    /**
     * Emails as they were before the first optimistic update; null until it runs, so undo is a
     * no-op before then.
     */
    private List<Email> originals;

    public ReturnToInboxRequest(List<Email> emails, AsyncResult<RequestResult> callback,
                                Network network, EmailCache cache) {
        super(network, cache, callback);
        // Copied, so later changes to the caller's list do not change what is updated.
        this.emails = new ArrayList<Email>(emails);
        // A set, so an email given twice is posted and reported once.
        this.emailIds = new HashSet<EmailId>();
        for (Email email : emails) {
            emailIds.add(email.getId());
        }
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return makeSet("\\Inbox");
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // Thread ids for all the given emails, looked up in the cache stored at construction.
        return cache.getKnownRelatedThreadIds(emailIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(emailIds);
    }

    @Override
    public void updateCacheOptimistically(EmailCache cache) {
        // Sized to the input; an email listed twice appears twice in both lists.
        List<Email> before = new ArrayList<Email>(emails.size());
        List<Email> updated = new ArrayList<Email>(emails.size());
        Set<String> none = Collections.emptySet();
        for (Email email : emails) {
            // The cached copy is the newest; an email the cache has dropped is put back as given.
            Email cached = cache.getEmailById(email.getId());
            Email current = cached != null ? cached : email;
            before.add(current);
            // Adds "\\Inbox" and removes nothing.
            updated.add(current.withLabels(makeSet("\\Inbox"), none));
        }
        if (originals == null) {
            // Only the first snapshot is kept, so undo restores the state before any update.
            originals = before;
        }
        cache.updateEmails(updated);
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        if (originals != null) {
            cache.updateEmails(originals);
        }
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        // All ids go out in one request.
        serializeEmailIds(data, network.getAccountType(), emailIds);
        network.sendPost("/android/returntoinbox", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // Reply body ignored; success is Boolean.TRUE.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                callback.onResult(new RequestResult(e, null));
                // Failure uses the move-to-inbox message rather than the rescheduling one, after
                // the callback has the exception.
                InAppNotification.showError(R.string.error_move_to_inbox_failed, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    @Override
    public boolean isMutation() {
        return true;
    }
}
