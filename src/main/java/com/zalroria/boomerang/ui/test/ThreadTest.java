/*
 * Drives the app's conversation view through UI Automator: it mails itself a message with subject
 * "thread", replies until the conversation holds five messages, and checks after each stage which
 * messages show their bodies, how headers expand and collapse, and that message times ascend.
 * testThread runs checkThread for up to three rounds, and after a failed round it force-stops the
 * app through Settings and relaunches it. The selector fields are shared by checkThread,
 * checkInbox, addReply and scrollFor. Each helper expects the screen that the previous step left,
 * so the order of calls matters.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiCollection;
import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

import java.util.concurrent.TimeUnit;

public class ThreadTest extends UiAutomatorTestCase {
	UiObject inbox = new UiObject(new UiSelector().text("Inbox"));
	/**
	 * The first ListView on screen; checkInbox swipes down on it to start a pull-to-refresh.
	 */
	UiObject pullRefresh = new UiObject(
			new UiSelector().className("android.widget.ListView"));
	/**
	 * Matches any text containing "updating"; waits on it let a sync finish before the screen is
	 * checked.
	 */
	UiObject updating = new UiObject(
			new UiSelector().textContains("updating"));
	/**
	 * The inbox row whose description is "subject" and whose text is "thread", which is the
	 * conversation checkThread creates.
	 */
	UiObject email = new UiObject(new UiSelector().description("subject")
			.text("thread"));
	UiObject replyButton = new UiObject(new UiSelector().description("Reply"));
	UiObject toField = new UiObject(new UiSelector().text("To:"));
	UiObject subjectField = new UiObject(new UiSelector().text("Subject:"));
	/**
	 * instance(1) counts from zero, so this is the second EditText that matches, used for the
	 * message text when composing and replying.
	 */
	UiObject body = new UiObject(
			new UiSelector().className("android.widget.EditText").instance(1));
	UiObject send = new UiObject(new UiSelector().text("Send"));
	/**
	 * The conversation's ScrollView, flung and scrolled by addReply and scrollFor to bring
	 * off-screen messages into view.
	 */
	UiScrollable scrollList = new UiScrollable(
			new UiSelector().className("android.widget.ScrollView"));
	/**
	 * Only the local part of the address; checkThread appends a domain to send to it, and
	 * selectors match it with textContains to find recipient labels in headers and reply forms.
	 */
	String zalroriaEmail = "sampleuser3";

	/**
	 * Runs before the test. If the device cannot be woken, the whole process exits with status 1
	 * instead of reporting a test failure.
	 */
	@Override
	protected void setUp() throws UiObjectNotFoundException {
		try {
			getUiDevice().wakeUp();
		} catch (RemoteException e) {
			System.out.println("Problem waking up device.");
			System.exit(1);
		}
	}

	public void testThread() throws UiObjectNotFoundException {
		UiObject appsButton = new UiObject(new UiSelector()
				.descriptionContains("Apps"));

		UiObject appsLabel = (new UiObject(new UiSelector().text("DEVICE")))
				.getFromParent(new UiSelector().text("Apps"));
		UiScrollable scrollable = new UiScrollable(
				new UiSelector().scrollable(true));

		UiObject settings = new UiObject(new UiSelector().className(
				"android.widget.TabHost").childSelector(
				new UiSelector().text("Settings")));
		UiObject boomerang = new UiObject(new UiSelector()
				.textContains("Boomerang"));
		UiObject forceQuit = new UiObject(new UiSelector().textContains("Force"));
		UiObject ok = new UiObject(new UiSelector().text("OK"));

		UiObject updating = new UiObject(new UiSelector()
				.textContains("updating"));
		// Stays true until a round passes. Later iterations then do nothing, so the final
		// assertion fails only when all three rounds failed.
		boolean redo = true;

		// Three rounds at most; each failed round is followed by a restart of the app before the
		// next attempt.
		for(int i = 0; i < 3; i++){
			if(redo){
			try{
				checkThread();
				redo = false;
				System.out.println("==================\nRound " + (i + 1) + " passed!!\n==================");
			} catch(Throwable t){
				System.out.println("==================\nTest round " + (i + 1) + " failed:");
				t.printStackTrace();
				System.out.println("==================");
				//Force quit
				getUiDevice().pressHome();
				appsButton.clickAndWaitForNewWindow();
				try {
					// Fails where the method is not available
					scrollable.setAsHorizontalList();
					// Scroll to settings, click it
					while (!settings.exists()) {
						scrollable.scrollForward();
					}
					// The Settings list that follows scrolls vertically.
					scrollable.setAsVerticalList();
				} catch (java.lang.NoSuchMethodError e) {
					// Fall back to swiping
					while (!settings.exists()) {
						scrollable.swipeLeft(15);
					}
				}
				// Opens Settings, then scrolls down its list until the "Apps" entry found next to
				// the "DEVICE" label is visible.
				settings.clickAndWaitForNewWindow();
				// Scroll down to the apps entry and click it
				while (!appsLabel.exists()) {
					scrollable.scrollForward();
				}
				appsLabel.clickAndWaitForNewWindow();
				boomerang.clickAndWaitForNewWindow();
				// Opens the app's page in the app list, taps the button whose text contains
				// "Force", then confirms the dialog with OK.
				forceQuit.click();
				ok.click();

				//Launch app
				getUiDevice().pressHome();
				appsButton.clickAndWaitForNewWindow();
				try {
					// Fails where the method is not available
					scrollable.setAsHorizontalList();
					// Scroll down to boomerang and click it
					while (!boomerang.exists()) {
						scrollable.scrollForward();
					}
				} catch (java.lang.NoSuchMethodError e) {
					// Fall back to swiping
					while (!boomerang.exists()) {
						scrollable.swipeLeft(15);
					}
				}
				boomerang.clickAndWaitForNewWindow();
				// Gives the relaunched app up to 10 s to finish its first sync before the next
				// round starts.
				updating.waitUntilGone(10000);
			}
			}
		}
		assertFalse(redo);
	}

	/**
	 * Throws or fails an assertion at the first check that does not hold; testThread treats that
	 * as a failed round. Each phase sends or replies, returns to the inbox, waits in checkInbox
	 * for the conversation to arrive, reopens it and checks the expected layout.
	 */
	protected void checkThread() throws UiObjectNotFoundException {
		UiObject compose = new UiObject(new UiSelector()
				.description("Compose"));
		UiObject archive = new UiObject(new UiSelector()
				.description("Archive"));
		UiObject trash = new UiObject(new UiSelector()
				.description("Trash"));
		UiObject boomerang = new UiObject(new UiSelector().description("Boomerang"));
		UiObject moreOptions = new UiObject(new UiSelector()
				.description("More options"));
		UiObject markAs = new UiObject(new UiSelector()
				.textContains("Mark as"));
		UiObject label = new UiObject(new UiSelector()
				.textContains("Label"));
		UiObject forward = new UiObject(new UiSelector().text("Forward"));
		UiObject markAsSpam = new UiObject(new UiSelector().text("Mark as Spam"));
		UiObject replyAll = new UiObject(new UiSelector().text("Reply All"));
		UiObject subjectLabel = new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().descriptionContains("Subject")));

	    // Headers are found by position: a RelativeLayout at index 1 inside a LinearLayout, then
	    // its RelativeLayout child. The second to fifth headers use indexes 2 to 5, so these
	    // selectors follow screen order, not message identity.
	    UiObject firstMessage = (new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().className("android.widget.RelativeLayout").index(1))
	                    .childSelector(new UiSelector().className("android.widget.RelativeLayout"))));
	    UiObject firstToEmail = firstMessage.getChild(new UiSelector().textContains(zalroriaEmail));
	    // The WebView inside a FrameLayout next to the header holds the message text, so it exists
	    // only while that message is expanded.
	    UiObject firstBody = firstMessage.getFromParent(new UiSelector().className("android.widget.FrameLayout"))
	            .getChild(new UiSelector().className("android.webkit.WebView"));
	    // The header child whose text contains ":" is read as the message time for the sorting
	    // check.
	    UiObject firstTime = firstMessage.getChild(new UiSelector().textContains(":"));
	    
	    UiObject secondMessage = (new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().className("android.widget.RelativeLayout").index(2))
                .childSelector(new UiSelector().className("android.widget.RelativeLayout"))));
	    UiObject secondToEmail = secondMessage.getChild(new UiSelector().textContains(zalroriaEmail));
	    UiObject secondBody = secondMessage.getFromParent(new UiSelector().className("android.widget.FrameLayout"))
	            .getChild(new UiSelector().className("android.webkit.WebView"));
	    UiObject secondTime = secondMessage.getChild(new UiSelector().textContains(":"));
	    
	    UiObject thirdMessage = (new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().className("android.widget.RelativeLayout").index(3))
                .childSelector(new UiSelector().className("android.widget.RelativeLayout"))));
	    UiObject thirdToEmail = thirdMessage.getChild(new UiSelector().textContains(zalroriaEmail));
	    UiObject thirdBody = thirdMessage.getFromParent(new UiSelector().className("android.widget.FrameLayout"))
	            .getChild(new UiSelector().className("android.webkit.WebView"));
	    UiObject thirdTime = thirdMessage.getChild(new UiSelector().textContains(":"));
	    
	    UiObject fourthMessage = (new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().className("android.widget.RelativeLayout").index(4))
                .childSelector(new UiSelector().className("android.widget.RelativeLayout"))));
	    UiObject fourthToEmail = fourthMessage.getChild(new UiSelector().textContains(zalroriaEmail));
	    UiObject fourthBody = fourthMessage.getFromParent(new UiSelector().className("android.widget.FrameLayout"))
	            .getChild(new UiSelector().className("android.webkit.WebView"));
	    UiObject fourthTime = fourthMessage.getChild(new UiSelector().textContains(":"));
	    
	    UiObject fifthMessage = (new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().className("android.widget.RelativeLayout").index(5))
                .childSelector(new UiSelector().className("android.widget.RelativeLayout"))));
	    UiObject fifthToEmail = fifthMessage.getChild(new UiSelector().textContains(zalroriaEmail));
	    UiObject fifthBody = fifthMessage.getFromParent(new UiSelector().className("android.widget.FrameLayout"))
	            .getChild(new UiSelector().className("android.webkit.WebView"));
	    UiObject fifthTime = fifthMessage.getChild(new UiSelector().textContains(":"));

	    // The row that stands for a group of read messages folded together.
	    UiObject threeRead = new UiObject(new UiSelector().text("3 read messages"));
	    
	    // One hour*100+minute value per header, filled by toClock.
	    int[] times = new int[5];

		String[] tokens;
		
		String emailAddress = zalroriaEmail + "@gmail.com";

		// Create a thread with 5 messages
		compose.clickAndWaitForNewWindow();
		toField.setText(emailAddress);
		subjectField.setText("thread");
		body.setText("thread start");
		send.click();

		//Open thread
		checkInbox("");
		email.click();
		
		//Check field values
		archive.waitForExists(10000);
		assertTrue(archive.exists());
		assertTrue(trash.exists());
		assertTrue(boomerang.exists());
		// The overflow menu is opened with the on-screen button if there is one, else with the
		// hardware menu key. The same toggle below closes it again.
		if (moreOptions.exists())
			moreOptions.click();
		else
			getUiDevice().pressMenu();
		assertTrue(markAs.exists());
		assertTrue(label.exists());
		assertTrue(forward.exists());
		assertTrue(markAsSpam.exists());
		assertTrue(replyAll.exists());
		if (moreOptions.exists())
			moreOptions.click();
		else
			getUiDevice().pressMenu();
		// The subject header must read exactly "thread".
		assertEquals(subjectLabel.getText(), "thread");
		assertTrue(firstToEmail.exists());
		assertTrue(firstBody.exists());
		
		//Reply
		addReply("first reply");
		inbox.click();
		checkInbox("first reply");
		
		//Check fields
		email.click();
		firstMessage.waitForExists(10000);
		assertEquals(subjectLabel.getText(), "thread");
		assertTrue(firstMessage.exists());
		assertTrue(firstToEmail.exists());
		// After a reply, the older message is expected to be collapsed and the newest one
		// expanded.
		assertFalse(firstBody.exists());
		
		secondMessage.waitForExists(10000);
		assertTrue(secondMessage.exists());
		assertTrue(secondToEmail.exists());
		assertTrue(secondBody.exists());
		
		//Reply
		addReply("second reply");
		inbox.click();
		checkInbox("second reply");
		
		//Check fields
		email.click();
		firstMessage.waitForExists(10000);
		assertEquals(subjectLabel.getText(), "thread");
		assertTrue(firstMessage.exists());
		assertTrue(firstToEmail.exists());
		assertFalse(firstBody.exists());
		
		secondMessage.waitForExists(10000);
		assertTrue(secondMessage.exists());
		assertTrue(secondToEmail.exists());
		assertFalse(secondBody.exists());
		
		assertTrue(thirdMessage.exists());
		assertTrue(thirdToEmail.exists());
		assertTrue(thirdBody.exists());
		
		//Expand/collapse
		firstMessage.click();
		assertTrue(firstBody.exists());
		// Expanding the first message must not expand the second, which was collapsed before the
		// click.
		assertFalse(secondBody.exists());
		secondMessage.click();
		assertTrue(secondBody.exists());
		assertTrue(firstBody.exists());
		// Expanding earlier messages pushes the third body below the screen, so the list scrolls
		// until it appears.
		while(!thirdBody.exists())
			scrollList.scrollForward();
		assertTrue(thirdBody.exists());
		
		//Reply to third email
		replyButton = new UiObject(new UiSelector().description("Reply").instance(2));
		// Two replies in a row bring the conversation to five messages: the original plus four
		// replies.
		addReply("third reply");
		addReply("fourth reply");
		
		//Check
		inbox.click();
		checkInbox("fourth reply");
		email.click();
		
		fourthMessage.waitForExists(10000);
		assertEquals(subjectLabel.getText(), "thread");
		assertTrue(firstMessage.exists());
		assertTrue(firstToEmail.exists());
		assertFalse(firstBody.exists());
		
		assertTrue(secondMessage.exists());
		assertTrue(secondToEmail.exists());
		assertFalse(secondBody.exists());
		
		assertTrue(thirdMessage.exists());
		assertTrue(thirdToEmail.exists());
		assertFalse(thirdBody.exists());
		
		assertTrue(fourthMessage.exists());
		assertTrue(fourthToEmail.exists());
		assertTrue(fourthBody.exists());
		
		// The fifth, newest message is below the screen and is expected to be expanded.
		scrollFor(fifthBody);
		assertTrue(fifthMessage.exists());
		assertTrue(fifthToEmail.exists());
		assertTrue(fifthBody.exists());
		
		//Different expand combos
		scrollFor(firstMessage);
		firstMessage.click();
		assertTrue(firstBody.exists());
		assertFalse(secondBody.exists());
		assertFalse(thirdBody.exists());
		assertTrue(fourthBody.exists());
		scrollFor(fifthBody);
		assertTrue(fifthBody.exists());
		scrollFor(secondMessage);
		secondMessage.click();
		scrollFor(firstBody);
		assertTrue(firstBody.exists());
		assertTrue(secondBody.exists());
		assertFalse(thirdBody.exists());
		scrollFor(fourthBody);
		assertTrue(fourthBody.exists());
		scrollFor(fifthBody);
		assertTrue(fifthBody.exists());
		scrollFor(thirdMessage);
		thirdMessage.click();
		scrollFor(firstBody);
		assertTrue(firstBody.exists());
		assertTrue(secondBody.exists());
		scrollFor(thirdBody);
		assertTrue(thirdBody.exists());
		scrollFor(fourthBody);
		assertTrue(fourthBody.exists());
		scrollFor(fifthBody);
		assertTrue(fifthBody.exists());
		
		//Collapse all, expand all
		inbox.click();
		email.click();
		// Reopening from the inbox resets expansion. The asserts expect the "3 read messages" row,
		// with the positional selectors finding a second header hidden and a third body shown.
		assertTrue(threeRead.exists());
		assertTrue(firstMessage.exists());
		assertFalse(firstBody.exists());
		assertFalse(secondMessage.exists());
		assertTrue(thirdMessage.exists());
		assertTrue(thirdBody.exists());
		// Tapping the group row unfolds it: all five headers must then exist, and only the last
		// body.
		threeRead.click();
		assertFalse(threeRead.exists());
		assertTrue(firstMessage.exists());
		assertFalse(firstBody.exists());
		assertTrue(secondMessage.exists());
		assertFalse(secondBody.exists());
		assertTrue(thirdMessage.exists());
		assertFalse(thirdBody.exists());
		assertTrue(fourthMessage.exists());
		assertFalse(fourthBody.exists());
		assertTrue(fifthMessage.exists());
		assertTrue(fifthBody.exists());
		
		//Check time sorting. Only the hour and minute parts are compared.
		tokens = firstTime.getText().split("[: ]");
		times[0] = toClock(tokens);
		tokens = secondTime.getText().split("[: ]");
		times[1] = toClock(tokens);
		tokens = thirdTime.getText().split("[: ]");
		times[2] = toClock(tokens);
		tokens = fourthTime.getText().split("[: ]");
		times[3] = toClock(tokens);
		tokens = fifthTime.getText().split("[: ]");
		times[4] = toClock(tokens);
		// ">=" allows equal values, since messages sent within one minute get the same
		// hour*100+minute.
		for(int i = 1; i < times.length; i++){
			assertTrue(times[i] >= times[i - 1]);
		}
		
		//Reverse order
		fourthMessage.click();
		assertTrue(fourthBody.exists());
		thirdMessage.click();
		assertTrue(thirdBody.exists());
		secondMessage.click();
		assertTrue(secondBody.exists());
		firstMessage.click();
		assertTrue(firstBody.exists());
		
		// Ends on the inbox, which is where the next round's compose step starts.
		inbox.click();
	}

	/**
	 * Sleeps a fixed 15 s so mail that was just sent can arrive, refreshes the list and waits up
	 * to 10 s for the sync label to disappear. It then requires both the conversation row and an
	 * unread ImageView, each given up to 10 s. An interrupted sleep only prints the message and
	 * continues.
	 */
	protected void checkInbox(String toCheck) throws UiObjectNotFoundException {
		UiObject unreadIcon = new UiObject(
				new UiSelector()
						.className("android.widget.ImageView")
						.descriptionContains("Unread"));
		try {
			TimeUnit.SECONDS.sleep(15);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}

		pullRefresh.swipeDown(15);
		updating.waitUntilGone(10000);

		email.waitForExists(10000);
		assertTrue(email.exists());
		unreadIcon.waitForExists(10000);
		assertTrue(unreadIcon.exists());
	}
	
	/**
	 * Turns split time tokens into hour*100+minute. For example "3:05 PM" gives ["3","05","PM"],
	 * so the hour becomes 3%12+12=15 and the result is 1505. "14:07" has only two tokens and gives
	 * 1407.
	 */
	private int toClock(String[] tokens) {
		int hour = Integer.parseInt(tokens[0]);
		if (tokens.length > 2 && (tokens[2].equalsIgnoreCase("AM") || tokens[2].equalsIgnoreCase("PM"))) {
			// %12 maps 12 to 0 first, so "12:30 AM" gives 30 and "12:30 PM" gives 1230.
			hour = hour % 12 + (tokens[2].equalsIgnoreCase("PM") ? 12 : 0);
		}
		return hour * 100 + Integer.parseInt(tokens[1]);
	}

	/**
	 * Replies to the newest message in the open conversation, checks the prefilled reply form,
	 * then sends the given text.
	 */
	protected void addReply(String reply) throws UiObjectNotFoundException {
		// The subject EditText and the recipient label next to "To:" are resolved when they are
		// used, after the reply form opens.
		UiObject subjectText = subjectField.getFromParent(new UiSelector().className("android.widget.EditText"));
		UiObject emailTo = toField.getFromParent(new UiSelector().className("android.view.View").childSelector(new UiSelector().textContains(zalroriaEmail)));

		// Flinging to the end brings every Reply button into the collection, so the last one found
		// is the newest message's button.
		scrollList.flingToEnd(5);
		UiCollection replyButtons = new UiCollection(new UiSelector().className("android.widget.ScrollView"));
		int buttonCount = replyButtons.getChildCount(new UiSelector().description("Reply"));
		// getChildByInstance counts from zero, so buttonCount - 1 picks the last Reply button;
		// with three buttons it takes instance 2.
		replyButton = replyButtons.getChildByInstance(new UiSelector().description("Reply"), buttonCount - 1);

		replyButton.click();
		// Goes back to the top so the subject and To fields are on screen when they are checked.
		scrollList.flingToBeginning(5);
		// indexOf >= 0 accepts any subject that contains "thread", not only an exact match.
		assertTrue(subjectText.getText().indexOf("thread") >= 0);
		assertTrue(emailTo.exists());
		body.setText(reply);
		send.click();
	}
	
	/**
	 * When the target is not visible, the list is flung to the top and then scrolled forward until
	 * the target appears, so the search always starts at the top and goes down.
	 */
	protected void scrollFor(UiObject toFind) throws UiObjectNotFoundException {
		if(!toFind.exists()){
			scrollList.flingToBeginning(5);
			while(!toFind.exists())
				scrollList.scrollForward();
		}
	}
}
