package com.zalroria.boomerang.storage.requests.outlook;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.requests.ReturnLaterSyncRequest;

/**
 * Boomerangs an Outlook email through "/client/returnlater". The fields, the cache changes and
 * the result are those of ReturnLaterSyncRequest; the email goes as "outlookIds".
 */
public class OutlookReturnLaterSyncRequest extends ReturnLaterSyncRequest {

    public OutlookReturnLaterSyncRequest(EmailId emailId, ReturnLater returnLater,
                                         AsyncResult<RequestResult> callback, Network network, EmailCache cache) {
        super("/client/returnlater", emailId, returnLater, callback, network, cache);
    }
}
