/*
 * Adds and removes labels on a set of threads. The change is applied to the cached emails first,
 * and can be reversed, while the request sends it to /android/relabelthreads.
 * updateCacheOptimistically and undoCacheUpdate walk the same cached threads and call withLabels
 * with the added and removed sets in swapped order. The server's reply body is not read: success
 * delivers TRUE, while failure delivers the exception and shows an in-app error. isMutation
 * returns true, so GmailThreadsFetchRequest never merges this request.
 */
package com.zalroria.boomerang.storage.requests;

import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LabelThreadsSyncRequest extends EmailRequest {

    private Set<String> threadIds;
    /**
     * Unlike threadIds, added and removed are stored as the caller's own set objects, so the
     * caller's later changes to them reach the cache updates and the URL.
     */
    private Set<String> added;
    private Set<String> removed;
    private EmailCache cache;

    public LabelThreadsSyncRequest(Collection<String> threadIds, Set<String> added,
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
        // Both the added and removed labels count as affected.
        return mergeSets(added, removed);
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        return Collections.unmodifiableSet(this.threadIds);
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return cache.getKnownRelatedEmailIds(this.threadIds);
    }

    @Override
    public void updateCacheOptimistically(final EmailCache cache) {
        // The thread count is only a capacity hint; the list grows when threads hold several
        // emails.
        List<Email> affectedEmails = new ArrayList<Email>(this.threadIds.size());
        for (String tid : this.threadIds) {
            EmailThread thread = cache.getThread(tid);
            // Threads not in the cache are skipped, so emails cached later do not receive the
            // change.
            if (thread == null) {
                continue;
            }

            for (Email email : thread.getEmails()) {
                affectedEmails.add(email.withLabels(this.added, this.removed));
            }
        }
        // All affected emails go to the cache in one updateEmails call.
        cache.updateEmails(affectedEmails);
    }

    @Override
    public void undoCacheUpdate(final EmailCache cache) {
        List<Email> affectedEmails = new ArrayList<Email>(this.threadIds.size());
        for (String tid : this.threadIds) {
            EmailThread thread = cache.getThread(tid);
            if (thread == null) {
                continue;
            }

            for (Email email : thread.getEmails()) {
                // The arguments are swapped relative to updateCacheOptimistically, so added labels
                // are removed and removed labels are added back.
                affectedEmails.add(email.withLabels(this.removed, this.added));
            }
        }
        cache.updateEmails(affectedEmails);
    }

    @Override
    protected void makeRequest(final Network network, final EmailCache cache,
                               final AsyncResult<RequestResult> callback) {
        String uri = "/android/relabelthreads?";
        try {
            // The ids are comma-joined and then encoded, so the commas become %2C; the order
            // follows HashSet iteration. An empty set gives an empty parameter, as in "&remove=".
            uri = "/android/relabelthreads?threadIds="
                    + URLEncoder.encode(TextUtils.join(",", this.threadIds), "UTF-8");
            uri += "&add=" + URLEncoder.encode(TextUtils.join(",", this.added), "UTF-8");
            uri += "&remove=" + URLEncoder.encode(TextUtils.join(",", this.removed), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        JsonResponse resp = new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The payload is null on failure and TRUE on success.
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_labels, e);
            }
        };
        network.sendRequest(uri, resp);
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
