/*
 * Loads one page of a label's emails with a GET to /android/partialmessages carrying the label,
 * sequence id and count, and writes the response into EmailCache. Each success passes the server's
 * full label list to the cache. On a first page, if none of the returned emails is already cached,
 * the label is deleted before the emails are stored and the label's update time is renewed. The
 * callback receives the server's next sequence id, and the time since the request was built is
 * sent to the tracker.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HeadersFetchRequest extends EmailRequest {

    private String label;
    private int seqId;
    private int count;
    /**
     * makeRequest appends its parameters to this field. The second constructor replaces the base,
     * and because the label parameter is appended without a separator, a custom base has to end in
     * "?".
     */
    String url = "/android/partialmessages?";
    /**
     * -1 means a first page: no sequenceId parameter is sent, and the label reset check runs.
     */
    public final static int NO_SEQUENCE_ID_PROVIDED = -1;

    public HeadersFetchRequest(String label, int seqId, int count,
                               AsyncResult<RequestResult> callback, Network network,
                               EmailCache cache) {
        super(network, cache, callback);
        this.label = label;
        this.seqId = seqId;
        this.count = count;
    }

    public HeadersFetchRequest(String url, String label, int seqId, int count,
                               AsyncResult<RequestResult> callback, Network network,
                               EmailCache cache) {
        this(label, seqId, count, callback, network, cache);
        // The base is replaced after delegating, so the other fields come from the first
        // constructor.
        this.url = url;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return makeSet(label);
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
    protected void makeRequest(final Network network, final EmailCache cache,
                               final AsyncResult<RequestResult> callback) {
        try {
            if (this.label != null) {
                this.url += "label=" + URLEncoder.encode(this.label, "UTF-8");
            }

            // Negative sequence ids and counts are left off. For example, label INBOX, seqId 40
            // and count 25 give
            // "/android/partialmessages?label=INBOX&sequenceId=40&count=25&includeBodies=True".
            if (this.seqId > -1) {
                this.url += "&sequenceId=" + this.seqId;
            }

            if (this.count > -1) {
                this.url += "&count=" + this.count;
            }

            this.url += "&includeBodies=True";

        } catch (UnsupportedEncodingException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        // The timer starts before the request is sent, so the benchmark includes network time and
        // cache writes.
        final long messageLoadTimeStart = System.currentTimeMillis();
        JsonResponse resp = new JsonResponse() {
            @Override
            public void onSuccess(JsonObject json) {
                // Defaults to 0 when the server sends no nextSequenceId.
                int next = 0;
                if (json.has("nextSequenceId")) {
                    next = json.get("nextSequenceId").getAsInt();
                }

                List<String> labelList = new ArrayList<String>();
                // Read without a presence check, so the response must carry a labels array.
                JsonArray labels = json.getAsJsonArray("labels");
                for (JsonElement label : labels) {
                    labelList.add(label.getAsString());
                }
                cache.updateLabelList(labelList);
                JsonArray emails = json.get("emails").getAsJsonArray();
                // On a first-page load, clear the label if none of the returned emails are already cached
                if (seqId == NO_SEQUENCE_ID_PROVIDED) {
                    // The loop stops at the first cached email. With returned ids A and B, where B
                    // is cached, the label is kept; if neither is cached, or the page is empty,
                    // deleteLabel runs.
                    boolean foundCurrentEmail = false;
                    for (JsonElement email : emails) {
                        JsonObject emailJson = email.getAsJsonObject();
                        if (null != cache.getEmailById(EmailId.make(emailJson))) {
                            foundCurrentEmail = true;
                            break;
                        }
                    }
                    if (!foundCurrentEmail) {
                        cache.deleteLabel(label);
                    }
                }
                // Storing comes after any deletion, so the new emails are not removed with the
                // label.
                cache.updateEmails(emails);
                cache.renewLastUpdatedForLabel(label);

                // The payload is the next sequence id as an Integer; on error it is null.
                RequestResult result = new RequestResult(null, next);
                callback.onResult(result);
                logLoadtimeBenchmark();
            }

            @Override
            public void onError(Exception e) {
                RequestResult result = new RequestResult(e, null);
                callback.onResult(result);
                InAppNotification.showError(R.string.error_updating_headers, e);
            }

            private void logLoadtimeBenchmark() {
                long loadtime = System.currentTimeMillis() - messageLoadTimeStart;
                // The elapsed time is sent in milliseconds.
                App.getTracker().sendEvent("New Messages Loadtime Benchmark", null, null, loadtime);
            }

        };
        network.sendRequest(this.url, resp);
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
