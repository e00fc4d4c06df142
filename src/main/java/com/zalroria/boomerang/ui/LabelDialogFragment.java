package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.ThreadsManager;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.AccountCapabilities;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.LabelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds and removes labels on threads, or moves them to another folder on accounts that have
 * folders (see AccountCapabilities.canLabelEmails). Arguments: "threadIds" and "labels" (string
 * array lists: the threads, and every label of the account), "currentLabel" (the list the
 * threads are in) and "isFromThreadView" (opened from the thread view).
 *
 * With labels the dialog lists them with check boxes, checked when every thread carries the
 * label; Apply adds the newly checked ones and removes the unchecked ones. With folders, picking
 * a folder moves the threads there. The change goes to the local store at once and then to the
 * server; the listener hears of each step (see LabelDialogListener).
 */
public class LabelDialogFragment extends DialogFragment {

    /**
     * Labels that are not offered: views rather than labels, and those with actions of their own.
     */
    private static final Set<String> NOT_OFFERED = new HashSet<String>(Arrays.asList(
            "\\All", "\\Search", "\\Unread", "\\Starred", "\\Draft", "\\Sent", "\\Spam", "\\Trash"));

    private LabelDialogListener listener;
    private ArrayList<String> threadIds;

    public void setListener(LabelDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The account of the thread: in the unified inbox the one that listed it.
     */
    private static StorageFacade getStorage(String threadId) {
        if (Locator.isUnifiedInbox()) {
            return Locator.getStorageFacadeByEmail(ThreadsManager.getInstance().getThreadEmail(threadId));
        }
        return Locator.getStorageFacade();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        threadIds = args.getStringArrayList("threadIds");
        final String currentLabel = args.getString("currentLabel");
        final boolean isFromThreadView = args.getBoolean("isFromThreadView", false);

        AccountCapabilities capabilities = getStorage(threadIds.get(0)).getAccountCapabilities();
        final boolean canLabel = capabilities.canLabelEmails();

        // The inbox is always offered, since the account's list holds only the user's labels.
        final List<String> labels = new ArrayList<String>();
        labels.add("\\Inbox");
        for (String label : args.getStringArrayList("labels")) {
            if (!NOT_OFFERED.contains(label) && !labels.contains(label)) {
                labels.add(label);
            }
        }
        if (!canLabel && currentLabel != null) {
            // A thread is not moved to the folder it is in.
            labels.remove(currentLabel);
        }

        String[] names = new String[labels.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = LabelUtil.prettifyLabel(labels.get(i));
        }

        Context context = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (canLabel) {
            final boolean[] carried = getLabelsOnAllThreads(labels);
            final boolean[] checked = carried.clone();
            builder.setTitle(R.string.label_dialog_title)
                    .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                        }
                    })
                    .setPositiveButton(R.string.label_dialog_apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyLabels(labels, carried, checked);
                            App.getTracker().sendEvent("Label dialog", "Apply labels",
                                    isFromThreadView ? "Thread view" : "Email list");
                        }
                    });
        } else {
            builder.setTitle(R.string.label_dialog_move)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moveTo(labels.get(which));
                            App.getTracker().sendEvent("Label dialog", "Move",
                                    isFromThreadView ? "Thread view" : "Email list");
                        }
                    });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * For each label, whether every thread found in memory carries it.
     */
    private boolean[] getLabelsOnAllThreads(List<String> labels) {
        boolean[] carried = new boolean[labels.size()];
        List<Set<String>> threadLabels = new ArrayList<Set<String>>();
        for (String threadId : threadIds) {
            EmailThread thread = getStorage(threadId).getThreadById(threadId).fromMemory();
            if (thread != null) {
                threadLabels.add(thread.getLabels());
            }
        }
        for (int i = 0; i < carried.length; i++) {
            boolean onAll = !threadLabels.isEmpty();
            for (Set<String> onThread : threadLabels) {
                onAll = onAll && onThread.contains(labels.get(i));
            }
            carried[i] = onAll;
        }
        return carried;
    }

    private void applyLabels(List<String> labels, boolean[] carried, boolean[] checked) {
        Set<String> add = new HashSet<String>();
        Set<String> remove = new HashSet<String>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] && !carried[i]) {
                add.add(labels.get(i));
            } else if (!checked[i] && carried[i]) {
                remove.add(labels.get(i));
            }
        }
        if (add.isEmpty() && remove.isEmpty()) {
            return;
        }
        relabel(add, remove);
        if (listener != null) {
            listener.onLabel(threadIds);
            listener.onRelabel(threadIds);
        }
    }

    /**
     * The threads leave every folder they are in (those that can be left) for the chosen one.
     */
    private void moveTo(String folder) {
        Set<String> add = new HashSet<String>();
        add.add(folder);
        Set<String> remove = new HashSet<String>();
        for (String threadId : threadIds) {
            StorageFacade storage = getStorage(threadId);
            EmailThread thread = storage.getThreadById(threadId).fromMemory();
            if (thread == null) {
                continue;
            }
            for (String label : thread.getLabels()) {
                if (!label.equals(folder) && storage.getAccountCapabilities().canRemoveLabel(label)) {
                    remove.add(label);
                }
            }
        }
        relabel(add, remove);
        if (listener != null) {
            listener.onMove(threadIds);
            listener.onRelabel(threadIds);
        }
    }

    /**
     * One request per account; each answer is passed on to the listener.
     */
    private void relabel(Set<String> add, Set<String> remove) {
        Map<StorageFacade, List<String>> byAccount = new LinkedHashMap<StorageFacade, List<String>>();
        for (String threadId : threadIds) {
            StorageFacade storage = getStorage(threadId);
            if (!byAccount.containsKey(storage)) {
                byAccount.put(storage, new ArrayList<String>());
            }
            byAccount.get(storage).add(threadId);
        }
        final LabelDialogListener resultListener = listener;
        final ArrayList<String> changedThreadIds = threadIds;
        for (Map.Entry<StorageFacade, List<String>> entry : byAccount.entrySet()) {
            entry.getKey().relabelThreads(entry.getValue(), add, remove, new AsyncResult<Boolean>() {
                @Override
                public void onResult(Boolean success) {
                    if (!success) {
                        InAppNotification.showToast(R.string.error_label_failed);
                    }
                    if (resultListener != null) {
                        resultListener.onServerResponse(changedThreadIds, success);
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onClose(threadIds);
        }
    }
}
