package com.zalroria.boomerang.models;

import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers which account each thread shown in the unified inbox belongs to, so that an action on
 * a thread reaches that account's StorageFacade. The lists report their threads here whenever
 * they change.
 */
public class ThreadsManager {
    private static ThreadsManager instance;

    /**
     * Account email address by thread id.
     */
    private final Map<String, String> threadEmails = new HashMap<String, String>();

    public static synchronized ThreadsManager getInstance() {
        if (instance == null) {
            instance = new ThreadsManager();
        }
        return instance;
    }

    private ThreadsManager() {
    }

    public synchronized void updateThreads(List<EmailThread> threads) {
        for (EmailThread thread : threads) {
            threadEmails.put(thread.getThreadId(), thread.getAccount());
        }
    }

    /**
     * The account of the thread, or null when no list has shown it.
     */
    public synchronized String getThreadEmail(String threadId) {
        return threadEmails.get(threadId);
    }

    /**
     * The account of a draft, by the email id of the draft: a draft is listed as a thread of its
     * own whose id is its DraftId.toRepr().
     */
    public String getThreadEmail(EmailId draftEmailId) {
        return getThreadEmail(new DraftId(draftEmailId).toRepr());
    }
}
