/*
 * Fetches full messages for a set of thread ids by POSTing to /android/threads, listing the ids of
 * cached messages that already have content, and writes the returned messages into EmailCache.
 * Other non-mutating, non-refresh requests whose thread ids and email ids fall within this
 * request's can be merged in as children, and each child then receives this request's
 * RequestResult through its own callback. mergeChildIfPossible and children() share the object
 * lock and the listenersTriggered flag. Once the children snapshot is taken for delivery, no
 * further request can merge in, so no merged child can miss its callback.
 */
package com.zalroria.boomerang.storage.requests;

import android.os.AsyncTask;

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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GmailThreadsFetchRequest extends EmailRequest {

    /**
     * A HashSet copy of the caller's collection, so duplicates collapse and later changes to that
     * collection have no effect.
     */
    private Set<String> threadIds;
    /**
     * Kept because getAffectedEmailIds needs the cache outside makeRequest.
     */
    private EmailCache cache;
    /**
     * Only passed on as the response handler's ignoreResponseCodes value.
     */
    private boolean isBackground;
    /**
     * Guarded by the object lock and only read through children().
     */
    private Set<EmailRequest> mergeChildren;
    private boolean listenersTriggered = false;

    public GmailThreadsFetchRequest(Collection<String> threadIds, AsyncResult<RequestResult> callback,
                                    Network network, EmailCache cache, boolean isBackground) {
        super(network, cache, callback);
        this.threadIds = new HashSet<String>(threadIds);
        this.cache = cache;
        this.mergeChildren = new HashSet<EmailRequest>();
        this.isBackground = isBackground;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        return Collections.unmodifiableSet(this.threadIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        // Recomputed from the cache on each call, so the merge check and makeRequest may see
        // different sets as the cache fills.
        return cache.getKnownRelatedEmailIds(this.threadIds);
    }

    @Override
    public synchronized boolean mergeChildIfPossible(EmailRequest request) {
        // Refuses merging a request into itself, and refuses when either side is finished, when
        // delivery has begun, or when the candidate mutates or refreshes a label.
        if (this == request) {
            return false;
        } else if (this.getStatus() == AsyncTask.Status.FINISHED || listenersTriggered) {
            return false;
        } else if (request.getStatus() == AsyncTask.Status.FINISHED) {
            return false;
        } else if (request.isMutation()) {
            return false;
        } else if (request.isLabelRefresh()) {
            return false;
        }

        // The candidate must be fully covered. For example, with threads {t1,t2}, a candidate on
        // {t2} merges if its email ids are also known here, while a candidate on {t3} is refused.
        Set<EmailId> unionEmailIds = request.getAffectedEmailIds();
        if (!this.getAffectedEmailIds().containsAll(unionEmailIds)) {
            return false;
        }

        Set<String> unionThreads = request.getAffectedThreadIds();
        if (!this.threadIds.containsAll(unionThreads)) {
            return false;
        }

        // mergeChildren is a set, so merging the same request twice keeps one entry and its
        // callback runs once.
        mergeChildren.add(request);
        return true;
    }

    @Override
    protected void makeRequest(final Network network,
                               final EmailCache cache,
                               final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        data.put("threadIds", this.threadIds);
        List<Email> knownEmails = cache.getEmailsByIds(this.getAffectedEmailIds());
        List<String> knownGmailIds = new ArrayList<String>();
        for (Email email : knownEmails) {
            // Only cached emails without schedule data and with message content are listed as
            // known; all other emails are left out of knownGmailIds.
            if (!email.hasScheduleData()
             && email.hasMessageContent()) {
                knownGmailIds.add(email.getId().toRepr());
            }
        }

        // The key is omitted entirely when no email qualifies.
        if (knownGmailIds.size() > 0) {
            data.put("knownGmailIds", knownGmailIds);
        }

        JsonResponse resp = new JsonResponse() {
            @Override
            public void onSuccess(JsonObject json) {
                JsonArray threads = json.get("threads").getAsJsonArray();
                for (JsonElement threadObject : threads) {
                    JsonObject thread = threadObject.getAsJsonObject();
                    JsonArray emails = thread.get("messages").getAsJsonArray();
                    cache.updateEmails(emails);
                }
                // Renews the fully-updated time for every requested thread id, including ids
                // missing from the response.
                cache.renewFullyUpdatedTime(threadIds);
                RequestResult result = new RequestResult(null, Boolean.TRUE);
                // Success and error both go through triggerListeners, so merged children get the
                // same result: TRUE on success, FALSE with the exception on error.
                triggerListeners(result, callback);
            }

            @Override
            public void onError(Exception e) {
                RequestResult result = new RequestResult(e, Boolean.FALSE);
                triggerListeners(result, callback);
                InAppNotification.showError(R.string.error_updating_threads, e);
            }

            @Override
            public boolean ignoreResponseCodes() {
                return isBackground;
            }
        };
        network.sendPost("/android/threads", data, resp);
    }

    /**
     * The own callback runs first, then the callback of each child in the snapshot. A child merged
     * during the own callback is still included, because the snapshot is taken after it.
     */
    private void triggerListeners(RequestResult result, AsyncResult<RequestResult> callback) {
        callback.onResult(result);
        for (EmailRequest child : children()) {
            AsyncResult<RequestResult> childCb = child.getCallback();
            childCb.onResult(result);
        }
    }

    /**
     * A copy of the merged children, taken under the lock that merging holds. From then on no
     * child is merged.
     */
    private synchronized Set<EmailRequest> children() {
        listenersTriggered = true;
        // The child callbacks then run on this copy without holding the lock.
        return new HashSet<EmailRequest>(mergeChildren);
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
