package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.database.DatabaseEmailId;
import com.zalroria.boomerang.storage.outlook.OutlookId;
import com.google.gson.JsonObject;

import java.util.Collections;

/**
 * Identifies a saved draft. It wraps the EmailId of the draft message and stands for it wherever
 * an EmailId is expected: it equals the id it wraps, hashes like it and serializes like it.
 *
 * Drafts are shown as threads of their own, whose thread id is toRepr(), e.g.
 * "draft:gmailId:15f2a". The String constructor reads such a thread id back.
 */
public class DraftId extends EmailId {
    private static final String REPR_PREFIX = "draft:";

    private final EmailId emailId;

    /**
     * Reads a Bundle written by toBundle, which is the Bundle of the wrapped id.
     */
    public DraftId(Bundle bundle) {
        this.emailId = EmailId.make(bundle);
    }

    public DraftId(DraftId draftId) {
        this.emailId = draftId.emailId;
    }

    public DraftId(EmailId emailId) {
        // A DraftId is never wrapped twice.
        this.emailId = emailId instanceof DraftId ? ((DraftId) emailId).emailId : emailId;
    }

    /**
     * Reads a draft thread id made by toRepr: "draft:" + id key + ":" + id.
     */
    public DraftId(String repr) {
        String keyAndId = repr.substring(REPR_PREFIX.length());
        int separator = keyAndId.indexOf(':');
        String key = keyAndId.substring(0, separator);
        String id = keyAndId.substring(separator + 1);
        this.emailId = EmailId.make(Collections.singletonMap(key, id));
    }

    public EmailId getEmailId() {
        return emailId;
    }

    @Override
    public Bundle toBundle() {
        return emailId.toBundle();
    }

    @Override
    public JsonObject toJson() {
        return emailId.toJson();
    }

    @Override
    public DatabaseEmailId toDatabaseId() {
        return emailId.toDatabaseId();
    }

    @Override
    public String toRepr() {
        String key;
        if (emailId instanceof OutlookId) {
            key = "outlookId";
        } else if (emailId instanceof ExchangeId) {
            key = "xchaynjId";
        } else {
            key = "gmailId";
        }
        return REPR_PREFIX + key + ":" + emailId.toRepr();
    }

    @Override
    public String toUrlParam() {
        return emailId.toUrlParam();
    }

    @Override
    public void addToPostData(PostData postData) {
        emailId.addToPostData(postData);
    }

    /**
     * Equal to another DraftId of the same id and to the wrapped id itself, so a DraftId finds
     * its draft in maps and sets keyed by EmailId.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof DraftId) return emailId.equals(((DraftId) o).emailId);
        return emailId.equals(o);
    }

    @Override
    public int hashCode() {
        return emailId.hashCode();
    }

    @Override
    public String toString() {
        return emailId.toString();
    }

    @Override
    public int compareTo(EmailId another) {
        if (another instanceof DraftId) another = ((DraftId) another).emailId;
        return emailId.compareTo(another);
    }
}
