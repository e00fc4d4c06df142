/*
 * Factory methods choose the concrete id class from the backend key found in a Bundle, a string
 * map or a Gson object, or from the prefix of a stored database id. They throw a RuntimeException
 * when nothing matches. Keys are tested in a fixed order, outlookId, then gmailId, then xchaynjId,
 * so input with several keys resolves to the first. Subclasses supply the conversions back to each
 * form, plus their own equality and hashing.
 */
package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.database.DatabaseEmailId;
import com.zalroria.boomerang.storage.outlook.OutlookId;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * An EmailId identifies an email. It is implemented by the specific ways of identifying emails on
 * particular backends.
 * */
public abstract class EmailId implements Comparable<EmailId> {

    /**
     * The key only selects the class; the chosen subclass constructor reads its values from the
     * same bundle, and the map and JSON overloads below follow the same key order.
     */
    public static EmailId make(Bundle bundle) {
            if(bundle.containsKey("outlookId")) {
                return new OutlookId(bundle);
            } else if(bundle.containsKey("gmailId")) {
                return new GmailId(bundle);
            } else if(bundle.containsKey("xchaynjId")) {
                return new ExchangeId(bundle);
            }
            throw new RuntimeException("Unknow email id type: " + bundle.toString());
    }

    public static EmailId make(Map<String, String> serialized) {
        if(serialized.containsKey("outlookId")) {
            return new OutlookId(serialized);
        } else if(serialized.containsKey("gmailId")) {
            return new GmailId(serialized);
        } else if(serialized.containsKey("xchaynjId")){
                return new ExchangeId(serialized);
        }
        throw new RuntimeException("Unknow email id type: " + serialized.toString());
    }

    public static EmailId make(JsonObject emailObject) {
        if(emailObject.has("outlookId")) {
            return new OutlookId(emailObject);
        } else if(emailObject.has("gmailId")) {
            return new GmailId(emailObject);
        } else if(emailObject.has("xchaynjId")){
            return new ExchangeId(emailObject);
        }
        throw new RuntimeException("EmailId could not be found in json: " + emailObject.toString());
    }

    /**
     * Database ids carry a type prefix. The Exchange type uses "xid:" rather than its key name.
     */
    public static EmailId make(DatabaseEmailId databaseEmailId) {
        // Only the prefix is tested: a primaryId starting with gmailId: builds a GmailId, which
        // receives the whole database id object.
        String prefixedId = databaseEmailId.primaryId;
        if(prefixedId.startsWith("outlookId:")) {
            return new OutlookId(databaseEmailId);
        } else if(prefixedId.startsWith("gmailId:")) {
            return new GmailId(databaseEmailId);
        } else if(prefixedId.startsWith("xid:")){
            return new ExchangeId(databaseEmailId);
        }
        throw new RuntimeException("Unknown database email id: " + prefixedId);
    }

    /**
     * For make to rebuild the same subclass, each of these forms has to carry the key or prefix
     * that the matching overload tests.
     */
    abstract public Bundle toBundle();

    abstract public JsonObject toJson();

    abstract public DatabaseEmailId toDatabaseId();

    abstract public String toRepr();

    abstract public String toUrlParam();

    abstract public void addToPostData(PostData postData);

    /**
     * Equality and hashing are abstract so each subclass defines both; the cache uses ids as LRU
     * keys and as members of label and thread sets.
     */
    @Override
    abstract public boolean equals(Object o);

    @Override
    abstract public int hashCode();

    @Override
    abstract public String toString();
}
