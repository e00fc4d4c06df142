package com.zalroria.boomerang.async;

import java.util.Collection;

/**
 * A ReadQuery of a collection: an empty collection counts as missing.
 */
public abstract class ReadCollectionQuery<T extends Collection<?>> extends ReadQuery<T> {

    @Override
    protected boolean isMissing(T value) {
        return value == null || value.isEmpty();
    }
}
