/*
 * Callback run after a schedule update succeeds, telling whether the inbox is now paused.
 */
package com.zalroria.boomerang.callbacks.inboxpause;

public interface InboxPauseScheduleUpdateListener {

    void onSuccess(boolean isPaused);
}
