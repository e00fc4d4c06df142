package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.Enums;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

/**
 * Tells the server which push notifications a Gmail or Exchange account wants on this device. "none" turns them off.
 * The JSON reply is passed on unchanged.
 */
public class RegisterNotificationGmailRequest extends EmailRequest {
    private Enums.NotificationType notificationType;

    public RegisterNotificationGmailRequest(Enums.NotificationType notificationType,
                                            AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.notificationType = notificationType;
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
        PostData data = new PostData();
        // The registration id is read when the request runs; the caller has checked it is set.
        data.put("registrationId", Locator.getCloudMessagingRegistration().getRegistrationId());
        data.put("notificationType", notificationType.rawValue);
        network.sendPost("/android/registernotifications", data, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                getCallback().onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception e) {
                // No message here: the caller shows the registration error itself.
                getCallback().onResult(new RequestResult(e, null));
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
