/*
 * Models a mail label or folder as a LabelId, a display name and an optional parent LabelId, and
 * converts it to and from Android Bundles and Gson JSON. Shared constants cover the system
 * mailboxes, with one list per provider saying which of them apply. Equality and hashing use the
 * id alone, so labels read from JSON, from Bundles or taken from the constants match whenever
 * their ids match.
 */
package com.zalroria.boomerang.storage;

import android.os.Bundle;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model class representing a label. Labels and folders are both represented
 * by this single type.
 */
public class Label {

    /**
     * These constants resolve their names through App.getContext() while the class is being
     * initialised, so the application context must be set before Label is first used.
     */
    public static final Label INBOX = new Label(LabelId.INBOX, R.string.email_list_inbox);
    public static final Label ALL = new Label(LabelId.ALL,R.string.email_list_all);
    public static final Label IMPORTANT = new Label(LabelId.IMPORTANT, R.string.email_list_important);
    public static final Label STARRED = new Label(LabelId.STARRED, R.string.email_list_starred);
    public static final Label SENT = new Label(LabelId.SENT, R.string.email_list_sent);
    public static final Label DRAFT = new Label(LabelId.DRAFT, R.string.email_list_drafts);
    public static final Label SPAM = new Label(LabelId.SPAM, R.string.email_list_spam);
    public static final Label TRASH = new Label(LabelId.TRASH, R.string.email_list_trash);
    public static final Label SEARCH = new Label(LabelId.SEARCH, R.string.email_list_search);
    /**
     * Boomerang labels use fixed names rather than string resources, so their names are the same
     * in every locale.
     */
    public static final Label BOOMERANG = new Label(LabelId.BOOMERANG, "Boomerang");
    public static final Label BOOMERANG_OUTBOX = new Label(LabelId.BOOMERANG_OUTBOX, "Boomerang-Outbox");
    
    /**
     * Arrays.asList gives fixed-size lists, so add or remove on them throws
     * UnsupportedOperationException; the Exchange list below leaves out ALL, IMPORTANT and
     * STARRED.
     */
    public static final List<Label> GMAIL_SYSTEM_LABELS = Arrays.asList(
            INBOX, ALL, IMPORTANT, STARRED, SENT, DRAFT, SPAM, TRASH);

    public static final List<Label> EXCHANGE_SYSTEM_LABELS = Arrays.asList(
            INBOX, SENT, DRAFT, SPAM, TRASH);
    
    private LabelId id;
    private String displayName;
    private LabelId parentId = null;

    /**
     * Reads only the two keys that toBundle() writes; parentId is not stored there, so a label
     * rebuilt from a Bundle reports hasParent() as false.
     */
    public Label(Bundle bnd) {
    	id = new LabelId(bnd.getBundle("id"));
    	displayName = bnd.getString("display-name");    	
    }

    /**
     * Creates a label whose display name is the same as its id.
     */
    public Label(LabelId id) {
    	this.id = id;
    	this.displayName = id.toString();
    }

    private Label(LabelId id, int displayNameResourceId) {
    	this.id = id;
    	this.displayName = App.getContext().getString(displayNameResourceId);
    }

    public Label(LabelId id, String displayName) {
    	this.id = id;
    	this.displayName = displayName;
    }

    /**
     * Parse a JSON object representation of a label into the corresponding
     * Label Java object.
     */
    public Label(JsonElement e) {
    	JsonObject o = e.getAsJsonObject();
        // "server-name" becomes the id and "name" the display name; if either key is absent, o.get
        // returns null and this line or the next throws.
        id = new LabelId(o.get("server-name"));
        displayName = o.get("name").getAsString();
        // A missing "parent-id" and an explicit JSON null both leave parentId null.
        if(o.has("parent-id") && !o.get("parent-id").isJsonNull()) parentId = new LabelId(o.get("parent-id"));
    }

    @Deprecated
    public Label(String name) {
    	this.id = new LabelId(name);
    	this.displayName = name;
    }

    public LabelId getId() {
    	return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasParent() {
    	return parentId != null;
    }

    public LabelId getParentId() {
        return parentId;
    }

    public boolean isSystemLabel() {
        return id.isSystemLabel();
    }

    public Bundle toBundle() {
    	Bundle bnd = new Bundle();
    	bnd.putBundle("id", id.toBundle());
    	bnd.putString("display-name", displayName);
    	return bnd;
    }

    /**
     * Render a JSON object representation of a label.
     */
    public JsonObject toJson() {
    	JsonObject o = new JsonObject();
        o.add("server-name", id.toJson());
        o.addProperty("name", displayName);
        // addProperty with a null value stores a JSON null, which the JSON constructor reads back
        // as having no parent.
        o.addProperty("parent-id", parentId != null ? parentId.toString() : null);
        return o;
    }
    
    @Override
    public String toString() {
        // For INBOX with no parent this prints "{ id: \Inbox, name: <display name>, parent-id:
        // null, isSystem: true }".
        return String.format("{ id: %s, name: %s, parent-id: %s, isSystem: %b }", id, displayName, parentId, isSystemLabel());
    }
    
	/**
	 * Expects the layout from toBundle(List): a "size" int and one nested Bundle per key "0" to
	 * "size-1". A Bundle without "size" yields an empty list; a missing index key gives a null
	 * Bundle, and the Label constructor then throws.
	 */
	public static List<Label> fromBundle(Bundle bnd) {
		int size = bnd.getInt("size");
		List<Label> labels = new ArrayList<Label>(size);
		for(int i = 0; i < size; i++) {
			Bundle b = bnd.getBundle(String.valueOf(i));
			labels.add(new Label(b));
		}
		return labels;
	}
	
	/**
	 * For two labels this writes size 2 and keys "0" and "1", keeping list order so fromBundle
	 * rebuilds the same sequence.
	 */
	public static Bundle toBundle(List<Label> labels) {
		Bundle bnd = new Bundle();
		bnd.putInt("size", labels.size());
		for(int i = 0; i < labels.size(); i++) {
			bnd.putBundle(String.valueOf(i), labels.get(i).toBundle());
		}
		return bnd;
	}

    @Override
    public boolean equals(Object o) {
    	if(o == null) return false;
    	else if(o == this) return true;
    	else if(o instanceof Label) {
    		Label l = (Label)o;
    		// Display name and parent are ignored, so a Label built from LabelId.INBOX with any
    		// name equals INBOX.
    		return this.id.equals(l.id);
    	} else {
    		return false;
    	}
    }
    
    @Override
    public int hashCode() {
    	// Hashes only the id, to agree with equals.
    	return id.hashCode();
    }
}
