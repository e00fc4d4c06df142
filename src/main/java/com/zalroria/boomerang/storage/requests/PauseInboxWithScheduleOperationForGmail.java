package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

/**
 * Pauses the current Gmail inbox: posts every sticky setting as its own field, and the schedule,
 * when the model has one, as a JSON array. Without a schedule the inbox is paused now. The raw
 * JSON reply goes to the callback.
 */
public class PauseInboxWithScheduleOperationForGmail extends EmailRequest {

    private final InboxPauseGmailModel model;

    public PauseInboxWithScheduleOperationForGmail(InboxPauseGmailModel model, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
        // Kept by reference, so the model is read when the request runs.
        this.model = model;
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
        StickySettingsGmail settings = model.stickySettings;
        PostData data = new PostData();
        data.put("guser", Locator.getStorageFacade().getEmailAddress().getAddress());
        // Schedule hours and minutes are local to the device zone, e.g. "America/New_York".
        data.put("timezone", TimeZone.getDefault().getID());

        // Booleans go out as "True" or "False"; null texts are left out by PostData.
        data.put("autoResponderEnabled", settings.autoResponderEnabled);
        data.put("autoResponderSubject", settings.autoResponderSubject);
        data.put("autoResponderBody", settings.autoResponderBody);
        data.put("addViralHook", settings.addViralHook);
        data.put("hideLabel", settings.hideLabel);
        data.put("automaticUnpauseEnabled", settings.automaticUnpauseEnabled);
        data.put("automaticUnpauseOption", settings.automaticUnpauseOption);
        if (settings.unPauseOption != null) {
            data.put("unPauseOption", settings.unPauseOption.rawValue);
        }
        // Epoch milliseconds; the screens clear the time when automatic unpause is off.
        if (settings.automaticUnpauseTime != null) {
            data.put("automaticUnpauseTime", settings.automaticUnpauseTime.getTime());
        }
        data.put("deliveryExceptionEnabled", settings.deliveryExceptionEnabled);
        data.put("deliveryExceptionAddresses", settings.deliveryExceptionAddresses);
        data.put("deliveryExceptionToAddresses", settings.deliveryExceptionToAddresses);
        data.put("deliveryExceptionDomains", settings.deliveryExceptionDomains);
        data.put("deliveryExceptionWords", settings.deliveryExceptionWords);
        data.put("periodicUnpauseEnabled", settings.periodicUnpauseEnabled);
        data.put("periodicUnpauseTimes", settings.periodicUnpauseTimes);
        data.put("weekdaysOnly", settings.weekdaysOnly);
        // Each action as {"action":"pause","day":"monday","localHour":9,"localMinute":0,...}.
        if (model.schedule != null) {
            data.put("schedule", new Gson().toJsonTree(model.schedule));
        }

        network.sendPost("/inboxpause/pause", data, new JsonResponse() {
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
