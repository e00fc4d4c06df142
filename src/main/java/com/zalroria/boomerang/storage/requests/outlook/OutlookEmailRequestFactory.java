/*
 * Overrides only the three thread fetches of the base factory, each building a ThreadsFetchRequest
 * on THREADS_URL with this factory's network and cache. The two single-thread fetches wrap the id
 * in a one-element list with no label or sequence id, and they differ only in the final flag,
 * which is true just for the background fetch.
 */
package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequestFactory;
import com.zalroria.boomerang.storage.requests.ThreadsFetchRequest;

import java.util.Arrays;
import java.util.Collection;

/**
 * Request factory of an Outlook account. Thread fetches go to Outlook's "/client/threads"; the
 * other requests are those of the base factory, whose "/android/" paths the network sends to
 * "/client/" for Outlook.
 */
public class OutlookEmailRequestFactory extends EmailRequestFactory {

    private static final String THREADS_URL = "/client/threads";

    public OutlookEmailRequestFactory(Network network, EmailCache cache) {
        super(network, cache);
    }

    @Override
    public EmailRequest fetchThreads(Collection<String> threadIds, String label, Integer seqId,
                                     AsyncResult<RequestResult> callback) {
        // The label and sequence id are passed through as given, and the final flag is false, as
        // for a foreground fetch.
        return new ThreadsFetchRequest(THREADS_URL, threadIds, label, seqId, callback, network, cache, false);
    }

    @Override
    public EmailRequest fetchThread(String threadId, AsyncResult<RequestResult> callback) {
        // A single thread id goes in as a one-element list, with null label and sequence id.
        return new ThreadsFetchRequest(THREADS_URL, Arrays.asList(threadId), null, null, callback, network, cache, false);
    }

    @Override
    public EmailRequest fetchThreadForBackgroundFetch(String threadId, AsyncResult<RequestResult> callback) {
        // Same as fetchThread except that the final flag is true.
        return new ThreadsFetchRequest(THREADS_URL, Arrays.asList(threadId), null, null, callback, network, cache, true);
    }
}
