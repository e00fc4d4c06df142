/*
 * Wraps one email attachment's metadata (inline flag, content ID, file name, content type and
 * owning email ID) and converts it to and from Gson JSON objects and Android Bundles. JSON only
 * carries the attachment fields, so the parent ID is supplied separately when parsing, while a
 * Bundle stores it under "email-id". Accessors derive a server download path, a lowercase file
 * extension and a MIME type, using the platform MimeTypeMap when the stored type is missing or
 * generic.
 */
package com.zalroria.boomerang.storage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalroria.boomerang.App;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents one attachment of an email.
 */
public class EmailAttachment {
    private String contentType = null;
    private Boolean isInline;
    private String contentId = null;
    private String fileName;
    private EmailId parentId;
    
    public EmailAttachment(EmailId parentId, JsonObject obj) {
        this.parentId = parentId;
        // "is-inline" must be present, and "content-id" must be present whenever it is true; the
        // other keys are optional and stay null when absent.
        isInline = obj.get("is-inline").getAsBoolean();
        if (isInline) {
            contentId = obj.get("content-id").getAsString();
        }
        if (obj.has("content-type")) {
            contentType = obj.get("content-type").getAsString();
        }
        if (obj.has("filename")) {
            fileName = obj.get("filename").getAsString();
        }
    }

    public EmailAttachment(Bundle in) {
        parentId = EmailId.make(in.getBundle("email-id"));
        // A missing "is-inline" key reads as false, so no content ID is looked up.
        isInline = in.getBoolean("is-inline");
        fileName = in.getString("filename");
        if (isInline) {
            contentId = in.getString("content-id");
        }
        if (in.containsKey("content-type")) {
            contentType = in.getString("content-type");
        }
    }

    public static List<EmailAttachment> fromJson(EmailId parentId, String json) {
        List<EmailAttachment> list = new ArrayList<EmailAttachment>();
        // Null or empty input yields an empty list, and malformed JSON is reported to the tracker
        // and also leaves an empty list.
        if (!TextUtils.isEmpty(json)) {
            JsonArray attachments = new JsonArray();
            try {
                attachments = new JsonParser().parse(json).getAsJsonArray();
            } catch (JsonSyntaxException e) {
                App.getTracker().sendException("Malformed attachment JSON: " + json, false);
            }
            for (JsonElement elem : attachments) {
                list.add(new EmailAttachment(parentId, elem.getAsJsonObject()));
            }
        }
        return list;
    }

    public static JsonArray toJson(List<EmailAttachment> attachments) {
        JsonArray ret = new JsonArray();
        // Each element omits the parent ID, matching fromJson, which takes it as a separate
        // argument.
        for (EmailAttachment attachment : attachments) {
            ret.add(attachment.toJson());
        }
        return ret;
    }

    public Boolean isInline() {
        return this.isInline;
    }

    public String getName() {
        return fileName;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getDownloadUrl() {
        String downloadUrl = "/android/emailattachment?";
        downloadUrl += parentId.toUrlParam();
        try {
            // If encoding throws, the path is returned without a name parameter. A name "a b.pdf"
            // becomes "&name=a+b.pdf".
            downloadUrl += "&name=" + URLEncoder.encode(fileName, "UTF-8");
        } catch (Exception e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }
        return downloadUrl;
    }

    @SuppressLint("DefaultLocale")
    public static String getExtension(final String fileName) {
        String encoded;
        try {
            // URLEncoder turns spaces into "+", which is rewritten as "%20" so the string reads as
            // a URL path. For example, "My Report.PDF" becomes "My%20Report.PDF", giving "PDF" and
            // then "pdf".
            encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException uee) {
            encoded = fileName;
        }
        return MimeTypeMap.getFileExtensionFromUrl(encoded).toLowerCase();
    }

    public String getExtension() {
        return getExtension(this.fileName);
    }

    public String getContentType() {
        // An empty or generic type is replaced by the type for the extension and cached in the
        // field. For example, "x.png" resolves to "image/png". If no type is known, the field
        // becomes null and the generic type is returned.
        if(TextUtils.isEmpty(this.contentType) ||
                "application/octet-stream".equals(this.contentType)) {
            final String extension = getExtension();
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (contentType == null) {
                return "application/octet-stream";
            }
        }
        return contentType;
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("is-inline", isInline);
        // Null fields are left out, so the JSON constructor sees them as absent.
        if (fileName != null)
            obj.addProperty("filename", fileName);
        if (contentType != null)
            obj.addProperty("content-type", contentType);
        if (contentId != null)
            obj.addProperty("content-id", contentId);
        return obj;
    }

    public Bundle toBundle() {
        Bundle out = new Bundle();
        out.putBundle("email-id", parentId.toBundle());
        out.putBoolean("is-inline", isInline);
        if (fileName != null)
            out.putString("filename", fileName);
        if (contentType != null)
            out.putString("content-type", contentType);
        if (contentId != null)
            out.putString("content-id", contentId);
        return out;
    }
}
