/*
 * Cancels the recurrence of one email. updateCacheOptimistically stores a copy of the cached email
 * whose schedule data has no recurring info, and keeps the first version it saw in oriEmail.
 * undoCacheUpdate writes that version back. makeRequest posts the email id, under the field name
 * for the account type, together with the recurring id to /android/recurringcancel.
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
import com.zalroria.boomerang.storage.RecurringInfo;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Stops a recurring message: no further copies are sent. Before the server confirms, the cached
 * email loses its recurrence; undo restores it.
 */
public class RecurringCancelRequest extends EmailRequest {
    private EmailId emailId;
    private RecurringInfo recurringInfo;
    private EmailCache cache;
    /**
     * Set by the first optimistic update that finds the email and never replaced afterwards. A
     * second update therefore cannot make undo restore an email whose recurrence was already
     * cleared.
     */
    private Email oriEmail;

    public RecurringCancelRequest(EmailId emailId, RecurringInfo recurringInfo,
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
        // One email gives a one-element set; its thread ids come from the cache.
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
            // When the email is not cached, oriEmail stays null, and undo then does nothing.
            return;
        }
        // This guard keeps the email as it was before the first update.
        if (oriEmail == null) {
            oriEmail = email;
        }
        // withRecurring(null) clears only the recurrence; the email's other schedule data is kept.
        cache.updateEmails(Arrays.asList(email.withScheduleData(email.getScheduleData().withRecurring(null))));
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        // Undo only writes back an email that this request saved.
        if (oriEmail != null) {
            cache.updateEmails(Arrays.asList(oriEmail));
        }
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        // The recurring id together with the email id tells the server which recurrence to stop.
        data.put("recurringId", recurringInfo.getId());
        network.sendPost("/android/recurringcancel", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // Success carries Boolean.TRUE; the JSON body is not read.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback gets the exception before the rescheduling error is shown.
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
