package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ScheduledEmailEdit;

/**
 * Edits a scheduled email of a Gmail account. It goes out as a new send through
 * "/android/sendemail" (Gmail's "/android2/sendemail"), naming the scheduled email it replaces;
 * the cached copy is edited first, as in ScheduledEmailEditRequest.
 */
public class ScheduledEmailEditRequestGmail extends ScheduledEmailEditRequest {

    public ScheduledEmailEditRequestGmail(ScheduledEmailEdit edits, AsyncResult<RequestResult> callback,
                                          Network network, EmailCache cache) {
        super(edits, callback, network, cache);
    }
}
