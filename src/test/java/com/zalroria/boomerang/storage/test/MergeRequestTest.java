package com.zalroria.boomerang.storage.test;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.Label;
import com.zalroria.boomerang.storage.LabelId;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.database.EmailPersister;
import com.zalroria.boomerang.storage.requests.EmailRequest;
import com.zalroria.boomerang.storage.requests.EmailRequestFactory;
import com.zalroria.boomerang.util.AccountType;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mocks.MockNetwork;

@RunWith(RobolectricTestRunner.class)
public class MergeRequestTest {

	private MockNetwork network;
	private EmailCache cache;
	private EmailRequestFactory requestFactory;

	/**
	 * Every persister write is a no-op, so the cache can be built without storage. Only the user
	 * address returns a value.
	 */
	public MergeRequestTest() {
		cache = new EmailCache(AccountType.GMAIL);
		network = new MockNetwork();
		requestFactory = new EmailRequestFactory(network, cache);
		cache.setPersister(new EmailPersister() {
			@Override
			public String getUserAddress() {
				return "test@testing.com";
			}
			public void updateLabels(Collection<Label> labels) { }
			@Override
			public void updateLastFullUpdate(List<EmailThread> threads) { }
			@Override
			public void updateLastUpdatedForLabel(String labelId, Date date) { }
			@Override
			public void saveEmails(Collection<Email> emails) { }
			@Override
			public void deleteLabel(String labelToDelete) { }
		});
	}

	/**
	 * Rule under test: a.mergeChildIfPossible(b) succeeds only when b is a different object and a
	 * already covers it. For thread fetches that means the same label and every thread of b is in
	 * a. A single-thread fetch can merge into a labelled fetch that contains its thread.
	 */
	@Test
	public void testMergingThreadsRequests() throws Throwable {
		AsyncResult<RequestResult> callback = new AsyncResult<RequestResult>() {
			@Override
			public void onResult(RequestResult object) { }
		};
		EmailRequest req1 = requestFactory.fetchThreads(Arrays.asList("thread1", "thread2"), LabelId.INBOX.toString(), -1, callback);
		// A request is refused as its own child even though it trivially covers itself.
		assertFalse(req1.mergeChildIfPossible(req1)); // cannot merge a request with itself
		// A single thread request whose thread is contained in req1:
		EmailRequest req2 = requestFactory.fetchThread("thread1", callback);
		// Child can merge with parent:
		assertTrue(req1.mergeChildIfPossible(req2));
		// Parent cannot merge with child (parent contains child):
		assertFalse(req2.mergeChildIfPossible(req1));
		// Two requests with different labels on the same threads:
		EmailRequest req3 = requestFactory.fetchThreads(Arrays.asList("thread1", "thread2"), "Label-it", -1, callback);
		// Cannot merge either way (labels are different):
		assertFalse(req1.mergeChildIfPossible(req3));
		assertFalse(req3.mergeChildIfPossible(req1));
		// Two single thread requests for different threads (req2 and req4):
		EmailRequest req4 = requestFactory.fetchThread("thread2", callback);
		// Cannot merge either way:
		assertFalse(req2.mergeChildIfPossible(req4));
		assertFalse(req4.mergeChildIfPossible(req2));
		// Two requests with the same label and threads:
		EmailRequest req5 = requestFactory.fetchThreads(Arrays.asList("thread1", "thread2"), LabelId.INBOX.toString(), -1, callback);
		// Each can merge with the other:
		assertTrue(req1.mergeChildIfPossible(req5));
		assertTrue(req5.mergeChildIfPossible(req1));
	}

	/**
	 * Email fetches merge by id subset: the parent must contain every email id of the child.
	 */
	@Test
	public void testMergingEmailRequests() throws Throwable {
		AsyncResult<RequestResult> callback = new AsyncResult<RequestResult>() {
			@Override
			public void onResult(RequestResult object) { }
		};
		// The same JsonObject is reused. The second addProperty replaces "gmailId", so emailId2 is
		// built from gmailId2. The req2/req3 assertions require the two ids to differ.
		JsonObject json = new JsonObject();
		json.addProperty("gmailId", "gmailId1");
		EmailId emailId1 = EmailId.make(json);
		json.addProperty("gmailId", "gmailId2");
		EmailId emailId2 = EmailId.make(json);
		EmailRequest req1 = requestFactory.fetchEmails(Arrays.asList(emailId1, emailId2), callback);
		assertFalse(req1.mergeChildIfPossible(req1)); // cannot merge a request with itself
		// Two fetch email requests with overlapping emails:
		EmailRequest req2 = requestFactory.fetchEmails(Arrays.asList(emailId1), callback);
		// Child can merge with parent (parent is superset of child):
		assertTrue(req1.mergeChildIfPossible(req2));
		// Parent cannot merge with child (child is not a superset of the parent):
		assertFalse(req2.mergeChildIfPossible(req1));
		// Two fetch email requests with emails they do not have in common:
		EmailRequest req3 = requestFactory.fetchEmails(Arrays.asList(emailId2), callback);
		// Cannot merge either way:
		assertFalse(req2.mergeChildIfPossible(req3));
		assertFalse(req3.mergeChildIfPossible(req2));
		// Two fetch email requests with same emails:
		EmailRequest req4 = requestFactory.fetchEmails(Arrays.asList(emailId1, emailId2), callback);
		// Can merge each with the other:
		assertTrue(req1.mergeChildIfPossible(req4));
		assertTrue(req4.mergeChildIfPossible(req1));
	}

}
