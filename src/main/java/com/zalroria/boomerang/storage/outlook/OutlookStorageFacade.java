/*
 * Outlook-specific storage facade that sends labels, attachment, relabel, send, save-draft and
 * contact operations to "/client/..." server endpoints through the inherited Network. The static
 * create method builds and wires the request factory, request manager, geofence manager and cache,
 * and the private constructor makes that the only way to get an instance. sendEmail and saveDraft
 * build a PostData the same way: the draft serializes itself, then serializeConditionally adds the
 * HTML body and the Outlook-specific fields. sendEmail keeps the draft in the inherited outbox
 * while its post is in flight and removes it on both success and error. Results reach callers
 * through AsyncResult callbacks, not return values, except for getLabels.
 */
package com.zalroria.boomerang.storage.outlook;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.geofence.GeofenceManager;
import com.zalroria.boomerang.geofence.LocationClientManager;
import com.zalroria.boomerang.network.DownloadResponse;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.network.UploadAttachmentResponse;
import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.DraftedEmail;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailRequestManager;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.EmailedAttachment;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.conditions.TimeCondition;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.storage.database.ToLocationDatabase;
import com.zalroria.boomerang.storage.requests.outlook.OutlookEmailRequestFactory;
import com.zalroria.boomerang.util.HtmlUtils;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutlookStorageFacade extends StorageFacade {

    /**
     * Private, so callers must go through create, which supplies the Outlook request manager and
     * the geofence manager already attached to the cache.
     */
    private OutlookStorageFacade(String orgName,
                                 EmailCache emailCache,
                                 EmailDatabase emailDatabase,
                                 EmailRequestManager requestManager,
                                 Network network,
                                 GeofenceManager geofenceManager) {
        super(orgName, emailCache, emailDatabase, requestManager, network, geofenceManager);
    }

    /**
     * The order is fixed by the constructors: the request manager needs the factory, and
     * GeofenceManager needs the request manager, the cache and the org-scoped ToLocationDatabase.
     * setDecorator then registers that geofence manager on the same cache the facade receives, so
     * both share one cache instance.
     */
    public static OutlookStorageFacade create(String orgName,
                                              EmailCache cache,
                                              EmailDatabase emailDatabase,
                                              Network network) {
        OutlookEmailRequestFactory requestFactory = new OutlookEmailRequestFactory(network, cache);
        OutlookRequestManager requestManager = new OutlookRequestManager(network, cache, requestFactory);
        ToLocationDatabase toLocationDatabase = new ToLocationDatabase(orgName);
        LocationClientManager lcm = new LocationClientManager();
        GeofenceManager geofenceManager = new GeofenceManager(toLocationDatabase, lcm, cache, emailDatabase, requestManager);
        cache.setDecorator(geofenceManager);
        return new OutlookStorageFacade(orgName, cache, emailDatabase, requestManager, network, geofenceManager);
    }

    @Override
    public List<String> getLabels(final AsyncResult<List<String>> callback) {
        // Delegates to the superclass overload with the Outlook labels endpoint. Both the returned
        // list and the callback behaviour come from that overload.
        return getLabels("/client/labels", callback);
    }

    @Override
    public void uploadAttachment(File file, UploadAttachmentResponse response) {
        network.uploadRequest(file, response, "/client/upload");
    }

    @Override
    public void downloadAttachment(EmailedAttachment attachment, File file, DownloadResponse response) {
        // The parent id supplies the base query string. attachmentId is appended only when present
        // and is URL-encoded, so an id "a b" is sent as "a+b".
        String path = "/client/downloadattachment?" + attachment.getParentId().toUrlParam();
        String id = attachment.getAttachmentId();
        if (id != null) {
            try {
                path += "&attachmentId=" + URLEncoder.encode(id, "UTF-8");
            } catch (Exception e) {
                App.getTracker().sendException("download url: " + e.getMessage(), e, false);
            }
        }
        network.downloadRequest(path, file, response);
    }

    @Override
    public void relabelThreads(Collection<String> threadIds,
                               Set<String> addLabelIds,
                               Set<String> removeLabelIds,
                               AsyncResult<Boolean> callback) {
        // Null label sets become empty sets, so the request manager always receives non-null sets.
        if (addLabelIds == null) {
            addLabelIds = Collections.emptySet();
        }
        if (removeLabelIds == null) {
            removeLabelIds = Collections.emptySet();
        }

        // Labels are changed per email, not per thread. The ids of every cached thread are
        // collected into a HashSet, so two threads with 3 and 2 emails yield 5 ids, and duplicate
        // ids are sent once.
        List<EmailThread> threads = emailCache.getThreadsByIds(threadIds);
        Set<EmailId> emailIds = new HashSet<EmailId>();
        for (EmailThread thread : threads) {
            emailIds.addAll(thread.getEmailIds());
        }

        requestManager.syncLabelsByEmailIds(emailIds, addLabelIds, removeLabelIds, callback);
    }

    @Override
    public void sendEmail(final DraftedEmail draft, final AsyncResult<Boolean> callback) {
        // The draft's own fields go in first, then the Outlook extras, so keys written by
        // serializeConditionally such as htmlContent are added after the draft's own.
        PostData payload = new PostData();
        draft.serialize(payload);
        serializeConditionally(draft, payload);
        // The cache is updated before the request is sent, not in onSuccess. The saved draft
        // therefore leaves the Draft label in the cache at once.
        if (draft.isFromSavedDraft()) {
            // take the saved draft out of the Draft label in the cache
            Set<String> draftLabels = new HashSet<String>(Arrays.asList("\\Draft"));
            DraftId draftId = draft.getSavedDraftId();
            emailCache.removeEmailIdFromLabels(draftLabels, draftId);
        }

        // The draft stays in the outbox only while the post is pending. Both callbacks below
        // remove it.
        outbox.add(draft);

        network.sendPost("/client/sendemail", payload, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject result) {
                // On success the old saved draft is deleted, the caller is told true, and only
                // then is the outbox cleared and the thread update applied.
                if (draft.isFromSavedDraft()) {
                    deleteDraft(draft.getSavedDraftId());
                }
                callback.onResult(true);
                outbox.remove(draft);
                hackyUpdateToThreadAfterSendingEmail(draft);
            }

            @Override
            protected void onError(Exception e) {
                // A failed send reports false, shows an in-app error and still clears the outbox
                // entry.
                callback.onResult(false);
                InAppNotification.showError(R.string.error_email_sent_failed, e);
                outbox.remove(draft);
            }
        });
    }

    @Override
    public void saveDraft(final DraftedEmail draft, final AsyncResult<Boolean> callback) {
        PostData payload = new PostData();
        draft.serialize(payload);
        serializeConditionally(draft, payload);

        network.sendPost("/client/savedraft", payload, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject result) {
                // A successful save of a draft that came from a saved draft deletes the old saved
                // draft by its id, then confirms with a toast.
                if (draft.isFromSavedDraft()) {
                    deleteDraft(draft.getSavedDraftId());
                }
                callback.onResult(true);
                InAppNotification.showToast(R.string.message_saved, new Object[0]);
            }

            @Override
            protected void onError(Exception e) {
                callback.onResult(false);
                InAppNotification.showError(R.string.error_email_save_failed, e);
            }
        });
    }

    /**
     * Adds the Outlook-only payload fields. htmlContent is always written. Each optional field is
     * added only when its condition holds, so a plain new draft gets only the HTML body.
     */
    private void serializeConditionally(final DraftedEmail draft, PostData payload) {
        String body;
        String originalBody = draft.getBody();
        // Non-HTML bodies are converted with HtmlUtils.fromPlain, so the server always receives
        // HTML content.
        if (HtmlUtils.isHtml(originalBody)) {
            body = originalBody;
        } else {
            body = HtmlUtils.fromPlain(originalBody);
        }
        if (draft.hasReadReceipt()) {
            String guid = draft.getReadReceiptGuid();
            // The domain comes from the storage facade found through Locator, not from this
            // instance. With domain D and guid G, the link points to D/tracking/o/G and the image
            // source to D/tracking/t/G.
            String domain = Locator.getStorageFacade().getReadReceiptDomain();
            String readReceiptLink = String.format("<br>" +
                    "<a href='%1$s/tracking/o/%2$s'>" +
                    "<img width=\"410\" height=\"11\" style=\"padding:20px 0px\" src='%1$s/tracking/t/%2$s' />" +
                    "</a>", domain, guid);
            body += readReceiptLink;
        }
        payload.put("htmlContent", body);

        if (draft.isFromSavedDraft()) {
            // This id is written with toRepr, while the reply and forward ids below use toString.
            payload.put("existingOutlookId", draft.getSavedDraftId().getEmailId().toRepr());
        }
        // getType must be non-null for these equals calls. Reply and reply-all share
        // replyOutlookId, and forward uses forwardOutlookId. If the in-reply-to info has no email
        // id, neither field is sent.
        if (draft.getType().equals("reply") || draft.getType().equals("reply-all")) {
            DraftedEmail.InReplyToInfo inReplyTo = draft.getInReplyTo();
            if (inReplyTo.getEmailId() != null) {
                payload.put("replyOutlookId", inReplyTo.getEmailId().toString());
            }
        }
        if (draft.getType().equals("forward")) {
            DraftedEmail.InReplyToInfo inReplyTo = draft.getInReplyTo();
            if (inReplyTo.getEmailId() != null) {
                payload.put("forwardOutlookId", inReplyTo.getEmailId().toString());
            }
        }
        // Return-later fields are sent only when the return-later setting has a time condition.
        // The date is sent as the value of getDate().getTime(), together with the condition type.
        if (draft.hasReturnLater() && draft.getReturnLater().hasTimeCondition()) {
            TimeCondition c = draft.getReturnLater().getTimeCondition();
            payload.put("boomerangDate", c.getDate().getTime());
            payload.put("boomerangConditionType", c.getType());
        }
        // Drafts with package recurring info never get send-later fields. The if-no-reply flag is
        // sent as the strings "True" or "False", not as a boolean.
        if (!draft.hasPackageRecurringInfo() &&
                draft.hasSendLater() &&
                draft.getSendLater().hasTimeCondition()) {
            TimeCondition condition = draft.getSendLater().getTimeCondition();
            payload.put("sendLaterDate", condition.getDate().getTime());
            payload.put("sendLaterCondition", condition.isIfNoReply() ? "True" : "False");
        }
    }

    @Override
    public void getContacts(long updatedMin, final AsyncResult<JsonObject> callback) {
        // The "?" is always present. updatedMin is added only when positive, so 1500 gives
        // "/client/contacts?updatedMin=1500", while 0 requests the full list as
        // "/client/contacts?".
        String path = "/client/contacts?";
        if (updatedMin > 0) {
            path += "updatedMin=" + updatedMin;
        }
        network.sendRequest(path, new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject result) {
                callback.onResult(result);
            }

            @Override
            protected void onError(Exception e) {
                // Errors reach the caller only as a null result, with no in-app notification.
                callback.onResult(null);
            }
        });
    }
}
