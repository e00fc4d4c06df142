package com.zalroria.boomerang.ui.test;

import android.graphics.Rect;
import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * UI Automator walkthrough of the compose screen. setUp logs in and clicks through the first-run
 * screens. The checks run in a fixed order because each one starts on the screen the previous one
 * left.
 */
public class ComposeTest extends UiAutomatorTestCase {
	/**
	 * This is the login address, and checkSend also taps it as the account entry in the side menu.
	 */
	static String emailAddress = "tester@mail.example";

	@Override
	protected void setUp() throws UiObjectNotFoundException {
		// Start at the home screen
		try {
			getUiDevice().wakeUp();
		} catch (RemoteException e) {
			System.out.println("Problem waking up device.");
			// Ends the whole test process, not just this case, when the device can't be woken.
			System.exit(1);
		}
		// Open Boomerang
		UiObject apps = new UiObject(new UiSelector().description("Apps"));
		UiObject boomerang = new UiObject(
				new UiSelector().textContains("Boomerang"));

		getUiDevice().pressHome();
		apps.clickAndWaitForNewWindow();
		boomerang.clickAndWaitForNewWindow();

		// Sometimes there are more settings screens after logging in. We want
		// to skip these if we log in for the first time on a new emulator
		// First enter the email to log in with
		UiObject userText = new UiObject(new UiSelector()
				.className("android.widget.EditText"));
		userText.setText(emailAddress);
		getUiDevice().pressEnter();
		// Wait for loading screen to transition to webview.
		UiObject progress = new UiObject(new UiSelector()
				.className("android.widget.ProgressBar"));
		// The result is ignored, so the password step goes ahead after at most 10 seconds whether
		// or not the spinner is gone.
		progress.waitUntilGone(10000);
		// Then enter the password
		UiObject passText = new UiObject(new UiSelector()
				.className("android.webkit.WebView"));
		// The trailing newline submits the login form.
		passText.setText("PASSWORD_PLACEHOLDER\n");
		// Now cycle through all the initial settings as quickly as possible and
		// accept the defaults unless otherwise specified
		UiObject next = new UiObject(new UiSelector().text("Next"));
		next.waitForExists(10000);
		// Keeps clicking Next until no screen shows it. waitForExists above gives the first one up
		// to 10 seconds to appear.
		while (next.exists()) {
			next.click();
		}
		UiObject finishSetup = new UiObject(new UiSelector().text("Finish"));
		finishSetup.click();

		// Now be in the inbox. C'mon Google...
		UiObject saveButton = new UiObject(new UiSelector().text("Save"));
		saveButton.waitForExists(5000);
		// If no Save button shows within 5 seconds, click throws UiObjectNotFoundException and
		// setUp fails.
		saveButton.click();
	}

	public void testCompose() throws UiObjectNotFoundException {
		// Handle Force Quit on failure
		UiObject apps = new UiObject(new UiSelector().descriptionContains("Apps"));
		UiObject allApps = new UiObject(
				new UiSelector().text("DEVICE")).getFromParent(
						new UiSelector().text("Apps"));
		UiScrollable appList = new UiScrollable(new UiSelector().scrollable(
				true));
		UiObject settings = new UiObject(
				new UiSelector().className("android.widget.TabHost")
						.childSelector(new UiSelector().text("Settings")));

		UiObject boomerang = new UiObject(new UiSelector()
		.textContains("Boomerang"));
		UiObject forceQuit = new UiObject(
				new UiSelector().textContains("Force"));
		UiObject ok = new UiObject(new UiSelector().text("OK"));

		UiObject updatingAccount = new UiObject(new UiSelector()
		.textContains("updating"));

		// repeat goes false after the first round in which all five checks pass, so the remaining
		// iterations of the three-round loop do nothing.
		boolean repeat = true;
		for (int i = 0; i < 3; i++) {
			if (repeat) {
				try {
					checkCompose();
					checkDrafts();
					checkSend();
					checkAttachments();
					checkRemind();
					repeat = false;
					System.out
					.println("==================\nRound " + (i + 1)
							+ " passed!!\n==================");
				} catch (Throwable e) {
					// Any Throwable, assertion failures included, is printed and not rethrown. The
					// method fails after the loop if no round passed.
					System.out.println("==================\nTest round " + (i + 1)
							+ " failed:");
					e.printStackTrace();
					System.out.println("==================");
					// Force quit app to get back to a good known state
					getUiDevice().pressHome();
					apps.clickAndWaitForNewWindow();

					try {
						// Scroll the drawer horizontally until the Settings entry shows. Libraries
						// without setAsHorizontalList throw NoSuchMethodError and fall to the
						// swipe loop.
						appList.setAsHorizontalList();
						while (!settings.exists()) {
							appList.scrollForward();
						}
						// The Settings list that follows scrolls vertically.
						appList.setAsVerticalList();
					} catch (NoSuchMethodError exc) {
						// Fall back to swiping on older releases
						while (!settings.exists()) {
							appList.swipeLeft(15);
						}
					}
					// Force-stop path: Settings, the full Apps list, the app's entry, Force, then
					// confirm with OK.
					settings.clickAndWaitForNewWindow();

					while (!allApps.exists()) {
						appList.scrollForward();
					}
					allApps.clickAndWaitForNewWindow();
					boomerang.clickAndWaitForNewWindow();
					forceQuit.click();
					ok.click();

					// Relaunch from the drawer so the next round starts on the app's main screen.
					getUiDevice().pressHome();
					apps.clickAndWaitForNewWindow();
					try {
						appList.setAsHorizontalList();
						while (!boomerang.exists()) {
							appList.scrollForward();
						}
					} catch (NoSuchMethodError exc) {
						while (!boomerang.exists()) {
							appList.swipeLeft(15);
						}
					}
					boomerang.clickAndWaitForNewWindow();

					// Wait in case of background loading
					updatingAccount.waitUntilGone(10000);
				}
			}
		}
		assertFalse("All three rounds failed", repeat);
	}

	/**
	 * Opens compose and leaves it open. checkDrafts relies on starting in that screen.
	 */
	protected void checkCompose() throws UiObjectNotFoundException {
		// Click on Compose
		UiObject compose = new UiObject(
				new UiSelector().description("Compose"));
		compose.clickAndWaitForNewWindow();
		// Assert the correct buttons are present
		assertTrue(new UiObject(new UiSelector().text("Send")).exists());
		assertTrue(new UiObject(new UiSelector().text("Send Later")).exists());
		assertTrue(new UiObject(new UiSelector().text("Remind me")).exists());
		assertTrue(new UiObject(new UiSelector().description("Attachment"))
		.exists());
		assertTrue(new UiObject(new UiSelector().description("Close"))
		.exists());
		// Assert the correct fields are present
		assertTrue(new UiObject(new UiSelector().text("To:")).exists());
		assertTrue(new UiObject(new UiSelector().text("Subject:")).exists());
	}

	/**
	 * Starts inside the compose screen left by checkCompose, so compose isn't clicked first. Ends
	 * by saving a draft, which closes compose.
	 */
	protected void checkDrafts() throws UiObjectNotFoundException {
		// Go to compose
		UiObject compose = new UiObject(
				new UiSelector().description("Compose"));
		UiObject close = new UiObject(new UiSelector().description("Close"));
		UiObject yes = new UiObject(new UiSelector().text("Yes"));
		UiObject no = new UiObject(new UiSelector().text("No"));
		// Add some text so that we automagically want to save as draft
		UiObject subject = new UiObject(new UiSelector().text("Subject:"));
		subject.setText("tt");
		// A non-empty subject is what makes Close ask about saving a draft.
		close.click();
		// Click Close and assert that we should save as draft
		assertTrue(new UiObject(
				new UiSelector().text("Save as draft?")).exists());
		assertTrue(yes.exists());
		assertTrue(no.exists());
		// Return to main menu if necessary
		no.clickAndWaitForNewWindow();
		// Make sure the draft persists across closings
		compose.clickAndWaitForNewWindow();
		subject.setText("tt");
		close.click();
		yes.clickAndWaitForNewWindow();
	}

	protected void checkSend() throws UiObjectNotFoundException {
		// Go to compose
		UiObject compose = new UiObject(
				new UiSelector().description("Compose"));
		UiObject sendLater = new UiObject(
				new UiSelector().text("Send Later"));
		UiObject ok = new UiObject(new UiSelector().text("OK"));
		// Selects the field labelled "To:", which is filled with a recipient below.
		UiObject send = new UiObject(
				new UiSelector().text("To:"));
		UiObject subject = new UiObject(
				new UiSelector().text("Subject:"));
		UiObject week = new UiObject(
				new UiSelector().textContains("1 week"));
		UiObject mainMenu = new UiObject(
				new UiSelector().className("android.widget.LinearLayout")
				.childSelector(new UiSelector().text(emailAddress)));
		UiObject later = new UiObject(
				new UiSelector().text("Boomerang-Outbox"));
		UiObject confirmEmail = new UiObject(
				new UiSelector().className("android.widget.RelativeLayout")
				.childSelector(new UiSelector().text("tester")));
		UiObject cancel = new UiObject(
				new UiSelector().textContains("Cancel"));

		// It should not allow me to press "send later" if the To field is empty
		

		compose.clickAndWaitForNewWindow();
		// With To: empty, Send Later shows an error instead of the schedule dialog, so this is a
		// plain click rather than waiting for a new window.
		sendLater.click();
		assertTrue(new UiObject(
				new UiSelector().text("Please include at least one recipient."))
		.exists());
		assertTrue(ok.exists());
		ok.click();
		send.setText("test@test.example");
		subject.setText("tester");
		// 1 week from now
		sendLater.clickAndWaitForNewWindow();
		// Test out the send later dialog here. First, make sure the visible
		// expected objects exist
		assertTrue(new UiObject(new UiSelector().textContains("2 hours"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("4 hours"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("Tomorrow"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("2 days"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("4 days"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("1 week"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("Cancel"))
		.exists());
		assertTrue(new UiObject(new UiSelector().textContains("Schedule"))
		.exists());
		assertTrue(new UiObject(new UiSelector()
		.description("Send later date")).exists());
		assertTrue(new UiObject(new UiSelector()
		.description("Send later time")).exists());
		// Now proceed with actually sending the email
		week.clickAndWaitForNewWindow();
		// Open the side menu under the account address, then Boomerang-Outbox, where the scheduled
		// subject should appear within 10 seconds.
		mainMenu.click();
		later.clickAndWaitForNewWindow();
		confirmEmail.waitForExists(10000);
		assertTrue(confirmEmail.exists());
		// Make a new email and send again now
		compose.clickAndWaitForNewWindow();
		send.setText("test@test.example");
		subject.setText("test2");
		sendLater.click();
		cancel.click();
		sendLater.clickAndWaitForNewWindow();
		UiObject date = new UiObject(
				new UiSelector().description("Send later date"));
		date.click();
		// Step the date back so that it lies in the past
		UiObject minusButton = new UiObject(
				new UiSelector().className("android.widget.NumberPicker").childSelector(
						new UiSelector().className("android.widget.Button")));
		// Three clicks on the first Button of the first NumberPicker. Schedule should then reject
		// the date as being in the past.
		minusButton.click();
		minusButton.click();
		minusButton.click();
		new UiObject(new UiSelector().text("Done")).click();
		new UiObject(new UiSelector().text("Schedule")).click();
		assertTrue(new UiObject(new UiSelector().textContains("date in the past"))
		.exists());
		new UiObject(new UiSelector().text("OK")).click();
		// Closes the schedule dialog that stays open after the error.
		cancel.click();
		// Now cancel the compose and don't save as draft
		new UiObject(new UiSelector().description("Close")).click();
		new UiObject(new UiSelector().text("No"))
		.clickAndWaitForNewWindow();
		// Check if it was deleted
		UiObject writtenEmail = new UiObject(
				new UiSelector().className("android.widget.RelativeLayout")
				.childSelector(new UiSelector().text("test2")));
		// Since no draft was saved, no row with subject test2 should be listed.
		assertFalse(writtenEmail.exists());
	}

	/**
	 * Attaches two pictures through the file picker, checks the list shows a header plus both
	 * names, then removes them one at a time. Runs on the compose screen left by checkSend.
	 */
	protected void checkAttachments() throws UiObjectNotFoundException {
		// Go to compose
		UiObject compose = new UiObject(
				new UiSelector().description("Compose"));
		UiObject attach = new UiObject(new UiSelector()
		.description("Attachment"));
		UiObject chooseFiles = new UiObject(
				new UiSelector().textContains("File")).getFromParent(
						new UiSelector().className("android.widget.ImageView"));
		UiObject sdLabel = new UiObject(
				new UiSelector().textContains("sdcard"));
		UiScrollable sdCard = new UiScrollable(new UiSelector().className("android.widget.GridView"));
		UiObject picturesFolder = sdCard.getChild(new UiSelector().textContains("Pictures"));
		UiObject picturesAllDevices = new UiObject(new UiSelector().textContains("Pictures"));
		UiScrollable mainMenu = new UiScrollable(new UiSelector()
		.className("android.widget.ScrollView"));
		UiObject aggregatedAttachment = mainMenu.getChild(new UiSelector().className(
				"android.widget.LinearLayout").instance(1));
		UiObject xButton = new UiObject(
				new UiSelector().description("remove"));

		UiObject[] images = new UiObject[2];
		// These match any on-screen text containing a dot, so they must be read while the picture
		// list is the only such text showing.
		images[0] = new UiObject(new UiSelector().textContains(".")
				.instance(0));
		images[1] = new UiObject(new UiSelector().textContains(".")
				.instance(1));
		// Used to confirm we save the right file names as attachments
		String[] attachmentNames = new String[2];

		compose.click();

		for (int i = 0; i < 2; i++) {
			// Click on the attachment button
			attach.clickAndWaitForNewWindow();
			// Click on Choose files. This should open the document explorer
			assertTrue(chooseFiles.exists());
			chooseFiles.clickAndWaitForNewWindow();
			// Sometimes the sd card location is stored in /storage/sdcard, which
			// you see right away. Otherwise you have to click the "sdcard"
			// label
			if (sdLabel.exists()) {
				sdLabel.clickAndWaitForNewWindow();
			}
			// TODO: Make this path variance more resilient. For now we assume
			// the Pictures directory is in the same relative position to other
			// folders
			if (sdCard.exists()) {
				// Scrolls the grid until Pictures is visible.
				while (!picturesFolder.exists()) {
					if (!sdCard.scrollForward()) {
						break;
					}
				}
				picturesFolder.clickAndWaitForNewWindow();
			} else {
				picturesAllDevices.clickAndWaitForNewWindow();
			}

			// Now click on a picture from the list
			attachmentNames[i] = images[i].getText();
			// The name is read before the click, because the click leaves the picker and the
			// selector would then match other text.
			images[i].clickAndWaitForNewWindow();
		}
		// Swipe enough to see the button (and attachments)
		mainMenu.flingToEnd(4);

		// Assert that there's an attachments bar with the correct changes
		// Finally check the aggregated attachment view
		UiObject list = new UiObject(
				new UiSelector().className("android.widget.RelativeLayout")
				.instance(1).childSelector(
						new UiSelector().className("android.widget.TextView")));
		list.waitForExists(10000);
		// Three children: the ATTACHMENTS header and one row per picture.
		assertEquals(aggregatedAttachment.getChildCount(), 3);

		assertEquals(aggregatedAttachment.getChild(
				new UiSelector().className("android.widget.TextView"))
				.getText(), "ATTACHMENTS");
		assertEquals(aggregatedAttachment.getChild(
				new UiSelector().className("android.widget.RelativeLayout")
				.instance(0).childSelector(
						new UiSelector().className("android.widget.TextView")))
						.getText(), attachmentNames[0]);
		assertEquals(aggregatedAttachment
				.getChild(
						new UiSelector().className(
								"android.widget.RelativeLayout").instance(1)
								.childSelector(
										new UiSelector()
										.className("android.widget.TextView")))
										.getText(), attachmentNames[1]);
		// Now click on the X, the first one's what we want to get rid of
		xButton.click();
		// Assert there's one less attachment
		assertEquals(aggregatedAttachment.getChildCount(), 2);
		// xButton matches the first "remove", so the one remaining row must hold the second name.
		assertEquals(aggregatedAttachment.getChild(
				new UiSelector().className("android.widget.TextView"))
				.getText(), "ATTACHMENTS");
		assertEquals(aggregatedAttachment.getChild(
				new UiSelector().className("android.widget.RelativeLayout")
				.instance(0).childSelector(
						new UiSelector().className("android.widget.TextView")))
						.getText(), attachmentNames[1]);

		// Now get rid of the other one
		xButton.click();
		// Make sure the aggregate view disappeared
		assertFalse(aggregatedAttachment.exists());
	}

	/**
	 * Runs on the compose screen still open after checkAttachments, and ends by sending the mail
	 * and finding it in Sent.
	 */
	protected void checkRemind() throws UiObjectNotFoundException {
		// Go to compose
		UiObject remindMe = new UiObject(
				new UiSelector().textContains("Remind"));
		UiObject cancel = new UiObject(new UiSelector().text("Cancel"));
		UiObject toTomorrow = new UiObject(
				new UiSelector().textContains("Tomorrow"));
		// The reminder text field is found as a sibling of the Remind button.
		UiObject editText = remindMe.getFromParent(new UiSelector()
		.className("android.widget.EditText"));
		UiObject dateButton = new UiObject(new UiSelector()
		.description("Send later date"));
		UiObject timeButton = new UiObject(new UiSelector()
		.description("Send later time"));
		// These are the second Button of the first and of the second NumberPicker. Each is clicked
		// four times below.
		UiObject monthBeyond = new UiObject(new UiSelector()
		.className("android.widget.NumberPicker")
		.childSelector(
				new UiSelector().className("android.widget.Button").instance(1)));
		UiObject dateBeyond = new UiObject(
				new UiSelector().className("android.widget.NumberPicker")
				.instance(1).childSelector(
						new UiSelector().className("android.widget.Button").instance(1)));
		UiObject doneButton = new UiObject(new UiSelector().text("Done"));
		UiObject save = new UiObject(new UiSelector().text("Save"));
		UiObject bccToggle = new UiObject(new UiSelector()
		.descriptionContains("Toggle"));
		UiObject cc = new UiObject(
				new UiSelector().textContains("Cc"));
		UiObject bcc = new UiObject(
				new UiSelector().textContains("Bcc"));
		UiObject to = new UiObject(
				new UiSelector().text("To:"));
		UiObject subject = new UiObject(
				new UiSelector().text("Subject:"));
		UiObject auto = new UiObject(new UiSelector().className(
				"android.widget.MultiAutoCompleteTextView"));
		UiObject photo = new UiObject(
				new UiSelector().description("Contact's image"));
		UiObject send = new UiObject(new UiSelector().text("Send"));
		UiObject archiveMenu = new UiObject(new UiSelector().text("Sent"));
		UiObject mainMenu = new UiObject(
				new UiSelector().textContains("Boomerang-Outbox"));
		UiObject confirmEmail = new UiObject(
				new UiSelector().className("android.widget.RelativeLayout")
				.childSelector(new UiSelector().text("tteesstt")));

		// Click "Remind me" then cancel to ensure that the View doesn't appear
		remindMe.clickAndWaitForNewWindow();
		cancel.clickAndWaitForNewWindow();
		assertEquals(remindMe.getText(), "Remind me");
		// Make sure the EditText is invisible anyway
		assertFalse(editText.exists());

		// Now get the time to count correctly and assert that it closes on its
		// own
		remindMe.clickAndWaitForNewWindow();
		toTomorrow.clickAndWaitForNewWindow();
		// Make sure the EditText is now visible with the proper text
		assertTrue(editText.exists());
		assertEquals(editText.getText(), "tomorrow");

		// Now make sure typing over it works
		remindMe.click();
		// Make sure the EditText is invisible anyway
		assertFalse(editText.exists());

		// Now navigate to the date dialog
		remindMe.clickAndWaitForNewWindow();
		dateButton.click();
		// The date text is read only after Done, so it reflects the four steps on each picker.
		for (int i = 0; i < 4; i++) {
			monthBeyond.click();
			dateBeyond.click();
		}
		doneButton.click();
		// Expected label is "on ", then M/DD/YY from asDate, then " at " and the time button's
		// text.
		String text = "on " + asDate(dateButton.getText()) + " at "
				+ timeButton.getText();
		// Assert it's the same as the date text and press ok
		save.clickAndWaitForNewWindow();
		// Make sure the EditText displays the right string
		assertEquals(editText.getText(), text);

		// Ensure that the bcc field is initially invisible
		assertFalse(cc.exists());
		assertFalse(bcc.exists());

		// Now make the bcc field appear
		bccToggle.click();
		// so that there are at least two fields to choose from
		assertTrue(cc.exists());
		assertTrue(bcc.exists());
		// Now enter the fields
		subject.setText("tteesstt");
		to.setText("te");
		// Ensure the autocomplete list popped up
		assertTrue(auto.exists());
		// Click the autofill's second entry. Ensure all defaults are in place
		// and
		// that we have the appropriate field in focus
		Rect bounds = auto.getBounds();
		// An absolute offset of 35 pixels below the field's center is taken as the second
		// suggestion, so it depends on screen density and row height.
		getUiDevice().click(bounds.centerX(), bounds.centerY() + 35);
		assertTrue(photo.exists());
		assertTrue(auto.isFocused());

		// Now do a final send to test things work
		send.clickAndWaitForNewWindow();
		// Open the folder menu, then Sent. The subject should appear within 10 seconds.
		mainMenu.click();
		archiveMenu.clickAndWaitForNewWindow();
		// Assert that the email shows up in the Sent list
		confirmEmail.waitForExists(10000);
		assertTrue(confirmEmail.exists());
	}

	/**
	 * Takes a date in the form of "EEE MMM DD, YYYY" and converts it to M/DD/YY
	 */
	protected String asDate(String toConvert) {
		// Splits on single spaces. The input needs weekday, month, "day," and year tokens, and
		// fewer than four throws ArrayIndexOutOfBoundsException. Month "Nov" becomes 11 with no
		// padding, and an unknown month gives 0. Day "09," loses its comma and keeps the zero. A
		// four-digit year keeps its last two digits.
		String[] tokens = toConvert.split(" ");
		ArrayList<String> months = new ArrayList<String>(Arrays.asList("Jan",
				"Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
				"Nov", "Dec"));
		int month = months.indexOf(tokens[1]) + 1;
		return month + "/" + tokens[2].substring(0, tokens[2].length() - 1)
				+ "/" + tokens[3].substring(2, 4);
	}
}
