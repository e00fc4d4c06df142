/*
 * Makes a boomeranged email return at once. The cached email gains "\\Inbox" and loses the time
 * condition of its return-later, and this can be undone. Then the email id alone is posted. As
 * with cancelling, the cache changes only for a cached email that has a return-later, and that is
 * also the only case in which undo has a snapshot to restore. The reply sets the callback to
 * Boolean.TRUE or to the exception.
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
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Brings a boomeranged email back to the inbox now instead of at its return time. Before the
 * server confirms, the cached email drops the time condition of its return-later (a place, if
 * any, stays with the geofence) and gets "\\Inbox"; undo restores it.
 */
public class ReturnLaterNowRequest extends EmailRequest {
    private EmailId emailId;
    private EmailCache cache;
    /**
     * Snapshot for undo; null until an update finds a cached email that has a return-later.
     */
    private Email oriEmail;

    /**
     * The returnLater parameter is not kept.
     */
    public ReturnLaterNowRequest(EmailId emailId, ReturnLater returnLater,
                                 AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        // The server finds the return-later by the email, so only the id is kept.
        this.emailId = emailId;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // "\\Inbox" is the label this request adds.
        return makeSet("\\Inbox");
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        return cache.getKnownRelatedThreadIds(makeSet(emailId));
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(makeSet(emailId));
    }

    @Override
    public void updateCacheOptimistically(EmailCache cache) {
        Email email = cache.getEmailById(emailId);
        // Without a cached email or a return-later the cache is not changed and undo has nothing
        // to restore.
        if (email == null || !email.getScheduleData().hasReturnLater()) {
            return;
        }
        if (oriEmail == null) {
            // Recorded once so that repeated updates still undo to the original.
            oriEmail = email;
        }
        ScheduledEmailData scheduleData = email.getScheduleData();
        // A return-later left with no place is removed altogether.
        ReturnLater returnLater = scheduleData.getReturnLater().withTimeCondition(null);
        // "\\Inbox" is added and nothing is removed, then the trimmed return-later is set on that
        // copy.
        cache.updateEmails(Arrays.asList(email.withLabels(makeSet("\\Inbox"), Collections.<String>emptySet())
                .withScheduleData(scheduleData.withReturnLater(returnLater))));
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        if (oriEmail != null) {
            cache.updateEmails(Arrays.asList(oriEmail));
        }
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        // Only the ids are posted, since the return happens now.
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        network.sendPost("/android/returnlaternow", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // Reply body unused; success is Boolean.TRUE.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback sees the failure before the notification appears.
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
        return true;
    }
}
