/*
 * Turns mailbox operations for an Outlook account into EmailRequest objects and queues them on the
 * inherited scheduler. Results come back through AsyncResult callbacks. Label and search listing
 * fetch one page of headers, store the next-page token per label in labelToPageToken, and then run
 * a second pass that fetches the full threads now in the cache for that label. The "get more"
 * methods depend on a token left by an earlier call. Most other methods wrap a single request,
 * either adapting its RequestResult to a Boolean or handing the raw result to the caller.
 */
package com.zalroria.boomerang.storage.outlook;

import android.util.Log;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.UpdateScheduleTimeZone;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.ExchangeRequestManager;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.SearchThreadsResult;
import com.zalroria.boomerang.storage.requests.BookableScheduleFetchRequestOutlook;
import com.zalroria.boomerang.storage.requests.BookableScheduleImageFetchRequestOutlook;
import com.zalroria.boomerang.storage.requests.CalendarSettingsOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.CheckInboxPauseOutlookRequest;
import com.zalroria.boomerang.storage.requests.CheckPlanOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.CheckUnpauseProgressOperationForOutlookRequest;
import com.zalroria.boomerang.storage.requests.CreateAvailabilityOutlookRequest;
import com.zalroria.boomerang.storage.requests.CreateTentativeEventsOutlookRequest;
import com.zalroria.boomerang.storage.requests.EmailMeHowOutlookRequest;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequestFactory;
import com.zalroria.boomerang.storage.requests.GetCalendarEventsOutlookRequest;
import com.zalroria.boomerang.storage.requests.RegisterNotificationOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.UnPauseOutlookInboxRequest;
import com.zalroria.boomerang.storage.requests.outlook.BookableSlotsOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.CheckChangeTimeZoneProgressOperationForOutlook;
import com.zalroria.boomerang.storage.requests.outlook.CreateBookableOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookDraftsFetchRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookHeadersFetchRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookHeadersWithSearchFetchRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookLabelEmailsSyncRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookReadStatusSyncRequest;
import com.zalroria.boomerang.storage.requests.outlook.OutlookReturnLaterSyncRequest;
import com.zalroria.boomerang.storage.requests.outlook.PauseInboxWithScheduleOperationForOutlook;
import com.zalroria.boomerang.storage.requests.outlook.SaveAvailabilitySetOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.SaveEditedBookableOutlookRequest;
import com.zalroria.boomerang.storage.requests.outlook.ScheduleUpdateTimeZoneRequest;
import com.zalroria.boomerang.storage.requests.outlook.TeamBookableScheduleImageOutlookRequest;
import com.zalroria.boomerang.util.Enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class OutlookRequestManager extends ExchangeRequestManager {

    /**
     * An empty token marks that no further page exists; it is also the token used to request a
     * first page.
     */
    private final String EMPTY_PAGE_TOKEN = "";
    /**
     * 1000*60*60*36 = 129,600,000, which still fits in an int.
     */
    private final int STALE_LABEL_THRESHOLD = 1000*60*60*36;    // 1.5 days in milliseconds
    /**
     * A stale label is refreshed with a smaller first page (20) than a recently updated one (50).
     */
    private final int MESSAGES_TO_FETCH_IF_STALE = 20;
    private final int MESSAGES_TO_FETCH_IF_NOT_STALE = 50;
    private final int MESSAGES_TO_FETCH_WHILE_SEARCHING = 30;
    /**
     * Maps each label to the token for its next page. Searches share the single key "\\Search", so
     * a new search replaces the paging position of the previous one.
     */
    private final Map<String,String> labelToPageToken = new HashMap<>();
    private final EmailRequestFactory requestFactory;

    public OutlookRequestManager(Network network, EmailCache cache, EmailRequestFactory factory){
        super(network, cache, factory);

        this.requestFactory = factory;
    }

    /**
     * Compares the cache's last update time for the label plus the threshold against the current
     * time. Example: a last update 40 hours ago plus 36 hours lies 4 hours in the past, so the
     * label counts as stale.
     */
    private boolean labelNeedsFullUpdate(String label){
        long lastUpdate = cache.getLastUpdatedForLabel(label).getTime();
        long nextScheduledUpdate = lastUpdate + STALE_LABEL_THRESHOLD;

        long now = new Date().getTime();

        return nextScheduledUpdate < now;
    }

    /**
     * Collects the ids of every thread the cache holds under the label and fetches them all in one
     * request. The completion callback runs whenever fetchThreads reports, whatever the success
     * flag. If the request returns an error, fetchThreads's handler returns without reporting, so
     * onComplete never runs.
     */
    private void performTwoPhaseFetch(String label, TwoFetchCompletionCallback callback){
        List<EmailThread> threads = cache.getThreadsByLabel(label);
        List<String> ids = new ArrayList<>();
        for (EmailThread thread: threads){
            ids.add(thread.getThreadId());
        }
        this.fetchThreads(ids, label, success -> {
            if(success){
                Log.d("OutlookRequestManager", "2 phase fetch successful");
            }else{
                Log.d("OutlookRequestManager", "2 phase fetch failure");
            }
            callback.onComplete();
        });
    }

    @Override
    public void getThreadsByLabel(final String label, final AsyncResult<List<EmailThread>> result) {
        // When the header fetch returns a token, the caller can receive the list twice: first the
        // cached headers, then the cache re-read after the second-phase thread fetch. On error it
        // receives null once, and no second phase runs.
        final AsyncResult<RequestResult> resultHandler = requestResult -> {
            if(requestResult.hasError()){
                // TODO: handle errors properly
                result.onResult(null);
                return;
            }

            if(requestResult.getResult() instanceof String){
                String token = (String) requestResult.getResult();
                labelToPageToken.put(label, token);
                result.onResult(cache.getThreadsByLabel(label));
            }
            // This runs even when the result is not a String token, in which case the caller hears
            // only once, after the thread fetch.
            performTwoPhaseFetch(label, () -> result.onResult(cache.getThreadsByLabel(label)));
        };

        // The first page always starts from the empty token, so any stored token for this label is
        // overwritten when the response arrives.
        int messagesToFetch = labelNeedsFullUpdate(label) ? MESSAGES_TO_FETCH_IF_STALE : MESSAGES_TO_FETCH_IF_NOT_STALE;
        EmailRequest request;
        if("\\Draft".equals(label)){
            request = new OutlookDraftsFetchRequest(EMPTY_PAGE_TOKEN, messagesToFetch, network, cache, resultHandler);
        }else if("\\Unread".equals(label)){
            // "\\Unread" is served by a search for unread inbox mail rather than by a label fetch.
            // The trailing true differs from the false used by the search methods below.
            request = new OutlookHeadersWithSearchFetchRequest("is:unread in:inbox", EMPTY_PAGE_TOKEN, messagesToFetch, resultHandler, this.network, this.cache, true);
        }else{
            request = new OutlookHeadersFetchRequest(label, EMPTY_PAGE_TOKEN, messagesToFetch, resultHandler, this.network, this.cache);
        }
        scheduler.enqueueRequest(request);
    }

    @Override
    public boolean getMoreThreadsByLabel(final String label, final AsyncResult<Boolean> result) {
        // A missing token means no first page has completed for this label. An empty token means
        // the last page was already reached. Either way the method returns false at once and never
        // invokes the callback.
        String pageToken = labelToPageToken.get(label);
        if(pageToken == null || EMPTY_PAGE_TOKEN.equals(pageToken)){
            return false;
        }

        final AsyncResult<RequestResult> resultHandler = requestResult -> {
            if(requestResult.hasError()){
                // On error the callback gets false, so the list stops paging.
                result.onResult(false);
                return;
            }

            if(requestResult.getResult() instanceof String){
                String token = (String) requestResult.getResult();
                labelToPageToken.put(label, token);
                // true tells the caller that another page exists. It is sent again after the
                // second-phase fetch, so the callback can fire twice for one call.
                result.onResult(!EMPTY_PAGE_TOKEN.equals(token));
                this.performTwoPhaseFetch(label, () -> result.onResult(!EMPTY_PAGE_TOKEN.equals(token)));
            }
        };

        // Staleness is evaluated again here, so a label can switch between 20- and 50-message
        // pages from one page to the next.
        int messagesToFetch = this.labelNeedsFullUpdate(label) ? MESSAGES_TO_FETCH_IF_STALE : MESSAGES_TO_FETCH_IF_NOT_STALE;
        EmailRequest request;
        if("\\Draft".equals(label)){
            request = new OutlookDraftsFetchRequest(pageToken, messagesToFetch, this.network, this.cache, resultHandler);
        }else if("\\Unread".equals(label)){
            request = new OutlookHeadersWithSearchFetchRequest("is:unread in:inbox", pageToken, messagesToFetch, resultHandler, this.network, this.cache, true);
        }else{
            request = new OutlookHeadersFetchRequest(label, pageToken, messagesToFetch, resultHandler, this.network, this.cache);
        }
        this.scheduler.enqueueRequest(request);
        // true only means a request was queued; the page outcome arrives later through the
        // callback.
        return true;
    }

    @Override
    public void syncLabelsByEmailIds(Collection<EmailId> emails, Set<String> addLabels, Set<String> removeLabels, final AsyncResult<Boolean> callback) {
        AsyncResult<RequestResult> resultCallback = new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // On error the caller's callback is never invoked.
                if(result.hasError()){
                    // TODO: handle errors
                    return;
                }

                // The request's result is assumed to be a Boolean; any other type fails this cast.
                callback.onResult((Boolean) result.getResult());
            }
        };
        EmailRequest request = new OutlookLabelEmailsSyncRequest(emails, addLabels, removeLabels, resultCallback, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getThreadsBySearch(String query, AsyncResult<SearchThreadsResult> result) {
        final AsyncResult<RequestResult> resultHandler = requestResult -> {
            if(requestResult.hasError()){
                // TODO: handle errors properly
                result.onResult(new SearchThreadsResult(new ArrayList<EmailThread>(), 0, EMPTY_PAGE_TOKEN));
                return;
            }
            SearchThreadsResult searchResult = (SearchThreadsResult) requestResult.getResult();
            labelToPageToken.put( "\\Search", searchResult.pageToken );
            result.onResult( searchResult );
            // The second callback passes the same searchResult object again rather than re-reading
            // the cache after the thread fetch.
            performTwoPhaseFetch("\\Search", () -> result.onResult(searchResult));
        };

        OutlookHeadersWithSearchFetchRequest headersWithSearchFetchRequest = new OutlookHeadersWithSearchFetchRequest(query, EMPTY_PAGE_TOKEN, MESSAGES_TO_FETCH_WHILE_SEARCHING, resultHandler, network, cache, false);
        scheduler.enqueueRequest(headersWithSearchFetchRequest);
    }

    @Override
    public boolean getMoreThreadsBySearch(String query, AsyncResult<Boolean> result) {
        // Paging continues from the token of the most recent search, whichever query produced it.
        // The query argument is sent along with that token.
        String pageToken = labelToPageToken.get( "\\Search" );
        if(pageToken == null || EMPTY_PAGE_TOKEN.equals( pageToken )) {
            return false;
        }

        final AsyncResult<RequestResult> resultHandler = requestResult -> {
            if (requestResult.hasError()) {
                // TODO: handle errors properly
                result.onResult(false);
                return;
            }
            SearchThreadsResult searchResult = (SearchThreadsResult) requestResult.getResult();
            labelToPageToken.put( "\\Search", searchResult.pageToken );
            // Reports whether yet another page exists. As with labels, this can be sent twice,
            // before and after the second-phase fetch.
            result.onResult( !EMPTY_PAGE_TOKEN.equals(searchResult.pageToken));
            performTwoPhaseFetch("\\Search", () -> result.onResult(!EMPTY_PAGE_TOKEN.equals(searchResult.pageToken)));
        };

        OutlookHeadersWithSearchFetchRequest headersWithSearchFetchRequest = new OutlookHeadersWithSearchFetchRequest(query, pageToken, MESSAGES_TO_FETCH_WHILE_SEARCHING, resultHandler, network, cache, false);
        scheduler.enqueueRequest(headersWithSearchFetchRequest);

        return true;
    }

    /**
     * The factory builds the request, so the request type comes from the injected factory and not
     * from the Outlook classes. On error the callback is never invoked.
     */
    @Override
    public void fetchEmails(Collection<EmailId> emailIds, final AsyncResult<Boolean> callback) {
        EmailRequest request = this.requestFactory.fetchEmails(emailIds, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()){
                    // TODO: handle errors
                    return;
                }

                callback.onResult((Boolean) result.getResult());
            }
        });
        scheduler.enqueueRequest(request);
    }

    @Override
    public void fetchThreads(Collection<String> threadIds, String label, final AsyncResult<Boolean> callback) {
        String token = labelToPageToken.get(label);
        AsyncResult<RequestResult> resultCallback =
        new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if (result.hasError()) {
                    // TODO: handle errors
                    return;
                }
                callback.onResult((Boolean) result.getResult());
            }
        };
        // The label is forwarded to the factory request.
        EmailRequest request = this.requestFactory.fetchThreads(threadIds, label, null, resultCallback);
        this.scheduler.enqueueRequest(request);
    }

    @Override
    public void fetchThread(String threadId, final AsyncResult<Boolean> callback) {
        EmailRequest request = this.requestFactory.fetchThread(threadId, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()){
                    // TODO: handle errors
                    return;
                }

                callback.onResult((Boolean) result.getResult());
            }
        });
        scheduler.enqueueRequest(request);
    }

    /**
     * Same adaptation as fetchThread, but built through the factory's background-fetch variant.
     */
    @Override
    public void fetchThreadForBackgroundFetch(String threadId, final AsyncResult<Boolean> callback){
        EmailRequest request = this.requestFactory.fetchThreadForBackgroundFetch(threadId, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                if(result.hasError()){
                    // TODO: handle errors
                    return;
                }

                callback.onResult((Boolean) result.getResult());
            }
        });
        scheduler.enqueueRequest(request);
    }

    /**
     * Only the emails and the read flag reach the request; the label parameter is not passed on.
     */
    @Override
    public void syncReadStatus(Collection<EmailId> emails, String label, boolean read, final AsyncResult<Boolean> result) {
        final AsyncResult<RequestResult> resultHandler = requestResult -> {
            if(requestResult.hasError()){
                // TODO: handle error
                return;
            }
            result.onResult((Boolean) requestResult.getResult());
        };

        OutlookReadStatusSyncRequest request = new OutlookReadStatusSyncRequest(emails, read, resultHandler, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void syncReturnLater(EmailId id, ReturnLater when, final AsyncResult<Boolean> result) {
        final AsyncResult<RequestResult> resultHandler = requestResult -> {
            // A null result callback is allowed here: the request still runs and its outcome is
            // dropped.
            if(requestResult.hasError() || result == null){
                // TODO: handle error
                return;
            }
            result.onResult((Boolean) requestResult.getResult());
        };
        OutlookReturnLaterSyncRequest request = new OutlookReturnLaterSyncRequest(id, when, resultHandler, network, cache);
        scheduler.enqueueRequest(request);

    }

    /**
     * This method and the ones below pass the caller's callback straight to the request, so errors
     * reach the caller unfiltered, unlike the Boolean-adapting methods above.
     */
    @Override
    public void checkInboxPause(AsyncResult<RequestResult> result) {
        EmailRequest request = new CheckInboxPauseOutlookRequest(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void unPauseInbox(AsyncResult<RequestResult> result) {
        EmailRequest request = new UnPauseOutlookInboxRequest(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateScheduleTimeZone(Object data, AsyncResult<RequestResult> result) {
        // data must be an UpdateScheduleTimeZone; anything else throws ClassCastException before
        // any request is queued.
        EmailRequest request = new ScheduleUpdateTimeZoneRequest((UpdateScheduleTimeZone) data, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void checkScheduleTimeZoneProgress(AsyncResult<RequestResult> result) {
        EmailRequest request = new CheckChangeTimeZoneProgressOperationForOutlook(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void checkUnpauseProgressOperation(AsyncResult<RequestResult> result){
        EmailRequest request = new CheckUnpauseProgressOperationForOutlookRequest(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void pauseInboxWithSchedule(Object data, AsyncResult<RequestResult> result) {
        // data must be an InboxPauseOutlookModel, or the cast throws before anything is queued.
        EmailRequest request = new PauseInboxWithScheduleOperationForOutlook((InboxPauseOutlookModel) data, result, network, cache);
        scheduler.enqueueRequest(request);
    }


    @Override
    public void registerNotification(Enums.NotificationType type, AsyncResult<RequestResult> result){
        EmailRequest request = new RegisterNotificationOutlookRequest(type, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void checkPlan(AsyncResult<RequestResult> result) {
        EmailRequest request = new CheckPlanOutlookRequest(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void emailMeHow(AsyncResult<RequestResult> result) {
        EmailRequest request = new EmailMeHowOutlookRequest(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void calendarSettings(AsyncResult<RequestResult> result) {
        EmailRequest request = new CalendarSettingsOutlookRequest(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getCalendarEvents(PostData postData, AsyncResult<RequestResult> result) {
        EmailRequest request =  new GetCalendarEventsOutlookRequest(postData, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void createAvailability(PostData postData, AsyncResult<RequestResult> result) {
        EmailRequest request =  new CreateAvailabilityOutlookRequest(postData, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void createSuggestTimes(PostData postData, AsyncResult<RequestResult> result) {
        EmailRequest request = new CreateTentativeEventsOutlookRequest(postData, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getBookableSchedules(AsyncResult<RequestResult> result){
        EmailRequest request = new BookableScheduleFetchRequestOutlook(result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getBookableScheduleImage(String scheduleId, final AsyncResult<RequestResult> result){
        EmailRequest request = new BookableScheduleImageFetchRequestOutlook(scheduleId, result, network, cache);
        scheduler.enqueueRequest(request);
    }

    @Override
    public void getTeamBookableScheduleImage(String scheduleId, final String teamId,  final AsyncResult<RequestResult> result){
        EmailRequest request = new TeamBookableScheduleImageOutlookRequest(scheduleId, teamId, result, network, cache);
        scheduler.enqueueRequest(request);
    }


    @Override
    public void getBookableScheduleSlots(PostData postData, AsyncResult<RequestResult> result){
        EmailRequest request = new BookableSlotsOutlookRequest(postData, result, network, cache);
        this.scheduler.enqueueRequest(request);
    }

    @Override
    public void createBookableSchedules(PostData postData, AsyncResult<RequestResult> result) {
        EmailRequest request = new CreateBookableOutlookRequest(postData, result, network, cache);
        this.scheduler.enqueueRequest(request);
    }

    @Override
    public void saveEditedBookableSchedules(PostData postData, AsyncResult<RequestResult> result) {
        EmailRequest request = new SaveEditedBookableOutlookRequest(postData, result, network, cache);
        this.scheduler.enqueueRequest(request);
    }


    @Override
    public void setAvailabilitySet(PostData postData, AsyncResult<RequestResult> result) {
        EmailRequest request = new SaveAvailabilitySetOutlookRequest(postData, result, network, cache);
        this.scheduler.enqueueRequest(request);
    }

    @Override
    public void getBookableSchedulesAndAvailabilitySets( AsyncResult<RequestResult> result ) {
        // Queues the same bookable-schedule fetch request as getBookableSchedules, handing it the
        // caller's callback.
        EmailRequest requestBookableSchedules = new BookableScheduleFetchRequestOutlook( result, network, cache );
        this.scheduler.enqueueRequest( requestBookableSchedules );
    }

    /**
     * Lets performTwoPhaseFetch signal completion without a value, so each caller chooses what to
     * send its own result callback afterwards.
     */
    interface TwoFetchCompletionCallback{
        void onComplete();
    }
}
