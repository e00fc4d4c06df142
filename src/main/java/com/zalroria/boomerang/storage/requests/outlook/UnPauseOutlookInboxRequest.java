package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

/**
 * Posts to /inboxpause/unpause and passes the raw JSON reply to the callback.
 */
public class UnPauseOutlookInboxRequest extends EmailRequest {

    public UnPauseOutlookInboxRequest(AsyncResult<RequestResult> callback,
                                                  Network network,
                                                  EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
    }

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

        String url = "/inboxpause/unpause";
        // The body has no fields; the endpoint takes no parameters from this request.
        PostData data = new PostData();
        network.sendPost(url, data, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject object) {
                // The result value is the server's JSON object as received.
                getCallback().onResult(new RequestResult(null, object));
            }

            @Override
            public void onError(Exception e) {
                getCallback().onResult(new RequestResult(e, null));
                // Reports the failure to the callback first, then shows the header-update error
                // string.
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        // Flagged as a label refresh and not a mutation, like the time zone change.
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
