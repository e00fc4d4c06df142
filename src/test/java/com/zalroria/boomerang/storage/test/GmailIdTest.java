/*
 * Checks GmailId built directly or from a Bundle: the uid is optional, reading a missing one
 * throws, Bundles round-trip, and equality and hashing depend only on the Gmail id string. Two
 * fixture bundles, one with and one without a "uid" entry, feed each test.
 */
package com.zalroria.boomerang.storage.test;

import android.os.Bundle;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalroria.boomerang.storage.GmailId;

@RunWith(RobolectricTestRunner.class)
public class GmailIdTest {

	private Bundle bndNoUid;
	private Bundle bndFull;

	/**
	 * JUnit creates a new instance for each test method, so every test gets freshly built bundles.
	 */
	public GmailIdTest() {
		bndNoUid = new Bundle();
		// "gmailId" and "uid" are the keys the Bundle constructor reads.
		bndNoUid.putString("gmailId", "test-gmailId");
		bndFull = new Bundle();
		bndFull.putString("gmailId", "test-gmailId");
		bndFull.putLong("uid", 1234L);
	}

	@Test

	public void testHasUid() {
		GmailId g = new GmailId("test-gmailId", 1234L);
		assertTrue(g.hasUid());
		g = new GmailId("test-gmailId");
		// Without a uid, hasUid is false whether the id came from the one-argument constructor or
		// from a Bundle lacking "uid".
		assertFalse(g.hasUid());
		g = new GmailId(bndFull);
		assertTrue(g.hasUid());
		g = new GmailId(bndNoUid);
		assertFalse(g.hasUid());
	}

	@Test

	public void testGetGmailId() {
		String gmailId = "test-gmailId";
		GmailId g1 = new GmailId(gmailId, 1234L);
		assertEquals(gmailId, g1.getGmailId());
		GmailId g2 = new GmailId(gmailId);
		assertEquals(gmailId, g2.getGmailId());
		GmailId g3 = new GmailId(bndFull);
		assertEquals(gmailId, g3.getGmailId());
		GmailId g4 = new GmailId(bndNoUid);
		assertEquals(gmailId, g4.getGmailId());
	}

	@Test
	public void testGetUid() {
		long uid = 1234L;
		GmailId g = new GmailId("test-gmailId", uid);
		assertEquals(uid, g.getUid());
		g = new GmailId("test-gmailId");
		// Any RuntimeException is accepted; the exact exception type is left open.
		try {
			g.getUid();
			fail("get uid should have thrown an exception.");
		} catch(RuntimeException e) {
			assertNotNull(e);
		}
		g = new GmailId(bndFull);
		assertEquals(uid, g.getUid());
		g = new GmailId(bndNoUid);
		try {
			g.getUid();
			fail("get uid should have thrown an exception.");
		} catch(RuntimeException e) {
			assertNotNull(e);
		}
	}

	@Test
	public void testToBundle() {
		// Id's with Uid's
		GmailId g1 = new GmailId("test-gmailId", 1234L);
		Bundle b = g1.toBundle();
		GmailId g2 = new GmailId(b);
		// Equality ignores the uid (see testEquals), so this assertion checks the Gmail id
		// survives the Bundle round trip.
		assertEquals(g1, g2);
		// Id's without Uid's
		g1 = new GmailId("test-gmailId");
		b = g1.toBundle();
		g2 = new GmailId(b);
		assertEquals(g1, g2);
	}

	@Test
	public void testEquals() {
		// An id with a uid equals one without as long as the Gmail id strings match.
		assertEquals(new GmailId("test-gmailId", 1234L), new GmailId("test-gmailId"));
		assertEquals(new GmailId("test-gmailId", 1234L), new GmailId(bndNoUid));
		assertEquals(new GmailId("test-gmailId"), new GmailId(bndFull));
		assertEquals(new GmailId(bndFull), new GmailId(bndNoUid));
		assertFalse(new GmailId("test-gmailId", 1234L).equals(new GmailId("not-equal")));
		assertFalse(new GmailId("not-equal", 1234L).equals(new GmailId(bndNoUid)));
		assertFalse(new GmailId("not-equal").equals(new GmailId(bndFull)));
		Bundle b = new Bundle();
		b.putString("gmailId", "test-gmailId");
		assertFalse(new GmailId(b).equals(new GmailId("not-equal")));
		// Hash codes must match as well, so ids with and without a uid find each other as HashMap
		// keys.
		assertEquals(new GmailId(bndFull).hashCode(), new GmailId("test-gmailId").hashCode());
		assertEquals(new GmailId("test-gmailId", 1234L).hashCode(), new GmailId(bndFull).hashCode());
	}

}
