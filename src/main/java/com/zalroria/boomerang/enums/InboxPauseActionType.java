package com.zalroria.boomerang.enums;

/**
 * What a scheduled inbox pause action does. The value is the "action" sent to the server with
 * each schedule.
 */
public enum InboxPauseActionType {

    ACTION_PAUSE("pause"), ACTION_UNPAUSE("unpause"), ACTION_DELIVERY("deliver");

    private final String value;

    private InboxPauseActionType(String v) {
        value = v;
    }

    public String getValue() { return value; }
}
