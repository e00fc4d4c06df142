/*
 * Identifies an Outlook message by a string id plus an optional numeric uid, with -1 standing for
 * an unknown uid. It converts that pair to and from a Bundle, a Map, Gson JSON, a database id, a
 * URL parameter and post data. The URL and post-data forms send the uid whenever hasUid holds and
 * otherwise fall back to the string id. Equality and hashing use the string id alone.
 */
package com.zalroria.boomerang.storage.outlook;

import android.os.Bundle;

import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.database.DatabaseEmailId;
import com.google.gson.JsonObject;

import java.util.Map;

public class OutlookId extends EmailId {

    private final String outlookId;
    /**
     * Holds -1 when unknown; each constructor without a uid source sets -1.
     */
    private final long uid;

    public OutlookId(Bundle bundle){
        this.outlookId = bundle.getString("outlookId");
        // A Bundle without a "uid" entry yields -1, matching toBundle, which omits the key for
        // negative uids.
        this.uid = bundle.getLong("uid", -1);
    }

    public OutlookId(Map<String,String> args){
        // The map form carries only the string id, so the uid is always unknown here.
        this.outlookId = args.get("outlookId");
        this.uid = -1;
    }

    public OutlookId(JsonObject json){
        // The "outlookId" member is required; if it is absent Gson's get returns null and
        // getAsString throws.
        this.outlookId = json.get("outlookId").getAsString();
        if(json.has("uid")){
            this.uid = json.get("uid").getAsLong();
        }else{
            this.uid = -1;
        }
    }

    public OutlookId(DatabaseEmailId id){
        // Strips the 10-character "outlookId:" prefix that toDatabaseId adds, so "outlookId:abc"
        // becomes "abc".
        this.outlookId = id.primaryId.substring(10);

        if(id.hasSecondaryId()){
            // secondaryId must parse as a long; the "-1" that toDatabaseId writes for an unknown
            // uid parses back to -1.
            this.uid = Long.parseLong(id.secondaryId);
        }else{
            this.uid = -1;
        }
    }

    public OutlookId(String outlookId){
        this.outlookId = outlookId;
        this.uid = -1;
    }

    public OutlookId(String outlookId, long uid){
        this.outlookId = outlookId;
        this.uid = uid;
    }

    public String getOutlookId() {
        return outlookId;
    }

    public boolean hasUid(){
        return this.uid > 0;
    }

    public long getUid() {
        // Callers are expected to check hasUid first; a negative uid throws instead of returning
        // the -1 marker.
        if(this.uid >= 0){
            return this.uid;
        }else{
            throw new RuntimeException("Unknown UID. Use hasUid first.");
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("id-type", "outlook-id");
        bundle.putString("outlookId", this.outlookId);
        if(this.uid >= 0){
            bundle.putLong("uid", this.uid);
        }

        return bundle;
    }

    @Override
    public String toUrlParam() {
        // A uid of 42 gives "uid=42"; with no uid the string id is sent as "outlookId=<id>".
        if(this.hasUid()){
            return "uid=" + this.getUid();
        }else{
            return "outlookId=" + this.getOutlookId();
        }
    }

    @Override
    public void addToPostData(PostData postData) {
        if(this.hasUid()){
            postData.put("uid", this.getUid());
        }else{
            postData.put("outlookId", this.getOutlookId());
        }
    }

    @Override
    public DatabaseEmailId toDatabaseId() {
        // The uid is written even when unknown, as "-1", which the DatabaseEmailId constructor
        // reads back.
        return new DatabaseEmailId("outlookId:" + this.outlookId, String.valueOf(this.uid));
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("outlookId", this.getOutlookId());
        if(this.hasUid()){
            json.addProperty("uid", this.getUid());
        }
        return json;
    }

    @Override
    public String toString(){
        return outlookId;
    }

    @Override
    public String toRepr() {
        return this.outlookId;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        } else if(o == this){
            return true;
        }else if(!(o instanceof OutlookId)){
            return false;
        }
        OutlookId other = (OutlookId) o;
        // The uid takes no part, so two ids with the same string but different uids are equal,
        // which keeps this consistent with hashCode.
        return this.outlookId.equals(other.outlookId);
    }

    @Override
    public int hashCode(){
        return this.outlookId.hashCode();
    }

    @Override
    public int compareTo(EmailId other) {
        // other must be an OutlookId; any other EmailId fails the cast below.
        if(this.equals(other)){
            return 0;
        }else{
            OutlookId o = (OutlookId) other;
            if(this.hasUid() && o.hasUid()){
                long c = this.getUid() - o.getUid();
                if(c < 0){
                    return -1;
                }else{
                    return 1;
                }
            }else{
                // The arguments are reversed, so the order is descending: with this "a" and other
                // "b", the result is positive and "a" sorts after "b".
                return o.getOutlookId().compareTo(this.getOutlookId());
            }
        }
    }
}
