/*
 * Polls /inboxpause/checkunpausetask and passes the raw JSON reply to the callback as the
 * RequestResult payload, without writing to the cache. It reports the \Draft label and no threads
 * or emails as affected, and declares itself a read-only label refresh, so ThreadsFetchRequest's
 * merge rules reject it as a child.
 */
package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

public class CheckUnpauseProgressOperationForOutlookRequest extends EmailRequest {

    public CheckUnpauseProgressOperationForOutlookRequest(AsyncResult<RequestResult> callback,
                                             Network network, EmailCache cache) {
        super(network, cache, callback);
        this.cache = cache;
    }

    @Override
    public Set<String> getAffectedLabels() {
        return makeSet("\\Draft");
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
			EmailCache cache, final AsyncResult<RequestResult> callback) {
		// Both outcomes are delivered through getCallback(), not the callback parameter. An error
		// gives a null payload with the exception and then shows the error notice.
		network.sendRequest("/inboxpause/checkunpausetask",new JsonResponse() {
			@Override
			public void onSuccess(JsonObject result) {
				getCallback().onResult(new RequestResult(null, result));
			}

			@Override
			public void onError(Exception e) {
				getCallback().onResult(new RequestResult(e, null));
				InAppNotification.showError(R.string.error_updating_headers, e);
			}
		});
	}

}
