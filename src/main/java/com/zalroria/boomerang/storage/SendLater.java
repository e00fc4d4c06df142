package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.google.gson.JsonObject;

/**
 * Sends a message at the time of its time condition, optionally only if nobody replied.
 *
 * JSON: {"timeCondition": TimeCondition JSON}.
 */
public class SendLater extends Boomerang {
    public static final SendLater empty = new SendLater((TimeCondition) null);

    private SendLater(TimeCondition timeCondition) {
        super(timeCondition);
    }

    public SendLater(Bundle bundle) {
        super(bundle);
    }

    public SendLater(JsonObject json) {
        super(json);
    }

    @Override
    public SendLater withTimeCondition(TimeCondition timeCondition) {
        return new SendLater(timeCondition);
    }
}
