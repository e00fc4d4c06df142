package com.zalroria.boomerang.storage;

import java.util.List;

/**
 * One page of server search results: the threads found so far, the total number of matches, and
 * where the next page starts. Gmail and Outlook page with a token (an empty token means there are
 * no more pages); Exchange pages with a sequence id (0 means there are no more pages).
 */
public class SearchThreadsResult {
    public final List<EmailThread> threads;
    public final int totalCount;
    public final String pageToken;
    public final Integer nextSeqId;

    public SearchThreadsResult(List<EmailThread> threads, int totalCount, String pageToken) {
        this.threads = threads;
        this.totalCount = totalCount;
        this.pageToken = pageToken;
        this.nextSeqId = null;
    }

    public SearchThreadsResult(List<EmailThread> threads, int totalCount, int nextSeqId) {
        this.threads = threads;
        this.totalCount = totalCount;
        this.pageToken = null;
        this.nextSeqId = nextSeqId;
    }
}
