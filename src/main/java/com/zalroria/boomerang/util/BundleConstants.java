/*
 * Holds the string keys under which screens put and read arguments and extras in a Bundle; a value
 * only reaches the other screen when both sides use the same constant.
 */
package com.zalroria.boomerang.util;

/**
 * Keys of the arguments and extras that screens hand each other.
 */
public class BundleConstants {
    public static final String ARG_TIME_ZONE = "arg_time_zone";
    public static final String CALLBACK = "callback";
    public static final String CURRENT_ACCOUNT_EMAIL = "current_account_email";
    public static final String IS_SELECTION_ENABLED = "is_selection_enabled";
    public static final String KEY_DATA = "key_data";
    public static final String KEY_DESCRIPTION = "key_description";
    public static final String KEY_TITLE = "key_title";
    public static final String RECURRING_INFO = "recurring_info";
}
