/*
 * Base for queued email requests. Each subclass declares the labels, threads and email ids it
 * touches, says whether it is a label refresh or a mutation, and supplies makeRequest. execute()
 * marks the request RUNNING and runs makeRequest with a wrapper callback. That wrapper marks the
 * request FINISHED, forwards the result to the caller's callback and then tells the
 * RequestListener. dependsOn compares the declared sets of two requests to decide which must wait,
 * and mergeChildIfPossible lets one request absorb another. The optimistic update and undo hooks
 * run against the request's own cache.
 */
package com.zalroria.boomerang.storage.requests;

import android.os.AsyncTask;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.GmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ExchangeId;
import com.zalroria.boomerang.storage.outlook.OutlookId;
import com.zalroria.boomerang.util.AccountType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class EmailRequest {


    /**
     * Called through finishingCallback after the caller's callback has received the result.
     */
    public interface RequestListener {
        void onComplete(EmailRequest req);
    }

    /**
     * Chooses the form key and id type from the account type: OUTLOOK uses "outlookIds", EXCHANGE
     * uses "xid", and every other type uses "gmailIds". Each id is cast to the matching subclass,
     * so an id of another type throws ClassCastException. An empty collection still puts an empty
     * list under the key.
     */
    protected static void serializeEmailIds(PostData data, AccountType accountType, Collection<EmailId> emailIds) {
        if (accountType == AccountType.OUTLOOK) {
            List<String> outlookIds = new LinkedList<String>();
            for (EmailId id : emailIds) {
                OutlookId outLookId = (OutlookId) id;
                outlookIds.add(outLookId.getOutlookId());
            }
            data.put("outlookIds", outlookIds);
        } else if (accountType == AccountType.EXCHANGE) {
            List<String> exchangeIds = new LinkedList<>();
            for (EmailId id : emailIds) {
                ExchangeId exchangeId = (ExchangeId) id;
                exchangeIds.add(exchangeId.getExchangeId());
            }
            data.put("xid", exchangeIds);
        } else {
            List<String> idsGmail = new LinkedList<>();
            for (EmailId id : emailIds) {
                GmailId gId = (GmailId) id;
                idsGmail.add(gId.getGmailId());
            }
            data.put("gmailIds", idsGmail);
        }
    }

    /**
     * Returns a mutable HashSet holding just the item, as used for the single-label sets of the
     * fetch requests.
     */
    protected static <T> Set<T> makeSet(T item) {
        Set<T> set = new HashSet<T>();
        set.add(item);
        return set;
    }

    /**
     * Builds a new union set and leaves both inputs unchanged.
     */
    protected static <T> Set<T> mergeSets(Set<T> a, Set<T> b) {
        Set<T> set = new HashSet<T>();
        set.addAll(a);
        set.addAll(b);
        return set;
    }

    protected Network network;
    private AsyncResult<RequestResult> callback;
    private RequestListener listener;
    /**
     * Starts PENDING, becomes RUNNING in execute and FINISHED when finishingCallback runs; only
     * the AsyncTask.Status enum is used here.
     */
    private AsyncTask.Status status;
    protected EmailCache cache;

    public EmailRequest(Network network, EmailCache cache, AsyncResult<RequestResult> callback) {
        status = AsyncTask.Status.PENDING;
        this.network = network;
        this.cache = cache;
        this.callback = callback;
    }

    public void setRequestListener(RequestListener listener) {
        this.listener = listener;
    }

    public abstract Set<String> getAffectedLabels();
    
    public abstract Set<String> getAffectedThreadIds();

    public abstract Set<EmailId> getAffectedEmailIds();

    protected abstract void makeRequest(Network network, EmailCache cache, AsyncResult<RequestResult> callback);

    public abstract boolean isLabelRefresh();

    public abstract boolean isMutation();

    /**
     * By default no request merges another; GmailEmailsFetchRequest overrides this.
     */
    public boolean mergeChildIfPossible(EmailRequest child) {
        return false;
    }

    /**
     * Returns true when this request must wait for other. Itself or a finished request never
     * blocks. If other is a refresh, this waits whenever it is not a refresh itself, and otherwise
     * only when the label sets overlap. For example, an INBOX headers fetch and an unfinished
     * "\\Draft" fetch have disjoint labels, so neither waits. If only this is a refresh,
     * overlapping labels block at once; otherwise the thread and email id checks below decide.
     */
    public boolean dependsOn(EmailRequest other) {
        if (this == other) {
            return false;
        }
        if (other.getStatus() == AsyncTask.Status.FINISHED) {
            return false;
        }
        if (other.isLabelRefresh()) {
            if (!isLabelRefresh()) {
                return true;
            } else {
                return !Collections.disjoint(getAffectedLabels(), other.getAffectedLabels());
            }
        } else if (isLabelRefresh()) {
            if (!Collections.disjoint(getAffectedLabels(), other.getAffectedLabels())) {
                return true;
            }
        }
        // A single shared thread id or email id is enough to wait; GmailEmailsFetchRequest
        // computes its thread ids from the cache on each call.
        Set<String> affectedThreadIds = getAffectedThreadIds();
        for (String otherThread : other.getAffectedThreadIds()) {
            if (affectedThreadIds.contains(otherThread)) {
                return true;
            }
        }
        Set<EmailId> affectedEmailIds = getAffectedEmailIds();
        for (EmailId otherEmail : other.getAffectedEmailIds()) {
            if (affectedEmailIds.contains(otherEmail)) {
                return true;
            }
        }
        return false;
    }

    // The wrapper marks the request FINISHED before the caller's callback runs, so inside that
    // callback dependsOn already ignores it. The listener is told last. getCallback returns it too,
    // so requests that answer through getCallback() also finish.
    private final AsyncResult<RequestResult> finishingCallback = new AsyncResult<RequestResult>() {
        @Override
        public void onResult(RequestResult result) {
            status = AsyncTask.Status.FINISHED;
            callback.onResult(result);
            if (listener != null) {
                listener.onComplete(EmailRequest.this);
            }
        }
    };

    public void execute() {
        // RUNNING is set before makeRequest, so the request still blocks others while its network
        // call is in flight.
        status = AsyncTask.Status.RUNNING;
        makeRequest(network, cache, finishingCallback);
    }

    public AsyncTask.Status getStatus() {
        return status;
    }

    protected void updateCacheOptimistically(EmailCache cache) {
        // Hook for subclasses to update the cache optimistically
    }

    protected void undoCacheUpdate(EmailCache cache) {
        // Hook for subclasses to undo their optimistic cache updates
    }

    /**
     * Public final entry points pass this request's own cache to the protected hooks, so
     * subclasses override only the protected forms.
     */
    public final void updateCacheOptimistically() {
        updateCacheOptimistically(cache);
    }

    public final void undoCacheUpdate() {
        undoCacheUpdate(cache);
    }

    /**
     * Returns the wrapper rather than the raw callback, so a result delivered through it also
     * marks this request FINISHED and notifies the listener.
     */
    public AsyncResult<RequestResult> getCallback() {
        return finishingCallback;
    }

    @Override
    public String toString() {
        // Lists the class name and all three affected sets; for GmailEmailsFetchRequest this
        // queries the cache for thread ids.
        StringBuilder builder = new StringBuilder();
        builder.append("{ type: '")
                .append(this.getClass().getName())
                .append("', affectedLabels: '")
                .append(getAffectedLabels())
                .append("', affectedThreadIds: ")
                .append(getAffectedThreadIds())
                .append(", affectedEmailIds: ")
                .append(getAffectedEmailIds())
                .append(" }");
        return builder.toString();
    }
}
