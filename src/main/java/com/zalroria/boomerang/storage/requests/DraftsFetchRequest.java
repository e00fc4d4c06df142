/*
 * Fetches one page of drafts from /android/drafts by sequence id, stores them in the cache under
 * the "\\Draft" label, and returns the next sequence id to the caller. The base class's execute()
 * runs makeRequest with its finishing wrapper, so each success or error path below ends the
 * request. A response must carry a non-negative nextSequenceId, or the request ends through
 * onError and the cache is left alone. Because it is a label refresh on "\\Draft", dependsOn
 * orders it against other requests on that label.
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

public class DraftsFetchRequest extends EmailRequest {
    /**
     * Sequence id sent to the server; a negative value leaves the sequenceId parameter out of the
     * URL.
     */
    private int seqId;
    /**
     * Page size sent as count; a negative value leaves it out.
     */
    private int count;

    public DraftsFetchRequest(int seqId, int count, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.seqId = seqId;
        this.count = count;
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
    protected void makeRequest(Network network, final EmailCache cache, final AsyncResult<RequestResult> callback) {
        StringBuilder url = new StringBuilder();
        url.append("/android/drafts?");
        // For example, seqId 5 and count 20 give /android/drafts?sequenceId=5&count=20.
        if (seqId > -1) {
            url.append("sequenceId=").append(seqId);
        }
        if (count > -1) {
            url.append("&count=").append(count);
        }

        network.sendRequest(url.toString(), new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                // Both checks route to this anonymous class's own onError, so the caller gets an
                // error result and an in-app error is shown.
                if (!result.has("nextSequenceId")) {
                    onError(new Exception("No next sequence id found."));
                    return;
                }

                int nextSequenceId = result.get("nextSequenceId").getAsInt();
                if (nextSequenceId < 0) {
                    onError(new Exception("Invalid next sequence id: " + nextSequenceId));
                    return;
                }

                JsonArray emailArray = result.get("emails").getAsJsonArray();
                // Only the first page, requested with HeadersFetchRequest.NO_SEQUENCE_ID_PROVIDED,
                // may clear the label; later pages only add to it.
                if (seqId == HeadersFetchRequest.NO_SEQUENCE_ID_PROVIDED) {
                    // First page: drop the cached draft list unless one of the returned drafts is already cached
                    boolean hasPreviousDrafts = false;
                    for (JsonElement ele : emailArray) {
                        JsonObject emailObject = ele.getAsJsonObject();
                        // A match on any one returned draft keeps the cached label. An empty page
                        // finds no match, so the label is deleted.
                        if (cache.getEmailById(EmailId.make(emailObject)) != null) {
                            hasPreviousDrafts = true;
                            break;
                        }
                    }
                    if (!hasPreviousDrafts) {
                        cache.deleteLabel("\\Draft");
                    }
                }
                // Emails are written before the label timestamp is renewed, and the caller learns
                // the next sequence id only after both.
                cache.updateEmails(emailArray);
                cache.renewLastUpdatedForLabel("\\Draft");
                callback.onResult(new RequestResult(null, nextSequenceId));
            }

            @Override
            public void onError(Exception error) {
                // An error result carries a null payload, so the caller must check the error
                // before reading a sequence id.
                callback.onResult(new RequestResult(error, null));
                InAppNotification.showError(R.string.error_updating_headers, error);
            }
        });
    }

    @Override
    public boolean isLabelRefresh() {
        // Marks this as a label refresh, so dependsOn makes every request that is not a refresh
        // wait for it.
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
