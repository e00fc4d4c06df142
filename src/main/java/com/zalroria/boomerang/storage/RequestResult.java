package com.zalroria.boomerang.storage;

/**
 * The outcome of a request: either the error that stopped it, or the value it produced
 * (a Boolean, a page token, a sequence id, a JsonObject, a SearchThreadsResult...).
 */
public class RequestResult {
    private final Exception error;
    private final Object result;

    public RequestResult(Exception error, Object result) {
        this.error = error;
        this.result = result;
    }

    public boolean hasError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public Object getResult() {
        return result;
    }
}
