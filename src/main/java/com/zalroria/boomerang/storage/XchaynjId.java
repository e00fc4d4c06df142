package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.database.DatabaseEmailId;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Identifies an Exchange message by its item id. Exchange ids carry no uid; requests send them
 * under "xid", the key used in JSON, Bundles and maps is "xchaynjId", and the database prefix is
 * "xid:".
 */
public class XchaynjId extends EmailId {
    private static final String DATABASE_PREFIX = "xid:";

    private final String xchaynjId;

    public XchaynjId(Bundle bundle) {
        this.xchaynjId = bundle.getString("xchaynjId");
    }

    public XchaynjId(Map<String, String> data) {
        this.xchaynjId = data.get("xchaynjId");
    }

    public XchaynjId(JsonObject json) {
        this.xchaynjId = json.get("xchaynjId").getAsString();
    }

    public XchaynjId(DatabaseEmailId databaseId) {
        // strip the "xid:" prefix written by toDatabaseId
        this.xchaynjId = databaseId.primaryId.substring(DATABASE_PREFIX.length());
    }

    public XchaynjId(String xchaynjId) {
        this.xchaynjId = xchaynjId;
    }

    public String getXchaynjId() {
        return xchaynjId;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id-type", "xchaynj-id");
        bundle.putString("xchaynjId", xchaynjId);
        return bundle;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("xchaynjId", xchaynjId);
        return json;
    }

    @Override
    public DatabaseEmailId toDatabaseId() {
        return new DatabaseEmailId(DATABASE_PREFIX + xchaynjId, null);
    }

    @Override
    public String toRepr() {
        return xchaynjId;
    }

    /**
     * Exchange ids may hold '+', '/' and '=', so the id is URL-encoded.
     */
    @Override
    public String toUrlParam() {
        try {
            return "xid=" + URLEncoder.encode(xchaynjId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
            return "xid=" + xchaynjId;
        }
    }

    @Override
    public void addToPostData(PostData postData) {
        postData.put("xid", xchaynjId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof XchaynjId)) return false;
        return xchaynjId.equals(((XchaynjId) o).xchaynjId);
    }

    @Override
    public int hashCode() {
        return xchaynjId.hashCode();
    }

    @Override
    public String toString() {
        return xchaynjId;
    }

    /**
     * Like the other ids without uids, the larger id sorts first. The other id must be an
     * XchaynjId.
     */
    @Override
    public int compareTo(EmailId another) {
        if (equals(another)) return 0;
        return ((XchaynjId) another).xchaynjId.compareTo(xchaynjId);
    }
}
