package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.StickySettingsGmail;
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
import java.util.TimeZone;

/**
 * Posts the daily times at which a paused Gmail inbox lets mail in ("bring messages into the
 * inbox"), taken from the sticky settings, and passes the raw JSON reply to the callback.
 */
public class ScheduleRecurringUnpauseOperationForGmailRequest extends EmailRequest {

    private final StickySettingsGmail stickySettings;

    public ScheduleRecurringUnpauseOperationForGmailRequest(StickySettingsGmail stickySettings, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
        // Kept by reference, so the settings are read when the request runs.
        this.stickySettings = stickySettings;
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
     * Declares "\\Draft" as affected, like the other inbox pause requests; thread and email id sets
     * stay empty.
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
        PostData data = new PostData();
        data.put("guser", Locator.getStorageFacade().getEmailAddress().getAddress());
        // The times are epoch milliseconds of which only the hour and minute count, so the zone
        // they are read in goes along, e.g. "Europe/Berlin".
        data.put("timezone", TimeZone.getDefault().getID());
        data.put("periodicUnpauseTimes", stickySettings.periodicUnpauseTimes);
        data.put("weekdaysOnly", stickySettings.weekdaysOnly);
        network.sendPost("/inboxpause/schedulerecurringunpause", data, new JsonResponse() {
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
