/*
 * Declares the contract for the requests an email client issues, covering thread and email
 * fetching, label and read-state syncing, scheduled send and return, recurring messages, bookable
 * schedules and inbox pausing. Subclasses supply a Network and an EmailCache, and this base
 * creates its own RequestScheduler, so each manager has a separate scheduler. Most operations are
 * asynchronous and report through an AsyncResult callback typed as RequestResult, Email, Boolean,
 * a thread list or a search result, while several mutations take no callback at all. Besides the
 * constructor, flushRequests is the only concrete method, and it hands off to the scheduler's
 * mutation flush.
 */
package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.util.Enums;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class EmailRequestManager {

    /**
     * Shared with subclasses; the constructor stores the instances passed in rather than creating
     * its own.
     */
    protected Network network;
    protected EmailCache cache;
    /**
     * Created fresh in the constructor, so two managers never share a scheduler; flushRequests is
     * the only place this class uses it.
     */
    protected RequestScheduler scheduler;

    protected EmailRequestManager(Network network, EmailCache cache) {
        this.network = network;
        this.cache = cache;
        this.scheduler = new RequestScheduler();
    }

    /**
     * Delegates to the scheduler's flushMutationRequests and returns nothing, so a caller cannot
     * learn through this method when the flush completes.
     */
    public void flushRequests() {
        scheduler.flushMutationRequests();
    }

    /**
     * Methods of this shape take only a callback, and their result arrives as a RequestResult
     * rather than a return value, so any follow-up work must run inside the callback.
     */
    public abstract void getBookableSchedules(AsyncResult<RequestResult> callback);

    public abstract void emailMeHow(AsyncResult<RequestResult> callback);

    public abstract void getBookableSchedulesAndAvailabilitySets(AsyncResult<RequestResult> callback);

    public abstract void checkUnpauseProgressOperation(AsyncResult<RequestResult> callback);

    /**
     * Variants taking PostData receive the request body already built by the caller.
     */
    public abstract void getCalendarEvents(PostData postData, AsyncResult<RequestResult> callback);

    public abstract void getBookableScheduleImage(String imageId, AsyncResult<RequestResult> callback);

    public abstract void getTeamBookableScheduleImage(String scheduleId, String teamId, AsyncResult<RequestResult> callback);

    public abstract void createEvent(PostData postData, AsyncResult<RequestResult> callback);

    public abstract void createSuggestTimes(PostData postData, AsyncResult<RequestResult> callback);

    public abstract void createAvailability(PostData postData, AsyncResult<RequestResult> callback);

    public abstract void setAvailabilitySet(PostData postData, AsyncResult<RequestResult> callback);

    /**
     * Unlike its skip-next and reschedule siblings, cancel takes no callback, so the caller gets
     * neither an updated Email nor a completion signal.
     */
    public abstract void recurringCancel(EmailId id, RecurringInfo recurringInfo);

    public abstract void recurringSkipNext(EmailId id, RecurringInfo recurringInfo, AsyncResult<Email> callback);

    public abstract void recurringReschedule(RecurringInfoModel recurringInfoModel, EmailId id, RecurringInfo recurringInfo, AsyncResult<Email> callback);

    public abstract void pauseInboxWithSchedule(Object schedule, AsyncResult<RequestResult> callback);

    public abstract void updateScheduleTimeZone(Object scheduleTimeZone, AsyncResult<RequestResult> callback);

    public abstract void checkScheduleTimeZoneProgress(AsyncResult<RequestResult> callback);

    public abstract void unPauseInbox(AsyncResult<RequestResult> callback);

    public abstract void checkInboxPause(AsyncResult<RequestResult> callback);

    public abstract void createBookableSchedules(PostData postData, AsyncResult<RequestResult> callback);

    public abstract void saveEditedBookableSchedules(PostData postData, AsyncResult<RequestResult> callback);

    public abstract void getBookableScheduleSlots(PostData postData, AsyncResult<RequestResult> callback);

    /**
     * Takes the Email objects themselves rather than EmailId keys, unlike the other batch
     * operations here.
     */
    public abstract void returnToInbox(List<Email> emails, AsyncResult<RequestResult> callback);

    public abstract void checkPlan(AsyncResult<RequestResult> callback);

    public abstract void registerNotification(Enums.NotificationType notificationType, AsyncResult<RequestResult> callback);

    public abstract void calendarSettings(AsyncResult<RequestResult> callback);
    // request the threads that match a particular label
    public abstract void getThreadsByLabel(String label, AsyncResult<List<EmailThread>> callback);
    // request the threads that match a particular search query
    public abstract void getThreadsBySearch(String query, AsyncResult<SearchThreadsResult> callback) ;

    /**
     * The settings parameter is declared final, and the outcome is reported only through the
     * callback.
     */
    public abstract void scheduleRecurringUnpauseOperationRequest(final StickySettingsGmail stickySettings,
                                                                  AsyncResult<RequestResult> callback);

    // request more threads that match a particular label or search query
    public abstract boolean getMoreThreadsByLabel(String label, AsyncResult<Boolean> callback);
    /**
     * The two getMore methods both return a boolean immediately and also report a Boolean through
     * the callback, so a caller receives two separate signals.
     */
    public abstract boolean getMoreThreadsBySearch(String query, AsyncResult<Boolean> callback) ;
    /**
     * Clears the paging state for every label, while removeLabelPaginatorMapEntry drops the state
     * for a single label.
     */
    public abstract void clearLabelPaginatorMap();
    public abstract void removeLabelPaginatorMapEntry(String label);
    /**
     * The two overloads differ only in the scheduled item type, ReturnLater or SendLater, and like
     * the now and never variants below they take no callback.
     */
    public abstract void rescheduleBoomerang(EmailId emailId, ReturnLater returnLater);
    public abstract void rescheduleBoomerang(EmailId emailId, SendLater sendLater);
    public abstract void sendLaterNow(EmailId emailId, SendLater sendLater);
    public abstract void sendLaterNever(EmailId emailId, SendLater sendLater);
    public abstract void returnLaterNow(EmailId emailId, ReturnLater returnLater);
    public abstract void returnLaterNever(EmailId emailId, ReturnLater returnLater);
    /**
     * Batch fetch by thread id, which also takes a label, while fetchEmails works from EmailId
     * keys instead.
     */
    public abstract void fetchThreads(Collection<String> threadIds, String label, AsyncResult<Boolean> callback);
    public abstract void fetchEmails(Collection<EmailId> emailIds, AsyncResult<Boolean> callback);

    public abstract void fetchThread(String threadId, AsyncResult<Boolean> asyncResult);

    /**
     * Has the same signature as fetchThread, but a separate entry point exists for background
     * fetching.
     */
    public abstract void fetchThreadForBackgroundFetch(String threadId, AsyncResult<Boolean> asyncResult);

    public abstract void saveScheduledEmailEdits(ScheduledEmailEdit emailEdit, AsyncResult<Boolean> callback);
    /**
     * Identifies the note by both the EmailId and an int returnLaterId, and reports nothing back
     * to the caller.
     */
    public abstract void updateNotes(EmailId emailId, int returnLaterId, String notes);
    /**
     * A single read flag applies to the whole collection; linkForUnreadCount is passed alongside
     * as a string.
     */
    public abstract void syncReadStatus(Collection<EmailId> emails, String linkForUnreadCount, boolean read, AsyncResult<Boolean> callback);

    public abstract void syncReturnLater(EmailId emailId, ReturnLater returnLater, AsyncResult<Boolean> callback);

    /**
     * Takes separate add and remove sets, so a single call can apply both kinds of change; the
     * EmailId variant below does the same per message.
     */
    public abstract void syncLabelsByThreadIds(Collection<String> threadIds, Set<String> addLabels, Set<String> removeLabels, AsyncResult<Boolean> callback);

    public abstract void syncLabelsByEmailIds(Collection<EmailId> emailIds, Set<String> addLabels, Set<String> removeLabels, AsyncResult<Boolean> callback);

}
