/*
 * Turns each mail, scheduling and calendar operation for a Gmail account into a request object and
 * queues it on the scheduler inherited from EmailRequestManager, so every public method returns
 * before any network work is done. Most methods wrap the caller's callback in a handler that
 * checks the RequestResult for an error, casts its payload and, for recurring changes, writes an
 * updated Email back into the shared cache before answering. Paged listing keeps the next page
 * token per label, and for search under the key "\\Search", in labelToPageToken. A first-page call
 * (getThreadsByLabel or getThreadsBySearch) must run before the matching "more" call can queue
 * anything. Fire-and-forget operations pass the shared noop handler, so their outcome never
 * reaches the caller.
 */
package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.requests.BookableScheduleFetchRequest;
import com.zalroria.boomerang.storage.requests.BookableScheduleImageFetchRequest;
import com.zalroria.boomerang.storage.requests.BookableSlotsGmailRequest;
import com.zalroria.boomerang.storage.requests.CalendarSettingsGmailRequest;
import com.zalroria.boomerang.storage.requests.CheckInboxPauseGmailRequest;
import com.zalroria.boomerang.storage.requests.CheckPlanGmailRequest;
import com.zalroria.boomerang.storage.requests.CheckUnpauseProgressOperationForGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateAvailabilityGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateBookableGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateEventGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateTentativeEventsGmailRequest;
import com.zalroria.boomerang.storage.requests.EmailMeHowGmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.GetCalendarEventsGmailRequest;
import com.zalroria.boomerang.storage.requests.GmailDraftsFetchRequest;
import com.zalroria.boomerang.storage.requests.GmailEmailsFetchRequest;
import com.zalroria.boomerang.storage.requests.GmailHeadersFetchRequest;
import com.zalroria.boomerang.storage.requests.GmailHeadersWithSearchFetchRequest;
import com.zalroria.boomerang.storage.requests.GmailLabelEmailsSyncRequest;
import com.zalroria.boomerang.storage.requests.GmailLabelThreadsSyncRequest;
import com.zalroria.boomerang.storage.requests.GmailReadStatusSyncRequest;
import com.zalroria.boomerang.storage.requests.GmailThreadsFetchRequest;
import com.zalroria.boomerang.storage.requests.PauseInboxWithScheduleOperationForGmail;
import com.zalroria.boomerang.storage.requests.RecurringCancelRequest;
import com.zalroria.boomerang.storage.requests.RecurringRescheduleRequest;
import com.zalroria.boomerang.storage.requests.RecurringSkipNextRequest;
import com.zalroria.boomerang.storage.requests.RegisterNotificationGmailRequest;
import com.zalroria.boomerang.storage.requests.RescheduleReturnLaterRequest;
import com.zalroria.boomerang.storage.requests.RescheduleSendLaterRequest;
import com.zalroria.boomerang.storage.requests.ReturnLaterNeverRequest;
import com.zalroria.boomerang.storage.requests.ReturnLaterNowRequest;
import com.zalroria.boomerang.storage.requests.ReturnLaterSyncRequest;
import com.zalroria.boomerang.storage.requests.ReturnToInboxRequest;
import com.zalroria.boomerang.storage.requests.SaveAvailabilityGmailRequest;
import com.zalroria.boomerang.storage.requests.SaveEditedBookableGmailRequest;
import com.zalroria.boomerang.storage.requests.ScheduleRecurringUnpauseOperationForGmailRequest;
import com.zalroria.boomerang.storage.requests.ScheduledEmailEditRequestGmail;
import com.zalroria.boomerang.storage.requests.SendLaterNeverRequest;
import com.zalroria.boomerang.storage.requests.SendLaterNowRequest;
import com.zalroria.boomerang.storage.requests.TeamBookableScheduleImageRequestForGmail;
import com.zalroria.boomerang.storage.requests.UnPauseGmailInboxRequest;
import com.zalroria.boomerang.storage.requests.UpdateNotesRequest;
import com.zalroria.boomerang.util.Enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GmailRequestManager extends EmailRequestManager {
    private final String EMPTY_PAGE_TOKEN = "";
    /**
     * Added to millisecond timestamps in labelNeedsFullUpdate, so 129600000 ms works out to 36
     * hours.
     */
    private final int STALE_LABEL_THRESHOLD = 129600000;
    /**
     * Page sizes: the first label page uses 20 when the label is stale and 50 otherwise, scrolling
     * fetches 20 more, and each search page holds 30.
     */
    private final int MESSAGES_TO_FETCH_IF_STALE = 20;
    private final int MESSAGES_TO_FETCH_IF_NOT_STALE = 50;
    private final int MESSAGES_TO_FETCH_ON_SCROLL = 20;
    private final int MESSAGES_TO_FETCH_WHILE_SEARCHING = 30;

    /**
     * Shared handler for fire-and-forget requests: it ignores both results and errors, so
     * rescheduleBoomerang, returnLaterNow and the like give the caller no signal at all.
     */
    private static final AsyncResult<RequestResult> noop = new AsyncResult<RequestResult>() {
        @Override
        public void onResult(RequestResult res) {
        }
    };


    /**
     * Maps a label, or "\\Search", to the token for its next page. The "more" methods treat a
     * missing entry or an empty token as nothing left to load. Entries are replaced after each
     * successful page and are dropped only by removeLabelPaginatorMapEntry or
     * clearLabelPaginatorMap.
     */
    private final Map<String, String> labelToPageToken = new HashMap<String, String>();


    public GmailRequestManager(Network network, EmailCache cache) {
        super(network, cache);
    }

    /**
     * Compares the label's last update time from the cache with the current clock. For example, a
     * label last updated 40 hours ago is stale because 40 h is more than 36 h, while one updated
     * 10 hours ago is not.
     */
    private boolean labelNeedsFullUpdate(String label) {
        Date lastUpdated = cache.getLastUpdatedForLabel(label);

        long now = new Date().getTime();

        return (lastUpdated.getTime() + STALE_LABEL_THRESHOLD) < now;
    }

    /**
     * Loads the first page of a label, always starting from an empty page token. On success the
     * caller receives the label's threads read back from the cache, not from the request result.
     * On error the caller receives null and the stored token is left untouched.
     */
    @Override
    public void getThreadsByLabel(final String label, final AsyncResult<List<EmailThread>> res) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    res.onResult(null);
                    return;
                }

                // The request result carries only the next page token; keeping it here is what
                // lets getMoreThreadsByLabel continue from this page.
                String pageToken = (String) result.getResult();
                labelToPageToken.put(label, pageToken);
                // Reads the cache that the request was given, so the returned list can also hold
                // threads cached before this fetch.
                List<EmailThread> threads = cache.getThreadsByLabel(label);
                res.onResult(threads);
            }
        };

        // Example: a stale label fetches 20 messages on its first page, and a recently updated one
        // fetches 50.
        int maxResults = MESSAGES_TO_FETCH_IF_NOT_STALE;
        if (labelNeedsFullUpdate(label)) {
            maxResults = MESSAGES_TO_FETCH_IF_STALE;
        }

        EmailRequest req;
        // Drafts use their own fetch request. The "\\Unread" pseudo-label becomes the search
        // "is:unread in:inbox", with true as the last argument. Any other label is fetched as a
        // normal label.
        if ("\\Draft".equals(label)) {
            req = new GmailDraftsFetchRequest(EMPTY_PAGE_TOKEN, maxResults, handler, network, cache);
        } else if ("\\Unread".equals(label)){
            req = new GmailHeadersWithSearchFetchRequest("is:unread in:inbox", EMPTY_PAGE_TOKEN, maxResults, handler, network, cache, true);
        }else {
            req = new GmailHeadersFetchRequest(label, EMPTY_PAGE_TOKEN, maxResults, handler, network, cache);
        }

        // Queuing only; the handler runs later, when the scheduler completes the request.
        scheduler.enqueueRequest(req);
    }

    /**
     * Returns true when a request for the next page was queued, not when more threads exist.
     * Returns false when no first page has loaded yet, when the last page was reached, or after
     * the entry was removed or cleared. On error, res gets false. On success it gets true only if
     * yet another page remains.
     */
    @Override
    public boolean getMoreThreadsByLabel(final String label, final AsyncResult<Boolean> res) {
        String pageToken = labelToPageToken.get(label);
        if (pageToken == null || "".equals(pageToken)) {
            return false;
        }

        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // Because the token is not updated on error, calling this method again requests
                // the same page.
                if (result.hasError()) {
                    res.onResult(false);
                    return;
                }

                String pageToken = (String) result.getResult();
                labelToPageToken.put(label, pageToken);
                res.onResult(!"".equals(pageToken));
            }
        };

        // Uses the same three-way split as getThreadsByLabel, but sends the stored token and the
        // scroll page size of 20.
        EmailRequest req;
        if ("\\Draft".equals(label)) {
            req = new GmailDraftsFetchRequest(pageToken, MESSAGES_TO_FETCH_ON_SCROLL, handler, network, cache);
        } else if ("\\Unread".equals(label)) {
            req = new GmailHeadersWithSearchFetchRequest("is:unread in:inbox",pageToken, MESSAGES_TO_FETCH_ON_SCROLL, handler, network, cache, true);
        } else {
            req =  new GmailHeadersFetchRequest(label, pageToken, MESSAGES_TO_FETCH_ON_SCROLL, handler, network, cache);
        }

        scheduler.enqueueRequest(req);
        return true;
    }

    /**
     * Always starts from the first page. The next page token is stored under "\\Search" for
     * getMoreThreadsBySearch. On error, res gets a result without threads.
     */
    @Override
    public void getThreadsBySearch(String query, final AsyncResult<SearchThreadsResult> res) {
        // Search pagination shares labelToPageToken with the labels, so
        // removeLabelPaginatorMapEntry("\\Search") or clearLabelPaginatorMap also stops
        // getMoreThreadsBySearch.
        final String label = "\\Search";

        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // The error result holds an empty list, a count of 0 and an empty token. The token
                // stored from an earlier search is kept in the map.
                if (result.hasError()) {
                    res.onResult(new SearchThreadsResult(Arrays.<EmailThread>asList(), 0, EMPTY_PAGE_TOKEN));
                    return;
                }

                SearchThreadsResult searchResult = (SearchThreadsResult) result.getResult();
                labelToPageToken.put(label, searchResult.pageToken);
                res.onResult(searchResult);
            }
        };

        // Passes false as the last argument, unlike the "\\Unread" path of the label methods,
        // which passes true.
        GmailHeadersWithSearchFetchRequest req = new GmailHeadersWithSearchFetchRequest(query, "", MESSAGES_TO_FETCH_WHILE_SEARCHING, handler, network, cache, false);
        scheduler.enqueueRequest(req);
    }

    /**
     * This must be called with the same query as the last getThreadsBySearch. The stored token
     * belongs to that search, whatever query is passed here. Returns false, and queues nothing,
     * when no token is stored or the last page has been reached. On error the callback gets
     * false.
     */
    @Override
    public boolean getMoreThreadsBySearch(String query, final AsyncResult<Boolean> res) {
        final String label = "\\Search";
        String pageToken = labelToPageToken.get(label);
        if (pageToken == null || "".equals(pageToken)) {
            return false;
        }

        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    res.onResult(false);
                    return;
                }

                SearchThreadsResult searchResult = (SearchThreadsResult) result.getResult();
                labelToPageToken.put(label, searchResult.pageToken);
                // Reports true only when the server returned a non-empty token, meaning another
                // page can still be requested.
                res.onResult(!"".equals(searchResult.pageToken));
            }
        };

        GmailHeadersWithSearchFetchRequest req = new GmailHeadersWithSearchFetchRequest(query, pageToken, MESSAGES_TO_FETCH_WHILE_SEARCHING, handler, network, cache, false);
        scheduler.enqueueRequest(req);
        return true;
    }

    /**
     * The callback is invoked only on success, with the Boolean from the request. On error nothing
     * is called, so callers cannot rely on a reply.
     */
    @Override
    public void fetchEmails(Collection<EmailId> emails, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }

                Boolean success = (Boolean) result.getResult();
                callback.onResult(success);
            }
        };

        GmailEmailsFetchRequest req = new GmailEmailsFetchRequest(emails, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Fetches the given threads in one queued request, passing false as the last argument. As with
     * fetchEmails, the callback runs only when no error occurs.
     */
    @Override
    public void fetchThreads(Collection<String> threadIds, String item, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }

                Boolean success = (Boolean) result.getResult();
                callback.onResult(success);
            }
        };

        GmailThreadsFetchRequest req = new GmailThreadsFetchRequest(threadIds, handler, network, cache, false);
        scheduler.enqueueRequest(req);
    }

    /**
     * Single-thread form of fetchThreads, wrapping the id in a one-element list.
     */
    @Override
    public void fetchThread(String threadId, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }

                Boolean success = (Boolean) result.getResult();
                callback.onResult(success);
            }
        };

        GmailThreadsFetchRequest req = new GmailThreadsFetchRequest(Arrays.asList(threadId), handler, network, cache, false);
        scheduler.enqueueRequest(req);
    }

    /**
     * Same as fetchThread except that true is passed as the last request argument. The callback is
     * still skipped on error.
     */
    @Override
    public void fetchThreadForBackgroundFetch(String threadId, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }

                Boolean success = (Boolean) result.getResult();
                callback.onResult(success);
            }
        };

        GmailThreadsFetchRequest req = new GmailThreadsFetchRequest(Arrays.asList(threadId), handler, network, cache, true);
        scheduler.enqueueRequest(req);
    }

    /**
     * The callback may be null here, because the handler checks it before use. Errors are
     * swallowed either way.
     */
    @Override
    public void syncLabelsByThreadIds(Collection<String> threads, Set<String> addLabels, Set<String> removeLabels, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()) {
                    return;
                }

                if(callback != null) {
                    Boolean success = (Boolean) result.getResult();
                    callback.onResult(success);
                }
            }
        };

        GmailLabelThreadsSyncRequest req = new GmailLabelThreadsSyncRequest(threads, addLabels, removeLabels, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Unlike syncLabelsByThreadIds, the callback is invoked without a null check, so it must be
     * non-null whenever the request succeeds.
     */
    @Override
    public void syncLabelsByEmailIds(Collection<EmailId> emails, Set<String> addLabels, Set<String> removeLabels, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()) {
                    return;
                }

                Boolean success = (Boolean) result.getResult();
                callback.onResult(success);
            }
        };

        GmailLabelEmailsSyncRequest req = new GmailLabelEmailsSyncRequest(emails, addLabels, removeLabels, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Only the email ids and shouldRead reach the request. The callback, like in the other sync
     * methods, is called only on success and must be non-null.
     */
    @Override
    public void syncReadStatus(Collection<EmailId> emails, String labels, boolean shouldRead, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()) {
                    return;
                }

                Boolean success = (Boolean) result.getResult();
                callback.onResult(success);
            }
        };

        GmailReadStatusSyncRequest req = new GmailReadStatusSyncRequest(emails, shouldRead, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Null callbacks are allowed, as in syncLabelsByThreadIds.
     */
    @Override
    public void syncReturnLater(EmailId email, ReturnLater returnLater, final AsyncResult<Boolean> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()) {
                    return;
                }

                if(callback != null) {
                    Boolean success = (Boolean) result.getResult();
                    callback.onResult(success);
                }
            }
        };

        ReturnLaterSyncRequest req = new ReturnLaterSyncRequest(email, returnLater, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * After this, getMoreThreadsByLabel or getMoreThreadsBySearch for that key returns false until
     * a new first-page call stores a token again.
     */
    @Override
    public void removeLabelPaginatorMapEntry(String key){
        labelToPageToken.remove(key);
    }

    /**
     * Drops every stored token, labels and search alike, so all "more" calls return false until
     * their first pages are reloaded.
     */
    @Override
    public void clearLabelPaginatorMap(){
        labelToPageToken.clear();
    }

    /**
     * Fire-and-forget: the request gets the noop handler, so success and failure are both
     * invisible to the caller.
     */
    @Override
    public void rescheduleBoomerang(EmailId email, ReturnLater returnLater) {
        RescheduleReturnLaterRequest req = new RescheduleReturnLaterRequest(email, returnLater, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void returnLaterNow(EmailId email, ReturnLater returnLater) {
        ReturnLaterNowRequest req = new ReturnLaterNowRequest(email, returnLater, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void returnLaterNever(EmailId email, ReturnLater returnLater) {
        ReturnLaterNeverRequest req = new ReturnLaterNeverRequest(email, returnLater, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * SendLater overload of rescheduleBoomerang, again queued with the noop handler.
     */
    @Override
    public void rescheduleBoomerang(EmailId email, SendLater sendLater) {
        RescheduleSendLaterRequest req = new RescheduleSendLaterRequest(email, sendLater, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void sendLaterNow(EmailId email, SendLater sendLater) {
        SendLaterNowRequest req = new SendLaterNowRequest(email, sendLater, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void sendLaterNever(EmailId email, SendLater sendLater) {
        SendLaterNeverRequest req = new SendLaterNeverRequest(email, sendLater, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * On success the handler rebuilds the cached email's recurrence from the caller's model and
     * answers with the updated Email. On error the callback is not called. The model object passed
     * in is modified in place.
     */
    @Override
    public void recurringReschedule(final RecurringInfoModel model, final EmailId emailId, final RecurringInfo recur, final AsyncResult<Email> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()) {
                    return;
                }
                // Expects the email to be in the cache, since e and its schedule data are used
                // without null checks.
                Email e = cache.getEmailById(emailId);
                ScheduledEmailData sed = e.getScheduleData();
                // Copies the server-side recurrence id into the model so that the RecurringInfo
                // built below keeps it.
                model.id = recur.getId();

                // Only update the end date if there is an end option selected.
                if (model.selectedEndOption == 1 && recur.getEnd() != null) {
                    model.end = recur.getEnd().getTime();
                }

                RecurringInfo recurring = RecurringInfo.withRecurringInfoModel(model);
                ScheduledEmailData updatedSed = sed.withRecurring(recurring);
                Email updatedEm = e.withScheduleData(updatedSed);
                // Writing the email back to the cache means later cache reads see the new
                // recurrence without a refetch.
                cache.updateEmails(Arrays.asList(updatedEm));
                callback.onResult(updatedEm);
            }
        };

        RecurringRescheduleRequest req = new RecurringRescheduleRequest(model, emailId, recur, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * The request result is the next occurrence date. The handler sets it on the cached recurrence
     * and returns the updated Email. The callback is skipped on error, and the email must already
     * be cached.
     */
    @Override
    public void recurringSkipNext(final EmailId emailId, RecurringInfo recurringInfo, final AsyncResult<Email> callback) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()) {
                    return;
                }

                Email e = cache.getEmailById(emailId);
                ScheduledEmailData sed = e.getScheduleData();
                Date newNext = (Date) result.getResult();
                ScheduledEmailData updatedSed = sed.withRecurring(sed.getRecurring().withNext(newNext));
                Email updatedEm = e.withScheduleData(updatedSed);
                cache.updateEmails(Arrays.asList(updatedEm));
                callback.onResult(updatedEm);
            }
        };
        RecurringSkipNextRequest req = new RecurringSkipNextRequest(emailId, recurringInfo, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Fire-and-forget; the cached email is not changed here, unlike in recurringSkipNext and
     * recurringReschedule.
     */
    @Override
    public void recurringCancel(EmailId emailId, RecurringInfo recurringInfo) {
        RecurringCancelRequest req = new RecurringCancelRequest(emailId, recurringInfo, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Sends the new notes for the given return-later id with the noop handler, so the caller gets
     * no confirmation.
     */
    @Override
    public void updateNotes(EmailId emailId, int returnLaterId, String newNotes) {
        UpdateNotesRequest req = new UpdateNotesRequest(emailId, returnLaterId, newNotes, noop, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Collapses the outcome to one boolean: false on error, otherwise the request's Boolean.
     */
    @Override
    public void saveScheduledEmailEdits(ScheduledEmailEdit scheduledEmailEdit, final AsyncResult<Boolean> result) {
        AsyncResult handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult res) {
                // The error check comes first, so the payload is cast only when the request
                // succeeded.
                boolean success = !res.hasError() && (Boolean) res.getResult();
                result.onResult(success);
            }
        };
        ScheduledEmailEditRequestGmail req = new ScheduledEmailEditRequestGmail(scheduledEmailEdit, handler, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * From here on, most methods hand the caller's AsyncResult straight to the request, so callers
     * receive the raw RequestResult, including errors, and must check hasError themselves.
     */
    @Override
    public void returnToInbox(List<Email> emails, AsyncResult<RequestResult> result) {
        ReturnToInboxRequest req = new ReturnToInboxRequest(emails, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void getBookableSchedules(AsyncResult<RequestResult> result) {
        BookableScheduleFetchRequest req = new BookableScheduleFetchRequest(result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void getBookableScheduleImage(String templateId, AsyncResult<RequestResult> result) {
        BookableScheduleImageFetchRequest req = new BookableScheduleImageFetchRequest(templateId, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void getTeamBookableScheduleImage(String scheduleId, String teamId, AsyncResult<RequestResult> result) {
        // The request receives teamId before scheduleId, the reverse of this method's parameter
        // order.
        TeamBookableScheduleImageRequestForGmail req = new TeamBookableScheduleImageRequestForGmail(teamId, scheduleId, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void checkInboxPause(AsyncResult<RequestResult> result) {
        CheckInboxPauseGmailRequest req = new CheckInboxPauseGmailRequest( result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void unPauseInbox(AsyncResult<RequestResult> result) {
        UnPauseGmailInboxRequest req = new UnPauseGmailInboxRequest(result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void scheduleRecurringUnpauseOperationRequest(StickySettingsGmail stickySettings, AsyncResult<RequestResult> result) {
        ScheduleRecurringUnpauseOperationForGmailRequest req = new ScheduleRecurringUnpauseOperationForGmailRequest(stickySettings, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void checkUnpauseProgressOperation(AsyncResult<RequestResult> result) {
        CheckUnpauseProgressOperationForGmailRequest req = new CheckUnpauseProgressOperationForGmailRequest( result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void pauseInboxWithSchedule(Object model, AsyncResult<RequestResult> result) {
        // The model is cast to InboxPauseGmailModel, so passing any other type throws
        // ClassCastException at queuing time.
        PauseInboxWithScheduleOperationForGmail request = new PauseInboxWithScheduleOperationForGmail((InboxPauseGmailModel) model, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void registerNotification(Enums.NotificationType notificationType, AsyncResult<RequestResult> result) {
        RegisterNotificationGmailRequest req = new RegisterNotificationGmailRequest(notificationType, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void updateScheduleTimeZone(Object timeZone, AsyncResult<RequestResult> result) {
    	
    }

    @Override
    public void checkScheduleTimeZoneProgress(AsyncResult<RequestResult> result) {
    	
    }

    @Override
    public void checkPlan(AsyncResult<RequestResult> result) {
        CheckPlanGmailRequest req = new CheckPlanGmailRequest(result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void emailMeHow(AsyncResult<RequestResult> result) {
        EmailMeHowGmailRequest req = new EmailMeHowGmailRequest(result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void createAvailability(PostData postData, AsyncResult<RequestResult> result) {
        CreateAvailabilityGmailRequest req = new CreateAvailabilityGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void calendarSettings(AsyncResult<RequestResult> result) {
        CalendarSettingsGmailRequest req = new CalendarSettingsGmailRequest(result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void getCalendarEvents(PostData postData, AsyncResult<RequestResult> result) {
        GetCalendarEventsGmailRequest req = new GetCalendarEventsGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void createSuggestTimes(PostData postData, AsyncResult<RequestResult> result) {
        CreateTentativeEventsGmailRequest req = new CreateTentativeEventsGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void createEvent(PostData postData, AsyncResult<RequestResult> result) {
        CreateEventGmailRequest req = new CreateEventGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void createBookableSchedules(PostData postData, AsyncResult<RequestResult> result) {
        CreateBookableGmailRequest req = new CreateBookableGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void getBookableScheduleSlots(PostData postData, AsyncResult<RequestResult> result) {
        BookableSlotsGmailRequest req = new BookableSlotsGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void saveEditedBookableSchedules(PostData postData, AsyncResult<RequestResult> result) {
        SaveEditedBookableGmailRequest req = new SaveEditedBookableGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    @Override
    public void setAvailabilitySet(PostData postData, AsyncResult<RequestResult> result) {
        SaveAvailabilityGmailRequest req = new SaveAvailabilityGmailRequest(postData, result, network, cache);
        scheduler.enqueueRequest(req);
    }

    /**
     * Queues the same request type as getBookableSchedules, with the caller's callback.
     */
    @Override
    public void getBookableSchedulesAndAvailabilitySets(AsyncResult<RequestResult> result) {
        BookableScheduleFetchRequest req = new BookableScheduleFetchRequest(result, network, cache);
        scheduler.enqueueRequest(req);
    }
}
