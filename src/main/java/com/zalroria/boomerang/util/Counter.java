package com.zalroria.boomerang.util;

/**
 * A count shared by callbacks that may arrive in any order, such as one answer per account.
 * increment() returns the new count, so the caller can tell the first or the last answer.
 */
public class Counter {
    private int count = 0;

    public synchronized int increment() {
        return ++count;
    }
}
