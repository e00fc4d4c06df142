/*
 * Collects fields into a multipart/form-data body for the request methods: each put overload turns
 * its value into a text or file part, and build() produces the RequestBody to post. Parts are
 * appended in call order, and putting the same key twice adds two parts instead of replacing the
 * first.
 */
package com.zalroria.boomerang.network;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.conditions.ConditionTypes;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.http.entity.ContentType;

public class PostData {
    private static final ContentType PLAIN_TEXT = ContentType.create("text/plain", "UTF-8");
    private MultipartBody.Builder data;
    public PostData() {
        data = new MultipartBody.Builder().setType(MultipartBody.FORM);
    }
    
    public void put(String key, long value) {
        put(key, Long.toString(value));
    }
    
    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }
    
    /**
     * Maps each known condition to a one-letter code; any other value, including null, is reported
     * to the tracker and adds no part.
     */
    public void put(String key, ConditionTypes value) {
        if (value == ConditionTypes.ALWAYS) {
            put(key, "N");
        } else if (value == ConditionTypes.IF_NO_REPLY) {
            put(key, "R");
        } else if (value == ConditionTypes.IF_NO_OPEN) {
            put(key, "O");
        } else if (value == ConditionTypes.IF_NO_CLICK) {
            put(key, "C");
        } else {
            App.getTracker().sendException("Unknown condition: " + value, false);
        }
    }
    
    public void put(String key, JsonElement value) {
        put(key, value.toString());
    }
    
    /**
     * Joins each address's quoted header with commas into one field; a null list adds nothing,
     * while an empty list adds a field with an empty string.
     */
    public void put(String key, List<EmailAddress> value) {
        if (value == null)
            return;
        List<String> vals = new ArrayList<String>();
        for (EmailAddress addr : value) {
            vals.add(addr.getQuotedHeader());
        }
        
        put(key, TextUtils.join(",", vals));
    }
    
    public void put(String key, Collection<String> value) {
        if (value == null)
            return;
        put(key, TextUtils.join(",", value));
    }
    
    /**
     * Sends the file as a part whose filename is the key itself; the media type comes from the
     * extension, and an extension MimeTypeMap does not know leaves the part without a content
     * type.
     */
    public void put(String key, File value) {
        MimeTypeMap.getSingleton();
        String ext = MimeTypeMap.getFileExtensionFromUrl(value.getPath());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        
        RequestBody data = RequestBody.create(mime == null ? null : MediaType.parse(mime), value);
        this.data.addFormDataPart(key, key, data);
    }
    
    public void put(String key, String value) {
        if (value == null)
            return;
        data.addFormDataPart(key, value);
    }
    
    /**
     * Booleans are sent as the words True and False, not as 1/0 or in lower case.
     */
    public void put(String key, boolean value) {
        data.addFormDataPart(key, value ? "True" : "False");
    }

    public RequestBody build() {
        return data.build();
    }
}
