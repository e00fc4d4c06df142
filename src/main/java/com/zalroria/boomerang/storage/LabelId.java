/*
 * Wraps the string a provider uses to name a label, converts it to and from Bundles and Gson JSON,
 * and compares by that string so ids from any source match. Constants name the system labels,
 * which isSystemLabel recognises by equality.
 */
package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Class representing the id of a label on a particular email provider.
 */
public class LabelId {

	/**
	 * The Java literal "\\Inbox" is the string \Inbox with a single leading backslash; ids
	 * arriving from JSON must have the same form to be equal to these.
	 */
	public static final LabelId INBOX = new LabelId("\\Inbox");
	public static final LabelId ALL = new LabelId("\\All");
	public static final LabelId IMPORTANT = new LabelId("\\Important");
	public static final LabelId STARRED = new LabelId("\\Starred");
	public static final LabelId SENT = new LabelId("\\Sent");
	public static final LabelId DRAFT = new LabelId("\\Draft");
	public static final LabelId SPAM = new LabelId("\\Spam");
	public static final LabelId TRASH = new LabelId("\\Trash");
	public static final LabelId SEARCH = new LabelId("\\Search");
    /**
     * The two Boomerang ids are not in isSystemLabel's list, so they count as user labels.
     */
    public static final LabelId BOOMERANG = new LabelId("Boomerang");
    public static final LabelId BOOMERANG_OUTBOX = new LabelId("Boomerang-Outbox");
	
	private String id;

	public LabelId(String id) {
		this.id = id;
	}

	public LabelId(JsonElement e) {
		// A JSON number primitive is read as its text, so 12 becomes "12".
		this.id = e.getAsString();
	}

	public LabelId(Bundle bnd) {
		// Leaves id null when the "id" key is missing; equals and hashCode then throw
		// NullPointerException.
		id = bnd.getString("id");
	}

	public boolean isSystemLabel() {
		return equals(SPAM) || equals(TRASH) || equals(DRAFT) || equals(INBOX)
			|| equals(ALL) || equals(STARRED) || equals(SEARCH)
			|| equals(SENT) || equals(IMPORTANT);
	}

	public JsonElement toJson() {
		return new JsonPrimitive(id);
	}

	public Bundle toBundle() {
		Bundle bnd = new Bundle();
		bnd.putString("id", id);
		return bnd;
	}
	
	@Override
	public String toString() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if(o == null) result = false;
		else if(o == this) result = true;
		else if(o instanceof LabelId) {
			LabelId oid = (LabelId) o;
			result = (id.equals(oid.id));
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

}
