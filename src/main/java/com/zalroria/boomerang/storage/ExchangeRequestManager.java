/*
 * Turns the storage layer's mail, scheduling, calendar and inbox-pause calls into request objects
 * and puts each on the inherited scheduler's queue. Most requests come from an
 * EmailRequestFactory; a few are constructed directly with the network and cache. Calls that take
 * a typed callback wrap it in an AsyncResult<RequestResult> handler that checks hasError and casts
 * getResult to the expected type; list and recurring calls also read or update the EmailCache.
 * Paging state lives in labelToLeastSeqId, which the header, search and thread fetches share: a
 * first-page call records the lowest sequence id, the matching get-more call resumes from it, and
 * 0 marks the end. Fire-and-forget calls pass the shared noop handler, so their outcome is not
 * reported.
 */
package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.requests.CalendarSettingsOutlookRequest;
import com.zalroria.boomerang.storage.requests.CheckPlanGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateAvailabilityGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateEventGmailRequest;
import com.zalroria.boomerang.storage.requests.CreateTentativeEventsGmailRequest;
import com.zalroria.boomerang.storage.requests.EmailMeHowGmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequestFactory;
import com.zalroria.boomerang.storage.requests.GetCalendarEventsGmailRequest;
import com.zalroria.boomerang.storage.requests.HeadersFetchRequest;
import com.zalroria.boomerang.storage.requests.ScheduledEmailEditRequestOutlook;
import com.zalroria.boomerang.util.Enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExchangeRequestManager extends EmailRequestManager {
    /**
     * Shared handler that ignores every result; the reschedule, now/never, recurring-cancel and
     * notes calls pass it, so errors and results from those requests are dropped.
     */
    private static final AsyncResult<RequestResult> noop = new AsyncResult<RequestResult>() {
        @Override
        public void onResult(RequestResult result) {
        }
    };
    /**
     * All four page sizes are 15. The INITIAL pair sizes a first page and the ADDITIONAL pair
     * sizes each later page, with one pair for labels and one for search.
     */
    private final int INITIAL_MESSAGES_TO_FETCH = 15;
    private final int ADDITIONAL_MESSAGES_TO_FETCH = 15;
    private final int INITIAL_MESSAGES_TO_FETCH_WHILE_SEARCHING = 15;
    private final int ADDITIONAL_MESSAGES_TO_FETCH_WHILE_SEARCHING = 15;
    /**
     * Holds, per label, the smallest sequence id any header fetch has returned, and later pages
     * start from it. Search paging uses the fixed key \\Search, so every search string shares one
     * entry. A stored 0 means no older headers remain.
     */
    private final Map<String, Integer> labelToLeastSeqId = new HashMap<String, Integer>();
    private final EmailRequestFactory requestFactory;

    /**
     * Builds its own EmailRequestFactory over the same network and cache that are passed to the
     * superclass.
     */
    public ExchangeRequestManager(Network network, EmailCache cache) {
        super(network, cache);
        requestFactory = new EmailRequestFactory(network, cache);
    }

    /**
     * Uses the given factory instead of building one; network and cache still go to the
     * superclass, whose scheduler queues whatever the factory returns.
     */
    public ExchangeRequestManager(Network network, EmailCache cache, EmailRequestFactory requestFactory) {
        super(network, cache);
        this.requestFactory = requestFactory;
    }

    /**
     * Fetches the first INITIAL_MESSAGES_TO_FETCH headers for the label. On success res gets the
     * cache's thread list for that label, not the request's payload, which is read only as an
     * Integer sequence id. On error res gets null, not an empty list, and the paging entry is left
     * unchanged.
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
                // The stored id only moves down. With 40 stored, a result of 25 replaces it, while
                // 60 leaves 40, so a fresh first page does not move the paging start back up.
                // removeLabelPaginatorMapEntry drops the entry when that is wanted.
                int seqId = (Integer)result.getResult();
                Integer lastLabelSeqId = labelToLeastSeqId.get(label);
                if (lastLabelSeqId == null || lastLabelSeqId > seqId) {
                    labelToLeastSeqId.put(label, seqId);
                }
                res.onResult(cache.getThreadsByLabel(label));
            }
        };
        EmailRequest request = requestFactory.fetchHeaders(label, INITIAL_MESSAGES_TO_FETCH, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public boolean getMoreThreadsByLabel(final String label, final AsyncResult<Boolean> res) {
        // No entry means no page has been fetched for this label yet, so
        // HeadersFetchRequest.NO_SEQUENCE_ID_PROVIDED is sent as the starting id. An entry of 0
        // means the label is exhausted. In that case nothing is enqueued, the method returns
        // false, and res is never called.
        Integer lastLabelSeqId = labelToLeastSeqId.get(label);
        if (lastLabelSeqId == null) {
            lastLabelSeqId = HeadersFetchRequest.NO_SEQUENCE_ID_PROVIDED;
        } else if (lastLabelSeqId == 0) {
            return false;
        }
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    // On error res gets false, so the list stops paging instead of asking again at
                    // once; a reload of the label starts paging again.
                    res.onResult(false);
                    return;
                }
                int seqId = (Integer)result.getResult();
                Integer lastLabelSeqId = labelToLeastSeqId.get(label);
                if (lastLabelSeqId == null || lastLabelSeqId > seqId) {
                    labelToLeastSeqId.put(label, seqId);
                }
                res.onResult(seqId != 0); // returns true if there are more headers to fetch
            }
        };
        // Resumes from the stored id, or from the no-id marker, and records the new lowest id the
        // same way as the first page. Example: with 25 stored, a page returning 10 stores 10 and
        // res gets true. A later page returning 0 stores 0 and res gets false, after which this
        // method returns false without queueing anything.
        EmailRequest request = requestFactory.fetchHeaders(label, lastLabelSeqId, ADDITIONAL_MESSAGES_TO_FETCH, handler);
        scheduler.enqueueRequest(request);
        // True only means a request was queued; whether more headers remain arrives later through
        // res.
        return true;
    }

    @Override
    public void getThreadsBySearch(String searchString, final AsyncResult<SearchThreadsResult> res) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    res.onResult(new SearchThreadsResult(Arrays.<EmailThread>asList(), 0, 0));
                    return;
                }
                SearchThreadsResult searchResult = (SearchThreadsResult) result.getResult();
                Integer seqId = searchResult.nextSeqId;
                // The key is shared and only ever lowered, so after an earlier search a new one
                // keeps the smaller stored id. Removing the entry with
                // removeLabelPaginatorMapEntry("\\Search") or clearLabelPaginatorMap lets it be
                // raised again.
                Integer lastLabelSeqId = labelToLeastSeqId.get("\\Search");
                if (lastLabelSeqId == null || lastLabelSeqId > seqId) {
                    labelToLeastSeqId.put("\\Search", seqId);
                }
                res.onResult(searchResult);
            }
        };
        EmailRequest request = requestFactory.fetchHeadersWithSearch(searchString, INITIAL_MESSAGES_TO_FETCH_WHILE_SEARCHING, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public boolean getMoreThreadsBySearch(String searchString, final AsyncResult<Boolean> res) {
        // Unlike the label version there is no first-page fallback. If getThreadsBySearch has
        // stored no id, or the stored id is 0 or less, nothing is queued, false is returned and
        // res is never called.
        Integer lastSearchId = labelToLeastSeqId.get("\\Search");
        if (lastSearchId == null || lastSearchId <= 0) {
            return false;
        }

        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    res.onResult(false);
                    return;
                }
                Integer seqId = ((SearchThreadsResult)result.getResult()).nextSeqId;
                Integer lastLabelSeqId = labelToLeastSeqId.get("\\Search");
                if (lastLabelSeqId == null || lastLabelSeqId > seqId) {
                    labelToLeastSeqId.put("\\Search", seqId);
                }
                res.onResult(seqId != 0);
            }
        };

        // The start id is taken from the shared \\Search entry, whatever searchString is passed.
        EmailRequest request = requestFactory.fetchHeadersWithSearch(searchString, lastSearchId, ADDITIONAL_MESSAGES_TO_FETCH_WHILE_SEARCHING, handler);

        scheduler.enqueueRequest(request);
        return true;
    }

    @Override
    public void fetchEmails(Collection<EmailId> emailIds, final AsyncResult<Boolean> callback) {
        EmailRequest request = requestFactory.fetchEmails(emailIds, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // On error the callback gets false. The fetch and sync handlers below drop errors;
                // there the callback is only called on success.
                if (result.hasError()) {
                    callback.onResult(false);
                    return;
                }
                callback.onResult((Boolean)result.getResult());
            }
        });
        scheduler.enqueueRequest(request);
    }

    @Override
    public void fetchThreads(Collection<String> threadIds, final String label, final AsyncResult<Boolean> callback) {
        // The label's stored paging id is passed along as it is, and it is null when the label has
        // never been paged.
        Integer seqId = labelToLeastSeqId.get(label);
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                callback.onResult((Boolean)result.getResult());
            }
        };
        EmailRequest request = requestFactory.fetchThreads(threadIds, label, seqId, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void fetchThread(String threadId, final AsyncResult<Boolean> callback) {
        EmailRequest request = requestFactory.fetchThread(threadId, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                callback.onResult((Boolean)result.getResult());
            }
        });

        scheduler.enqueueRequest(request);
    }

    @Override
    public void fetchThreadForBackgroundFetch(String threadId, final AsyncResult<Boolean> callback) {
        EmailRequest request = requestFactory.fetchThreadForBackgroundFetch(threadId, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                callback.onResult((Boolean)result.getResult());
            }
        });

        scheduler.enqueueRequest(request);
    }

    @Override
    public void syncLabelsByThreadIds(Collection<String> ids, Set<String> addLabels, Set<String> removeLabels,
                                      final AsyncResult<Boolean> callback) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                // A null callback is allowed here, and the relabelThreads facade method passes its
                // caller's callback straight through; the request still runs.
                if (callback != null) {
                    callback.onResult((Boolean) result.getResult());
                }
            }
        };
        EmailRequest request = requestFactory.syncLabelsByThreadIds(ids, addLabels, removeLabels, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void syncLabelsByEmailIds(Collection<EmailId> ids, Set<String> addLabels, Set<String> removeLabels,
                                     final AsyncResult<Boolean> callback) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                // There is no null check here, unlike syncLabelsByThreadIds, so callback must be
                // non-null.
                callback.onResult((Boolean) result.getResult());
            }
        };
        EmailRequest request = requestFactory.syncLabelsByEmailIds(ids, addLabels, removeLabels, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void syncReadStatus(Collection<EmailId> emailIds, String filter, boolean setToReadStatus, final AsyncResult<Boolean> callback) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                callback.onResult((Boolean)result.getResult());
            }
        };
        EmailRequest request = requestFactory.syncReadStatus(emailIds, filter, setToReadStatus, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void syncReturnLater(EmailId emailId, ReturnLater returnLater, final AsyncResult<Boolean> callback) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                // A null callback is allowed; the request is still queued and its result is then
                // discarded.
                if (callback != null) {
                    callback.onResult((Boolean) result.getResult());
                }
            }
        };
        EmailRequest request = requestFactory.syncReturnLater(emailId, returnLater, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void removeLabelPaginatorMapEntry(String label) {
        // After removal, the next getMoreThreadsByLabel for this label starts from
        // HeadersFetchRequest.NO_SEQUENCE_ID_PROVIDED instead of the old position.
        labelToLeastSeqId.remove(label);
    }

    @Override
    public void clearLabelPaginatorMap() {
        // Clears every label entry and the \\Search entry, so getMoreThreadsBySearch returns false
        // until a new getThreadsBySearch succeeds.
        labelToLeastSeqId.clear();
    }

    /**
     * The ReturnLater and SendLater overloads of reschedule, now and never each map to their own
     * factory request. All of them use noop, so the caller gets no result and this class does not
     * update the cache for them.
     */
    @Override
    public void rescheduleBoomerang(EmailId emailId, ReturnLater returnLater) {
        EmailRequest request = requestFactory.syncReturnLaterReschedule(emailId, returnLater, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void returnLaterNow(EmailId emailId, ReturnLater returnLater) {
        EmailRequest request = requestFactory.syncReturnLaterNow(emailId, returnLater, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void returnLaterNever(EmailId emailId, ReturnLater returnLater) {
        EmailRequest request = requestFactory.syncReturnLaterNever(emailId, returnLater, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void rescheduleBoomerang(EmailId emailId, SendLater sendLater) {
        EmailRequest request = requestFactory.syncSendLaterReschedule(emailId, sendLater, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void sendLaterNow(EmailId emailId, SendLater sendLater) {
        EmailRequest request = requestFactory.syncSendLaterNow(emailId, sendLater, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void sendLaterNever(EmailId emailId, SendLater sendLater) {
        EmailRequest request = requestFactory.syncSendLaterNever(emailId, sendLater, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void recurringReschedule(
            final RecurringInfoModel model,
            final EmailId emailId,
            final RecurringInfo recur,
            final AsyncResult<Email> callback
    ) {
        // On success the cached email is rebuilt from model, not from the request's payload. model
        // gets recur's id, and its end is set to recur's end date in milliseconds only when
        // selectedEndOption is 1 and recur has an end. The caller's model object is changed in
        // place. On error callback is never called.
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    return;
                }
                // The email must still be cached, since its result is used without a null check.
                // The updated copy replaces it in the cache before the callback sees it.
                Email email = cache.getEmailById(emailId);
                ScheduledEmailData scheduleData = email.getScheduleData();
                model.id = recur.getId();
                if (model.selectedEndOption == 1 && recur.getEnd() != null) {
                    model.end = recur.getEnd().getTime();
                }
                Email updatedEmail = email.withScheduleData(scheduleData.withRecurring(RecurringInfo.withRecurringInfoModel(model)));
                cache.updateEmails(Arrays.asList(updatedEmail));

                callback.onResult(updatedEmail);
            }
        };
        EmailRequest request = requestFactory.syncRecurringReschedule(model, emailId, recur, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void recurringSkipNext(
            final EmailId emailId,
            final RecurringInfo info,
            final AsyncResult<Email> callback
    ) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // Unlike recurringReschedule, an error still calls back, passing the cached email
                // unchanged.
                if (result.hasError()) {
                    callback.onResult(cache.getEmailById(emailId));
                    return;
                }
                Email email = cache.getEmailById(emailId);
                ScheduledEmailData scheduleData = email.getScheduleData();
                // The payload is the next occurrence as a Date. Only that field of the recurring
                // info changes, and the cached email is replaced before the callback runs.
                RecurringInfo updatedRecurring = scheduleData.getRecurring().withNext((Date)result.getResult());
                Email updatedEmail = email.withScheduleData(scheduleData.withRecurring(updatedRecurring));
                cache.updateEmails(Arrays.asList(updatedEmail));

                callback.onResult(updatedEmail);
            }
        };
        EmailRequest request = requestFactory.syncRecurringSkipNext(emailId, info, handler);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void recurringCancel(EmailId emailId, RecurringInfo info) {
        // Cancel and note updates are fire-and-forget through noop, and the cache is not touched
        // here.
        EmailRequest request = requestFactory.syncRecurringCancel(emailId, info, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void updateNotes(EmailId emailId, int returnLaterId, String notes) {
        EmailRequest request = requestFactory.syncUpdateNotes(emailId, returnLaterId, notes, noop);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void saveScheduledEmailEdits(final ScheduledEmailEdit scheduledEmailEdit, final AsyncResult<Boolean> callback) {
        AsyncResult<RequestResult> handler = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // Because && short-circuits, getResult is never cast on error and callback gets
                // false; on success it gets the request's own Boolean.
                boolean wasSuccessful = !result.hasError();
                callback.onResult(wasSuccessful && (Boolean)result.getResult());
            }
        };

        // Built directly rather than through the factory, using the network and cache held by the
        // superclass.
        ScheduledEmailEditRequestOutlook request = new ScheduledEmailEditRequestOutlook(scheduledEmailEdit, handler, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void returnToInbox(List<Email> emailIds, AsyncResult<RequestResult> asyncResult) {
        // The caller's handler goes straight to the request, so it receives the raw RequestResult,
        // errors included.
        EmailRequest request = requestFactory.returnToInbox(emailIds, asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void checkScheduleTimeZoneProgress(AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void createAvailability(PostData postData, AsyncResult<RequestResult> asyncResult) {
        // The calendar requests are constructed directly and hand the caller's handler the raw
        // RequestResult.
        EmailRequest request = new CreateAvailabilityGmailRequest(postData, asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void calendarSettings(AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = new CalendarSettingsOutlookRequest(asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getCalendarEvents(PostData postData, AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = new GetCalendarEventsGmailRequest(postData, asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void createSuggestTimes(PostData postData, AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = new CreateTentativeEventsGmailRequest(postData, asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void createEvent(PostData postData, AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = new CreateEventGmailRequest(postData, asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getBookableSchedules(AsyncResult<RequestResult> asyncResult) {
        // The bookable-schedule, inbox-pause and notification calls below go through the factory
        // and pass the caller's handler unchanged.
        EmailRequest request = requestFactory.getBookableSchedules(asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getBookableSchedulesAndAvailabilitySets(AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void getBookableScheduleImage(String s, AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = requestFactory.getBookableScheduleImage(s, asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getTeamBookableScheduleImage(String scheduleId, String teamId, AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void createBookableSchedules(PostData postData, AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void getBookableScheduleSlots(PostData postData, AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void checkInboxPause(AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = requestFactory.checkInboxPause(asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void unPauseInbox(AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = requestFactory.unPauseInbox(asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void scheduleRecurringUnpauseOperationRequest(StickySettingsGmail emailStickySettings, AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = requestFactory.scheduleRecurringUnpauseOperationForGmailRequest(emailStickySettings, asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void pauseInboxWithSchedule(Object scheduleId, AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void checkUnpauseProgressOperation(AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = requestFactory.checkUnpauseProgressOperation(asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void registerNotification(Enums.NotificationType notificationType, AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = requestFactory.registerNotification(notificationType, asyncResult);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void checkPlan(AsyncResult<RequestResult> asyncResult) {
        // The plan check and the email-me-how request are built directly, like the calendar ones,
        // with the raw handler.
        EmailRequest request = new CheckPlanGmailRequest(asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void emailMeHow(AsyncResult<RequestResult> asyncResult) {
        EmailRequest request = new EmailMeHowGmailRequest(asyncResult, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void setAvailabilitySet(PostData postData, AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void saveEditedBookableSchedules(PostData postData, AsyncResult<RequestResult> asyncResult) {

    }

    @Override
    public void updateScheduleTimeZone(Object scheduleTimeZone, AsyncResult<RequestResult> asyncResult) {

    }
}
