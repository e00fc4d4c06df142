/*
 * Fetches one page of drafts from /android/drafts by page token, stores them in the cache under
 * "\\Draft" and returns the next page token. An empty page token marks the first page. In that
 * case the cached draft label is deleted before the new drafts are stored, with no check for
 * drafts that are already cached. After a successful page, the time since sending is reported to
 * the tracker as a load-time event. It is a label refresh on "\\Draft" for dependsOn ordering.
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
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

/**
 * Effectively the same as GmailHeadersFetchRequest, just slightly modified for drafts
 */
public class GmailDraftsFetchRequest extends EmailRequest {
    /**
     * The page token value that marks the first page.
     */
    private final String EMPTY_PAGE_TOKEN = "";

    private String label;
    private String pageToken;
    /**
     * Page size sent as maxResults; a negative value leaves it out.
     */
    private int maxResults;

    public GmailDraftsFetchRequest(String pageToken, int maxResults, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        label = "\\Draft";
        this.pageToken = pageToken;
        this.maxResults = maxResults;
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
    protected void makeRequest(Network network, final EmailCache cache, final AsyncResult<RequestResult> callback) {
        StringBuilder url = new StringBuilder();
        url.append("/android/drafts?");
        try {
            // For example, token "a b" with maxResults 50 gives
            // /android/drafts?pageToken=a+b&maxResults=50, because URLEncoder turns the space into
            // '+'.
            if (!EMPTY_PAGE_TOKEN.equals(pageToken)) {
                url.append("pageToken=").append(URLEncoder.encode(pageToken, "UTF-8"));
            }
            if (maxResults > -1) {
                url.append("&maxResults=").append(maxResults);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard Java charset, so this branch is not normally reached; if it
            // were, the URL built so far would still be sent.
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        // Captured before sending, so the reported time covers the network round trip and the
        // cache writes.
        final long messageLoadTimeStart = System.currentTimeMillis();
        network.sendRequest(url.toString(), new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                // A missing or JSON-null token becomes "", so the caller always receives a string
                // on success.
                String nextPageToken = (result.has("nextPageToken") && !result.get("nextPageToken").isJsonNull()) ?
                        result.get("nextPageToken").getAsString() : "";

                JsonArray emailArray = result.get("emails").getAsJsonArray();

                // First page: drop the cached drafts before storing the new ones
                if (EMPTY_PAGE_TOKEN.equals(pageToken)) {
                    // The label is cleared before updateEmails, so the first page replaces rather
                    // than adds to the cached drafts.
                    cache.deleteLabel(label);
                }
                cache.updateEmails(emailArray);
                cache.renewLastUpdatedForLabel(label);
                // The benchmark is logged after the callback and only on success, so failed loads
                // send no timing event.
                callback.onResult(new RequestResult(null, nextPageToken));
                logLoadtimeBenchmark();
            }

            @Override
            public void onError(Exception error) {
                callback.onResult(new RequestResult(error, null));
                InAppNotification.showError(R.string.error_updating_headers, error);
            }

            private void logLoadtimeBenchmark() {
                long elapsedTimeMillis = System.currentTimeMillis() - messageLoadTimeStart;
                // Sends the elapsed milliseconds as the event value.
                App.getTracker().sendEvent("Gmail Drafts Loadtime Benchmark", null, null, elapsedTimeMillis);
            }
        });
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
