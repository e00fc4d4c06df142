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
public class ExchangeId extends EmailId {
    private static final String DATABASE_PREFIX = "xid:";

    private final String exchangeId;

    public ExchangeId(Bundle bundle) {
        this.exchangeId = bundle.getString("xchaynjId");
    }

    public ExchangeId(Map<String, String> data) {
        this.exchangeId = data.get("xchaynjId");
    }

    public ExchangeId(JsonObject json) {
        this.exchangeId = json.get("xchaynjId").getAsString();
    }

    public ExchangeId(DatabaseEmailId databaseId) {
        // strip the "xid:" prefix written by toDatabaseId
        this.exchangeId = databaseId.primaryId.substring(DATABASE_PREFIX.length());
    }

    public ExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public String getExchangeId() {
        return exchangeId;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id-type", "xchaynj-id");
        bundle.putString("xchaynjId", exchangeId);
        return bundle;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("xchaynjId", exchangeId);
        return json;
    }

    @Override
    public DatabaseEmailId toDatabaseId() {
        return new DatabaseEmailId(DATABASE_PREFIX + exchangeId, null);
    }

    @Override
    public String toRepr() {
        return exchangeId;
    }

    /**
     * Exchange ids may hold '+', '/' and '=', so the id is URL-encoded.
     */
    @Override
    public String toUrlParam() {
        try {
            return "xid=" + URLEncoder.encode(exchangeId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
            return "xid=" + exchangeId;
        }
    }

    @Override
    public void addToPostData(PostData postData) {
        postData.put("xid", exchangeId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ExchangeId)) return false;
        return exchangeId.equals(((ExchangeId) o).exchangeId);
    }

    @Override
    public int hashCode() {
        return exchangeId.hashCode();
    }

    @Override
    public String toString() {
        return exchangeId;
    }

    /**
     * Like the other ids without uids, the larger id sorts first. The other id must be an
     * ExchangeId.
     */
    @Override
    public int compareTo(EmailId another) {
        if (equals(another)) return 0;
        return ((ExchangeId) another).exchangeId.compareTo(exchangeId);
    }
}
