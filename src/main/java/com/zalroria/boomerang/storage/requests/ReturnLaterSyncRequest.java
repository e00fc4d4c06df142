/*
 * Boomerangs an email that has already arrived. Before the request is sent, the cache takes the
 * email out of "\\Inbox" together with every other cached email of its thread, and the email gets
 * the new return-later. The list of emails as they were before that change is kept for undo. The
 * post sends the ids plus the time condition's date and type to the url field. That field defaults
 * to a fixed path and is replaced only through the protected constructor.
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
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Boomerangs an email that has already arrived: it leaves the inbox now and the server brings it
 * back at the time of the return-later's time condition. The cache is changed first (the email
 * carries the return-later and its thread leaves "\\Inbox") and can be undone.
 */
public class ReturnLaterSyncRequest extends EmailRequest {
    /**
     * Default path; the protected constructor overwrites it after delegating, so the override
     * wins.
     */
    private String url = "/android/returnlater";
    private EmailId emailId;
    private ReturnLater returnLater;
    private EmailCache cache;
    /**
     * Thread emails as they were before the first optimistic update; null until one runs, and undo
     * does nothing while it is null.
     */
    private List<Email> originals;

    public ReturnLaterSyncRequest(EmailId emailId, ReturnLater returnLater,
                                  AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.emailId = emailId;
        this.returnLater = returnLater;
        this.cache = cache;
    }

    /**
     * For an account whose server takes the same fields at another path.
     */
    protected ReturnLaterSyncRequest(String url, EmailId emailId, ReturnLater returnLater,
                                     AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        // Runs the public constructor first, so every other field is set the same way in both
        // cases.
        this(emailId, returnLater, callback, network, cache);
        this.url = url;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // The emails leave this label.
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
        if (email == null) {
            // An uncached email means no thread to look up and no snapshot.
            return;
        }
        List<Email> updated = new ArrayList<Email>();
        List<Email> before = new ArrayList<Email>();
        Set<String> inbox = makeSet("\\Inbox");
        Set<String> none = Collections.emptySet();
        // If the thread is not cached, only the email itself is updated.
        EmailThread thread = cache.getThread(email.getThreadId());
        if (thread != null) {
            for (Email threadEmail : thread.getEmails()) {
                // The target email is skipped here and added once, below, with its return-later.
                // Example: a thread A, B, C with B as the target gives before = [A, C, B]; A and C
                // only lose "\\Inbox".
                if (!threadEmail.getId().equals(emailId)) {
                    before.add(threadEmail);
                    updated.add(threadEmail.withLabels(none, inbox));
                }
            }
        }
        before.add(email);
        // The first set is added and the second removed, so the email loses "\\Inbox" and gets the
        // new return-later.
        updated.add(email.withLabels(none, inbox)
                .withScheduleData(email.getScheduleData().withReturnLater(returnLater)));
        // Only the first call records the snapshot, so undo restores the emails as they were.
        if (originals == null) {
            // A later call keeps the first snapshot, so undo returns the whole thread to its first
            // state.
            originals = before;
        }
        // All changed emails go to the cache in one updateEmails call.
        cache.updateEmails(updated);
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        if (originals != null) {
            cache.updateEmails(originals);
        }
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        // Same fields as a return-later sent with a new email: epoch milliseconds and the
        // condition letter.
        TimeCondition condition = returnLater.getTimeCondition();
        // The return time as epoch milliseconds.
        data.put("boomerangDate", condition.getDate().getTime());
        data.put("boomerangConditionType", condition.getType());
        // The url field decides the path, so a subclass can send the same fields elsewhere.
        network.sendPost(url, data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // Success carries Boolean.TRUE; the reply is not read.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback gets the exception before the error is shown.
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
