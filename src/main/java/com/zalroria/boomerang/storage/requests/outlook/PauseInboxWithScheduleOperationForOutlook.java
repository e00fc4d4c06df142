package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.StickySettingsOutlook;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

/**
 * Pauses the Outlook inbox: posts every sticky setting as its own field, and the schedule, when
 * the model has one, as a JSON array. Without a schedule the inbox is paused now. The raw JSON
 * reply goes to the callback.
 */
public class PauseInboxWithScheduleOperationForOutlook extends EmailRequest {

    private final InboxPauseOutlookModel model;

    public PauseInboxWithScheduleOperationForOutlook(InboxPauseOutlookModel model,
                                                     AsyncResult<RequestResult> callback,
                                                     Network network,
                                                     EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
        // Kept by reference, so the model is read when the request runs.
        this.model = model;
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
        StickySettingsOutlook settings = model.stickySettings;
        String url = "/inboxpause/pause";

        PostData data = new PostData();
        // The schedule's zone: its hours and minutes are local to the device zone, e.g.
        // "Europe/Berlin".
        data.put("timezone", TimeZone.getDefault().getID());

        // Booleans go out as "True" or "False"; null texts are left out by PostData.
        data.put("autoResponderEnabled", settings.autoResponderEnabled);
        data.put("autoResponderBody", settings.autoResponderBody);
        data.put("addViralHook", settings.addViralHook);
        data.put("unpauseAutomaticallyEnabled", settings.unpauseAutomaticallyEnabled);
        data.put("unpauseAutomaticallyChoice", settings.unpauseAutomaticallyChoice);
        if (settings.unPauseOption != null) {
            data.put("unPauseOption", settings.unPauseOption.rawValue);
        }
        // Epoch milliseconds; the screens clear the time when automatic unpause is off.
        if (settings.automaticUnpauseTime != null) {
            data.put("automaticUnpauseTime", settings.automaticUnpauseTime.getTime());
        }
        data.put("exceptionEnabled", settings.exceptionEnabled);
        data.put("exceptionAddresses", settings.exceptionAddresses);
        data.put("exceptionToAddresses", settings.exceptionToAddresses);
        data.put("exceptionDomains", settings.exceptionDomains);
        data.put("exceptionWords", settings.exceptionWords);
        data.put("allowHighImportance", settings.allowHighImportance);
        data.put("periodicUnpausesEnabled", settings.periodicUnpausesEnabled);
        data.put("periodicUnpauses", settings.periodicUnpauses);
        data.put("weekdaysOnly", settings.weekdaysOnly);
        // Each action as {"action":"pause","day":"monday","localHour":9,"localMinute":0,...}.
        if (model.schedule != null) {
            data.put("schedule", new Gson().toJsonTree(model.schedule));
        }

        network.sendPost(url, data, new JsonResponse() {
            @Override
            public void onSuccess(JsonObject object) {
                getCallback().onResult(new RequestResult(null, object));
            }

            @Override
            public void onError(Exception e) {
                getCallback().onResult(new RequestResult(e, null));
                // The callback gets the error before the notification is shown.
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        // Flagged as a label refresh and not a mutation, like the other inbox pause requests.
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
