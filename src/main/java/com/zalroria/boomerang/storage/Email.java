/*
 * Email holds one mail message and can be built from explicit values, from a database row of
 * encoded strings, from a server JSON object, or from a flat string map. Apart from the send-now
 * flag, every change goes through a with... method that copies the object with the private copy
 * constructor and then replaces one or more fields. The merge constructor and withSoftUpdate join
 * two Emails with the same EmailId: scalar fields are taken from the other email when null, and
 * lists when empty. The class also builds plain-text and HTML forwarded headers using two static
 * formatters that all instances share.
 */
package com.zalroria.boomerang.storage;

import android.content.Context;
import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.storage.database.DatabaseEmailId;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Dates;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An email model.
 */
public class Email {

    // Private fields
    private final EmailId id;
    /**
     * withoutThreadId stores "" here instead of null, so the null-only fill in the merge
     * constructor and withSoftUpdate leaves that empty id in place.
     */
    private String threadId;
    private String messageId;
    private String inReplyTo;
    private String subject;
    private String preview;
    private String textPart;
    private String htmlPart;
    /**
     * getThreadSortDate prefers this date over sent, while getEmailSortDate prefers sent over this
     * date.
     */
    private Date received;
    private EmailAddress replyTo;
    private Date sent;
    /**
     * Defaults to the construction time, and only the database-row constructor replaces it; the
     * copy constructor shares this Date instance instead of cloning it.
     */
    private Date lastUpdated = new Date();
    /**
     * Boxed so that null can mean not known yet; the merge paths fill it only when null, and
     * isRead() reports null as false.
     */
    private Boolean isRead;
    /**
     * Stays null when a JSON object has no "labels" field, which is why isStarred checks for null.
     */
    private Set<String> labels;
    private EmailAddress from;
    private List<EmailAddress> to;
    private List<EmailAddress> cc;
    private List<EmailAddress> bcc;
    private List<String> references;
    private List<Attachment> attachments;
    /**
     * Maps a label name to a sequence number for that label; hasSequenceId treats a value of zero
     * or below as no sequence id.
     */
    private Map<String, Integer> labelToSeqId;
    /**
     * The JSON and map constructors set ScheduledEmailData.empty rather than null, so from those
     * paths hasScheduleData is what tells whether any scheduling is present.
     */
    private ScheduledEmailData scheduleData;
    /**
     * The only field changed in place (see enableSendNow and disableSendNow); copies take whatever
     * value it has when they are made.
     */
    private boolean canSendNow = true;

    // Constants
    private static final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
    /**
     * Follows the device's 12- or 24-hour setting, read from the application context when the
     * class initializes, so App.getContext() must already be usable by then.
     */
    private static final DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(App.getContext());

    /**
     * Only received and sent are cloned; lists, sets, the map, lastUpdated and scheduleData are
     * shared by reference, so copies stay independent only while the shared collections are never
     * modified in place.
     */
    private Email(Email old) {

        this.id = old.id;
        this.threadId = old.threadId;
        this.subject = old.subject;
        this.preview = old.preview;
        this.textPart = old.textPart;
        this.htmlPart = old.htmlPart;
        this.messageId = old.messageId;
        this.inReplyTo = old.inReplyTo;
        this.received = old.received != null ? (Date) old.received.clone() : null;
        this.sent = old.sent != null ? (Date) old.sent.clone() : null;
        this.lastUpdated = old.lastUpdated;
        this.isRead = old.isRead;
        this.labels = old.labels;
        this.replyTo = old.replyTo;
        this.from = old.from;
        this.to = old.to;
        this.cc = old.cc;
        this.bcc = old.bcc;
        this.references = old.references;
        this.attachments = old.attachments;
        this.scheduleData = old.scheduleData;
        this.labelToSeqId = old.labelToSeqId;
        this.canSendNow = old.canSendNow;
    }

    /**
     * preview, the text and HTML parts, received, replyTo and isRead stay null here, and the from
     * string is wrapped in an EmailAddress even if it is null.
     */
    public Email(
            EmailId id,
            String threadId,
            String messageId,
            String from,
            String subject,
            Date sent,
            ScheduledEmailData scheduledEmailData) {

        this.id = id;
        this.threadId = threadId;
        this.messageId = messageId;
        this.from = new EmailAddress(from);
        this.subject = subject;
        this.sent = sent;

        this.scheduleData = scheduledEmailData;

        // Default values
        this.labels = Collections.emptySet();
        this.to = Collections.emptyList();
        this.cc = Collections.emptyList();
        this.bcc = Collections.emptyList();
        this.references = Collections.emptyList();
        this.attachments = Collections.emptyList();
        this.labelToSeqId = Collections.emptyMap();
    }

    // Another Constructor for a database row
    public Email(
            DatabaseEmailId dId,
            String threadId,
            String subject,
            String preview,
            String textPart,
            String htmlPart,
            String messageId,
            String received,
            String received_sent,
            String updated,
            boolean isRead,
            String inReplyTo,
            String from,
            String toEncoded,
            String ccEncoded,
            String bccEncoded,
            String references,
            String attachments,
            String scheduledEmailData) {

        // Dates come as ISO 8601 strings; a parse failure is reported to the tracker and not
        // rethrown, leaving sent or received null and lastUpdated at its construction-time
        // default.
        this.id = EmailId.make(dId);
        this.from = new EmailAddress(from);
        this.subject = subject;
        this.preview = preview;
        this.textPart = textPart;
        this.htmlPart = htmlPart;
        this.messageId = messageId;
        this.threadId = threadId;

        // The received_sent column supplies the sent date, and the received column the received
        // date.
        if (received_sent != null) {
            try {
                this.sent = Dates.parseIso8601String(received_sent);
            } catch (ParseException e) {
                App.getTracker().sendException(e.getMessage(), e, false);
            }
        }

        if (received != null) {
            try {
                this.received = Dates.parseIso8601String(received);
            } catch (ParseException e) {
                App.getTracker().sendException(e.getMessage(), e, false);
            }
        }

        try {
            this.lastUpdated = Dates.parseIso8601String(updated);
        } catch (ParseException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }

        this.isRead = isRead;

        // The row carries no labels, so labels here is an empty set, and labelToSeqId below is an
        // empty map for the same reason.
        this.labels = new HashSet<>();
        this.labels = Collections.unmodifiableSet(labels);

        // TextUtils.isEmpty is true for both null and "", and either case gives an empty list
        // instead of parsing.
        if (!TextUtils.isEmpty(toEncoded)) {
            this.to = parseAddressesHeader(toEncoded);
        } else {
            this.to = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(ccEncoded)) {
            this.cc = parseAddressesHeader(ccEncoded);
        } else {
            this.cc = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(bccEncoded)) {
            this.bcc = parseAddressesHeader(bccEncoded);
        } else {
            this.bcc = new ArrayList<>();
        }

        // Split on bare commas with no trimming, so "<a>,<b>" gives "<a>" and "<b>" but "<a>, <b>"
        // keeps the leading space on " <b>"; the list stays a plain ArrayList when the column is
        // null.
        this.references = new ArrayList<>();
        if (references != null) {
            String refArray[] = references.split(",");
            for (String ref : refArray) {
                this.references.add(ref);
            }
            this.references = Collections.unmodifiableList(this.references);
        }

        // The decoded attachments are tied to this.id, so id must already be set, as it is by the
        // first statement of this constructor.
        this.attachments = EmailedAttachment.fromJson(this.id, attachments);
        this.attachments = Collections.unmodifiableList(this.attachments);

        this.scheduleData = ScheduledEmailData.fromJsonString(scheduledEmailData);
        this.labelToSeqId = new HashMap<>();
        this.labelToSeqId = Collections.unmodifiableMap(labelToSeqId);
    }

    /**
     * Each field is read only when jsonIsNotNull passes, so absent keys and JSON nulls leave
     * strings, dates, isRead and labels null; the merge constructor relies on those nulls to know
     * what to fill from the older email.
     */
    public Email(JsonObject json) {
        this.id = EmailId.make(json);
        // All fields other than id may be null and if so, will remain the default value
        if (jsonIsNotNull(json, "from")) {
            this.from = new EmailAddress(json.get("from").getAsString());
        }

        if (jsonIsNotNull(json, "subject")) {
            this.subject = json.get("subject").getAsString();
        }

        if (jsonIsNotNull(json, "preview")) {
            this.preview = json.get("preview").getAsString();
        }

        if (jsonIsNotNull(json, "textpart")) {
            this.textPart = json.get("textpart").getAsString();
        }

        if (jsonIsNotNull(json, "htmlpart")) {
            this.htmlPart = json.get("htmlpart").getAsString();
        }

        if (jsonIsNotNull(json, "threadId")) {
            this.threadId = json.get("threadId").getAsString();
        }

        if (jsonIsNotNull(json, "replyTo")) {
            this.replyTo = new EmailAddress(json.get("replyTo").getAsString());
        }

        if (jsonIsNotNull(json, "messageId")) {
            this.messageId = json.get("messageId").getAsString();
        }

        if (jsonIsNotNull(json, "inReplyTo")) {
            this.inReplyTo = json.get("inReplyTo").getAsString();
        }

        // The server key "date" fills sent and "receivedDate" fills received; as in the row
        // constructor, a parse failure goes to the tracker and leaves the field null.
        if (jsonIsNotNull(json, "date")) {
            try {
                this.sent = Dates.parseIso8601String(json.get("date").getAsString());
            } catch (ParseException e) {
                App.getTracker().sendException(e.getMessage(), e, false);
            }
        }

        if (jsonIsNotNull(json, "receivedDate")) {
            try {
                this.received = Dates.parseIso8601String(json.get("receivedDate").getAsString());
            } catch (ParseException e) {
                App.getTracker().sendException(e.getMessage(), e, false);
            }
        }

        if (jsonIsNotNull(json, "seen")) {
            this.isRead = json.get("seen").getAsBoolean();
        }

        // Start as empty mutable lists so the addAll calls below have a target; the else branches
        // swap in fresh empty lists.
        this.to = new ArrayList<>();
        this.cc = new ArrayList<>();
        this.bcc = new ArrayList<>();

        // Set when any label equals backslash-Sent ignoring case, e.g. "\sent" also matches; the
        // recipient harvesting further down reads it.
        boolean hasSentLabel = false;
        if (jsonIsNotNull(json, "labels")) {
            this.labels = new HashSet<>();
            for (JsonElement el : json.get("labels").getAsJsonArray()) {
                String label = el.getAsString();
                if (! hasSentLabel && label.equalsIgnoreCase("\\Sent")) {
                    hasSentLabel = true;
                }
                labels.add(label);
            }
            this.labels = Collections.unmodifiableSet(labels);
        }

        // parseAddressesHeader returns an unmodifiable list, so its elements are copied into the
        // mutable list instead of replacing it.
        if (jsonIsNotNull(json, "to")) {
            this.to.addAll(parseAddressesHeader(json.get("to").getAsString()));
        } else {
            this.to = new ArrayList<>();
        }

        if (jsonIsNotNull(json, "cc")) {
            this.cc.addAll(parseAddressesHeader(json.get("cc").getAsString()));
        } else {
            this.cc = new ArrayList<>();
        }

        if (jsonIsNotNull(json, "bcc")) {
            this.bcc.addAll(parseAddressesHeader(json.get("bcc").getAsString()));
        } else {
            this.bcc = new ArrayList<>();
        }

        // For Outlook accounts, the to, cc and bcc recipients of a sent message are passed on for
        // autocomplete. The HashSet drops repeats by EmailAddress equality. This has to run after
        // the three recipient lists are filled above.
        if (Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK) {
            if (hasSentLabel) {
                List<EmailAddress> allAddresses = new LinkedList<>();
                allAddresses.addAll(to);
                allAddresses.addAll(cc);
                allAddresses.addAll(bcc);
                Locator.getEmailContactsManager().saveExtraAutocompleteAddresses(new HashSet<>(allAddresses), true);
            }
        }

        // "references" may be a JSON array or a comma-separated string
        this.references = new ArrayList<>();
        // An array is copied element by element; a string is split on bare commas like the
        // database column. Either way the list is wrapped as unmodifiable, and is empty when the
        // key is missing.
        if (jsonIsNotNull(json, "references")) {
            if (json.get("references").isJsonArray()) {
                for (JsonElement ref : json.get("references").getAsJsonArray()) {
                    this.references.add(ref.getAsString());
                }
            } else {
                String refArray[] = json.get("references").getAsString().split(",");
                for (String ref : refArray) {
                    this.references.add(ref);
                }
            }
        }
        this.references = Collections.unmodifiableList(this.references);

        // Each element of "attachment-info" must be a JSON object; it becomes an EmailedAttachment
        // bound to this email's id.
        this.attachments = new ArrayList<>();
        if (jsonIsNotNull(json, "attachment-info")) {
            for (JsonElement attachment : json.get("attachment-info").getAsJsonArray()) {
                this.attachments.add(new EmailedAttachment(this.id, attachment.getAsJsonObject()));
            }
        }
        this.attachments = Collections.unmodifiableList(this.attachments);

        // Starts as the shared empty value, so scheduleData is never null after this constructor,
        // which decides the branch taken in the merge constructor.
        this.scheduleData = ScheduledEmailData.empty;
        if (jsonIsNotNull(json, "schedule-data")) {
            this.scheduleData = new ScheduledEmailData(
                    json.get("schedule-data").getAsJsonObject()
            );
        }

        // Each entry of "sequenceIds" maps a label to an int; the map is wrapped as unmodifiable
        // only when that key is present.
        this.labelToSeqId = new HashMap<>();
        if (jsonIsNotNull(json, "sequenceIds")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("sequenceIds").entrySet()) {
                this.labelToSeqId.put(entry.getKey(), entry.getValue().getAsInt());
            }
            this.labelToSeqId = Collections.unmodifiableMap(this.labelToSeqId);
        }
    }

    // Creates a new email object with fields set from 'data'
    public Email(Map<String, String> data) {
        // Reads the keys threadId, subject, fromHeader, emailAddress and body; the single
        // emailAddress becomes the only recipient, and body is used as the preview.
        this.id = EmailId.make(data);
        this.threadId = data.get("threadId");
        this.subject = data.get("subject");
        this.from = new EmailAddress(data.get("fromHeader"));
        // Arrays.asList gives a fixed-size one-element list, so the recipients cannot be added to
        // or removed in place.
        this.to = Arrays.asList(new EmailAddress(data.get("emailAddress")));
        this.preview = data.get("body");
        // The arrival time is taken as now; sent and isRead stay null.
        this.received = new Date();
        // Default values
        this.labels = Collections.emptySet();
        this.cc = Collections.emptyList();
        this.bcc = Collections.emptyList();
        this.references = Collections.emptyList();
        this.attachments = Collections.emptyList();
        this.scheduleData = ScheduledEmailData.empty;
        this.labelToSeqId = Collections.emptyMap();
    }

    // Email merger constructor, we use this to build up an object by filling in missing fields with
    // information from the old data object, so for example one data object may only have an id,
    // and another may contain other details.
    public Email(Email old, JsonObject json) {
        // The JSON fields are parsed first and count as newer; a null old returns the parsed email
        // unchanged, and a different id throws before anything is merged.
        this(json);
        if (old == null) {
            return;
        }
        else if (!this.id.equals(old.getId())) {
            // Precondition
            throw new RuntimeException("Old email id doens't match current email id.");
        }

        // Scalar fields are filled only when the JSON left them null, so any value in the JSON,
        // even "", wins over the old one.
        if (this.from == null) {
            this.from = old.from;
        }

        if (this.subject == null) {
            this.subject = old.subject;
        }

        if (this.preview == null) {
            this.preview = old.preview;
        }

        if (this.textPart == null) {
            this.textPart = old.textPart;
        }

        if (this.htmlPart == null) {
            this.htmlPart = old.htmlPart;
        }

        if (this.threadId == null) {
            this.threadId = old.threadId;
        }

        if (this.sent == null) {
            this.sent = old.sent;
        }

        if (this.received == null) {
            this.received = old.received;
        }

        if (this.isRead == null) {
            this.isRead = old.isRead;
        }

        if (this.labels == null) {
            this.labels = old.labels;
        }

        if (this.replyTo == null) {
            this.replyTo = old.replyTo;
        }

        if(this.messageId == null){
            this.messageId = old.messageId;
        }

        if(this.inReplyTo == null){
            this.inReplyTo = old.inReplyTo;
        }

        // Lists are filled when empty, so an update cannot clear a list: JSON with no "cc" merged
        // with an old cc of one address keeps that one address.
        if (this.to.size() <= 0) {
            this.to = old.to;
        }

        if (this.cc.size() <= 0) {
            this.cc = old.cc;
        }

        if (this.bcc.size() <= 0) {
            this.bcc = old.bcc;
        }

        if (this.references.size() <= 0) {
            this.references = old.references;
        }

        if (this.attachments.size() <= 0) {
            this.attachments = old.attachments;
        }

        // After this(json) scheduleData is never null, so in practice the new schedule data is
        // soft-updated from the old email's data.
        if(this.scheduleData == null) {
            this.scheduleData = old.getScheduleData();
        } else {
            this.scheduleData = this.scheduleData.withSoftUpdate(old.getScheduleData());
        }

        // Old sequence ids are carried over only for labels the new email still has and the new
        // map lacks. Example: labels {A,B}, new map {A:5}, old map {A:3,B:7,C:9} give {A:5,B:7}.
        Map<String,Integer> labelsToSeqIdsMerged = new HashMap<>(labelToSeqId);
        for (String label : labels) {
            if (old.labelToSeqId.containsKey(label) && !labelToSeqId.containsKey(label)) {
                labelsToSeqIdsMerged.put(label, old.labelToSeqId.get(label));
            }
        }
        labelToSeqId = Collections.unmodifiableMap(labelsToSeqIdsMerged);
    }

    // Retuns true if JsonObject has a valid field and it's not JsonNull
    private static boolean jsonIsNotNull(JsonObject obj, String field) {
        // True only when the key exists and its value is not JsonNull, so {"subject": null} is
        // treated the same as a missing key.
        return obj.has(field) && !obj.get(field).isJsonNull();
    }

    // Takes a header, i.e. "to", "from", and returns a list of
    // EmailAddress objects. If the header is only 1 email address,
    // the list returned will have 1 EmailAddress in it.
    private List<EmailAddress> parseAddressesHeader(String emailAddresses) {
        String[] addresses = emailAddresses.split("\\s*,\\s*");
        List<EmailAddress> result = new ArrayList<>();
        for (String address : addresses) {
            result.add(new EmailAddress(address));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Adds first and then removes, so a label in both sets ends up removed: labels {A}, add {B,C},
     * remove {C} give {A,B}.
     */
    public Email withLabels(Set<String> addLabels, Set<String> removeLabels) {
        Email newEmail = new Email(this);
        Set<String> labels = new HashSet<>(this.labels);
        labels.addAll(addLabels);
        labels.removeAll(removeLabels);
        newEmail.labels = Collections.unmodifiableSet(labels);
        return newEmail;
    }

    /**
     * Like the other with... methods, this changes only the copy, and the copy still shares this
     * email's collections.
     */
    public Email withUnRead() {
        Email newEmail = new Email(this);
        newEmail.isRead = false;
        return newEmail;
    }

    public Email withRead() {
        Email newEmail = new Email(this);
        newEmail.isRead = true;
        return newEmail;
    }

    public Email withThreadId(String threadId) {
        Email newEmail = new Email(this);
        newEmail.threadId = threadId;
        return newEmail;
    }

    /**
     * Returns a copy of this email with an empty thread id.
     */
    public Email withoutThreadId() {
        Email newEmail = new Email(this);
        newEmail.threadId = "";
        return newEmail;
    }

    /**
     * Merge edit into this email.
     */
    public Email withMessageEdits(ScheduledEmailEdit edit) {
        // Replaces the recipients, subject and attachments, and stores the edited body as the HTML
        // part. textPart is cleared so hasTextPart no longer reports the old plain-text body, and
        // the preview string is kept as it was.
        Email newEmail = new Email(this);
        // The recipient lists are wrapped without copying, so later changes to the edit's lists
        // show through; the attachments below are copied into a new ArrayList first.
        newEmail.to = Collections.unmodifiableList(edit.getTo());
        newEmail.cc = Collections.unmodifiableList(edit.getCc());
        newEmail.bcc = Collections.unmodifiableList(edit.getBcc());

        newEmail.subject = edit.getSubject();
        newEmail.htmlPart = edit.getBody();
        newEmail.textPart = null;
        newEmail.attachments = Collections.unmodifiableList(newEmail.attachments = new ArrayList<Attachment>(edit.getAttachments()));

        return newEmail;
    }

    /**
     * Returns a copy of this email whose null or empty fields are filled in from the given email,
     * which must have the same {@link EmailId}.
     */
    public Email withSoftUpdate(Email updateWith) {
        // This email's values win; null scalars and empty lists are taken from updateWith. Unlike
        // the merge constructor, sequence ids are not merged, and schedule data is taken only when
        // this one is null.
        if (!this.id.equals(updateWith.getId())) {
            // Precondition
            throw new RuntimeException("New email id doens't match current email id.");
        }

        Email newEmail = new Email(this);
        if (newEmail.from == null) {
            newEmail.from = updateWith.from;
        }

        if (newEmail.subject == null) {
            newEmail.subject = updateWith.subject;
        }

        if (newEmail.preview == null) {
            newEmail.preview = updateWith.preview;
        }

        if (newEmail.textPart == null) {
            newEmail.textPart = updateWith.textPart;
        }

        if (newEmail.htmlPart == null) {
            newEmail.htmlPart = updateWith.htmlPart;
        }

        if (newEmail.threadId == null) {
            newEmail.threadId = updateWith.threadId;
        }

        if (newEmail.sent == null) {
            newEmail.sent = updateWith.sent;
        }

        if (newEmail.received == null) {
            newEmail.received = updateWith.received;
        }

        if (newEmail.isRead == null) {
            newEmail.isRead = updateWith.isRead;
        }

        if (newEmail.labels == null) {
            newEmail.labels = updateWith.labels;
        }

        if (newEmail.replyTo == null) {
            newEmail.replyTo = updateWith.replyTo;
        }

        if (newEmail.messageId == null) {
            newEmail.messageId = updateWith.messageId;
        }

        if (newEmail.inReplyTo == null) {
            newEmail.inReplyTo = updateWith.inReplyTo;
        }

        if (newEmail.to.size() <= 0) {
            newEmail.to = updateWith.to;
        }

        if (newEmail.cc.size() <= 0) {
            newEmail.cc = updateWith.cc;
        }

        if (newEmail.bcc.size() <= 0) {
            newEmail.bcc = updateWith.bcc;
        }

        if (newEmail.references.size() <= 0) {
            newEmail.references = updateWith.references;
        }

        if (newEmail.attachments.size() <= 0) {
            newEmail.attachments = updateWith.attachments;
        }

        if (newEmail.scheduleData == null) {
            newEmail.scheduleData = updateWith.scheduleData;
        }
        return newEmail;
    }

    public Email withScheduleData(ScheduledEmailData scheduleData) {
        Email newEmail = new Email(this);
        newEmail.scheduleData = scheduleData;
        return newEmail;
    }

    public EmailId getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isRead(){
        // A read state that was never set counts as unread.
        return isRead == null ? false : isRead;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public EmailAddress getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * With scheduling, an empty preview is skipped and, if no part is available, a localized
     * loading string is shown. Without scheduling, a preview of "" is returned as is, and the
     * fallback is "". Example: preview "" and text "hi" give "hi" with schedule data and ""
     * without.
     */
    public String getPreview() {
        String previewText = null;

        if(hasScheduleData()) {
            if(!TextUtils.isEmpty(preview)) {
                previewText = preview;
            }else if(textPart != null) {
                previewText = textPart;
            }else if(htmlPart != null) {
                previewText = htmlPart;
            }else {
                previewText = App.getContext().getString(R.string.loading);
            }
        } else {
            if(preview != null) {
                previewText = preview;
            }else if(textPart != null) {
                previewText = textPart;
            }else if(htmlPart != null) {
                previewText = htmlPart;
            }else {
                previewText = "";
            }
        }
        return previewText;
    }

    public boolean hasHtmlPart() {
        // Needs non-empty HTML, while hasTextPart below accepts "" because it checks only for
        // null, so an empty text body still counts as message content.
        return !TextUtils.isEmpty(htmlPart);
    }

    public String getHtmlPart() {
        return htmlPart;
    }

    public String getTextPart() {
        return textPart;
    }

    public boolean hasTextPart() {
        return textPart != null;
    }

    public boolean hasMessageContent() {
        return hasHtmlPart() || hasTextPart();
    }

    public Date getLastUpdated(){
        return lastUpdated;
    }

    public Date getSentDate() {
        return sent;
    }

    public Date getReceivedDate() {
        return received;
    }

    /**
     * Falls back to the sent date when the received date is unknown; null when both are.
     */
    public Date getThreadSortDate() {
        return received == null ? sent : received;
    }

    public Date getEmailSortDate() {
        return sent == null ? received : sent;
    }

    public List<EmailAddress> getTo() {
        return to;
    }

    public List<EmailAddress> getCc() {
        return cc;
    }

    public List<EmailAddress> getBcc() {
        return bcc;
    }

    public boolean isStarred() {
        // The literal is a backslash followed by Starred; a null label set counts as not starred.
        return labels != null && labels.contains("\\Starred");
    }

    public EmailAddress getReplyTo() {
        // Without an explicit Reply-To, replies go to the sender.
        return replyTo == null ? from : replyTo;
    }

    public List<String> getReferences() {
        return references;
    }

    public boolean hasNonInlineAttachment() {
        for (Attachment attachment : attachments) {
            if(!attachment.isInline()) {
                return true;
            }
        }
        return false;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public ScheduledEmailData getScheduleData() {
        return scheduleData;
    }

    public boolean hasScheduleData() {
        // True only when scheduleData is set and at least one of return-later, send-later,
        // tracking or recurring is on, so the empty default gives false as long as it reports none
        // of them.
        return scheduleData != null &&
                (
                        scheduleData.hasReturnLater() ||
                        scheduleData.hasSendLater() ||
                        scheduleData.hasTracking() ||
                        scheduleData.hasRecurring()
                );
    }

    public boolean hasSequenceId(String labelName) {
        // containsKey runs first because getSequenceId unboxes the stored Integer, and unboxing a
        // missing entry throws NullPointerException.
        return labelToSeqId.containsKey(labelName) && getSequenceId(labelName) > 0;
    }

    /**
     * Callers must know the label is in the map, for example by calling hasSequenceId first.
     */
    public int getSequenceId(String labelName) {
        return labelToSeqId.get(labelName);
    }

    public Map<String, Integer> getSequenceIdMap() {
        return labelToSeqId;
    }

    public Email withSequenceIdMap(Map<String, Integer> labelsToSeqIds) {
        Email newEmail = new Email(this);
        // Wraps the caller's map without copying, so later changes the caller makes to that map
        // show through this email.
        newEmail.labelToSeqId = Collections.unmodifiableMap(labelsToSeqIds);
        return newEmail;
    }

    /**
     * Creates a plain-text forwarded header that includes the original message line,
     * the subject, from: and to: addresses, cc, and the received date.
     *
     * @return String the forwarded header
     */
    public String getTextForwardedHeader() {
        // Lines come out in this order: a blank-line lead-in, the localized original-message line,
        // the subject, From, To, an optional Cc line, and finally the date line built from the
        // full date and the local time format. The Cc line is left out when cc is empty, and the
        // date line when the received date is null.
        Context ctx = App.getContext();
        String forwarded = "\n\n";
        forwarded += ctx.getString(R.string.email_original_message);
        forwarded += "\n";
        forwarded += this.getSubject();
        forwarded += "\n";
        forwarded += ctx.getString(R.string.email_from);
        forwarded += " ";
        forwarded += this.getFrom().getNormalizedHeader();
        forwarded += "\n";
        forwarded += ctx.getString(R.string.email_to);
        forwarded += " ";
        forwarded += EmailAddress.join(this.getTo());
        forwarded += "\n";
        if (this.getCc().size() > 0) {
            forwarded += ctx.getString(R.string.email_cc);
            forwarded += " ";
            forwarded += EmailAddress.join(this.getCc());
            forwarded += "\n";
        }

        Date receivedDate = this.getReceivedDate();
        if(receivedDate != null) {
            forwarded += ctx.getString(R.string.email_header_date,
                    dateFormatter.format(receivedDate),
                    timeFormatter.format(receivedDate));
            forwarded += "\n\n";
        }
        return forwarded;
    }

    /**
     * Creates an HTML forwarded header that includes the original message line,
     * the subject, from: and to: addresses, cc, and the received date.
     *
     * @return String the forwarded header
     */
    public String getHtmlForwardedHeader() {
        // Same layout as the text header, using <br/> breaks; subject, addresses and date text are
        // escaped, while the localized labels from resources are inserted as they are.
        Context ctx = App.getContext();
        String forwardedMessage = "<br/><br/>";
        forwardedMessage += ctx.getString(R.string.email_original_message);
        forwardedMessage += "<br/>";
        forwardedMessage += escapeHtml(getSubject());
        forwardedMessage += "<br/>";
        forwardedMessage += ctx.getString(R.string.email_from);
        forwardedMessage += " ";
        forwardedMessage += escapeHtml(getFrom().getNormalizedHeader());
        forwardedMessage += "<br/>";
        forwardedMessage += ctx.getString(R.string.email_to);
        forwardedMessage += " ";
        forwardedMessage += escapeHtml(EmailAddress.join(getTo()));
        forwardedMessage += "<br/>";
        if (getCc().size() > 0) {
            forwardedMessage += ctx.getString(R.string.email_cc);
            forwardedMessage += " ";
            forwardedMessage += escapeHtml(EmailAddress.join(getCc()));
            forwardedMessage += "<br/>";
        }

        Date receivedDate = this.getReceivedDate();
        if(receivedDate != null) {
            forwardedMessage += escapeHtml(ctx.getString(R.string.email_header_date,
                    dateFormatter.format(receivedDate),
                    timeFormatter.format(receivedDate)));
            forwardedMessage += "<br/><br/>";
        }
        return forwardedMessage;
    }

    /**
     * Only &, < and > are replaced, and quote characters are left unchanged.
     */
    private String escapeHtml(String html) {
        // "&" must be replaced first, or the entities added by the next two lines would be escaped
        // again. Example: "a<b&c" becomes "a&lt;b&amp;c".
        html = html.replace("&", "&amp;");
        html = html.replace("<", "&lt;");
        html = html.replace(">", "&gt;");
        return html;
    }

    public void enableSendNow() {
        // Changes this instance in place instead of returning a copy; copies made earlier keep the
        // value they had when copied.
        canSendNow = true;
    }

    public void disableSendNow() {
        canSendNow = false;
    }

    public boolean canSendNow() {
        return canSendNow;
    }
}
