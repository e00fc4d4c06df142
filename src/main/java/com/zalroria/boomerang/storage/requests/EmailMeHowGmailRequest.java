/*
 * Sends an empty POST to the upgrade-email endpoint and reports through the request callback a
 * RequestResult holding either the JSON reply or the exception. The request calls itself a
 * non-mutating label refresh and names only "\\Draft" as affected, with empty thread and email id
 * sets. On failure it also shows the header-update error notification after the callback has run.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

/**
 * Asks the server to send the upgrade email to a Gmail or Exchange account and leaves the cache
 * alone.
 */
public class EmailMeHowGmailRequest extends EmailRequest {


    public EmailMeHowGmailRequest(AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
    }

    /**
     * Only "\\Draft" is named even though no email changes, the same as the calendar requests in
     * this package.
     */
    @Override
    public Set<String> getAffectedLabels() {
        return makeSet("\\Draft");
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        return Collections.emptySet();
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.emptySet();
    }

    @Override
    protected void makeRequest(Network network, final EmailCache cache, final AsyncResult<RequestResult> callback) {

        // The post carries no fields, and the whole JSON response becomes the result value.
        network.sendPost("/android/sendupgradeemail", new PostData(), new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                getCallback().onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception error) {
                // The callback is told first, so it sees the error before the in-app notification
                // appears; the data slot stays null.
                getCallback().onResult(new RequestResult(error, null));
                InAppNotification.showError(R.string.error_updating_headers, error);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
