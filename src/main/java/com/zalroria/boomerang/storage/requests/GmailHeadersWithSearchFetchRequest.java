/*
 * Builds a GET URL for /android/search from a query, a page token and a result cap, sends it
 * through Network, and writes every returned thread's messages into EmailCache. The isUnreadLabel
 * flag picks one of two result paths. In unread mode, a first page (empty page token) first calls
 * removeAllEmailsFromThreads for the returned threads and deletes the \Unread label, then stores
 * the messages, renews that label's update time and returns only the next page token. Otherwise it
 * reads the \Search threads back from the cache and returns them in a SearchThreadsResult with the
 * server's total count and next page token.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GmailHeadersWithSearchFetchRequest extends EmailRequest {

    private String query;
    private String pageToken;
    private int maxResults;
    /**
     * The empty string marks a first page: makeRequest then adds no pageToken parameter, and in
     * unread mode it triggers the cache reset before storing.
     */
    public static final String EMPTY_PAGE_TOKEN = "";
    /**
     * When true, the response refreshes the cached \Unread label and returns only a page token;
     * when false, it returns a SearchThreadsResult built from the \Search label.
     */
    private boolean isUnreadLabel;

    public GmailHeadersWithSearchFetchRequest(String query, String pageToken, int maxResults,
                                              AsyncResult<RequestResult> callback, Network network, EmailCache cache,
                                              boolean isUnreadLabel) {
        super(network, cache, callback);
        this.query = query;
        this.pageToken = pageToken;
        this.maxResults = maxResults;
        this.isUnreadLabel = isUnreadLabel;
    }

    @Override
    public Set<String> getAffectedLabels() {
        // Only \Search is reported; no thread or email ids are, because they are known only once
        // the response arrives.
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
        // The base ends in "?" so that later parameters can be appended with "&". For example,
        // query "a b", empty page token and maxResults 20 give
        // "/android/search?query=a+b&maxResults=20&headersOnly=True".
        String url = "/android/search?";
        try {
            if (query != null) {
                url = "/android/search?query=" + URLEncoder.encode(this.query, "UTF-8");
            }

            if (!GmailHeadersWithSearchFetchRequest.EMPTY_PAGE_TOKEN.equals(pageToken)) {
                url += "&pageToken=" + URLEncoder.encode(this.pageToken, "UTF-8");
            }

            // Any value of -1 or below leaves the cap off the URL.
            if (maxResults > -1) {
                url += "&maxResults=" + maxResults;
            }

            url += "&headersOnly=True";

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected; if it ran,
            // the URL built so far would still be sent.
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        final JsonResponse resp = new JsonResponse() {
            @Override
            public void onSuccess(JsonObject json) {
                // Stays "" when the key is missing or JSON null, which equals EMPTY_PAGE_TOKEN, so
                // passing it back would request a first page again.
                String nextPageToken = "";
                if (json.has("nextPageToken") && !json.get("nextPageToken").isJsonNull()) {
                    nextPageToken = json.get("nextPageToken").getAsString();
                }
                // threads and totalCount are read without presence checks, so the response must
                // carry both.
                JsonArray search = json.get("threads").getAsJsonArray();
                int totalCount = json.get("totalCount").getAsInt();
                if (isUnreadLabel) {
                    // The ids are collected before anything is removed, and the removal runs
                    // before updateEmails, so the fresh messages are not deleted; later pages keep
                    // what earlier pages stored.
                    if (EMPTY_PAGE_TOKEN.equals(pageToken)) {
                        Set<String> threadIds = new HashSet<String>();
                        for (JsonElement threadObject : search) {
                            JsonObject thread = threadObject.getAsJsonObject();
                            threadIds.add(thread.get("threadId").getAsString());
                        }
                        cache.removeAllEmailsFromThreads(threadIds);
                        cache.deleteLabel("\\Unread");
                    }
                    for (JsonElement threadObject : search) {
                        JsonObject thread = threadObject.getAsJsonObject();
                        JsonArray emails = thread.get("messages").getAsJsonArray();
                        cache.updateEmails(emails);
                    }
                    // The label's update time is renewed on every page of unread mode, after that
                    // page's messages are stored.
                    cache.renewLastUpdatedForLabel("\\Unread");
                    // The payload is the next page token string, not a thread list.
                    RequestResult result = new RequestResult(null, nextPageToken);
                    callback.onResult(result);
                } else {
                    for (JsonElement threadObject : search) {
                        JsonObject thread = threadObject.getAsJsonObject();
                        JsonArray emails = thread.get("messages").getAsJsonArray();
                        cache.updateEmails(emails);
                    }
                    List<EmailThread> threads;
                    // An empty response yields an empty list instead of a cache read, so \Search
                    // threads still cached from earlier are not returned.
                    if (search.size() == 0) {
                        threads = new LinkedList<EmailThread>();
                    } else {
                        // The list comes from whatever the cache holds under \Search, not only
                        // from this response.
                        threads = cache.getThreadsByLabel("\\Search");
                    }
                    SearchThreadsResult searchResult =
                            new SearchThreadsResult(threads, totalCount, nextPageToken);
                    callback.onResult(new RequestResult(null, searchResult));
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the callback gets null threads, a zero count and an empty token,
                // followed by an in-app error.
                SearchThreadsResult searchResult = new SearchThreadsResult(null, 0, "");
                callback.onResult(new RequestResult(e, searchResult));
                InAppNotification.showError(R.string.error_updating_headers, e);
            }
        };
        network.sendRequest(url, resp);
    }

    @Override
    public boolean isLabelRefresh() {
        // Being a label refresh means GmailThreadsFetchRequest.mergeChildIfPossible refuses to
        // merge this request.
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }
}
