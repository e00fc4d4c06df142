package com.zalroria.boomerang.util;

/**
 * The kind of mail account; its name is what Preferences stores.
 */
public enum AccountType {
    GMAIL,
    OUTLOOK,
    EXCHANGE
}
