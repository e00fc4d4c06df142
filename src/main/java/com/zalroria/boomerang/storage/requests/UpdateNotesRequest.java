/*
 * Keeps one email id, a return-later id and the new notes. updateCacheOptimistically swaps the
 * cached email for a copy whose return-later carries the notes and saves the pre-edit copy, and
 * undoCacheUpdate writes that copy back. makeRequest posts the email id, return-later id and notes
 * to "/android/updatenotes" and reports Boolean.TRUE or the exception through the callback.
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
 * Replaces the notes of a boomeranged email's return-later, named by its id (the thread action).
 * The cached return-later takes the notes before the server confirms; undo restores it.
 */
public class UpdateNotesRequest extends EmailRequest {
    private EmailId emailId;
    private int returnLaterId;
    private String notes;
    private EmailCache cache;
    /**
     * Pre-edit email, saved by the first optimistic update that finds one; it stays null when the
     * update is skipped, and then undo does nothing.
     */
    private Email originalEmail;

    public UpdateNotesRequest(EmailId emailId, int returnLaterId, String notes,
                              AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.emailId = emailId;
        this.returnLaterId = returnLaterId;
        this.notes = notes;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // Threads come from the cache, so only threads it already links to this email are
        // reported.
        return cache.getKnownRelatedThreadIds(makeSet(emailId));
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(makeSet(emailId));
    }

    @Override
    public void updateCacheOptimistically(EmailCache cache) {
        Email email = cache.getEmailById(emailId);
        // An email that is not cached, or that has no return-later, is left alone, though
        // makeRequest still sends the notes to the server.
        if (email == null || !email.getScheduleData().hasReturnLater()) {
            return;
        }
        // Only the first call saves the email; a second call would otherwise save the already
        // edited copy, and undo would keep the new notes.
        if (originalEmail == null) {
            originalEmail = email;
        }
        ScheduledEmailData scheduleData = email.getScheduleData();
        // ReturnLater has no with-method for its notes, so it is rebuilt from its JSON form with
        // the "notes" key replaced.
        JsonObject json = scheduleData.getReturnLater().toJson();
        json.addProperty("notes", notes);
        ReturnLater returnLater = new ReturnLater(json);
        // withReturnLater swaps only the return-later, so the rest of the schedule data, such as a
        // send-later, is kept.
        cache.updateEmails(Arrays.asList(email.withScheduleData(scheduleData.withReturnLater(returnLater))));
    }

    @Override
    public void undoCacheUpdate(EmailCache cache) {
        if (originalEmail != null) {
            cache.updateEmails(Arrays.asList(originalEmail));
        }
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        // The return-later id goes to the server under the "threadAction" key.
        data.put("threadAction", returnLaterId);
        data.put("notes", notes);
        network.sendPost("/android/updatenotes", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // The reply body is not read; success is reported as Boolean.TRUE with no error.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback gets the exception with null data, and then the shared rescheduling
                // error is shown.
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_rescheduling, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    /**
     * Counted as a mutation, since it changes the cached email and the server's notes.
     */
    @Override
    public boolean isMutation() {
        return true;
    }
}
