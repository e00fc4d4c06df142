package com.zalroria.boomerang.unified;

/**
 * Whether the list shows one account's inbox or all accounts' inboxes together.
 */
public enum InboxType {
    INDIVIDUAL,
    UNIFIED
}
