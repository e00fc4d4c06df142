/*
 * Drives DelayManager with the main looper's Robolectric clock and checks, through one shared log,
 * when each DelayedAction's onExecute or onCancel and its expiry listeners run, including that
 * expiry is reported before the action's own callback.
 */
package com.zalroria.boomerang.async;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * The undo window of list actions: a delayed action runs when its delay ends, not if it is
 * cancelled first, and flush() runs whatever is still pending.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayManagerTest {
    private final List<String> log = new ArrayList<>();

    /**
     * Builds an action that only records its callbacks, so each assertion reads the exact order of
     * events from the log.
     */
    private DelayedAction action(final String name) {
        return new DelayedAction() {
            @Override
            protected void onExecute() {
                log.add(name + " executed");
            }

            @Override
            protected void onCancel() {
                log.add(name + " cancelled");
            }
        };
    }

    @Test
    public void runsAfterDelayUnlessCancelledAndTellsExpiry() {
        DelayManager manager = new DelayManager(new Handler(Looper.getMainLooper()));
        Cancelable archive = manager.delay(action("archive"), 2000);
        Cancelable trash = manager.delay(action("trash"), 2000);
        archive.addOnExpires(executed -> log.add("archive expired " + executed));
        trash.addOnExpires(executed -> log.add("trash expired " + executed));

        // One millisecond short of the 2000 ms delay, neither action has run.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), log);
        trash.cancel();
        // The repeated cancel must add no second entry to the log.
        trash.cancel();
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of("trash expired false", "trash cancelled", "archive expired true", "archive executed"), log);
    }

    @Test
    public void flushRunsPendingActionsOnce() {
        DelayManager manager = new DelayManager(new Handler(Looper.getMainLooper()));
        manager.delay(action("archive"), 2000);
        // Cancelling right after scheduling logs at once, ahead of the flushed action.
        manager.delay(action("read"), 450).cancel();
        manager.flush();
        // Idling past both delays shows that neither the flushed archive nor the cancelled read
        // runs again.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(List.of("read cancelled", "archive executed"), log);
    }
}
