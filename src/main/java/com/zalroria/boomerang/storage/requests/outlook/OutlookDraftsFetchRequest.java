/*
 * Loads one page of Outlook drafts from /client/drafts, stores the returned emails in the cache
 * and gives the caller the token for the next page. An empty page token means the first page, and
 * a maxResults of -1 or less leaves the page size to the server. On success the cache is updated
 * and the \Draft label's last-updated time is renewed before the callback runs; the load time is
 * then sent to the tracker. On error the callback gets the exception and an error notice is shown.
 */
package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

public class OutlookDraftsFetchRequest extends EmailRequest {

    /**
     * The empty string marks a request with no skip token, and it is also what is returned when
     * the reply carries none.
     */
    private final String EMPTY_PAGE_TOKEN = "";
    /**
     * Skip token from the previous page; it is URL-encoded into the query.
     */
    private String outlookSkipToken;
    private int maxResults;
    private String label = "\\Draft";

    public OutlookDraftsFetchRequest(String pageToken, int maxResults, Network network,
                                        EmailCache cache, AsyncResult<RequestResult> callback) {
        super(network, cache, callback);
        this.outlookSkipToken = pageToken;
        this.maxResults = maxResults;
    }

    @Override
    public boolean isLabelRefresh() {
        return true;
    }

    @Override
    public boolean isMutation() {
        return false;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return makeSet(label);
    }

	@Override
	public Set<String> getAffectedThreadIds()
	{
		return Collections.<String>emptySet();
	}

	@Override
	public Set<EmailId> getAffectedEmailIds()
	{
		return Collections.<EmailId>emptySet();
	}

	@Override
	protected void makeRequest(Network network,
            EmailCache cache, final AsyncResult<RequestResult> callback)
	{
		String params = "/client/drafts?";
		try {
            // Example: token abc with maxResults 25 gives
            // /client/drafts?outlookSkipToken=abc&maxResults=25.
            if (!EMPTY_PAGE_TOKEN.equals(outlookSkipToken)) {
                params = "/client/drafts?outlookSkipToken=" + URLEncoder.encode(outlookSkipToken, "UTF-8");
            }
            if (maxResults > -1) {
                params = params + "&maxResults=" + maxResults;
            }
		} catch (UnsupportedEncodingException e) {
			App.getTracker().sendException(e.getMessage(), e, false);
		}

		// Taken before sending; the benchmark covers everything up to and including the cache
		// update and the callback.
		final long messageLoadTimeStart = System.currentTimeMillis();

		network.sendRequest(params, new JsonResponse() {
			@Override
			public void onSuccess(JsonObject result) {
                // A missing or JSON-null outlookSkipToken becomes the empty token, so the payload
                // passed to the callback is never null.
                String outlookSkipToken = result.has("outlookSkipToken") && !result.get("outlookSkipToken").isJsonNull() ? result.get("outlookSkipToken").getAsString() : EMPTY_PAGE_TOKEN;
                JsonArray emailObjects = result.get("emails").getAsJsonArray();

				cache.updateEmails(emailObjects);
                cache.renewLastUpdatedForLabel("\\Draft");
				callback.onResult(new RequestResult(null, outlookSkipToken));
                logLoadtimeBenchmark();
            }

			@Override
			protected void onError(Exception e) {
				callback.onResult(new RequestResult(e, null));
				InAppNotification.showError(R.string.error_updating_headers, e);
			}

            private void logLoadtimeBenchmark() {
                long delta = System.currentTimeMillis() - messageLoadTimeStart;
                App.getTracker().sendEvent( "Outlook Drafts Loadtime Benchmark", null, null, delta);
            }
        });

	}

}
