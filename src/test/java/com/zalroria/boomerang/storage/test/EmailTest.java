/*
 * Builds one Email from header-only JSON and a second from full-body JSON layered on the first,
 * then checks that both expose the same header fields and that the second also carries the
 * body-only fields. setUp makes a Gmail account current before parsing, which is what lets the ids
 * be cast to GmailId.
 */
package com.zalroria.boomerang.storage.test;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalroria.boomerang.storage.Attachment;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.GmailId;
import com.zalroria.boomerang.storage.LabelId;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {

	/**
	 * Both JSON objects are parsed again in setUp before every test.
	 */
	private JsonObject header;
	private JsonObject emailBody;

	@Before
	public void setUp() {
		// Emails are parsed for the current account
		Preferences.saveAccountType("morgan@company.example", AccountType.GMAIL);
		Preferences.writeAuthenticationTokenToStorage("morgan@company.example", "token");
		Preferences.saveCurrentAddress("morgan@company.example");
		JsonParser parser = new JsonParser();
		// In the source "\\\\Inbox" becomes \\Inbox in the JSON text, which Gson decodes to
		// \Inbox, the same string as LabelId.INBOX.toString(). This header has no uid, text, html
		// or preview, and "seen" is false.
		String headerString = "{\"sequenceIds\": {\"\\\\Inbox\": 463},\"labels\": [\"\\\\Important\",\"\\\\Inbox\"],\"from\": \"Morgan Ellery <morgan@company.example>\",\"sender\": \"morgan@company.example\",\"receivedDate\": \"2013-06-05T21:37:52\",\"threadId\": \"13f164646523d964\",\"bcc\": \"stakeholders@company.example\",\"attachment-info\": [{\"is-inline\": false,\"filename\": \"company_update_2013_05.pptx\"}],\"to\": \"Morgan Ellery <morgan@company.example>\",\"references\": [ ],\"gmailId\": \"1437040138464254308\",\"messageId\": \"<CAF8-CXskXbaJhTD3Etq1npFseLkzY7f-PBJY+_PDPhmZ13ce+w@mail.gmail.com>\",\"date\": \"2013-06-05T21:37:28\",\"seen\": false,\"size\": 555057,\"subject\": \"Company May Update (PLEASE READ THIS ONE)\"}";
		header = parser.parse(headerString).getAsJsonObject();
		// The body lists only \All in sequenceIds, has "seen" true, and adds uid, textpart,
		// htmlpart and preview.
		String bodyString = "{\"sequenceIds\": {\"\\\\All\": 47570},\"htmlpart\": \"<html>Hi folks - A bit late on the update this month</html>\",\"labels\": [\"\\\\Inbox\",\"\\\\Important\"],\"from\": \"Morgan Ellery <morgan@company.example>\",\"sender\": \"morgan@company.example\",\"textpart\": \"Hi folks - A bit late on the update this month\",\"receivedDate\": \"2013-06-05T21:37:52\",\"threadId\": \"13f164646523d964\",\"bcc\": \"stakeholders@company.example\",\"attachment-info\": [{\"is-inline\": false,\"filename\": \"company_update_2013_05.pptx\"}],\"to\": \"Morgan Ellery <morgan@company.example>\",\"references\": [ ],\"gmailId\": \"1437040138464254308\",\"messageId\": \"<CAF8-CXskXbaJhTD3Etq1npFseLkzY7f-PBJY+_PDPhmZ13ce+w@mail.gmail.com>\",\"date\": \"2013-06-05T21:37:28\",\"seen\": true,\"size\": 555057,\"uid\": 48115,\"preview\": \"Hi folks - A bit late on the update this month\",\"subject\": \"Company May Update (PLEASE READ THIS ONE)\"}";
		emailBody = parser.parse(bodyString).getAsJsonObject();
	}

	@Test
	public void testBasicMerge() {
		// null means there is no earlier Email to merge with; the second constructor receives the
		// first so the body's fields are added to what the header supplied.
		Email header = new Email(null, this.header);
		Email body = new Email(header, emailBody);
		// Both emails must agree on every header field, so the merge may not drop any of them.
		for(Email e: Arrays.asList(header, body)) {
			assertTrue(e.hasSequenceId(LabelId.INBOX.toString()));
			// The body JSON has no \Inbox sequence id, so 463 on the merged email must come from
			// the header it was built on.
			assertEquals(463, e.getSequenceId(LabelId.INBOX.toString()));
			assertTrue(e.getLabels().contains(LabelId.IMPORTANT.toString()));
			assertTrue(e.getLabels().contains(LabelId.INBOX.toString()));
			// The cast holds because the current account was saved as GMAIL in setUp.
			assertEquals("1437040138464254308", ((GmailId) e.getId()).getGmailId());
			assertEquals("13f164646523d964", e.getThreadId());
			try {
				assertEquals(Dates.parseIso8601String("2013-06-05T21:37:28"), e.getSentDate());
				assertEquals(Dates.parseIso8601String("2013-06-05T21:37:52"), e.getReceivedDate());
			} catch(Exception over) { }
			assertEquals("Morgan Ellery", e.getFrom().getName());
			assertEquals("morgan@company.example", e.getFrom().getAddress());
			// The "to" string holds one address, so getTo returns a single entry.
			assertTrue(e.getTo().size() == 1);
			assertEquals("Morgan Ellery", ((EmailAddress) e.getTo().get(0)).getName());
			assertEquals("morgan@company.example", ((EmailAddress) e.getTo().get(0)).getAddress());
			assertTrue(e.getBcc().size() == 1);
			assertEquals("stakeholders@company.example", ((EmailAddress) e.getBcc().get(0)).getAddress());
			assertTrue(e.getAttachments().size() == 1);
			assertEquals("company_update_2013_05.pptx", ((Attachment) e.getAttachments().get(0)).getName());
			assertEquals("Company May Update (PLEASE READ THIS ONE)", e.getSubject());
		}
		// Read state comes from each email's own JSON: false for the header, true once the body is
		// merged.
		assertFalse(header.isRead());
		// The uid is present only in the body JSON.
		assertEquals(48115L, ((GmailId)body.getId()).getUid());
		assertTrue(body.isRead());
		assertEquals("Hi folks - A bit late on the update this month", body.getPreview());
		assertEquals("Hi folks - A bit late on the update this month", body.getTextPart());
		assertEquals("<html>Hi folks - A bit late on the update this month</html>", body.getHtmlPart());
		// The body's \All sequence id is added alongside the \Inbox one kept from the header.
		assertTrue(body.hasSequenceId(LabelId.ALL.toString()));
		assertEquals(47570, body.getSequenceId(LabelId.ALL.toString()));
	}

}
