/*
 * Identifies a Gmail message by its Gmail id string plus an optional numeric uid, where -1 marks
 * the uid as unknown. Constructors rebuild it from a Bundle, a string map, JSON, a database row or
 * raw values, and the to* methods write it back to each of those forms. URL and post data carry
 * the uid when one is known and the Gmail id otherwise. Equality and hashing use the Gmail id
 * alone, so two instances with different uids are still equal.
 */
package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.database.DatabaseEmailId;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Gmail ID class
 */
public class GmailId extends EmailId {
  private final String gmailId;
  private final long uid;

  public GmailId(Bundle args) {
    gmailId = args.getString("gmailId");
    uid = args.getLong("uid", -1);
  }

  public GmailId(Map<String, String> data) {
    gmailId = data.get("gmailId");
    uid = -1;
  }

  public GmailId(JsonObject data) {
    gmailId = data.get("gmailId").getAsString();
    uid = data.has("uid") ? data.get("uid").getAsLong() : -1;
  }

  public GmailId(DatabaseEmailId databaseId) {
    // strip the "gmailId:" prefix written by toDatabaseId
    gmailId = databaseId.primaryId.substring(8);
    // A row without a secondary id leaves the uid unknown at -1.
    uid =
      databaseId.hasSecondaryId()
        ? Long.parseLong(databaseId.secondaryId)
        : -1;
  }

  public GmailId(String gmailId) {
    this.gmailId = gmailId;
    this.uid = -1;
  }

  public GmailId(String gmailId, long uid) {
    this.gmailId = gmailId;
    this.uid = uid;
  }

  public String getGmailId() {
    return gmailId;
  }

  public boolean hasUid() {
    // Only positive uids count as known, so 0 is treated like the -1 sentinel here.
    return uid > 0;
  }
  public long getUid() {
    if (uid < 0) throw new RuntimeException("Unknown UID. Use hasUid first.");
    return uid;
  }

  public Bundle toBundle() {
    Bundle args = new Bundle();
    args.putString("id-type", "gmail-id");
    args.putString("gmailId", gmailId);
    if (uid >= 0) args.putLong("uid", uid);
    return args;
  }

  public String toUrlParam() {
    if (hasUid()) return "uid=" + getUid();
    return "gmailId=" + getGmailId();
  }

  public void addToPostData(PostData postData) {
    if (!hasUid()) postData.put("gmailId", getGmailId());
    else postData.put("uid", getUid());
  }

  public DatabaseEmailId toDatabaseId() {
    // The uid is always written, so an unknown uid is stored as the text -1.
    return new DatabaseEmailId("gmailId:" + gmailId, String.valueOf(uid));
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.addProperty("gmailId", getGmailId());
    if (hasUid()) json.addProperty("uid", getUid());
    return json;
  }

  public String toRepr() {
    return gmailId;
  }

  @Override
  public String toString() {
    return gmailId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    if (o == this) return true;
    if (!(o instanceof GmailId)) return false;
    GmailId other = (GmailId) o;
    return gmailId.equals(other.gmailId);
  }

  @Override
  public int hashCode() {
    return gmailId.hashCode();
  }

  @Override
  public int compareTo(EmailId another) {
    if (equals(another)) return 0;

    GmailId gmailId = (GmailId) another;
    if (hasUid() && gmailId.hasUid()) {
      // Once the ids differ the result is never 0: uids 5 and 9 give 5 - 9 = -4, so -1, and any
      // non-negative difference gives 1.
      return getUid() - gmailId.getUid() < 0 ? -1 : 1;
    } else {
      // without both uids, compare gmail ids in reverse order
      return gmailId.getGmailId().compareTo(getGmailId());
    }
  }
}
