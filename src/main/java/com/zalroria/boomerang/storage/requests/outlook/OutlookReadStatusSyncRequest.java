package com.zalroria.boomerang.storage.requests.outlook;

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
 * Marks a set of emails read or unread on the server. The cache and unread count are changed
 * optimistically and can be reverted.
 */
public class OutlookReadStatusSyncRequest extends EmailRequest {
    private Set<EmailId> emailIds;
    private boolean markAsRead;
    private EmailCache cache;

    public OutlookReadStatusSyncRequest(Collection<EmailId> emailIds,
                                        boolean markAsRead,
                                        AsyncResult<RequestResult> callback,
                                        Network network,
                                        EmailCache cache) {
        super(network, cache, callback);
        // Copying into a set drops duplicate ids, so each email is updated and counted once.
        this.emailIds = new HashSet<>(emailIds);
        this.markAsRead = markAsRead;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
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
        // Each id must resolve to a cached email, since orig is used directly.
        List<Email> updated = new ArrayList<>(emailIds.size());
        int unreadCountChange = 0;
        for (EmailId id : emailIds) {
            Email orig = cache.getEmailById(id);
            updated.add(markAsRead ? orig.withRead() : orig.withUnRead());
            // Only count emails whose read status actually changes
            if (orig.isRead() != markAsRead) {
                unreadCountChange += markAsRead ? 1 : -1;
            }
        }
        cache.updateEmails(updated);

        // One call with the net change summed over all emails. Emails already in the target state
        // add nothing.
        Locator.getUnreadCountTracker().adjustCount(cache.getUserAddress(), unreadCountChange);
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        List<Email> updated = new ArrayList<>(emailIds.size());
        int unreadCountChange = 0;
        // Reads the current cached state, which after the optimistic update normally matches
        // markAsRead, and flips it back.
        for (EmailId id : emailIds) {
            Email orig = cache.getEmailById(id);
            updated.add(markAsRead ? orig.withUnRead() : orig.withRead());
            // Only count emails whose read status is actually reverted
            if (orig.isRead() == markAsRead) {
                unreadCountChange += markAsRead ? -1 : 1;
            }
        }
        cache.updateEmails(updated);

        Locator.getUnreadCountTracker().adjustCount(cache.getUserAddress(), unreadCountChange);
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        String url = "/client/";
        if (markAsRead) {
            url += "markread";
        } else {
            url += "markunread";
        }

        PostData data = new PostData();
        // The id format depends on the account type of this network.
        serializeEmailIds(data, network.getAccountType(), emailIds);
        network.sendPost(url, data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject object) {
                // Success only reports true; the cache is changed in updateCacheOptimistically,
                // not here.
                callback.onResult(new RequestResult(null, true));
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
        // Marked a mutation, unlike the fetch and settings requests in this package.
        return true;
    }
}
