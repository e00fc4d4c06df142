/*
 * Posts a set of email ids to /android/emails, stores the returned emails in the cache and
 * completes the request. It can also absorb other requests that are neither mutations nor
 * refreshes and whose email ids it already covers. When the response arrives, each merged child
 * receives the same result through its own getCallback(). That marks each child FINISHED and tells
 * its listener. mergeChildIfPossible and children() synchronize on this request. Once children()
 * takes its snapshot and sets listenersTriggered, no later child can join and miss the result.
 */
package com.zalroria.boomerang.storage.requests;

import android.os.AsyncTask;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GmailEmailsFetchRequest extends EmailRequest {

    /**
     * Copied into a HashSet, so duplicate ids collapse and later changes to the caller's
     * collection have no effect.
     */
    private Set<EmailId> emailIds;
    private Set<EmailRequest> mergeChildren;
    /**
     * Becomes true once results start going to the children, after which merging is refused.
     */
    private boolean listenersTriggered = false;

    public GmailEmailsFetchRequest(Collection<EmailId> emailIds, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.emailIds = new HashSet<>(emailIds);
        this.mergeChildren = new HashSet<>();
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // Looked up in the cache on every call, so the thread set can grow as the cache learns
        // about related threads.
        return cache.getKnownRelatedThreadIds(emailIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(emailIds);
    }

    @Override
    public synchronized boolean mergeChildIfPossible(EmailRequest child) {
        if (this == child) {
            return false;
        }
        if (getStatus() == AsyncTask.Status.FINISHED || listenersTriggered) {
            return false;
        }
        if (child.getStatus() == AsyncTask.Status.FINISHED) {
            return false;
        }
        if (child.isMutation()) {
            return false;
        }
        if (child.isLabelRefresh()) {
            return false;
        }
        Set<EmailId> childEmailIds = child.getAffectedEmailIds();
        if (!emailIds.containsAll(childEmailIds)) {
            return false;
        }
        mergeChildren.add(child);
        return true;
    }

    @Override
    protected void makeRequest(Network network, final EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        // The account type from the network decides the form key and id casts used in
        // serializeEmailIds.
        serializeEmailIds(data, network.getAccountType(), emailIds);
        network.sendPost("/android/emails?", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject result) {
                JsonArray emailArray = result.get("emails").getAsJsonArray();
                cache.updateEmails(emailArray);
                // One result object, with payload true, is shared by this request and every merged
                // child.
                RequestResult requestResult = new RequestResult(null, true);
                // This request's own callback runs first, then each child's finishing wrapper.
                callback.onResult(requestResult);
                for (EmailRequest mergeChild : children()) {
                    mergeChild.getCallback().onResult(requestResult);
                }
            }

            @Override
            public void onError(Exception error) {
                RequestResult result = new RequestResult(error, null);
                callback.onResult(result);
                for (EmailRequest mergeChild : children()) {
                    mergeChild.getCallback().onResult(result);
                }
                // Only one error notification is shown, however many children were merged.
                InAppNotification.showError(R.string.error_updating_previews, error);
            }
        });
    }

    /**
     * A copy of the merged children, taken under the lock that merging holds. From then on no
     * child is merged.
     */
    private synchronized Set<EmailRequest> children() {
        // Set inside the lock, so a merge attempt that arrives after this point fails its
        // listenersTriggered check.
        listenersTriggered = true;
        return new HashSet<>(mergeChildren);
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
