package com.zalroria.boomerang.ui;

import java.util.List;

/**
 * Told what happened in the label dialog (LabelDialogFragment). Every call gets the ids of the
 * threads the dialog was opened for.
 */
public interface LabelDialogListener {
    /**
     * Labels were added to or removed from the threads (accounts with labels).
     */
    void onLabel(List<String> threadIds);

    /**
     * The threads were moved to another folder (accounts with folders).
     */
    void onMove(List<String> threadIds);

    /**
     * After onLabel or onMove: the change is in the local store, so lists can be updated.
     */
    void onRelabel(List<String> threadIds);

    /**
     * The server's answer to the change.
     */
    void onServerResponse(List<String> threadIds, boolean success);

    /**
     * The dialog closed, whether or not anything changed.
     */
    void onClose(List<String> threadIds);
}
