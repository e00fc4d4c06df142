/*
 * Fetches one page of thread headers for a label from /android/threadheaders, passes the server's
 * label list to the cache, and stores every message of each returned thread. An empty page token
 * marks the first page. In that case, cached emails of the returned threads are removed and the
 * label is deleted before the new messages are written. The caller gets the next page token, and a
 * successful load reports its elapsed time to the tracker. Because it is a label refresh on its
 * own label, dependsOn orders it against other requests on that label.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GmailHeadersFetchRequest extends EmailRequest {
    /**
     * The page token value that marks the first page.
     */
    private final String EMPTY_PAGE_TOKEN = "";

    /**
     * A null label leaves the label parameter out of the URL.
     */
    private String label;
    private String pageToken;
    /**
     * Page size sent as maxResults; a negative value leaves it out.
     */
    private int maxResults;

    public GmailHeadersFetchRequest(String label, String pageToken, int maxResults, AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(network, cache, callback);
        this.label = label;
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
        url.append("/android/threadheaders?");
        try {
            // For example, label INBOX with an empty token and maxResults 25 gives
            // /android/threadheaders?label=INBOX&maxResults=25.
            if (label != null) {
                url.append("label=").append(URLEncoder.encode(label, "UTF-8"));
            }
            if (!EMPTY_PAGE_TOKEN.equals(pageToken)) {
                url.append("&pageToken=").append(URLEncoder.encode(pageToken, "UTF-8"));
            }
            if (maxResults > -1) {
                url.append("&maxResults=").append(maxResults);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard Java charset, so this branch is not normally reached; the URL
            // built so far would still be sent.
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        final long messageLoadTimeStart = System.currentTimeMillis();
        network.sendRequest(url.toString(), new JsonResponse() {
            @Override
            public void onSuccess(JsonObject result) {
                // A missing or JSON-null token becomes "", so the caller always receives a string
                // on success.
                String nextPageToken = (result.has("nextPageToken") && !result.get("nextPageToken").isJsonNull()) ?
                        result.get("nextPageToken").getAsString() : "";
                // Every page, not just the first, passes the full "labels" array from the response
                // to updateLabelList.
                List<String> labels = new ArrayList<>();
                for (JsonElement ele : result.getAsJsonArray("labels")) {
                    labels.add(ele.getAsString());
                }
                cache.updateLabelList(labels);
                JsonArray threadArray = result.get("threads").getAsJsonArray();
                // On the first page, each returned thread's cached emails are removed first. That
                // way, the thread is rebuilt only from the messages in this response, and then the
                // label's cached entries are dropped.
                if (EMPTY_PAGE_TOKEN.equals(pageToken)) {
                    Set<String> allExistingThreadIds = new HashSet<>();
                    for (JsonElement ele: threadArray) {
                        allExistingThreadIds.add(ele.getAsJsonObject().get("threadId").getAsString());
                    }
                    cache.removeAllEmailsFromThreads(allExistingThreadIds);
                    cache.deleteLabel(label);
                }

                // Each thread object carries its messages in a "messages" array, and each array is
                // written to the cache separately.
                for (JsonElement ele: threadArray) {
                    JsonObject threadObject = ele.getAsJsonObject();
                    JsonArray emailArray = threadObject.get("messages").getAsJsonArray();
                    cache.updateEmails(emailArray);
                }
                // The label timestamp is renewed only after all threads are written, and the token
                // is returned before the benchmark is sent.
                cache.renewLastUpdatedForLabel(label);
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
                // Sends the milliseconds since the request was sent as the event value; this runs
                // only on success.
                App.getTracker().sendEvent("Gmail New Messages Loadtime Benchmark", null, null, elapsedTimeMillis);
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
