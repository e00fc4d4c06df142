/*
 * Represents an attachment carried by an email, keyed by its parent EmailId and an attachment id.
 * It can be built from a JSON array string through fromJson, from a single JSON object, or from an
 * Android Bundle, and it can be written back with toJson or toBundle. The JSON and Bundle forms
 * use the same keys except for the id, which is "attachmentId" in JSON and "attachment-id" in the
 * Bundle. Optional fields stay null and are left out on output. getContentType replaces an empty
 * or generic type with the superclass's answer and keeps the replacement.
 */
package com.zalroria.boomerang.storage;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class EmailedAttachment extends Attachment {

    private EmailId parentId;
    private String fileName;
    private String contentType = null;
    private String contentId = null;
    private String attachmentId;
    private Boolean isInline;

    /**
     * Empty or null text yields an empty list; on malformed text the error is reported to the
     * tracker and the loop runs over the empty default array, so the result is also an empty list
     * rather than an exception.
     */
    public static List<Attachment> fromJson(EmailId parentId, String jsonText) {
        List<Attachment> result = new ArrayList<Attachment>();
        if (TextUtils.isEmpty(jsonText)) return result;

        JsonArray attachments = new JsonArray();
        try {
            attachments = new JsonParser().parse(jsonText).getAsJsonArray();
        } catch (JsonSyntaxException e) {
            App.getTracker().sendException("Malformed attachment JSON: " + jsonText, false);
        }
        for (JsonElement att : attachments) {
            // Every element becomes a separate attachment that shares the same parentId, which the
            // JSON does not carry.
            result.add(new EmailedAttachment(parentId, att.getAsJsonObject()));
        }
        return result;
    }

    public EmailedAttachment(Bundle args) {
        // The parent id is stored as a nested Bundle under "email-id", the same form toBundle
        // writes.
        parentId = EmailId.make(args.getBundle("email-id"));
        // Bundle.getBoolean yields false when the key is absent, so a Bundle without this flag
        // produces a non-inline attachment and content-id is then ignored.
        isInline = args.getBoolean("is-inline");
        fileName = args.getString("filename");
        attachmentId = args.getString("attachment-id");

        // the contentId of the attachment (only appears for inline attachments)
        if (isInline) {
            contentId = args.getString("content-id");
        }
        // the content type of the attachment
        if (args.containsKey("content-type")) {
            contentType = args.getString("content-type");
        }
    }

    public EmailedAttachment(EmailId parentId, JsonObject att) {
        this.parentId = parentId;

        // The "is-inline" key must be present, because get returns null for a missing key and
        // getAsBoolean would then fail.
        isInline = att.get("is-inline").getAsBoolean();
        // A content-id that is absent or an explicit JSON null leaves contentId null, as it also
        // does for a non-inline attachment.
        if (isInline && att.get("content-id") != null && !att.get("content-id").isJsonNull()) {
            contentId = att.get("content-id").getAsString();
        }
        if (att.has("content-type")) {
            contentType = att.get("content-type").getAsString();
        }
        if (att.has("filename") && att.get("filename") != null && !att.get("filename").isJsonNull()) {
            fileName = att.get("filename").getAsString();
        }
        if (att.has("attachmentId") && att.get("attachmentId") != null && !att.get("attachmentId").isJsonNull()) {
            attachmentId = att.get("attachmentId").getAsString();
        }
    }

    @Override
    public boolean isInline() {
        return isInline;
    }
    @Override
    public String getName() {
        return fileName;
    }

    public String getContentId() { return contentId; }
    public EmailId getParentId() {
        return parentId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    @Override
    public String getExtension() { return Attachment.getExtension(fileName); }

    @Override
    public String getContentType() {
        // Example: a stored "application/octet-stream" is replaced by the superclass's value, and
        // the field is overwritten, so later calls return that value without checking again.
        if (TextUtils.isEmpty(contentType) || "application/octet-stream".equals(contentType)) {
            contentType = super.getContentType();
        }
        return contentType;
    }

    public JsonObject toJson() {
        // Writes the same keys the JSON constructor reads, so the output can be parsed back with
        // fromJson; the parent id is left out because fromJson receives it separately.
        JsonObject attachment = new JsonObject();
        attachment.addProperty("is-inline", isInline);
        if (attachmentId != null) {
            attachment.addProperty("attachmentId", attachmentId);
        }
        if (fileName != null) {
            attachment.addProperty("filename", fileName);
        }
        if (contentType != null) {
            attachment.addProperty("content-type", contentType);
        }
        if (contentId != null) {
            attachment.addProperty("content-id", contentId);
        }
        return attachment;
    }

    @Override
    public Bundle toBundle() {
        // Unlike toJson, this includes the parent id, so the Bundle constructor can restore the
        // full attachment on its own.
        Bundle args = new Bundle();
        args.putBundle("email-id", parentId.toBundle());
        args.putBoolean("is-inline", isInline);
        if (attachmentId != null) {
            args.putString("attachment-id", attachmentId);
        }
        if (fileName != null) {
            args.putString("filename", fileName);
        }
        if (contentType != null) {
            args.putString("content-type", contentType);
        }
        if (contentId != null) {
            args.putString("content-id", contentId);
        }
        return args;
    }

    @Override
    public boolean isPersistable() {
        return true;
    }
}
