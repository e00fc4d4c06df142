/*
 * Asks the server to skip the next message of one email's recurrence. makeRequest posts the email
 * id, under the field name for the account type, together with the recurring id to
 * /android/recurringskipnext. The success handler turns the reply into a Date or null for the
 * callback. On failure the callback gets the exception, and the rescheduling error is shown. No
 * cache update happens here.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RecurringInfo;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Skips the next message of a recurrence. The result is the Date of the message after it, read
 * from "next" in epoch milliseconds, or null when none will follow. The caller writes it to the
 * cache.
 */
public class RecurringSkipNextRequest extends EmailRequest {
    private EmailId emailId;
    private RecurringInfo recurringInfo;
    private EmailCache cache;

    public RecurringSkipNextRequest(EmailId emailId, RecurringInfo recurringInfo,
                                    AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.emailId = emailId;
        this.recurringInfo = recurringInfo;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // A one-element set of the email id; its thread ids come from the cache.
        return cache.getKnownRelatedThreadIds(makeSet(emailId));
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(makeSet(emailId));
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        // The recurring id tells the server which recurrence of this email to advance.
        data.put("recurringId", recurringInfo.getId());
        network.sendPost("/android/recurringskipnext", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                Date next = null;
                // A missing "next" key and a JSON null both leave next as null. Otherwise
                // getAsLong reads the number, so "next": 90000 gives new Date(90000).
                if (json.has("next") && !json.get("next").isJsonNull()) {
                    next = new Date(json.get("next").getAsLong());
                }
                // Unlike the other recurring requests, the result is this Date or null, not
                // Boolean.TRUE.
                callback.onResult(new RequestResult(null, next));
            }

            @Override
            protected void onError(Exception e) {
                // The callback gets the exception with null data before the error is shown.
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_rescheduling, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    @Override
    public boolean isMutation() {
        // Marked as a mutation and not a label refresh, like the cancel and reschedule requests.
        return true;
    }
}
