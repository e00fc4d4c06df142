package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.Locator;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks emails read or unread on the server. The change is applied to the cache first and can be
 * undone, and the unread-count tracker is adjusted along with it.
 */
public class GmailReadStatusSyncRequest extends EmailRequest {

    private Set<EmailId> emailIds;
    private boolean markAsRead;
    private EmailCache cache;

    public GmailReadStatusSyncRequest(Collection<EmailId> emailIds, boolean markAsRead,
                                      AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        // Copied into a HashSet, so duplicate ids collapse and later changes to the caller's
        // collection do not reach this request.
        this.emailIds = new HashSet<EmailId>(emailIds);
        this.markAsRead = markAsRead;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        return cache.getKnownRelatedThreadIds(emailIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(emailIds);
    }

    @Override
    public void updateCacheOptimistically(final EmailCache cache) {
        List<Email> affectedEmails = new ArrayList<Email>(emailIds.size());
        // Only emails whose read state actually changes count. Each adds +1 when marking read and
        // -1 when marking unread. For example, marking 3 emails read when 1 is already read gives
        // 2.
        int unreadCount = 0;
        for (EmailId emailId : this.emailIds) {
            // Assumes every id is present in the cache.
            Email email = cache.getEmailById(emailId);
            affectedEmails.add(this.markAsRead ? email.withRead() : email.withUnRead());
            if (email.isRead() != this.markAsRead) {
                unreadCount += markAsRead ? 1 : -1;
            }
        }
        cache.updateEmails(affectedEmails);
        Locator.getUnreadCountTracker().adjustCount(cache.getUserAddress(), unreadCount);
    }

    @Override
    public void undoCacheUpdate(final EmailCache cache) {
        List<Email> affectedEmails = new ArrayList<Email>(emailIds.size());
        int unreadCount = 0;
        for (EmailId emailId : this.emailIds) {
            Email email = cache.getEmailById(emailId);
            affectedEmails.add(this.markAsRead ? email.withUnRead() : email.withRead());
            // Counts emails currently in the requested state, with the opposite sign to the
            // optimistic update.
            if (email.isRead() == this.markAsRead) {
                unreadCount -= markAsRead ? 1 : -1;
            }
        }
        cache.updateEmails(affectedEmails);
        Locator.getUnreadCountTracker().adjustCount(cache.getUserAddress(), unreadCount);
    }

    @Override
    protected void makeRequest(final Network network, final EmailCache cache,
                               final AsyncResult<RequestResult> callback) {
        String uri = "/android/" + (markAsRead ? "markread" : "markunread");
        PostData post = new PostData();
        serializeEmailIds(post, network.getAccountType(), this.emailIds);
        network.sendPost(uri, post, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_read_status, e);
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
