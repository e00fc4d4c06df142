package com.zalroria.boomerang.async;

/**
 * Callback that receives the value of an asynchronous operation.
 */
public interface AsyncResult<T> {
    void onResult(T result);
}
