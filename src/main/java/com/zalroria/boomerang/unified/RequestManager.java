package com.zalroria.boomerang.unified;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.ReadCollectionQuery;
import com.zalroria.boomerang.async.ReadQuery;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.SearchThreadsResult;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.SearchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread lists for the mail list and search screens. In the unified inbox every signed-in
 * account's StorageFacade is asked and the answers are combined into one sorted list; otherwise
 * only the current account is asked.
 */
public class RequestManager {

    private static RequestManager instance;

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    private RequestManager() {
    }

    private List<StorageFacade> getStorages() {
        if (Locator.isUnifiedInbox()) {
            return Locator.getStorageInstances();
        }
        return Collections.singletonList(Locator.getStorageFacade());
    }

    /**
     * The oldest update time of the label among the accounts, so a label that is stale in any
     * account counts as stale.
     */
    public Date getLastUpdatedForLabel(String label) {
        Date oldest = null;
        for (StorageFacade storage : getStorages()) {
            Date lastUpdated = storage.getLastUpdatedForLabel(label);
            if (oldest == null || lastUpdated.before(oldest)) {
                oldest = lastUpdated;
            }
        }
        return oldest != null ? oldest : new Date(0);
    }

    /**
     * The server source gives null only when every account failed; an account that failed
     * contributes the threads it holds in memory.
     */
    public ReadQuery<List<EmailThread>> getThreadsByLabel(final String label) {
        return new ReadCollectionQuery<List<EmailThread>>() {
            @Override
            public List<EmailThread> fromMemory() {
                List<EmailThread> threads = new ArrayList<EmailThread>();
                for (StorageFacade storage : getStorages()) {
                    threads.addAll(storage.getThreadsByLabel(label).fromMemory());
                }
                Collections.sort(threads);
                return threads;
            }

            @Override
            public void fromDatabase(AsyncResult<List<EmailThread>> result) {
                ThreadsCollector collector = new ThreadsCollector(getStorages(), label, result);
                for (StorageFacade storage : collector.storages) {
                    storage.getThreadsByLabel(label).fromDatabase(collector.answerFor(storage));
                }
            }

            @Override
            public void fromServer(AsyncResult<List<EmailThread>> result) {
                ThreadsCollector collector = new ThreadsCollector(getStorages(), label, result);
                for (StorageFacade storage : collector.storages) {
                    storage.getThreadsByLabel(label).fromServer(collector.answerFor(storage));
                }
            }
        };
    }

    /**
     * Returns true when at least one account started loading another page. The callback runs once
     * every account that started has answered, with true when any of them has yet more pages.
     */
    public boolean getMoreThreadsByLabel(String label, AsyncResult<Boolean> callback) {
        MoreCollector collector = new MoreCollector(callback);
        for (StorageFacade storage : getStorages()) {
            if (storage.getMoreThreadsByLabel(label, collector.answerFor(storage))) {
                collector.started.add(storage);
            }
        }
        return collector.seal();
    }

    /**
     * Searches the local databases.
     */
    public void getThreadsByQuery(ArrayList<SearchHelper.SearchParts> searchParts, AsyncResult<List<EmailThread>> callback) {
        ThreadsCollector collector = new ThreadsCollector(getStorages(), null, callback);
        for (StorageFacade storage : collector.storages) {
            storage.getThreadsByQuery(searchParts, collector.answerFor(storage));
        }
    }

    /**
     * The server search results held in memory.
     */
    public List<EmailThread> getThreadsBySearch() {
        List<EmailThread> threads = new ArrayList<EmailThread>();
        for (StorageFacade storage : getStorages()) {
            threads.addAll(storage.getThreadsBySearch());
        }
        Collections.sort(threads);
        return threads;
    }

    /**
     * Starts a server search in every account. With several accounts the callback runs after each
     * answer, with the threads of all answers so far and no page token; getMoreThreadsBySearch
     * pages each account on its own.
     */
    public void getThreadsBySearch(String query, final AsyncResult<SearchThreadsResult> callback) {
        List<StorageFacade> storages = getStorages();
        if (storages.size() == 1) {
            storages.get(0).getThreadsBySearch(query, callback);
            return;
        }
        final Map<StorageFacade, SearchThreadsResult> answers = new HashMap<StorageFacade, SearchThreadsResult>();
        for (final StorageFacade storage : storages) {
            storage.getThreadsBySearch(query, new AsyncResult<SearchThreadsResult>() {
                @Override
                public void onResult(SearchThreadsResult result) {
                    answers.put(storage, result);
                    List<EmailThread> threads = new ArrayList<EmailThread>();
                    int totalCount = 0;
                    for (SearchThreadsResult answer : answers.values()) {
                        if (answer.threads != null) {
                            threads.addAll(answer.threads);
                        }
                        totalCount += answer.totalCount;
                    }
                    Collections.sort(threads);
                    callback.onResult(new SearchThreadsResult(threads, totalCount, ""));
                }
            });
        }
    }

    /**
     * Same rules as getMoreThreadsByLabel.
     */
    public boolean getMoreThreadsBySearch(String query, AsyncResult<Boolean> callback) {
        MoreCollector collector = new MoreCollector(callback);
        for (StorageFacade storage : getStorages()) {
            if (storage.getMoreThreadsBySearch(query, collector.answerFor(storage))) {
                collector.started.add(storage);
            }
        }
        return collector.seal();
    }

    /**
     * Keeps the latest thread list of each account and hands on the combination once every
     * account has answered. An account that answers again (Outlook answers once with the headers
     * and once with the full threads) hands on a new combination.
     */
    private static class ThreadsCollector {
        private final List<StorageFacade> storages;
        /**
         * The label whose in-memory threads stand in for a failed (null) answer; null for none.
         */
        private final String label;
        private final AsyncResult<List<EmailThread>> result;
        private final Map<StorageFacade, List<EmailThread>> answers = new HashMap<StorageFacade, List<EmailThread>>();

        ThreadsCollector(List<StorageFacade> storages, String label, AsyncResult<List<EmailThread>> result) {
            this.storages = storages;
            this.label = label;
            this.result = result;
        }

        AsyncResult<List<EmailThread>> answerFor(final StorageFacade storage) {
            return new AsyncResult<List<EmailThread>>() {
                @Override
                public void onResult(List<EmailThread> threads) {
                    answers.put(storage, threads);
                    if (answers.size() == storages.size()) {
                        result.onResult(combine());
                    }
                }
            };
        }

        private List<EmailThread> combine() {
            List<EmailThread> threads = new ArrayList<EmailThread>();
            boolean anyAnswer = false;
            for (StorageFacade storage : storages) {
                List<EmailThread> answer = answers.get(storage);
                if (answer != null) {
                    anyAnswer = true;
                    threads.addAll(answer);
                } else if (label != null) {
                    threads.addAll(storage.getThreadsByLabel(label).fromMemory());
                }
            }
            if (!anyAnswer) {
                return null;
            }
            Collections.sort(threads);
            return threads;
        }
    }

    /**
     * Collects the "more pages" answers of the accounts that started loading a page. Answers may
     * arrive before seal (a network that answers at once); the callback waits for seal.
     */
    private static class MoreCollector {
        private final AsyncResult<Boolean> callback;
        private final Set<StorageFacade> started = new HashSet<StorageFacade>();
        private final Map<StorageFacade, Boolean> answers = new HashMap<StorageFacade, Boolean>();
        private boolean sealed = false;

        MoreCollector(AsyncResult<Boolean> callback) {
            this.callback = callback;
        }

        AsyncResult<Boolean> answerFor(final StorageFacade storage) {
            return new AsyncResult<Boolean>() {
                @Override
                public void onResult(Boolean isMore) {
                    answers.put(storage, isMore);
                    report();
                }
            };
        }

        /**
         * Called once every account was asked; true when any account started a request.
         */
        boolean seal() {
            sealed = true;
            report();
            return !started.isEmpty();
        }

        private void report() {
            if (!sealed || started.isEmpty() || !answers.keySet().containsAll(started)) {
                return;
            }
            boolean isMore = false;
            for (StorageFacade storage : started) {
                isMore |= Boolean.TRUE.equals(answers.get(storage));
            }
            callback.onResult(isMore);
        }
    }
}
