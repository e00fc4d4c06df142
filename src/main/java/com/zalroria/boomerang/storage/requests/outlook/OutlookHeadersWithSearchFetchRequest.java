package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.SearchThreadsResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Runs a search page against /client/search and caches the returned emails. With isUnreadLabel it
 * refreshes the \Unread label; otherwise it reports the \Search threads.
 */
public class OutlookHeadersWithSearchFetchRequest extends EmailRequest {

    /**
     * The empty token means "first page" when sent and "no further page" when received.
     */
    public final static String EMPTY_PAGE_TOKEN = "";

    private String query;
    private String pageToken;
    private int maxResults;
    private boolean isUnreadLabel;

    public OutlookHeadersWithSearchFetchRequest(String query,
                                                String pageToken,
                                                int maxResults,
                                                AsyncResult<RequestResult> callback,
                                                Network network,
                                                EmailCache cache,
                                                boolean isUnreadLabel) {
        super(network, cache, callback);
        this.query = query;
        this.pageToken = pageToken;
        this.maxResults = maxResults;
        this.isUnreadLabel = isUnreadLabel;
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
    protected void makeRequest(Network network, final EmailCache cache, final AsyncResult<RequestResult> callback) {
        String url = "/client/search?";
        try {
            if (query != null) {
                url = "/client/search?query=" + URLEncoder.encode(query, "UTF-8");
            }
            // A null pageToken is not treated as empty and reaches URLEncoder.encode, which
            // throws, so callers pass EMPTY_PAGE_TOKEN for the first page.
            if (!EMPTY_PAGE_TOKEN.equals(pageToken)) {
                url += "&outlookSkipToken=" + URLEncoder.encode(pageToken, "UTF-8");
            }
            // Any negative maxResults leaves count off, so the server picks the page size.
            if (maxResults > -1) {
                url += "&count=" + maxResults;
            }
            // The device's default zone ID, for example America/New_York.
            url += "&timezone=" + URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The request is still sent with whatever URL was built before the failure.
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        network.sendRequest(url, new JsonResponse() {

            @Override
            public void onSuccess(JsonObject object) {
                // This local shadows the pageToken field. A missing or JSON-null token leaves it
                // empty, which signals the last page.
                String pageToken = "";
                if (object.has("outlookSkipToken") && !object.get("outlookSkipToken").isJsonNull()) {
                    pageToken = object.get("outlookSkipToken").getAsString();
                }

                // The response must carry "emails" and "totalCount"; without them get returns null
                // and this throws.
                JsonArray jsonArray = object.get("emails").getAsJsonArray();
                cache.updateEmails(jsonArray);

                int totalCount = object.get("totalCount").getAsInt();

                // The unread branch reports only the next page token, not a SearchThreadsResult.
                if (isUnreadLabel) {
                    JsonArray jsonArray1 = object.get("emails").getAsJsonArray();
                    // On the first page, drop the cached threads and the unread label before refilling them
                    if (EMPTY_PAGE_TOKEN.equals(OutlookHeadersWithSearchFetchRequest.this.pageToken)) {
                        Set<String> threadIds = new HashSet<>();
                        for (JsonElement e1 : jsonArray1) {
                            threadIds.add(e1.getAsJsonObject().get("threadId").getAsString());
                        }
                        cache.removeAllEmailsFromThreads(threadIds);
                        cache.deleteLabel("\\Unread");
                    }
                    // Written again because on the first page the removal above also dropped these
                    // emails from the cache.
                    cache.updateEmails(jsonArray);
                    cache.renewLastUpdatedForLabel("\\Unread");
                    callback.onResult(new RequestResult(null, pageToken));
                }
                else {
                    // An empty page yields an empty list without reading the cached \Search label.
                    List threadsByLabel;
                    if (jsonArray.size() != 0) {
                        threadsByLabel = cache.getThreadsByLabel("\\Search");
                    }
                    else {
                        threadsByLabel = new LinkedList<>();
                    }
                    callback.onResult(new RequestResult(null, new SearchThreadsResult(threadsByLabel, totalCount, pageToken)));
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors still deliver a SearchThreadsResult with no threads, zero count and the
                // empty token, so callers can read the same result shape.
                callback.onResult(new RequestResult(e, new SearchThreadsResult(null, 0, EMPTY_PAGE_TOKEN)));
                InAppNotification.showError(R.string.error_updating_headers, e);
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
