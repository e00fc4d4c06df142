package com.zalroria.boomerang.async;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs delayed actions on a handler. flush() runs every pending action at once.
 */
public class DelayManager {
    private final Handler handler;
    private final List<Cancelable> pending = new ArrayList<Cancelable>();

    public DelayManager(Handler handler) {
        this.handler = handler;
    }

    public Cancelable delay(DelayedAction action, int delayMillis) {
        final Cancelable cancelable = new Cancelable(action);
        pending.add(cancelable);
        cancelable.addOnExpires(new AsyncResult<Boolean>() {
            @Override
            public void onResult(Boolean executed) {
                pending.remove(cancelable);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelable.execute();
            }
        }, delayMillis);
        return cancelable;
    }

    /**
     * Runs the action after the delay, when the action bar has faded out.
     */
    public void addFadeOutActionBar(DelayedAction action, int delayMillis) {
        delay(action, delayMillis);
    }

    public void flush() {
        for (Cancelable cancelable : new ArrayList<Cancelable>(pending)) {
            cancelable.execute();
        }
    }
}
