/*
 * Tests that EmailId built from a gmailId with an optional uid, or from a Bundle keyed "gmailId"
 * and "uid", gives the same uid presence, accessor values and Bundle round trip. The equality
 * tests expect ids to match on gmailId alone, with or without a uid on either side.
 */
package com.zalroria.boomerang.storage.test;

import android.os.Bundle;
import android.test.AndroidTestCase;

import com.zalroria.boomerang.storage.EmailId;

public class EmailIdTest extends AndroidTestCase {
	
	/**
	 * Built once in the constructor and only read by the tests; bndNoUid lacks the "uid" key, so
	 * it stands for an id without a uid.
	 */
	private Bundle bndNoUid;
	private Bundle bndFull;

	public EmailIdTest() {
		bndNoUid = new Bundle();
		bndNoUid.putString("gmailId", "test-gmailId");
		
		bndFull = new Bundle();
		bndFull.putString("gmailId", "test-gmailId");
		bndFull.putLong("uid", 1234L);
	}

	public void testHasUid() {
		EmailId id = new EmailId("test-gmailId", 1234L);
		assertTrue(id.hasUid());
		
		EmailId id2 = new EmailId("test-gmailId");
		assertFalse(id2.hasUid());
		
		EmailId id3 = new EmailId(bndFull);
		assertTrue(id3.hasUid());
		
		EmailId id4 = new EmailId(bndNoUid);
		assertFalse(id4.hasUid());
	}

	public void testGetGmailId() {
		assertEquals("test-gmailId", new EmailId("test-gmailId", 1234L).getGmailId());
		assertEquals("test-gmailId", new EmailId("test-gmailId").getGmailId());
		assertEquals("test-gmailId", new EmailId(bndFull).getGmailId());
		assertEquals("test-gmailId", new EmailId(bndNoUid).getGmailId());
		
	}

	public void testGetUid() {
		EmailId id = new EmailId("test-gmailId", 1234L);
		assertEquals(1234L, id.getUid());
		
		EmailId id2 = new EmailId("test-gmailId");
		// Reading the uid of an id built without one must throw a RuntimeException; reaching fail
		// means the call returned instead.
		try {
			id2.getUid();
			fail("get uid should have thrown an exception.");
		} catch (RuntimeException e) {
			assertNotNull(e);
		}
		
		EmailId id3 = new EmailId(bndFull);
		assertEquals(1234L, id3.getUid());
		
		EmailId id4 = new EmailId(bndNoUid);
		try {
			id4.getUid();
			fail("get uid should have thrown an exception.");
		} catch (RuntimeException e) {
			assertNotNull(e);
		}
	}

	public void testToBundle() {
		EmailId id = new EmailId("test-gmailId", 1234L);
		Bundle bnd = id.toBundle();
		// Converting to a Bundle and back must give an equal id, in both the uid and the no-uid
		// case.
		assertEquals(id, new EmailId(bnd));
		
		EmailId id2 = new EmailId("test-gmailId");
		bnd = id2.toBundle();
		assertEquals(id2, new EmailId(bnd));
	}

	public void testEquals() {
		// Equality ignores the uid, so 1234L against no uid still counts as equal.
		assertEquals(new EmailId("test-gmailId", 1234L), new EmailId("test-gmailId"));
		
		assertEquals(new EmailId("test-gmailId", 1234L), new EmailId(bndNoUid));
		assertEquals(new EmailId("test-gmailId"), new EmailId(bndFull));
		assertEquals(new EmailId(bndFull), new EmailId(bndNoUid));
		
		assertFalse(new EmailId("test-gmailId", 1234L).equals(new EmailId("not-equal")));
		assertFalse(new EmailId("not-equal", 1234L).equals(new EmailId(bndNoUid)));
		assertFalse(new EmailId("not-equal").equals(new EmailId(bndFull)));
		
		Bundle bndNotEqual = new Bundle();
		bndNotEqual.putString("gmailId", "test-gmailId");
		assertFalse(new EmailId(bndNotEqual).equals(new EmailId("not-equal")));
		
		// Hash codes must agree wherever equals does, so ids differing only in uid hash alike.
		assertEquals(new EmailId(bndFull).hashCode(), new EmailId("test-gmailId").hashCode());
		assertEquals(new EmailId("test-gmailId", 1234L).hashCode(), new EmailId(bndFull).hashCode());
	}

}
