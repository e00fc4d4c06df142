package com.zalroria.boomerang.storage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A file attached to an email: either one that came with a received email (EmailedAttachment) or
 * one the user uploaded while composing (UploadedAttachment).
 */
public abstract class Attachment {

    public abstract String getName();

    public abstract boolean isInline();

    /**
     * Whether the attachment can be stored with its email in the database. Only emailed
     * attachments can; uploaded ones live only as long as the compose screen.
     */
    public abstract boolean isPersistable();

    public abstract Bundle toBundle();

    /**
     * The lower-case extension of a file name, e.g. "report.PDF" gives "pdf", or "" when there
     * is none.
     */
    @SuppressLint("DefaultLocale")
    public static String getExtension(final String fileName) {
        if (fileName == null) return "";
        String encoded;
        try {
            encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException uee) {
            encoded = fileName;
        }
        return MimeTypeMap.getFileExtensionFromUrl(encoded).toLowerCase();
    }

    /**
     * Writes the persistable attachments of a list as a JSON array, the form
     * EmailedAttachment.fromJson reads back. Others are left out.
     */
    public static JsonArray toJson(List<Attachment> attachments) {
        JsonArray result = new JsonArray();
        for (Attachment attachment : attachments) {
            if (attachment.isPersistable()) {
                result.add(attachment.asEmailed().toJson());
            }
        }
        return result;
    }

    public String getExtension() {
        return getExtension(getName());
    }

    /**
     * The MIME type guessed from the extension, or "application/octet-stream" if unknown.
     */
    public String getContentType() {
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
        return TextUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
    }

    /**
     * Only valid for attachments of received emails (isPersistable()).
     */
    public EmailedAttachment asEmailed() {
        return (EmailedAttachment) this;
    }

    /**
     * Only valid for uploaded attachments (!isPersistable()).
     */
    public UploadedAttachment asUploaded() {
        return (UploadedAttachment) this;
    }
}
