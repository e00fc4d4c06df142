package com.zalroria.boomerang.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment transactions used across the screens. The tag names the fragment in the manager and,
 * when the transaction goes on the back stack, the back stack entry too.
 */
public class FragmentHandler {

    /**
     * Puts the fragment in the container in place of what is shown there. With addToBackStack,
     * Back brings the previous fragment back. allowStateLoss commits even after the activity has
     * saved its state, as callers running from asynchronous results need.
     */
    public static void replace(FragmentManager manager, int containerId, Fragment fragment, String tag,
                               boolean addToBackStack, boolean allowStateLoss) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        commit(transaction, allowStateLoss);
    }

    /**
     * Adds a fragment without a container, such as a dialog fragment, which then shows itself.
     */
    public static void add(FragmentManager manager, Fragment fragment, String tag, boolean allowStateLoss) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(fragment, tag);
        commit(transaction, allowStateLoss);
    }

    private static void commit(FragmentTransaction transaction, boolean allowStateLoss) {
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
