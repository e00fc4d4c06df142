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
 * Posts a calendar event built by the caller from a thread and returns the JSON reply unchanged.
 * Exchange accounts use it too.
 */
public class CreateEventGmailRequest extends EmailRequest {

    private final PostData postData;

    public CreateEventGmailRequest(PostData postData, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
        // The PostData is kept by reference and sent as given when the request runs.
        this.postData = postData;
    }

    @Override
    public boolean isLabelRefresh() {
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }

    /**
     * Declares "\\Draft" as affected although no email changes; thread and email id sets are
     * empty, like the other calendar requests here.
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
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        final String path = "/android2/createevent";
        network.sendPost(path, postData, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                getCallback().onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception e) {
                // The callback gets the exception with null data before the header-update error is
                // shown.
                getCallback().onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }
}
