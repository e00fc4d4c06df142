package com.zalroria.boomerang.async;

/**
 * A read with three sources: memory, the database and the server. fromLocal and fromQuickest
 * combine them, trying the cheaper sources first.
 */
public abstract class ReadQuery<T> {

    public abstract T fromMemory();

    public abstract void fromDatabase(AsyncResult<T> result);

    public abstract void fromServer(AsyncResult<T> result);

    /**
     * True when a source gave nothing, so the next source is asked.
     */
    protected boolean isMissing(T value) {
        return value == null;
    }

    /**
     * Memory, else the database.
     */
    public void fromLocal(final AsyncResult<T> result) {
        T value = fromMemory();
        if (!isMissing(value)) {
            result.onResult(value);
            return;
        }
        fromDatabase(result);
    }

    /**
     * Memory, else the database, else the server.
     */
    public void fromQuickest(final AsyncResult<T> result) {
        T value = fromMemory();
        if (!isMissing(value)) {
            result.onResult(value);
            return;
        }
        fromDatabase(new AsyncResult<T>() {
            @Override
            public void onResult(T stored) {
                if (isMissing(stored)) {
                    fromServer(result);
                } else {
                    result.onResult(stored);
                }
            }
        });
    }
}
