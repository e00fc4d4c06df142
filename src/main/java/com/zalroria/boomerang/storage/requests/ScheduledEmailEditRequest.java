/*
 * Schedules an edited copy of a send-later email. It applies the edits to the cached email right
 * away and keeps the pre-edit version so the change can be rolled back. It then posts the
 * serialized edits, along with the id of the email being replaced, to the server. The outcome goes
 * to the callback.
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
import com.zalroria.boomerang.storage.ScheduledEmailEdit;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class ScheduledEmailEditRequest extends EmailRequest {
    private ScheduledEmailEdit edits;
    private EmailCache cache;
    /**
     * Snapshot of the cached email taken before the first optimistic update, which undoCacheUpdate
     * writes back.
     */
    private Email oriEmail;

    public ScheduledEmailEditRequest(ScheduledEmailEdit edits, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.edits = edits;
        this.cache = cache;
    }

    public boolean isMutation() { return true; }
    public boolean isLabelRefresh() { return false; }
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }
    public Set<String> getAffectedThreadIds() {
        // The cache resolves which known threads contain the single email being edited.
        return cache.getKnownRelatedThreadIds(makeSet(edits.getEditingEmailId()));
    }
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(makeSet(edits.getEditingEmailId()));
    }

    public void updateCacheOptimistically(EmailCache cache) {
        Email email = cache.getEmailById(edits.getEditingEmailId());
        // Only the first call records the snapshot, so repeated optimistic updates never replace
        // it with an already edited version.
        if (oriEmail == null) {
            oriEmail = email;
        }
        email = email.withMessageEdits(edits);
        cache.updateEmails(Arrays.asList(email));
    }
    public void undoCacheUpdate(EmailCache cache) {
        // Expects updateCacheOptimistically to have run first so that oriEmail is set.
        cache.updateEmails(Arrays.asList(oriEmail));
    }

    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        String url = "/android/sendemail";
        PostData data = new PostData();
        edits.serialize(data);
        // Tells the server which scheduled email the newly sent one replaces.
        data.put("replacedSendLaterEmailId", edits.getEditingEmailId().toRepr());
        network.sendPost(url, data, new JsonResponse() {
            protected void onSuccess(JsonObject res) {
                // Success carries no data from the response body.
                callback.onResult(new RequestResult(null, true));
            };
            protected void onError(Exception err) {
                // Failures reach the callback and are also shown to the user as a rescheduling
                // error.
                callback.onResult(new RequestResult(err, null));
                InAppNotification.showError(R.string.error_rescheduling, err);
            }
        });
    }
}
