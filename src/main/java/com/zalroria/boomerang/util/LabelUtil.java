package com.zalroria.boomerang.util;

import com.zalroria.boomerang.storage.outlook.UserLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Label names as the server sends them, and how they are shown. System labels start with a
 * backslash, e.g. "\Inbox"; any other name is a label or folder the user made.
 */
public class LabelUtil {

    /**
     * Labels never shown among a thread's labels in the thread view: views rather than labels the
     * user would look for (All, Search, Unread), and those shown another way (Starred, Draft, Sent).
     */
    public static final String[] HIDDEN_FROM_THREAD_VIEW_LABELS = {
            "\\All", "\\Search", "\\Unread", "\\Starred", "\\Draft", "\\Sent"
    };

    /**
     * The name to show for a label: system labels get their translated name (see
     * GmailUtil.prettifyLabel), others are shown as they are.
     */
    public static String prettifyLabel(String label) {
        return GmailUtil.prettifyLabel(label);
    }

    /**
     * The user's own labels of an account from the full list the server sends; system labels are
     * left out. Each is shown by its own name. The labels of every account are built the same
     * way, so emailAddress does not change the result.
     */
    public static List<UserLabel> createUserLabels(List<String> labels, String emailAddress) {
        List<UserLabel> userLabels = new ArrayList<>();
        for (String label : labels) {
            if (!label.startsWith("\\")) {
                userLabels.add(new UserLabel(label, label));
            }
        }
        return userLabels;
    }
}
