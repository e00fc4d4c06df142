/*
 * Loads one page of message headers for a label from /client/partialmessages and reconciles the
 * cache with it. The query carries the URL-encoded label and the skip token unless that is the
 * empty first-page token. It also carries a count, capped at 50 while no sent-mail contacts are
 * stored for the account's address. Every reply refreshes the label list. A first-page reply also
 * clears the threads it names and the label before the page's emails are stored, while later pages
 * only add. The callback receives the next skip token, and the load time is then sent to the
 * tracker.
 */
package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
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

/**
 * Fetches message headers for a label from Outlook
 */
public class OutlookHeadersFetchRequest extends EmailRequest
{
    /**
     * The empty string marks the first page in the request and is also returned when a reply
     * carries no token.
     */
    private final String EMPTY_PAGE_TOKEN = "";
	private String pageToken;
	/**
	 * Label to load; null leaves the label parameter out of the query.
	 */
	private String label;
	/**
	 * Page size, or -1 or less to omit it; makeRequest may lower it in place.
	 */
	private int maxResults;
	
	public OutlookHeadersFetchRequest(String label, String pageToken, int maxResults, AsyncResult<RequestResult> callback,
			Network network, EmailCache cache)
	{
		super(network, cache, callback);
		this.label = label;
		this.pageToken = pageToken;
		this.maxResults = maxResults;
	}

	@Override
	public boolean isLabelRefresh()
	{
		return true;
	}

	@Override
	public boolean isMutation()
	{
		return false;
	}

	@Override
	public Set<String> getAffectedLabels()
	{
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
	protected void makeRequest(Network network, final EmailCache cache,
			final AsyncResult<RequestResult> callback)
	{
		String params = "/client/partialmessages?";
		try {
			if (label != null) {
				// Example: label INBOX, token t1 and maxResults 100 with no sent-mail contacts
				// give /client/partialmessages?label=INBOX&outlookSkipToken=t1&count=50.
				params = "/client/partialmessages?label=" + URLEncoder.encode(label, "UTF-8");
			}
			if (!EMPTY_PAGE_TOKEN.equals(pageToken)) {
				params = params + "&outlookSkipToken=" + URLEncoder.encode(pageToken, "UTF-8");
			}
			if (maxResults > -1) {
                // load fewer messages while no sent-mail contacts are known
                if (!Preferences.hasSentMailContacts(Locator.getStorageFacade().getEmailAddress().address))
                    maxResults = Math.min(maxResults, 50);
				// The cap of 50 is written to the field, so any later run of this request also
				// asks for at most 50.
				params = params + "&count=" + maxResults;
			}
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is reported, and the request is sent with whatever params holds
			// at that point.
			App.getTracker().sendException(e.getMessage(), e, false);
		}
		
		final long messageLoadTimeStart = System.currentTimeMillis();
		
		network.sendRequest(params, new JsonResponse() {
			@Override
			public void onSuccess(JsonObject result)
			{
                String outlookSkipToken = result.has("outlookSkipToken") && !result.get("outlookSkipToken").isJsonNull() ? result.get("outlookSkipToken").getAsString() : EMPTY_PAGE_TOKEN;
                List<String> labels = new ArrayList<String>();
                // A reply without a labels array throws here, before the cache is changed.
                for (JsonElement jsonElement : result.getAsJsonArray("labels")) {
                    labels.add(jsonElement.getAsString());
                }
                cache.updateLabelList(labels);
				JsonArray emailObjects = result.get("emails").getAsJsonArray();
				
				// Only a first-page reply, one requested with the empty token, runs
				// removeAllEmailsFromThreads for the threads it names and deleteLabel for the
				// label, and it does so before its emails are stored. Later pages skip this step
				// and only add emails.
				if (EMPTY_PAGE_TOKEN.equals(pageToken)) {
                    Set<String> threads = new HashSet<String>();
                    for (JsonElement emailObject : emailObjects) {
                        threads.add(emailObject.getAsJsonObject().get("threadId").getAsString());
                    }
                    cache.removeAllEmailsFromThreads(threads);
                    cache.deleteLabel(label);
				}
				cache.updateEmails(emailObjects);
				// Renewed after the emails are stored, so the timestamp follows the data it
				// describes.
				cache.renewLastUpdatedForLabel(label);
				callback.onResult(new RequestResult(null, outlookSkipToken));
                logLoadtimeBenchmark();
			}

			@Override
			public void onError(Exception e)
			{
				callback.onResult(new RequestResult(e, null));
				InAppNotification.showError(R.string.error_updating_headers, e);
			}

            private void logLoadtimeBenchmark() {
                long delta = System.currentTimeMillis() - messageLoadTimeStart;
                App.getTracker().sendEvent( "outlook New Messages Loadtime Benchmark", null, null, delta);
            }
		});
	}

}
