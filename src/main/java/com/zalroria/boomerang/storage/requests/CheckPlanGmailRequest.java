/*
 * Fetches the account record, which carries the plan, from the "/android/account" path and hands
 * the JSON to the callback unparsed. The overrides describe it as a read-only refresh tied only to
 * the draft label. makeRequest sends the fixed path and wraps the reply or the exception in a
 * RequestResult.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

/**
 * Read-only GET of the account record from "/android/account" (the Gmail and Exchange form of the
 * Outlook "/client/account"); the JSON reply, which carries the plan, is passed on unchanged.
 */
public class CheckPlanGmailRequest extends EmailRequest {

    public CheckPlanGmailRequest(AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        // The cache is stored in the inherited field as well as given to the superclass
        // constructor.
        this.cache = cache;
    }

    @Override
    public boolean isLabelRefresh() {
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // Names only the draft label; the escaped literal is the text \Draft.
        return makeSet("\\Draft");
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // This set is empty, like the email id set below, so no thread or email is reported as
        // affected.
        return Collections.emptySet();
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.emptySet();
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        // Only the fixed path is sent, with no body.
        network.sendRequest("/android/account", new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                // Success leaves the error slot null; reading the plan from the JSON is left to
                // the caller.
                getCallback().onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception e) {
                // The callback is told first, then the shared header-update error string is shown
                // in the app.
                getCallback().onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }
}
