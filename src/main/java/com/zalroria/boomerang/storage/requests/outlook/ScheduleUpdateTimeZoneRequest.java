package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.UpdateScheduleTimeZone;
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
 * Posts a new time zone for an account to /inboxpause/changetimezone and hands the raw JSON reply
 * to the callback.
 */
public class ScheduleUpdateTimeZoneRequest extends EmailRequest {
    private final UpdateScheduleTimeZone updateScheduleTimeZone;

    public ScheduleUpdateTimeZoneRequest(UpdateScheduleTimeZone updateScheduleTimeZone,
                                         AsyncResult<RequestResult> callback,
                                         Network network,
                                         EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
        this.updateScheduleTimeZone = updateScheduleTimeZone;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // Declares the \Draft label as the one this request touches.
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
        String url = "/inboxpause/changetimezone";

        PostData data = new PostData();
        // The zone is sent as its ID, for example Europe/Berlin. guser carries the account's email
        // address.
        data.put("timezone", updateScheduleTimeZone.timeZone.getID());
        data.put("guser", updateScheduleTimeZone.emailAddress);

        network.sendPost(url, data, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject object) {
                getCallback().onResult(new RequestResult(null, object));
            }

            @Override
            public void onError(Exception e) {
                getCallback().onResult(new RequestResult(e, null));
                // The callback gets the error before the notification is shown. The message reuses
                // the header-update error string.
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }


    @Override
    public boolean isLabelRefresh() {
        // Flagged as a label refresh and not a mutation, even though it posts a change.
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
