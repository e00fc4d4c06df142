/*
 * Holds the state of an email being composed (its type, recipients, subject, body, attachments,
 * read-receipt GUID, send/return-later settings and recurring schedule) and turns it into request
 * fields. A draft is built blank with defaults from the storage facade, copied from a stored
 * Email, prepared as a reply, reply-all or forward of a referenced email, or restored from an
 * Android Bundle written earlier by toBundle. toBundle and the Bundle constructor must keep
 * reading and writing the same keys. serialize fills a PostData, adding tracking markup, thread
 * fields for non-new drafts, attachment info and recurring fields. InReplyToInfo carries the
 * referenced email's ids, quoted bodies, references and forwarded attachments, with its own Bundle
 * round trip.
 */
package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.HtmlUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

/**
 * The type string chosen at construction decides what serialize sends: any value other than NEW
 * makes it read inReplyTo for thread fields, and only FORWARD adds the forwarded attachments.
 */
public class DraftedEmail {
    /**
     * These four strings are the only values the String/EmailId constructor accepts for a non-new
     * draft; any other value throws there.
     */
    private static final String REPLY_ALL = "reply-all";
    private static final String REPLY = "reply";
    private static final String FORWARD = "forward";
    private static final String NEW = "new";

    // Bundle names to generate a new email
    private static final String TYPE_BUNDLE = "type";
    /**
     * The to, cc, bcc, subject and fromHeader keys are also used as field names by serialize, so
     * renaming one changes both the saved state and the outgoing request.
     */
    private static final String TO_BUNDLE = "to";
    private static final String CC_BUNDLE = "cc";
    private static final String BCC_BUNDLE = "bcc";
    private static final String SUBJECT_BUNDLE = "subject";
    private static final String BODY_BUNDLE = "body";
    private static final String S_FROM_BUNDLE = "fromHeader";
    private static final String READ_RECEIPT_BUNDLE = "readReceiptGuid";
    private static final String ATTACHMENTS_BUNDLE = "attachments";
    /**
     * Suffixed with the attachment's index, so two attachments are stored as "attachment0" and
     * "attachment1" inside the nested attachments Bundle.
     */
    private static final String ATTACHMENT_NUM_BUNDLE = "attachment";
    private static final String SEND_LATER_BUNDLE = "send-later";
    private static final String RETURN_LATER_BUNDLE = "return-later";
    private static final String IN_REPLY_TO_BUNDLE = "inReplyToInfo";
    private static final String SAVED_DRAFT_ID_BUNDLE = "savedDraftId";
    /**
     * Holds the attachment count, which the Bundle constructor uses as the loop bound when reading
     * the indexed entries back.
     */
    private static final String ATTACHMENT_SIZE_BUNDLE = "size";
    private static final String RFC_MESSAGE_ID_BUNDLE = "rfcMessageId";
    private static final String HTML_ONLY_BUNDLE = "isHtmlOnly";
    private static final String RECURRING_INFO_BUNDLE = "recurringInfo";

    /*
     * Email model fields determining the type of this draft
     */
    private String type = NEW;
    /**
     * Stays null for new drafts; serialize reads it for every type other than NEW, so any non-new
     * draft must have it set.
     */
    private InReplyToInfo inReplyTo;

    /**
     * Set only by the fromSavedDraft factories or restored from a Bundle; getSavedDraftId throws
     * while it is null.
     */
    private DraftId savedDraftId; // only used when draft came from a saved draft

    /*
     * Fields that are always populated.
     */
    private String subject = "";
    private String body = "";
    /**
     * Starts as the account's default send-as address and may be replaced by getIdealSendFrom for
     * replies and forwards.
     */
    private EmailAddress sendFrom;
    private List<EmailAddress> to;
    private List<EmailAddress> cc;
    private List<EmailAddress> bcc;
    /**
     * Becomes true only when a copied Email had neither an HTML nor a text part, or when a
     * restored Bundle says so; serialize then sends the body as plain text.
     */
    private Boolean isHtmlOnly = false;

    /**
     * The same list is handed out by getAttachments, so callers that change it change the draft;
     * addAttachment is the path that rejects duplicate files.
     */
    private final List<UploadedAttachment> attachments;

    /**
     * Null means no read receipt; any non-null value is sent as the tracking code and embedded in
     * the opt-out markup.
     */
    private String readReceiptGuid = null;

    /*
     * RFC Message-ID to use for this draft.
     */
    private String rfcMessageId;

    /*
     * Fields determining if this message should be sent or returned later.
     */
    private SendLater sendLater;
    /**
     * Like sendLater, null means the option is off; toBundle writes the entry only when it is set.
     */
    private ReturnLater returnLater;

    /** Opens the contents of a persisted draft */
    public static DraftedEmail fromSavedDraft(DraftId id) {
        // Only records the id; fields keep the defaults from the no-argument constructor,
        // including a freshly generated RFC Message-ID.
        DraftedEmail draft = new DraftedEmail();
        draft.savedDraftId = id;
        return draft;
    }

    /**
     * Copies recipients, subject and body from the stored email and keeps its id, so
     * isFromSavedDraft becomes true.
     */
    public static DraftedEmail fromSavedDraft(Email fromEmailDraft) {
        DraftedEmail draft = new DraftedEmail(fromEmailDraft);
        draft.savedDraftId = new DraftId(fromEmailDraft.getId());
        return draft;
    }

    /** Override an existing scheduled email */
    public static DraftedEmail fromBoomerangEmail(final EmailId emailId) {
        // Returns the ScheduledEmailEdit subclass, so callers get a draft tied to an already
        // scheduled email.
        return new ScheduledEmailEdit(emailId);
    }

    public static DraftedEmail fromBoomerangEmail(final Email email) {
        return new ScheduledEmailEdit(email);
    }

    /** Restore an in-progress draft from a prior state */
    public DraftedEmail(Bundle bundle) {
        // Reads the keys written by toBundle; a plain string key that is missing yields null here,
        // so subject and body are only reliable for Bundles produced by toBundle.
        type = bundle.getString(TYPE_BUNDLE);
        subject = bundle.getString(SUBJECT_BUNDLE);
        body = bundle.getString(BODY_BUNDLE);

        readReceiptGuid = bundle.getString(READ_RECEIPT_BUNDLE);
        rfcMessageId = bundle.getString(RFC_MESSAGE_ID_BUNDLE);
        // Defaults to false so Bundles written without the flag restore as normal drafts.
        isHtmlOnly = bundle.getBoolean(HTML_ONLY_BUNDLE, false);
        recurringInfo = bundle.getString(RECURRING_INFO_BUNDLE);

        // The nested entries are optional because toBundle writes them only when the matching
        // field is non-null, so each read is guarded by containsKey.
        if (bundle.containsKey(IN_REPLY_TO_BUNDLE)) {
            Bundle inReplyToBundle = bundle.getBundle(IN_REPLY_TO_BUNDLE);
            inReplyTo = new InReplyToInfo(inReplyToBundle);
        }

        if (bundle.containsKey(SAVED_DRAFT_ID_BUNDLE)) {
            Bundle draftBundle = bundle.getBundle(SAVED_DRAFT_ID_BUNDLE);
            savedDraftId = new DraftId(draftBundle);
        }

        // toEmailAddresses needs a non-null list; toBundle always writes all three lists, even
        // when they are empty.
        to = toEmailAddresses(bundle.getStringArrayList(TO_BUNDLE));
        cc = toEmailAddresses(bundle.getStringArrayList(CC_BUNDLE));
        bcc = toEmailAddresses(bundle.getStringArrayList(BCC_BUNDLE));

        if (bundle.containsKey(SEND_LATER_BUNDLE)) {
            sendLater = new SendLater(bundle.getBundle(SEND_LATER_BUNDLE));
        }

        if (bundle.containsKey(RETURN_LATER_BUNDLE)) {
            returnLater = new ReturnLater(bundle.getBundle(RETURN_LATER_BUNDLE));
        }

        // Reads indexed entries 0 to size-1; if the count is missing, getInt returns 0 and the
        // list stays empty.
        attachments = new ArrayList<>();
        if(bundle.containsKey(ATTACHMENTS_BUNDLE)){
            Bundle attachmentsBundle = bundle.getBundle(ATTACHMENTS_BUNDLE);
            int numAttachments = attachmentsBundle.getInt(ATTACHMENT_SIZE_BUNDLE);
            for(int i = 0; i < numAttachments; i++) {
                attachments.add(
                    new UploadedAttachment(
                        attachmentsBundle.getBundle(ATTACHMENT_NUM_BUNDLE + i)
                    )
                );
            }
        }

        // Rebuilt from the normalized header string that toBundle stores through getFromHeader.
        sendFrom = new EmailAddress(bundle.getString(S_FROM_BUNDLE));

    }

    // Set type to new, populate the required identity info with default values
    protected DraftedEmail() {

        // Every other constructor except the Bundle one starts here through this(), so these
        // defaults apply before any copying.
        final StorageFacade storageFacade = Locator.getStorageFacade();

        sendFrom = storageFacade.getDefaultSendAs();
        to = new ArrayList<EmailAddress>();
        cc = new ArrayList<EmailAddress>();
        bcc = new ArrayList<EmailAddress>();
        body = "";
        subject = "";
        attachments = new ArrayList<>();
        readReceiptGuid = null;

        // The field has no initializer, so it is still null at this point and every draft built
        // through this constructor gets a new Message-ID; the Bundle constructor keeps the stored
        // one instead.
        if (rfcMessageId == null || rfcMessageId.isEmpty()) {
            rfcMessageId =  Helper.generateRfcMessageId();
        }
    }

    /**
     * The recipient lists are copied into new ArrayLists so that editing the draft does not change
     * the source email's lists.
     */
    protected DraftedEmail(Email email) {
        this();

        sendFrom = email.getFrom();
        to = new ArrayList<>(email.getTo());
        cc = new ArrayList<>(email.getCc());
        bcc = new ArrayList<>(email.getBcc());
        subject = email.getSubject();
        // Takes the HTML part when the email has one, otherwise the text part. If that is null
        // too, the draft is marked HTML-only with an empty body. serialize then sends only its
        // tag-stripped text.
        body = email.hasHtmlPart() ? email.getHtmlPart() : email.getTextPart();
        // Reached only when the email has no HTML part and its text part is null; the fallback
        // avoids a null body in isBlank and serialize.
        if (body == null) {
            isHtmlOnly = true;
            body = "";
            App.getTracker().sendException("Draft does not contain text part.", false);
        }
        // A stored email with an In-Reply-To value becomes a REPLY draft with an InReplyToInfo
        // that has no email id or quoted bodies, so serialize sends thread fields but no quoted
        // content.
        if (email.getInReplyTo() != null) {
            type = REPLY;
            inReplyTo = new InReplyToInfo(
                email.getInReplyTo(),
                email.getThreadId(),
                email.getReferences());
        }
        // If this is a Boomerang email delete any read receipt pixel
        if (HtmlUtils.hasReadReceipt(email.getHtmlPart())) {
            readReceiptGuid = UUID.randomUUID().toString();
            Pattern p = Pattern.compile("(!\\[\\]\\(|<)https?://\\S+\\.\\S+/tr/.+?(>|\\))",
                Pattern.DOTALL);
            Matcher m = p.matcher(body);
            body = m.replaceAll("");
        }
    }

    /**
     * NEW returns right after setting defaults. For the other types the reference email must
     * already be in memory, since fromMemory is called on the lookup.
     */
    public DraftedEmail(String type, EmailId id) {
        this();

        Locator.isUnifiedInbox();

        final StorageFacade storageFacade = Locator.getStorageFacade();

        sendFrom = storageFacade.getDefaultSendAs();

        if(NEW.equals(type)) return;

        Email reference = Locator.getStorageFacade().getEmailById(id).fromMemory();

        this.type = type;

        // Built from the full reference email, so quoted parts, references and forwardable
        // attachments are all available to serialize.
        inReplyTo = new InReplyToInfo(reference);

        sendFrom = getIdealSendFrom(reference);

        if(REPLY.equals(type) || REPLY_ALL.equals(type)) {
            // Replies and reply-alls share the "Re: " subject and reply-to choice; only reply-all
            // fills cc.
            subject = "Re: " + removePrefixes(reference.getSubject());
            to.addAll(getIdealReplyToAddress(reference));
            // Cc collects the original cc and to, then drops everyone already in to, the chosen
            // sender and the account address. removeAll drops every match, but remove drops only
            // the first match, so a duplicated sender can stay in cc.
            if (type.equals(REPLY_ALL)) {
                cc.addAll(reference.getCc());
                cc.addAll(reference.getTo());
                cc.removeAll(to);
                cc.remove(sendFrom);
                cc.remove(storageFacade.getEmailAddress());
            }
        } else if(FORWARD.equals(type)) {
            subject = "Fwd: " + removePrefixes(reference.getSubject());
        } else {
            // Thrown after inReplyTo and sendFrom have already been set, but the half-built draft
            // never reaches the caller.
            throw new RuntimeException("Unknown draft type passed in.");
        }

    }

    /**
     * The anchored pattern strips only one leading prefix, case-insensitively: "RE: fwd: Plan"
     * becomes "fwd: Plan", and the reply subject becomes "Re: fwd: Plan".
     */
    private String removePrefixes(String input) {
        return input.replaceAll("(?i)^(fwd|re):\\s*", "");
    }

    /**
     * Walks the thread's emails that come before the reference in the set's ordering, plus the
     * reference itself, from last to first. For each email it checks To, then Cc, then Bcc, and
     * returns the first address the account owns. If none is owned, it returns the default send-as
     * address.
     */
    private EmailAddress getIdealSendFrom(Email reference) {
        final StorageFacade storageFacade = Locator.getStorageFacade();

        EmailThread thread = storageFacade.getThreadById(reference.getThreadId()).fromMemory();
        // headSet excludes the reference itself, which is why it is appended before the list is
        // reversed.
        List<Email> preceding = new ArrayList<>(thread.getEmails().headSet(reference));

        // Newest first, including the email itself
        preceding.add(reference);
        Collections.reverse(preceding);

        for(Email email: preceding) {
            for(EmailAddress recipient: email.getTo()) {
                if(storageFacade.ownsAddress(recipient)) {
                    return recipient;
                }
            }
            for (EmailAddress recipient : email.getCc()) {
                if (storageFacade.ownsAddress(recipient)) {
                    return recipient;
                }
            }
            for (EmailAddress recipient : email.getBcc()) {
                if (storageFacade.ownsAddress(recipient)) {
                    return recipient;
                }
            }
        }

        return storageFacade.getDefaultSendAs();
    }

    /**
     * Returns the single reply-to address when the account does not own it. When the account does
     * own it, the reply goes to the original To list instead, so the user does not reply to
     * themselves.
     */
    private List<EmailAddress> getIdealReplyToAddress(Email reference) {
        final StorageFacade storageFacade = Locator.getStorageFacade();

        if(!storageFacade.ownsAddress(reference.getReplyTo())) {
            return Arrays.asList(reference.getReplyTo());
        }
        // The reply-to address is one of our own, so reply to the original recipients
        return reference.getTo();
    }

    public String getType() {
        return type;
    }
    public InReplyToInfo getInReplyTo() {
        return inReplyTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Boolean getIsHtmlOnly(){
        return isHtmlOnly;
    }

    public EmailAddress getSendFrom() {
        return sendFrom;
    }

    public void setSendFrom(EmailAddress sendFrom) {
        this.sendFrom = sendFrom;
    }

    public String getFromHeader() {
        return sendFrom.getNormalizedHeader();
    }

    /**
     * Recipient getters return read-only views of the live lists. The setters store the caller's
     * list without copying it, so later changes to that list show up in the draft.
     */
    public List<EmailAddress> getTo() {
        return Collections.unmodifiableList(to);
    }

    public void setTo(List<EmailAddress> to) {
        this.to = to;
    }

    public List<EmailAddress> getCc() {
        return Collections.unmodifiableList(cc);
    }

    public void setCc(List<EmailAddress> cc) {
        this.cc = cc;
    }

    public List<EmailAddress> getBcc() {
        return Collections.unmodifiableList(bcc);
    }

    public void setBcc(List<EmailAddress> bcc) {
        this.bcc = bcc;
    }

    public boolean hasSendLater() {
        return sendLater != null;
    }

    public SendLater getSendLater() {
        return sendLater;
    }

    public void setSendLater(SendLater sendLater) {
        this.sendLater = sendLater;
    }

    public boolean hasReturnLater() {
        return returnLater != null;
    }

    public ReturnLater getReturnLater() {
        return returnLater;
    }

    public void setReturnLater(ReturnLater returnLater) {
        this.returnLater = returnLater;
    }

    /**
     * Unlike the recipient getters, this returns the mutable backing list.
     */
    public List<UploadedAttachment> getAttachments() {
        return attachments;
    }

    /**
     * Duplicates are judged by File equality, so two UploadedAttachment objects for the same file
     * count as one.
     */
    public boolean hasAttachment(File f) {
        boolean attachmentExists = false;

        for (UploadedAttachment a : attachments) {
            if (a.getFile().equals(f)) {
                attachmentExists = true;
                break;
            }
        }

        return attachmentExists;
    }

    /**
     * Returns false and leaves the list unchanged when an attachment for the same file is already
     * present.
     */
    public boolean addAttachment(UploadedAttachment a) {
        boolean shouldAdd = !hasAttachment(a.getFile());

        if (shouldAdd)
            attachments.add(a);

        return shouldAdd;
    }

    public void removeAttachment(UploadedAttachment a) {
        attachments.remove(a);
    }

    /**
     * With an empty reference, a body that is only whitespace also counts as blank, because "
     * ".trim() equals "".
     */
    public boolean isBlank() {
        return isBlank("");
    }

    /**
     * All four conditions must hold. For example, a draft with no subject, attachments or
     * recipients whose body is "  quoted\n" is blank when the argument is "quoted", because both
     * sides trim to the same text.
     */
    public boolean isBlank(String bodyOfClassicThread) {
        return subject.length() == 0 &&
            attachments.isEmpty() &&
            getRecipientCount() <= 0 &&
            (body.length() == 0 || body.trim().equals(bodyOfClassicThread.trim()));
    }

    /**
     * Order is to, then cc, then bcc; an address that appears in more than one list appears more
     * than once here.
     */
    public List<EmailAddress> getRecipients() {
        List<EmailAddress> recipients = new ArrayList<EmailAddress>();
        recipients.addAll(to);
        recipients.addAll(cc);
        recipients.addAll(bcc);
        return Collections.unmodifiableList(recipients);
    }

    public int getRecipientCount() {
        return to.size() + cc.size() + bcc.size();
    }

    public boolean hasReadReceipt() {
        return readReceiptGuid != null;
    }

    public String getReadReceiptGuid() {
        return readReceiptGuid;
    }

    /**
     * Outlook accounts get the 32-character hex form with hyphens removed; other accounts keep the
     * 36-character hyphenated UUID.
     */
    public void enableReadReceipt(AccountType accountType) {
        if (accountType == AccountType.OUTLOOK) {
            readReceiptGuid = UUID.randomUUID().toString().toLowerCase().replace("-", "");
        }
        else {
            readReceiptGuid = UUID.randomUUID().toString();
        }
    }

    public void disableReadReceipt() {
        readReceiptGuid = null;
    }

    /**
     * Addresses pass through their normalized header strings so that Bundles hold only plain
     * strings; toEmailAddresses reverses this.
     */
    private ArrayList<String> toStringList(List<EmailAddress> origin) {
        ArrayList<String> converted = new ArrayList<String>(origin.size());
        for (EmailAddress a : origin) converted.add(a.getNormalizedHeader());
        return converted;
    }
    private List<EmailAddress> toEmailAddresses(List<String> origin) {
        List<EmailAddress> converted = new ArrayList<EmailAddress>(origin.size());
        Iterator<String> o = origin.iterator();
        while (o.hasNext()) converted.add(new EmailAddress(o.next()));
        return converted;
    }

    public boolean isFromSavedDraft() {
        return savedDraftId != null;
    }

    public String getRfcMessageId() {
        return rfcMessageId;
    }

    /**
     * Callers must check isFromSavedDraft first; the stored id is wrapped in a new DraftId rather
     * than returned directly.
     */
    public DraftId getSavedDraftId() {
        if (!isFromSavedDraft()) throw new RuntimeException("Not from saved Draft");
        return new DraftId(savedDraftId);
    }

    /**
     * Mirror of the Bundle constructor. Optional parts (inReplyTo, savedDraftId, sendLater,
     * returnLater, attachments) are written only when present. Attachments go into a nested Bundle
     * holding "size" and indexed entries; for example, two attachments give size 2 plus
     * "attachment0" and "attachment1".
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putString(TYPE_BUNDLE, type);
        bundle.putString(SUBJECT_BUNDLE, subject);
        bundle.putString(BODY_BUNDLE, body);

        bundle.putString(READ_RECEIPT_BUNDLE, readReceiptGuid);
        bundle.putString(RFC_MESSAGE_ID_BUNDLE, rfcMessageId);
        bundle.putBoolean(HTML_ONLY_BUNDLE, isHtmlOnly);
        bundle.putString(RECURRING_INFO_BUNDLE, recurringInfo);

        if (inReplyTo != null) {
            Bundle irtBundle = inReplyTo.toBundle();
            bundle.putBundle(IN_REPLY_TO_BUNDLE, irtBundle);
        }

        if (savedDraftId != null) {
            Bundle draftBundle = savedDraftId.toBundle();
            bundle.putBundle(SAVED_DRAFT_ID_BUNDLE, draftBundle);
        }

        bundle.putStringArrayList(TO_BUNDLE, toStringList(to));
        bundle.putStringArrayList(CC_BUNDLE, toStringList(cc));
        bundle.putStringArrayList(BCC_BUNDLE, toStringList(bcc));

        if (hasSendLater()) {
            bundle.putBundle(SEND_LATER_BUNDLE, sendLater.toBundle());
        }

        if (hasReturnLater()) {
            bundle.putBundle(RETURN_LATER_BUNDLE, returnLater.toBundle());
        }

        if(attachments.size() > 0){
            Bundle aBundle = new Bundle();
            aBundle.putInt(ATTACHMENT_SIZE_BUNDLE, attachments.size());
            int index = 0;
            for(Attachment a : attachments){
                aBundle.putBundle(ATTACHMENT_NUM_BUNDLE + index, a.toBundle());
                index++;
            }
            bundle.putBundle(ATTACHMENTS_BUNDLE, aBundle);
        }

        // Stored as the normalized header so the Bundle constructor can rebuild the EmailAddress
        // from one string.
        bundle.putString(S_FROM_BUNDLE, getFromHeader());

        return bundle;
    }

    /**
     * Writes the draft into the request. Later puts of the same key replace earlier ones, which
     * the read-receipt branch relies on to replace htmlContent.
     */
    public void serialize(PostData postData){
        postData.put(TO_BUNDLE, getTo());
        postData.put(CC_BUNDLE, getCc());
        postData.put(BCC_BUNDLE, getBcc());
        postData.put(SUBJECT_BUNDLE, getSubject());
        postData.put(S_FROM_BUNDLE, getFromHeader());
        // For HTML-only drafts, Jsoup parses the body and only its trimmed text is sent; otherwise
        // the body goes as it is.
        postData.put("htmlContent", isHtmlOnly ? Jsoup.parse(getBody()).text().trim() : getBody());

        // With a read receipt, htmlContent is rebuilt from the full body, turned into HTML if it
        // is plain text, so the Jsoup-stripped value above is replaced even for HTML-only drafts.
        if (hasReadReceipt()) {
            postData.put("trackingCode", readReceiptGuid);

            String updatedHtmlContent = HtmlUtils.isHtml(getBody())
                ? getBody()
                : HtmlUtils.fromPlain(getBody());

            boolean isOutlook = Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK;
            // Only non-Outlook accounts get the appended opt-out link and image; Outlook accounts
            // get the tracking code alone.
            if (!isOutlook) {

                // Placeholder 1 is the read-receipt domain and placeholder 2 is the GUID, each
                // used twice: once in the link and once in the image source.
                String format = "<br><a href='%1$s/tr/opt-out?guid=%2$s'>"
                    + "<img src='%1$s/tr/optout-blk-nologo.png?guid=%2$s' /></a>";

                updatedHtmlContent += String.format(format,
                    Locator.getStorageFacade().getReadReceiptDomain(), readReceiptGuid);

            }

            postData.put("htmlContent", updatedHtmlContent);
        }

        // create attachment-info, a PostData property
        JsonArray attachmentInfo = new JsonArray();

        // add newly uploaded attachments to attachment-info
        List<UploadedAttachment> newAttachments = getAttachments();
        for( UploadedAttachment a : newAttachments ){
            JsonObject attachment = new JsonObject();
            attachment.addProperty("is-upload", true);
            attachment.addProperty("filename", a.getAttachmentId());
            attachment.addProperty("content-type", a.getContentType());
            attachmentInfo.add(attachment);
        }
        
        // replies and forwards carry the original email's thread information
        if( !getType().equals(NEW) ) {
            InReplyToInfo irt = getInReplyTo();

            // Set inReplyTo properties
            postData.put("threadId", irt.getThreadId());
            postData.put("references", irt.getReferences());
            postData.put("inReplyTo", irt.getMessageId());

            // add quoted text
            if (irt.hasHtmlPart()) {
                postData.put("quotedHtmlContent", irt.getQuotedHtmlPart());
            }
            if (irt.hasTextPart()) {
                postData.put("quotedTextContent", irt.getQuotedTextPart());
            }

            // Forward
            if (getType().equals(FORWARD)) {
                EmailId emailId = irt.getEmailId();
                emailId.addToPostData(postData);

                List<EmailedAttachment> forwardedAttachments = irt.getForwardedAttachments();

                // add forwarded attachments to attachment-info
                for( EmailedAttachment ea : forwardedAttachments ){
                    JsonObject attachmentJson = ea.toJson();
                    attachmentJson.addProperty("is-forwarded", true);
                    attachmentInfo.add(attachmentJson);
                }


            }
        }

        // add attachment info to the PostData
        postData.put("attachment-info", attachmentInfo);

        // The recurring schedule is kept as a JSON string and parsed here. start is sent as both
        // start and recurringStart, tz is the device's default zone id, and esttimesaved is the
        // current time in milliseconds.
        if (hasPackageRecurringInfo()) {
            Gson gson = new Gson();
            RecurringInfoModel recurringInfo = gson.fromJson(getRecurringInfoModel(), RecurringInfoModel.class);
            postData.put("frequency", recurringInfo.frequency);
            postData.put("tz", TimeZone.getDefault().getID());
            postData.put("interval", recurringInfo.interval);
            postData.put("start", recurringInfo.start);
            postData.put("recurringStart", recurringInfo.start);

            long doc = Calendar.getInstance().getTimeInMillis();
            postData.put("esttimesaved", doc);

            String weekdays = recurringInfo.weekdays;
            // Weekdays go through Helper.getUTCWeekDays with the start time, except when
            // setPosition is nonzero and frequency is MONTHLY. For example, setPosition 2 with
            // WEEKLY is converted, setPosition 2 with MONTHLY is sent unchanged, and setPosition 0
            // is always converted.
            if (recurringInfo.setPosition != 0) {
                postData.put("setPosition", recurringInfo.setPosition);
                if (!recurringInfo.frequency.equals("MONTHLY")) {
                    weekdays = Helper.getUTCWeekDays(recurringInfo.weekdays, recurringInfo.start);
                }
            } else {
                weekdays = Helper.getUTCWeekDays(recurringInfo.weekdays, recurringInfo.start);
            }
            postData.put("utc_weekday", weekdays);

            // A missing end, or a numOccurrences of 0, is sent as the string "None" rather than
            // being left out.
            if (recurringInfo.end != null) {
                postData.put("recurringEnd", recurringInfo.end.longValue());
                postData.put("end", recurringInfo.end.longValue());
            } else {
                postData.put("recurringEnd", "None");
                postData.put("end", "None");
            }

            if (recurringInfo.numOccurrences != 0) {
                postData.put("num_occurences", recurringInfo.numOccurrences);
            } else {
                postData.put("num_occurences", "None");
            }
        }
    }

    /**
     * Returns the raw JSON string, not a parsed RecurringInfoModel.
     */
    public String getRecurringInfoModel() {
        return recurringInfo;
    }

    public void setRecurringInfoModel(String recurringInfo) {
        this.recurringInfo = recurringInfo;
    }

    /**
     * Any non-null string counts, including one restored from a Bundle; serialize then parses it
     * with Gson.
     */
    public boolean hasPackageRecurringInfo() {
        return recurringInfo != null;
    }

    public boolean isFromScheduledEmail() {
        return false;
    }

    /**
     * Declared after the methods but starts as null like the other fields; it is saved and
     * restored through RECURRING_INFO_BUNDLE.
     */
    private String recurringInfo;

    /**
     * Built in one of three ways: in full from a referenced Email for replies and forwards, as a
     * stub from ids and references when reopening a stored email, or restored from a Bundle.
     */
    public static class InReplyToInfo {

        private static final String EMAIL_ID_BUNDLE = "emailId";
        private static final String MESSAGE_ID_BUNDLE = "messageId";
        private static final String THREAD_ID_BUNDLE = "threadId";
        private static final String REFERENCE_BUNDLE = "reference";
        private static final String HTML_PART_BUNDLE = "htmlPart";
        private static final String TEXT_PART_BUNDLE = "textPart";
        private static final String HTML_FORWARDED_HEADER_BUNDLE = "htmlForwardedHeader";
        private static final String TEXT_FORWARDED_HEADER_BUNDLE = "textForwardedHeader";
        private static final String FORWARDED_ATTACHMENTS_BUNDLE = "forwarded-attachments";
        private static final String FORWARDED_ATTACHMENTS_ARRAY_BUNDLE = "attachment";
        private static final String FORWARDED_ATTACHMENTS_SIZE_BUNDLE = "size";

        /*
         * The Email ID for the message. May be null.
         */
        private EmailId emailId;
        /*
         * The RFC Message ID and thread ID of the email.
         */
        private final String messageId;
        private final String threadId;
        /*
         * The HTML and text bodies of the email. Either may be null.
         */
        private String htmlPart;
        private String textPart;
        /*
         * The references for the message.
         */
        private final ArrayList<String> references;
        /*
         * The headers prepended to the quoted html/text parts.
         */
        private String textForwardedHeader;
        private String htmlForwardedHeader;
        /*
         * The forwarded attachments that will be appended to the email.
         */
        private final List<EmailedAttachment> forwardedAttachments;

        public boolean hasEmailId() {
            return emailId != null;
        }

        public EmailId getEmailId() {
            return emailId;
        }

        public boolean hasHtmlPart() {
            return htmlPart != null;
        }

        public boolean hasTextPart() {
            return textPart != null;
        }

        public String getHtmlPart() {
            return htmlPart;
        }

        public String getTextPart() {
            return textPart;
        }

        /**
         * Prepends the forwarded header to the body part; serialize calls these only after
         * checking that the matching part is present.
         */
        public String getQuotedHtmlPart() {
            return htmlForwardedHeader + htmlPart;
        }

        public String getQuotedTextPart() {
            return textForwardedHeader + textPart;
        }

        public List<EmailedAttachment> getForwardedAttachments() {
            return forwardedAttachments;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getThreadId() {
            return threadId;
        }

        public List<String> getReferences() {
            return references == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(references);
        }

        /**
         * Follows the outer toBundle pattern: the email id is nested only when present, and
         * forwarded attachments are stored as a size plus indexed entries.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();

            if (hasEmailId()) {
                Bundle emailIdBundle = emailId.toBundle();
                bundle.putBundle(EMAIL_ID_BUNDLE, emailIdBundle);
            }

            bundle.putString(MESSAGE_ID_BUNDLE, messageId);
            bundle.putString(THREAD_ID_BUNDLE, threadId);
            bundle.putString(HTML_PART_BUNDLE, htmlPart);
            bundle.putString(TEXT_PART_BUNDLE, textPart);
            bundle.putStringArrayList(REFERENCE_BUNDLE, references);
            bundle.putString(TEXT_FORWARDED_HEADER_BUNDLE, textForwardedHeader);
            bundle.putString(HTML_FORWARDED_HEADER_BUNDLE, htmlForwardedHeader);
            if(forwardedAttachments.size() > 0){
                Bundle aBundle = new Bundle();
                aBundle.putInt(FORWARDED_ATTACHMENTS_SIZE_BUNDLE, forwardedAttachments.size());
                int index = 0;
                for (Attachment a : forwardedAttachments) {
                    aBundle.putBundle(FORWARDED_ATTACHMENTS_ARRAY_BUNDLE + index, a.toBundle());
                    index++;
                }
                bundle.putBundle(FORWARDED_ATTACHMENTS_BUNDLE, aBundle);
            }

            return bundle;
        }

        /**
         * Reads the keys written by toBundle above; forwarded attachments are read back by index
         * up to the stored size, and a missing entry leaves the list empty.
         */
        public InReplyToInfo(Bundle bundle) {

            if (bundle.containsKey(EMAIL_ID_BUNDLE)) {
                Bundle emailIdBundle = bundle.getBundle(EMAIL_ID_BUNDLE);
                emailId = EmailId.make(emailIdBundle);
            }

            messageId = bundle.getString(MESSAGE_ID_BUNDLE);
            threadId = bundle.getString(THREAD_ID_BUNDLE);
            htmlPart = bundle.getString(HTML_PART_BUNDLE);
            textPart = bundle.getString(TEXT_PART_BUNDLE);
            references = bundle.getStringArrayList(REFERENCE_BUNDLE);
            textForwardedHeader = bundle.getString(TEXT_FORWARDED_HEADER_BUNDLE);
            htmlForwardedHeader = bundle.getString(HTML_FORWARDED_HEADER_BUNDLE);
            forwardedAttachments = new ArrayList<>();
            if(bundle.containsKey(FORWARDED_ATTACHMENTS_BUNDLE)){
                Bundle forwardedAttachmentsBundle = bundle.getBundle(FORWARDED_ATTACHMENTS_BUNDLE);
                int numAttachments = forwardedAttachmentsBundle.getInt(FORWARDED_ATTACHMENTS_SIZE_BUNDLE);
                for(int i = 0; i < numAttachments; i++) {
                    forwardedAttachments.add(
                        new EmailedAttachment(
                            forwardedAttachmentsBundle.getBundle(FORWARDED_ATTACHMENTS_ARRAY_BUNDLE + i)
                        )
                    );
                }
            }

        }

        /**
         * Copies the references into a new list, so the argument must not be null; quoted parts,
         * headers and email id stay null.
         */
        public InReplyToInfo(String messageId, String threadId, List<String> references) {
            this.messageId = messageId;
            this.threadId = threadId;
            this.references = new ArrayList<>(references);
            forwardedAttachments = new ArrayList<>();
        }

        /**
         * The email's own Message-ID is appended to its references, so references [A, B] with
         * message id C become [A, B, C]. Every attachment is converted with asEmailed, although
         * only forwards send them.
         */
        public InReplyToInfo(Email email) {
            this.emailId = email.getId();
            this.messageId = email.getMessageId();
            this.threadId = email.getThreadId();
            this.htmlPart = email.getHtmlPart();
            this.textPart = email.getTextPart();
            this.references = new ArrayList<>();
            this.references.addAll(email.getReferences());
            this.references.add(email.getMessageId());
            this.textForwardedHeader = email.getTextForwardedHeader();
            this.htmlForwardedHeader = email.getHtmlForwardedHeader();
            this.forwardedAttachments = new ArrayList<>();
            for (Attachment attachment : email.getAttachments()) {
                forwardedAttachments.add(attachment.asEmailed());
            }

        }
    }
}
