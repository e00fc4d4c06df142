/*
 * Wraps a DelayedAction so that it is run or cancelled at most once. Both cancel and execute go
 * through expire, which sets the flag and tells every listener true or false before the action's
 * own execute or cancel is called.
 */
package com.zalroria.boomerang.async;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle on a delayed action. It expires once, either executed (true) or cancelled (false), and
 * then tells its listeners.
 */
public class Cancelable {
    private final DelayedAction action;
    private final List<AsyncResult<Boolean>> onExpires = new ArrayList<AsyncResult<Boolean>>();
    private boolean expired;

    public Cancelable(DelayedAction action) {
        this.action = action;
    }

    /**
     * A listener added after the handle has expired is never called.
     */
    public void addOnExpires(AsyncResult<Boolean> listener) {
        onExpires.add(listener);
    }

    public boolean isExpired() {
        return expired;
    }

    public void cancel() {
        if (expire(false)) {
            action.cancel();
        }
    }

    public void execute() {
        if (expire(true)) {
            action.execute();
        }
    }

    private boolean expire(boolean executed) {
        if (expired) {
            return false;
        }
        expired = true;
        // Iterating over a copy lets a listener add listeners while it is being told.
        for (AsyncResult<Boolean> listener : new ArrayList<AsyncResult<Boolean>>(onExpires)) {
            listener.onResult(executed);
        }
        return true;
    }
}
