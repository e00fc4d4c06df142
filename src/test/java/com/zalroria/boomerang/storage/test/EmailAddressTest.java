/*
 * Checks that EmailAddress splits a From-style header into a short name and an address, across
 * quoting, extra spaces and missing names. Each case goes through checkHeader, which asserts both
 * getters.
 */
package com.zalroria.boomerang.storage.test;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalroria.boomerang.storage.EmailAddress;

@RunWith(RobolectricTestRunner.class)
public class EmailAddressTest {
	
	@Test
	public void test1() {
		// The short name is only the first word of the display name.
		checkHeader("Jordan Fielder <jordan@company.example>", "Jordan", "jordan@company.example");
		checkHeader("Jordan Fielder <jordan@company.example>", "Jordan", "jordan@company.example");
		checkHeader("\"Jordan Fielder\" <jordan@company.example>", "Jordan", "jordan@company.example");
		checkHeader("  \"Jordan Fielder\" <jordan@company.example> ", "Jordan", "jordan@company.example");
		// An empty or blank quoted name falls back to the part of the address before the @.
		checkHeader("\"\" <jordan@company.example>", "jordan", "jordan@company.example");
		checkHeader("\" \" <jordan@company.example>", "jordan", "jordan@company.example");
		checkHeader("<jordan@company.example>", "jordan", "jordan@company.example");
		checkHeader("jordan@company.example", "jordan", "jordan@company.example");
		// Quotes around an address inside angle brackets are dropped.
		checkHeader("<\"jordan@company.example\">", "jordan", "jordan@company.example");
		// Empty brackets give empty strings for both parts rather than an exception.
		checkHeader("<>", "", "");
		
		// A non-ASCII first word must come back intact as the short name.
		String s = "Gödel";
		checkHeader(s + " Kurt <kurt@godel.com>", s, "kurt@godel.com");

		s = "René";
		checkHeader(s + " Lucien Marchand <rene@marchand.example>", s, "rene@marchand.example");
	}
	
	public void checkHeader(String from, String shortname, String email) {
		EmailAddress ea = new EmailAddress(from);
		assertEquals(shortname, ea.getShortName());
		assertEquals(email, ea.getAddress());
	}

}
