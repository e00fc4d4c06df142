/*
 * Builds a request that is not a mutation but a label refresh of the Draft label, touching no
 * threads or emails. makeRequest, given the network, posts both ids and answers through the
 * callback held by the base request with a RequestResult that carries either the JSON reply or the
 * exception, never both.
 */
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
 * Outlook version of TeamBookableScheduleImageRequestForGmail: posts a team's bookable schedule id
 * and the team id, and passes the server's JSON reply straight to the callback.
 */
public class TeamBookableScheduleImageOutlookRequest extends EmailRequest {

    private final String scheduleId;
    private final String teamId;

    public TeamBookableScheduleImageOutlookRequest(String scheduleId, String teamId, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);

        // The schedule id is sent as "bookableCalendarId", as in the Gmail request.
        this.scheduleId = scheduleId;
        this.teamId = teamId;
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
        // The backslash is escaped once in Java, so the label named is \Draft, matching
        // isLabelRefresh returning true.
        return makeSet("\\Draft");
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // Empty because the request changes nothing; the same holds for email ids.
        return Collections.emptySet();
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.emptySet();
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData payload = new PostData();
        payload.put("bookableCalendarId", scheduleId);
        payload.put("teamId", teamId);
        network.sendPost("/client/getteambookablescheduleimage", payload, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                // Success carries no error and the whole JSON object, unparsed.
                getCallback().onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception e) {
                // The callback gets the exception with no data, then the user sees the generic
                // header-update error.
                getCallback().onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }
}
