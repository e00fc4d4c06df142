/*
 * Turns Gmail system label names, which start with a backslash, into display strings, and decides
 * which labels count as removable.
 */
package com.zalroria.boomerang.util;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;

public class GmailUtil {
	/**
	 * Known system labels become a string resource read through the app context; any other label
	 * comes back unchanged, and a null label throws NullPointerException.
	 */
	public static String prettifyLabel(String label) {
		int resourceID;
		if (label.equals("\\Inbox")) {
			resourceID = R.string.email_list_inbox;
		} else if (label.equals("\\All")) {
			resourceID = R.string.email_list_all;
		} else if (label.equals("\\Important")) {
			resourceID = R.string.email_list_important;
		} else if (label.equals("\\Starred")) {
			resourceID = R.string.email_list_starred;
		} else if (label.equals("\\Sent")) {
			resourceID = R.string.email_list_sent;
		} else if (label.equals("\\Search")) {
			resourceID = R.string.eamil_list_search;
		} else if (label.equals("\\Draft")) {
			resourceID = R.string.email_list_drafts;
		} else if (label.equals("\\Spam")) {
			resourceID = R.string.email_list_spam;
		} else if (label.equals("\\Trash")) {
			resourceID = R.string.email_list_trash;
		} else {
			return label;
		}
		return App.getContext().getString(resourceID);
	}
	
	/**
	 * True unless the label starts with a backslash and is not Inbox, Important, Trash or Spam, so
	 * "\\Starred" gives false while "\\Inbox" and "Work" give true.
	 */
	public static boolean canRemoveLabel(String label) {
		return !(label.indexOf("\\") == 0 && 
				!label.equals("\\Inbox") &&
				!label.equals("\\Important") && 
				!label.equals("\\Trash") && 
				!label.equals("\\Spam")); 
	}	
}
