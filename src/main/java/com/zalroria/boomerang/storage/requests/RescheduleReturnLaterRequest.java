/*
 * Changes when a boomeranged email returns. The cache is updated first and can be undone, then the
 * new time is posted to the server. updateCacheOptimistically records the email as it was the
 * first time it finds it in the cache. undoCacheUpdate writes that copy back, so it only has an
 * effect after an optimistic update that found the email. The server reply fills the callback:
 * Boolean.TRUE on success, or the exception followed by an in-app error.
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
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Moves the time at which a boomeranged email comes back. The cached return-later takes the new
 * time condition before the server confirms, keeping its id, notes and place; undo restores it.
 */
public class RescheduleReturnLaterRequest extends EmailRequest {
    private EmailId emailId;
    private ReturnLater returnLater;
    private EmailCache cache;
    /**
     * Cached email from before the first optimistic update; it stays null if the email was never
     * found, and then undo does nothing.
     */
    private Email oriEmail;

    public RescheduleReturnLaterRequest(EmailId emailId, ReturnLater returnLater,
                                        AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.emailId = emailId;
        this.returnLater = returnLater;
        // Kept for getAffectedThreadIds, which takes no cache argument; the update and undo
        // methods use the cache passed to them.
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // Empty because only the schedule data changes, not the email's labels.
        return Collections.emptySet();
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
        if (email == null) {
            // An email missing from the cache is left alone; the server request still goes out
            // later.
            return;
        }
        if (oriEmail == null) {
            // Only the first call takes the snapshot, so a repeated update cannot replace the
            // original with an already rescheduled copy.
            oriEmail = email;
        }
        ScheduledEmailData scheduleData = email.getScheduleData();
        // An existing return-later keeps everything but its time condition; with none, the given
        // return-later is used whole.
        ReturnLater updated = scheduleData.hasReturnLater()
                ? scheduleData.getReturnLater().withTimeCondition(returnLater.getTimeCondition())
                : returnLater;
        cache.updateEmails(Arrays.asList(email.withScheduleData(scheduleData.withReturnLater(updated))));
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
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        TimeCondition condition = returnLater.getTimeCondition();
        // Date sent as epoch milliseconds.
        data.put("boomerangDate", condition.getDate().getTime());
        data.put("boomerangConditionType", condition.getType());
        network.sendPost("/android/reschedulereturnlater", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // The JSON body of the reply is not read; success is reported as Boolean.TRUE.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback gets the exception with null data before the error notification is
                // shown.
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
