/*
 * Sends a new recurrence rule for one email. makeRequest posts the email id, the recurring id and
 * the rule fields from the RecurringInfoModel to /android/recurringreschedule. This class
 * overrides no cache update methods, so nothing in the cache changes before the reply. On success
 * the callback gets Boolean.TRUE; on failure it gets the exception, and the rescheduling error is
 * shown.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RecurringInfo;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;

/**
 * Replaces the rule of a recurring message with a new one. The cache is left to the caller, which
 * rebuilds the recurrence from the model once the server agrees.
 */
public class RecurringRescheduleRequest extends EmailRequest {
    /**
     * Kept by reference, so its fields are read when makeRequest runs, not when the request is
     * built.
     */
    private RecurringInfoModel model;
    private EmailId emailId;
    private RecurringInfo recurringInfo;
    private EmailCache cache;

    public RecurringRescheduleRequest(RecurringInfoModel model, EmailId emailId, RecurringInfo recurringInfo,
                                      AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.model = model;
        this.emailId = emailId;
        this.recurringInfo = recurringInfo;
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAffectedThreadIds() {
        // A one-element set of the email id; its thread ids come from the cache.
        return cache.getKnownRelatedThreadIds(makeSet(emailId));
    }

    @Override
    public Set<EmailId> getAffectedEmailIds() {
        return Collections.unmodifiableSet(makeSet(emailId));
    }

    @Override
    protected void makeRequest(Network network, EmailCache cache, final AsyncResult<RequestResult> callback) {
        PostData data = new PostData();
        serializeEmailIds(data, network.getAccountType(), makeSet(emailId));
        data.put("recurringId", recurringInfo.getId());
        // The rule goes in the fields of a new recurring email (see DraftedEmail.serialize):
        // weekdays turned to UTC against the start, except for a monthly rule with a set
        // position, and "None" for a missing end or occurrence count.
        data.put("frequency", model.frequency);
        // The device zone id, read when the request runs.
        data.put("tz", TimeZone.getDefault().getID());
        data.put("interval", model.interval);
        data.put("start", model.start);
        // The local weekdays are kept only when a monthly rule has a set position.
        String weekdays = model.weekdays;
        // Example: with setPosition 0, the weekdays are converted. With setPosition 2 and WEEKLY,
        // the weekdays are converted and setPosition is sent as well. With setPosition 2 and
        // MONTHLY, the weekdays are sent unchanged.
        if (model.setPosition != 0) {
            data.put("setPosition", model.setPosition);
            // equals is called on frequency, so frequency must be non-null whenever setPosition is
            // non-zero.
            if (!model.frequency.equals("MONTHLY")) {
                weekdays = Helper.getUTCWeekDays(model.weekdays, model.start);
            }
        } else {
            weekdays = Helper.getUTCWeekDays(model.weekdays, model.start);
        }
        data.put("utc_weekday", weekdays);
        // A null end goes out as the text "None"; otherwise it is sent as a long.
        if (model.end != null) {
            data.put("end", model.end.longValue());
        } else {
            data.put("end", "None");
        }
        // An occurrence count of zero is sent as "None", the same as a missing end.
        if (model.numOccurrences != 0) {
            data.put("num_occurences", model.numOccurrences);
        } else {
            data.put("num_occurences", "None");
        }
        network.sendPost("/android/recurringreschedule", data, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                // Success carries Boolean.TRUE; the reply body is not read.
                callback.onResult(new RequestResult(null, Boolean.TRUE));
            }

            @Override
            protected void onError(Exception e) {
                // The callback is told first, then the rescheduling error is shown.
                callback.onResult(new RequestResult(e, null));
                InAppNotification.showError(R.string.error_rescheduling, e);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        return false;
    }

    @Override
    public boolean isMutation() {
        return true;
    }
}
