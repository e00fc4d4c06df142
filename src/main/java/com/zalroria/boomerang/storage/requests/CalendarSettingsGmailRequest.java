/*
 * Fetches calendar settings with a parameterless GET and passes the JSON reply back as a
 * RequestResult. It is treated as a non-mutating label refresh that affects only \Draft and no
 * threads or emails. Success carries the JSON with a null error. Failure carries the exception
 * with a null result and also shows an in-app error.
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

public class CalendarSettingsGmailRequest extends EmailRequest {

    public CalendarSettingsGmailRequest(AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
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
        // The request takes no parameters, so every execution requests the same path.
        final String path = "/android2/calendarsettings";
        network.sendRequest(path, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                getCallback().onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception e) {
                // The callback gets the error before the notification appears.
                getCallback().onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }
}
