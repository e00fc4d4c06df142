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
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Sends a scheduled email now instead of at its send-later time. Before the server confirms, the
 * cached email loses its send-later; undo restores it.
 */
public class SendLaterNowRequest extends EmailRequest {
    private EmailId emailId;
    private EmailCache cache;
    private Email oriEmail;

    public SendLaterNowRequest(EmailId emailId, SendLater sendLater,
                               AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        // The server finds the send-later by the email, so only the id is kept.
        this.emailId = emailId;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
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
            return;
        }
        if (oriEmail == null) {
            oriEmail = email;
        }
        // ScheduledEmailData has no with-method for its send-later, so it is rebuilt from its
        // JSON form without the "sendLater" key.
        JsonObject json = email.getScheduleData().toJson();
        json.remove("sendLater");
        cache.updateEmails(Arrays.asList(email.withScheduleData(new ScheduledEmailData(json))));
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        if (oriEmail != null) {
            cache.updateEmails(Arrays.asList(oriEmail));
        }
    }

    /**
     * What the server does with the scheduled email.
     */
    protected String endpoint() {
        return "/android/sendlaternow";
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        network.sendPost(endpoint(), data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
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
