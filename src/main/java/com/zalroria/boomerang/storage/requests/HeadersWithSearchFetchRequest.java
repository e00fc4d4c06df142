/*
 * Runs a search with a GET to /android/search carrying the query, sequence id and count with
 * bodies included, stores the returned emails in EmailCache, and returns the threads cached under
 * \Search with the server's total count and next sequence id. A response with a missing or
 * negative nextSequenceId goes through the same onError path as a network failure. That path
 * returns a SearchThreadsResult with null threads, a zero count and -1, and shows an in-app error.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.SearchThreadsResult;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HeadersWithSearchFetchRequest extends EmailRequest {

    private String query;
    private int seqId;
    private int count;
    public final static int NO_SEQUENCE_ID_PROVIDED = -1;

    public HeadersWithSearchFetchRequest(String query, int seqId, int count,
                                         AsyncResult<RequestResult> callback, Network network,
                                         EmailCache cache) {
        super(network, cache, callback);
        this.query = query;
        this.seqId = seqId;
        this.count = count;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return makeSet("\\Search");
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
        // For example, query "x", seqId -1 and count 20 give
        // "/android/search?query=x&count=20&includeBodies=True".
        String url = "/android/search?";
        try {
            if (this.query != null) {
                url = "/android/search?query=" + URLEncoder.encode(this.query, "UTF-8");
            }

            if (this.seqId > -1) {
                url += "&sequenceId=" + this.seqId;
            }

            if (this.count > -1) {
                url += "&count=" + this.count;
            }

            url += "&includeBodies=True";

        } catch (UnsupportedEncodingException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        JsonResponse resp = new JsonResponse() {
            @Override
            public void onSuccess(JsonObject json) {
                // onError is called directly, so the callback gets the exception and the
                // notification still shows; 0 is accepted as a valid next id.
                if (!json.has("nextSequenceId")) {
                    onError(new Exception("No next sequence id found."));
                    return;
                }
                int next = json.get("nextSequenceId").getAsInt();
                if (next < 0) {
                    onError(new Exception("Invalid next sequence id: " + next));
                    return;
                }
                JsonArray emails = json.get("emails").getAsJsonArray();
                // emails and totalCount are read without checks, so the response must carry both.
                int totalCount = json.get("totalCount").getAsInt();
                cache.updateEmails(emails);
                // The cache is read even when no emails came back, so this list reflects
                // everything cached under \Search.
                List<EmailThread> threads = cache.getThreadsByLabel("\\Search");
                SearchThreadsResult result = new SearchThreadsResult(threads, totalCount, next);
                callback.onResult(new RequestResult(null, result));
            }

            @Override
            public void onError(Exception e) {
                // -1 is below the range accepted on success and marks a result with no next page.
                SearchThreadsResult result = new SearchThreadsResult(null, 0, -1);
                callback.onResult(new RequestResult(e, result));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        };
        network.sendRequest(url, resp);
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
