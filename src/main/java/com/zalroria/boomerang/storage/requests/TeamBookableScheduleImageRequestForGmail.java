/*
 * Asks the server for the image of one team's bookable schedule. The constructor stores the two
 * ids, and makeRequest puts them in a POST to "/android2/getteambookablescheduleimage". The reply
 * or the failure then goes to the callback from getCallback() as a RequestResult.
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
 * Read-only request that posts a team id and one of the team's bookable schedule ids, and passes
 * the server's JSON reply, which describes the team schedule's image, straight to the callback.
 */
public class TeamBookableScheduleImageRequestForGmail extends EmailRequest {

    /**
     * Sent as "teamId". The field is final, so one instance always asks about the same team.
     */
    private final String teamId;
    private final String templateId;

    /**
     * Both ids are taken as the caller gives them; nothing here checks them for null or empty.
     */
    public TeamBookableScheduleImageRequestForGmail(String teamId, String templateId, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);

        // The template id is sent as "bookableCalendarId", as in BookableScheduleImageFetchRequest.
        this.teamId = teamId;
        this.templateId = templateId;
        this.cache = cache;
    }

    /**
     * Reports a label refresh and not a mutation, like the inbox pause and calendar requests.
     */
    @Override
    public boolean isLabelRefresh() {
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }

    /**
     * "\\Draft" is declared as the affected label even though the request only reads. The thread
     * and email id sets are empty.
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
        PostData payload = new PostData();
        payload.put("teamId", teamId);
        payload.put("bookableCalendarId", templateId);
        network.sendPost("/android2/getteambookablescheduleimage", payload, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                getCallback().onResult(new RequestResult(null, result));
            }

            // The callback first gets the exception with a null result. Then an error notification
            // is shown with the error_updating_headers text.
            @Override
            public void onError(Exception e) {
                getCallback().onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }
}
