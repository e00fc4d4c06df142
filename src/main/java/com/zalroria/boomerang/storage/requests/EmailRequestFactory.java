/*
 * Each method constructs one EmailRequest subclass and returns it unsent, passing its own
 * arguments plus the stored network and cache. A few methods also choose or fill defaults. Header
 * fetches send "\\Draft" to the drafts request. Overloads without seqId supply the request class's
 * NO_SEQUENCE_ID_PROVIDED constant. Single-thread fetches wrap the id in a one-element list with a
 * null label and seqId. Many of the returned classes carry Gmail names yet are used here
 * unchanged. No method calls the cache or network itself.
 */
package com.zalroria.boomerang.storage.requests;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RecurringInfo;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.util.Enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builds the requests of an Exchange account, all bound to one network and cache. Paging is by
 * sequence id, and "/android/" paths reach Exchange unchanged. A subclass may build the same requests against other endpoints (see
 * OutlookEmailRequestFactory); the returned requests still have to be enqueued by the caller.
 */
public class EmailRequestFactory {

    /**
     * Being protected, these fields can be read by a subclass to build its own requests; being
     * final, they never change after construction.
     */
    protected final Network network;
    protected final EmailCache cache;

    /**
     * Both arguments are stored as given, without checks, and reach every request built later.
     */
    public EmailRequestFactory(Network network, EmailCache cache) {
        this.network = network;
        this.cache = cache;
    }

    /**
     * First page of a label. "\\Draft" is served by the drafts request; both give the next
     * sequence id as the result.
     */
    public EmailRequest fetchHeaders(String label, int count, AsyncResult<RequestResult> callback) {
        // Delegates with NO_SEQUENCE_ID_PROVIDED, so this call and the four-argument form with
        // that constant build the same request.
        return fetchHeaders(label, HeadersFetchRequest.NO_SEQUENCE_ID_PROVIDED, count, callback);
    }

    /**
     * The page of a label older than seqId; a negative seqId asks for the first page.
     */
    public EmailRequest fetchHeaders(String label, int seqId, int count, AsyncResult<RequestResult> callback) {
        // Putting the constant first keeps a null label from throwing; a null label goes to
        // HeadersFetchRequest. For example, label "\\Draft" builds DraftsFetchRequest(seqId,
        // count, ...) and the label itself is dropped, while "INBOX" builds HeadersFetchRequest
        // carrying the label.
        if ("\\Draft".equals(label)) {
            return new DraftsFetchRequest(seqId, count, callback, network, cache);
        }
        return new HeadersFetchRequest(label, seqId, count, callback, network, cache);
    }

    public EmailRequest fetchHeadersWithSearch(String query, int count, AsyncResult<RequestResult> callback) {
        // The default comes from HeadersWithSearchFetchRequest's own constant, not from the one in
        // HeadersFetchRequest.
        return fetchHeadersWithSearch(query, HeadersWithSearchFetchRequest.NO_SEQUENCE_ID_PROVIDED, count, callback);
    }

    public EmailRequest fetchHeadersWithSearch(String query, int seqId, int count, AsyncResult<RequestResult> callback) {
        // Searches have no "\\Draft" case; every query, an empty one included, goes to the search
        // request.
        return new HeadersWithSearchFetchRequest(query, seqId, count, callback, network, cache);
    }

    /**
     * Full bodies of single emails; the result is a Boolean.
     */
    public EmailRequest fetchEmails(Collection<EmailId> emailIds, AsyncResult<RequestResult> callback) {
        // The Gmail-named email request also serves this account type.
        return new GmailEmailsFetchRequest(emailIds, callback, network, cache);
    }

    /**
     * Full threads of a label. seqId may be null, in which case the label is not sent.
     */
    public EmailRequest fetchThreads(Collection<String> threadIds, String label, Integer seqId,
                                     AsyncResult<RequestResult> callback) {
        // The final false marks a foreground fetch, in contrast with
        // fetchThreadForBackgroundFetch.
        return new ThreadsFetchRequest(threadIds, label, seqId, callback, network, cache, false);
    }

    public EmailRequest fetchThread(String threadId, AsyncResult<RequestResult> callback) {
        // Arrays.asList gives a fixed-size list of one id; label and seqId are both null, so, as
        // fetchThreads notes, no label is sent.
        return new ThreadsFetchRequest(Arrays.asList(threadId), null, null, callback, network, cache, false);
    }

    /**
     * Like fetchThread, but as a background fetch, whose response ignores the server's response
     * codes.
     */
    public EmailRequest fetchThreadForBackgroundFetch(String threadId, AsyncResult<RequestResult> callback) {
        // Differs from fetchThread only in the trailing true flag.
        return new ThreadsFetchRequest(Arrays.asList(threadId), null, null, callback, network, cache, true);
    }

    public EmailRequest syncLabelsByThreadIds(Collection<String> threadIds, Set<String> addLabels,
                                              Set<String> removeLabels, AsyncResult<RequestResult> callback) {
        // Thread-level label changes use LabelThreadsSyncRequest, while the email-level form below
        // uses the Gmail-named class.
        return new LabelThreadsSyncRequest(threadIds, addLabels, removeLabels, callback, network, cache);
    }

    public EmailRequest syncLabelsByEmailIds(Collection<EmailId> emailIds, Set<String> addLabels,
                                             Set<String> removeLabels, AsyncResult<RequestResult> callback) {
        return new GmailLabelEmailsSyncRequest(emailIds, addLabels, removeLabels, callback, network, cache);
    }

    /**
     * The folder filter is not sent, as for Gmail.
     */
    public EmailRequest syncReadStatus(Collection<EmailId> emailIds, String filter, boolean markAsRead,
                                       AsyncResult<RequestResult> callback) {
        // filter is not used; only the ids, markAsRead, callback, network and cache reach the
        // request.
        return new GmailReadStatusSyncRequest(emailIds, markAsRead, callback, network, cache);
    }

    /**
     * The ReturnLater and SendLater methods from here on each map one action (sync, reschedule,
     * now, never) to its own request class and pass the id and schedule object through untouched.
     */
    public EmailRequest syncReturnLater(EmailId emailId, ReturnLater returnLater, AsyncResult<RequestResult> callback) {
        return new ReturnLaterSyncRequest(emailId, returnLater, callback, network, cache);
    }

    public EmailRequest syncReturnLaterReschedule(EmailId emailId, ReturnLater returnLater,
                                                  AsyncResult<RequestResult> callback) {
        return new RescheduleReturnLaterRequest(emailId, returnLater, callback, network, cache);
    }

    public EmailRequest syncReturnLaterNow(EmailId emailId, ReturnLater returnLater, AsyncResult<RequestResult> callback) {
        return new ReturnLaterNowRequest(emailId, returnLater, callback, network, cache);
    }

    public EmailRequest syncReturnLaterNever(EmailId emailId, ReturnLater returnLater, AsyncResult<RequestResult> callback) {
        return new ReturnLaterNeverRequest(emailId, returnLater, callback, network, cache);
    }

    public EmailRequest syncSendLaterReschedule(EmailId emailId, SendLater sendLater, AsyncResult<RequestResult> callback) {
        return new RescheduleSendLaterRequest(emailId, sendLater, callback, network, cache);
    }

    public EmailRequest syncSendLaterNow(EmailId emailId, SendLater sendLater, AsyncResult<RequestResult> callback) {
        return new SendLaterNowRequest(emailId, sendLater, callback, network, cache);
    }

    public EmailRequest syncSendLaterNever(EmailId emailId, SendLater sendLater, AsyncResult<RequestResult> callback) {
        return new SendLaterNeverRequest(emailId, sendLater, callback, network, cache);
    }

    public EmailRequest syncRecurringReschedule(RecurringInfoModel model, EmailId emailId, RecurringInfo recurringInfo,
                                                AsyncResult<RequestResult> callback) {
        // Only the reschedule request also takes the RecurringInfoModel; skip-next and cancel get
        // just the id and RecurringInfo.
        return new RecurringRescheduleRequest(model, emailId, recurringInfo, callback, network, cache);
    }

    /**
     * The result is the Date of the next message after the skipped one.
     */
    public EmailRequest syncRecurringSkipNext(EmailId emailId, RecurringInfo recurringInfo,
                                              AsyncResult<RequestResult> callback) {
        return new RecurringSkipNextRequest(emailId, recurringInfo, callback, network, cache);
    }

    public EmailRequest syncRecurringCancel(EmailId emailId, RecurringInfo recurringInfo,
                                            AsyncResult<RequestResult> callback) {
        return new RecurringCancelRequest(emailId, recurringInfo, callback, network, cache);
    }

    public EmailRequest syncUpdateNotes(EmailId emailId, int returnLaterId, String notes,
                                        AsyncResult<RequestResult> callback) {
        // returnLaterId and notes are passed as given, without checks.
        return new UpdateNotesRequest(emailId, returnLaterId, notes, callback, network, cache);
    }

    public EmailRequest returnToInbox(List<Email> emails, AsyncResult<RequestResult> callback) {
        // Unlike the other sync methods, this one takes whole Email objects rather than EmailIds.
        return new ReturnToInboxRequest(emails, callback, network, cache);
    }

    public EmailRequest getBookableSchedules(AsyncResult<RequestResult> callback) {
        // Listing schedules needs only the callback; the image fetch below adds the calendar id.
        return new BookableScheduleFetchRequest(callback, network, cache);
    }

    public EmailRequest getBookableScheduleImage(String bookableCalendarId, AsyncResult<RequestResult> callback) {
        return new BookableScheduleImageFetchRequest(bookableCalendarId, callback, network, cache);
    }

    /**
     * The pause check, unpause and progress check take only the callback; the scheduled unpause
     * also takes the sticky settings. All four use Gmail-named classes.
     */
    public EmailRequest checkInboxPause(AsyncResult<RequestResult> callback) {
        return new CheckInboxPauseGmailRequest(callback, network, cache);
    }

    public EmailRequest unPauseInbox(AsyncResult<RequestResult> callback) {
        return new UnPauseGmailInboxRequest(callback, network, cache);
    }

    public EmailRequest scheduleRecurringUnpauseOperationForGmailRequest(StickySettingsGmail stickySettings,
                                                                         AsyncResult<RequestResult> callback) {
        return new ScheduleRecurringUnpauseOperationForGmailRequest(stickySettings, callback, network, cache);
    }

    public EmailRequest checkUnpauseProgressOperation(AsyncResult<RequestResult> callback) {
        return new CheckUnpauseProgressOperationForGmailRequest(callback, network, cache);
    }

    public EmailRequest registerNotification(Enums.NotificationType notificationType,
                                             AsyncResult<RequestResult> callback) {
        // The notification type goes to the Gmail-named registration request unchanged.
        return new RegisterNotificationGmailRequest(notificationType, callback, network, cache);
    }
}
