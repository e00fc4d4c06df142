package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.SendLater;

/**
 * Cancels a scheduled email, so it is never sent. Before the server confirms, the cached email
 * loses its send-later; undo restores it. Only the endpoint differs from sending it now.
 */
public class SendLaterNeverRequest extends SendLaterNowRequest {

    public SendLaterNeverRequest(EmailId emailId, SendLater sendLater,
                                 AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super(emailId, sendLater, callback, network, cache);
    }

    @Override
    protected String endpoint() {
        return "/android/sendlaternever";
    }
}
