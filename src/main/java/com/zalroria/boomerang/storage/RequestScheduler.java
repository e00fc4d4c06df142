package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.storage.requests.EmailRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the requests of one request manager. Requests are kept in the order they were enqueued
 * until they finish. A request starts as soon as it does not depend (EmailRequest.dependsOn) on
 * any unfinished request enqueued before it, so unrelated requests run side by side while a
 * request touching the same labels, threads or emails waits for the earlier one. A new request
 * that an unfinished one already covers (mergeChildIfPossible) is folded into it and never runs
 * on its own; it gets the covering request's result.
 */
public class RequestScheduler implements EmailRequest.RequestListener {

    /**
     * Unfinished requests, oldest first.
     */
    private final List<EmailRequest> requests = new ArrayList<EmailRequest>();

    /**
     * The requests of the list that have been started.
     */
    private final Set<EmailRequest> started = new HashSet<EmailRequest>();

    /**
     * Applies the request's optimistic cache update at once, then merges, starts or queues it.
     * Merging is tried from the newest request back, and stops at the first request the new one
     * depends on, so a request never skips ahead of one it has to wait for.
     */
    public void enqueueRequest(EmailRequest request) {
        request.updateCacheOptimistically();
        synchronized (this) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                EmailRequest earlier = requests.get(i);
                if (earlier.mergeChildIfPossible(request)) {
                    return;
                }
                if (request.dependsOn(earlier)) {
                    break;
                }
            }
            request.setRequestListener(this);
            requests.add(request);
        }
        runReadyRequests();
    }

    /**
     * Starts every mutation that is still waiting, without waiting any longer for the requests
     * before it, so the user's changes reach the server now. Other requests keep waiting.
     */
    public void flushMutationRequests() {
        List<EmailRequest> ready = new ArrayList<EmailRequest>();
        synchronized (this) {
            for (EmailRequest request : requests) {
                if (request.isMutation() && !started.contains(request)) {
                    started.add(request);
                    ready.add(request);
                }
            }
        }
        for (EmailRequest request : ready) {
            request.execute();
        }
    }

    @Override
    public void onComplete(EmailRequest request) {
        synchronized (this) {
            requests.remove(request);
            started.remove(request);
        }
        runReadyRequests();
    }

    /**
     * Requests are started outside the lock: a network that answers at once calls onComplete
     * from inside execute, which starts the next ones itself.
     */
    private void runReadyRequests() {
        List<EmailRequest> ready = new ArrayList<EmailRequest>();
        synchronized (this) {
            for (int i = 0; i < requests.size(); i++) {
                EmailRequest request = requests.get(i);
                if (started.contains(request) || dependsOnEarlier(request, i)) {
                    continue;
                }
                started.add(request);
                ready.add(request);
            }
        }
        for (EmailRequest request : ready) {
            request.execute();
        }
    }

    private boolean dependsOnEarlier(EmailRequest request, int index) {
        for (int j = 0; j < index; j++) {
            if (request.dependsOn(requests.get(j))) {
                return true;
            }
        }
        return false;
    }
}
