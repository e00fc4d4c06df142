/*
 * Drives the app's settings screens on a device through UI Automator: adding and removing an
 * account, per-account name and signature, the four checkbox options on the boomerangSettings page
 * with a message scheduled to return, send-from addresses, swipe actions, and the feedback, help
 * and about pages. testSettings runs the check methods in a fixed order, and each one starts on
 * the screen the previous one left, so they cannot be reordered or run alone. The static UiObject
 * fields are selectors shared by every method and are matched against the live screen each time
 * they are used. Several checks end by putting back what they changed, because later checks and
 * later rounds assert the defaults. On any failure, testSettings restarts the app, resets that
 * state and retries, for up to three rounds.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

import java.util.concurrent.TimeUnit;

public class SettingsTest extends UiAutomatorTestCase {
	/**
	 * emailAddress is the account already active in the app, and email2 is the one
	 * checkAddAccounts adds and checkRemoveAccount removes. Both also feed text selectors below,
	 * so changing either changes which elements match.
	 */
	static String emailAddress = "qatester003@mail.example";
	static String email2 = "qatester008@mail.example";
	/**
	 * The code clicks navigator before scrolling menu, and reads its text to tell which account or
	 * page is showing.
	 */
	static UiObject navigator = new UiObject(new UiSelector().className("android.widget.LinearLayout").childSelector(
			new UiSelector().className("android.widget.TextView")));
	/**
	 * Scrolled forward to reach entries such as Add Account and Settings; flingBackward returns it
	 * to the top so Inbox can be clicked.
	 */
	static UiScrollable menu = new UiScrollable(new UiSelector().className("android.view.View").childSelector(
			new UiSelector().className("android.widget.ScrollView")));
	static UiObject addAccount = new UiObject(new UiSelector().className("android.widget.Button").text("Add Account"));
	static UiObject input = new UiObject(new UiSelector().className("android.widget.EditText"));
	static UiObject submit = new UiObject(new UiSelector().text("Submit"));
	static UiObject webView = new UiObject(new UiSelector().className("android.webkit.WebView"));
	/**
	 * radioButton1 and radioButton2 match the account chooser entries by a substring of each
	 * address.
	 */
	static UiObject radioButton1 = new UiObject(new UiSelector().className("android.widget.RadioButton").textContains(
			emailAddress));
	static UiObject radioButton2 = new UiObject(new UiSelector().className("android.widget.RadioButton").textContains(
			email2));
	static UiObject settings = new UiObject(new UiSelector().className("android.widget.Button").text("Settings"));
	static UiObject boomerangSettings = new UiObject(new UiSelector().text("Boomerang Settings"));
	/**
	 * boomerangNavigator and settingsNavigator use the same selector, so in practice they are one
	 * element; the two names only mark which screen the click is expected to leave.
	 */
	static UiObject boomerangNavigator = new UiObject(new UiSelector().text("Settings"));
	static UiObject save = new UiObject(new UiSelector().text("Save"));
	static UiObject cancel = new UiObject(new UiSelector().text("Cancel"));
	static UiObject done = new UiObject(new UiSelector().text("Done"));
	static UiObject ok = new UiObject(new UiSelector().text("OK"));
	static UiObject inbox = new UiObject(new UiSelector().text("Inbox"));
	static UiObject compose = new UiObject(new UiSelector().description("Compose"));
	static UiObject progressBar = new UiObject(new UiSelector().className("android.widget.ProgressBar"));
	static UiObject rightSwipe = new UiObject(new UiSelector().text("Right Swipe"));
	static UiObject leftSwipe = new UiObject(new UiSelector().text("Left Swipe"));
	/**
	 * emailLabel and emailLabel1 match the same text, the first account's row in the Settings
	 * list; getFromParent on them finds buttons in that account's row only.
	 */
	static UiObject emailLabel = new UiObject(new UiSelector().text(emailAddress));
	static UiObject sendFromSettings = new UiObject(new UiSelector().textContains("Send From"));
	static UiObject addSendFrom = new UiObject(new UiSelector().textContains("Add Address"));
	static UiObject settingsNavigator = new UiObject(new UiSelector().text("Settings"));
	static UiObject close = new UiObject(new UiSelector().description("Close"));
	static UiObject no = new UiObject(new UiSelector().text("No"));
	static UiObject emailLabel1 = new UiObject(new UiSelector().text(emailAddress));
	static UiObject emailLabel2 = new UiObject(new UiSelector().text(email2));

	/**
	 * If wakeUp throws RemoteException, the whole test process exits with status 1 instead of
	 * running against a sleeping screen.
	 */
	protected void setUp() throws UiObjectNotFoundException {
		try {
			getUiDevice().wakeUp();
		} catch (RemoteException e) {
			System.out.println("Problem waking up device.");
			System.exit(1);
		}
	}

	public void testSettings() throws UiObjectNotFoundException {
		UiObject appsButton = new UiObject(new UiSelector().descriptionContains("Apps"));
		// Finds the Apps entry among the siblings of the DEVICE header in the system Settings
		// list.
		UiObject appsLabel = new UiObject(new UiSelector().text("DEVICE")).getFromParent(new UiSelector().text("Apps"));
		UiScrollable scrollable = new UiScrollable(new UiSelector().scrollable(true));
		UiObject settingsApp = new UiObject(new UiSelector().className("android.widget.TabHost").childSelector(
				new UiSelector().text("Settings")));
		UiObject boomerang = new UiObject(new UiSelector().textContains("Boomerang"));
		UiObject forceQuit = new UiObject(new UiSelector().textContains("Force"));
		UiObject ok = new UiObject(new UiSelector().text("OK"));
		UiObject yes = new UiObject(new UiSelector().text("Yes"));
		UiObject updating = new UiObject(new UiSelector().textContains("updating"));
		// Most selectors in this method serve only the recovery path in the catch block.
		UiObject accountSettings1 = emailLabel1.getFromParent(new UiSelector().text("Account Settings"));
		UiObject markedAsUnread = new UiObject(new UiSelector().text("Marked as unread"));
		UiObject unreadCheckBox = markedAsUnread.getFromParent(new UiSelector()
				.className("android.widget.CheckBox"));
		UiObject starred = new UiObject(new UiSelector().text("Starred"));
		UiObject starredCheckBox = starred
				.getFromParent(new UiSelector().className("android.widget.CheckBox"));
		UiObject topOfInbox = new UiObject(new UiSelector().textContains("top of your inbox"));
		UiObject topCheckBox = topOfInbox.getFromParent(new UiSelector()
				.className("android.widget.CheckBox"));
		UiObject labeled = new UiObject(new UiSelector().textContains("Labeled"));
		UiObject labeledCheckBox = labeled.getFromParent(new UiSelector()
				.className("android.widget.CheckBox"));
		UiObject removeAccount2 = emailLabel2.getFromParent(new UiSelector().text("Remove Account"));

		// redo stays true until a round completes. Once it is false, the remaining iterations do
		// nothing, and the final assertion fails only if no round got through.
		boolean redo = true;

		// run up to 3 rounds, stopping after the first round that passes
		for (int i = 0; i < 3; i++) {
			if (redo) {
				try {
					checkAddAccounts();
					checkAccountSettings();
					checkBoomerangSettings();
					checkRemoveAccount();
					checkSendAs();
					checkSwipe();
					checkMisc();
					redo = false;
					System.out.println("==================\nRound " + (i + 1) + " passed!!\n==================");
				} catch (Throwable t) {
					System.out.println("==================\nTest round " + (i + 1) + " failed:");
					t.printStackTrace();
					System.out.println("==================");
					// Recovery force-stops the app through the system Settings app, relaunches it
					// from the launcher, and restores the settings and accounts the first check
					// expects.
					getUiDevice().pressHome();
					appsButton.clickAndWaitForNewWindow();
					// Launcher pages scroll sideways. If the running UI Automator lacks
					// setAsHorizontalList, the NoSuchMethodError catch falls back to left swipes
					// of 15 steps each until the icon appears.
					try {
						scrollable.setAsHorizontalList();
						while (!settingsApp.exists()) {
							scrollable.scrollForward();
						}
						// The Settings list that follows scrolls vertically.
						scrollable.setAsVerticalList();
					} catch (NoSuchMethodError e) {
						while (!settingsApp.exists()) {
							scrollable.swipeLeft(15);
						}
					}
					settingsApp.clickAndWaitForNewWindow();
					while (!appsLabel.exists()) {
						scrollable.scrollForward();
					}
					appsLabel.clickAndWaitForNewWindow();
					// Opens the app's entry in the Apps list, presses Force stop and confirms with
					// OK.
					boomerang.clickAndWaitForNewWindow();
					forceQuit.click();
					ok.click();
					getUiDevice().pressHome();
					appsButton.clickAndWaitForNewWindow();
					try {
						scrollable.setAsHorizontalList();
						while (!boomerang.exists()) {
							scrollable.scrollForward();
						}
					} catch (NoSuchMethodError e) {
						while (!boomerang.exists()) {
							scrollable.swipeLeft(15);
						}
					}
					boomerang.clickAndWaitForNewWindow();
					/* restore default settings and account state before the next round */
					navigator.click();
					while (!settings.exists())
						menu.scrollForward();
					settings.clickAndWaitForNewWindow();
					accountSettings1.clickAndWaitForNewWindow();
					boomerangSettings.clickAndWaitForNewWindow();
					// Waits up to 1000 ms for the page before reading checkbox states. Each option
					// is clicked only if it is unchecked, so all four end up checked, which
					// checkBoomerangSettings asserts at its start.
					unreadCheckBox.waitForExists(1000L);
					if (!unreadCheckBox.isChecked()) {
						unreadCheckBox.click();
					}
					if (!starredCheckBox.isChecked()) {
						starredCheckBox.click();
					}
					if (!topCheckBox.isChecked()) {
						topCheckBox.click();
					}
					if (!labeledCheckBox.isChecked()) {
						labeledCheckBox.click();
					}
					save.click();
					settingsNavigator.clickAndWaitForNewWindow();
					// If the second account survived the failed round, it is removed so
					// checkAddAccounts can add it again. Otherwise the code backs out to the menu,
					// scrolls to the top and opens Inbox.
					if (removeAccount2.exists()) {
						removeAccount2.click();
						yes.clickAndWaitForNewWindow();
					} else {
						boomerangNavigator.clickAndWaitForNewWindow();
						menu.flingBackward();
						inbox.click();
					}
					// Waits up to 10 000 ms for any "updating" text to disappear before the next
					// round.
					updating.waitUntilGone(10 * 1000);
				}
			}
		}
		assertFalse("All three rounds failed", redo);
	}

	/**
	 * Adds email2 through the menu and the sign-in web page, then checks that the chooser lists
	 * both accounts and that switching between them works.
	 */
	protected void checkAddAccounts() throws UiObjectNotFoundException {
		navigator.clickAndWaitForNewWindow();
		while (!addAccount.exists())
			menu.scrollForward();
		addAccount.click();
		assertTrue(input.exists());
		assertTrue(submit.exists());
		input.setText(email2);
		submit.clickAndWaitForNewWindow();
		// Waits up to 10 000 ms for the progress bar, then for the UI to go idle, so the
		// credentials are typed only once the sign-in page is ready.
		progressBar.waitUntilGone(10 * 1000);
		getUiDevice().waitForIdle();
		// The trailing newline acts as an Enter key press that submits the form.
		webView.setText("PASSWORD_PLACEHOLDER\n");
		// Compose appearing within 10 000 ms marks the new account's inbox, and the title must
		// then show email2.
		compose.waitForExists(10 * 1000);
		assertEquals(navigator.getText(), email2);

		navigator.clickAndWaitForNewWindow();
		assertTrue(radioButton1.exists());
		assertTrue(radioButton2.exists());

		// Switching to account 1, then 2, then back to 1 checks that the title follows each
		// choice. The last switch leaves the first account active, as checkAccountSettings and
		// checkRemoveAccount expect.
		radioButton1.clickAndWaitForNewWindow();
		assertEquals(navigator.getText(), emailAddress);
		navigator.clickAndWaitForNewWindow();
		radioButton2.clickAndWaitForNewWindow();
		assertEquals(navigator.getText(), email2);
		navigator.clickAndWaitForNewWindow();
		radioButton1.clickAndWaitForNewWindow();
	}

	/**
	 * Opens Settings from the menu and checks both accounts' rows and the default swipe labels. It
	 * then edits the first account's name and signature, checking that Save keeps an edit and
	 * Cancel drops it. It ends on the account settings page, where checkBoomerangSettings clicks
	 * boomerangSettings first.
	 */
	protected void checkAccountSettings() throws UiObjectNotFoundException {
		UiObject generalLabel = new UiObject(new UiSelector().text("General"));
		UiObject accountSettings1 = emailLabel1.getFromParent(new UiSelector().text("Account Settings"));
		UiObject accountSettings2 = emailLabel2.getFromParent(new UiSelector().text("Account Settings"));
		UiObject removeAccount1 = emailLabel1.getFromParent(new UiSelector().text("Remove Account"));
		UiObject removeAccount2 = emailLabel2.getFromParent(new UiSelector().text("Remove Account"));

		// For each swipe row, the label read is a TextView sibling holding the current action.
		UiObject rightLabel = rightSwipe.getFromParent(new UiSelector()
				.className("android.widget.TextView"));
		UiObject leftLabel = leftSwipe.getFromParent(new UiSelector()
				.className("android.widget.TextView"));

		UiObject name = new UiObject(new UiSelector().text("Name"));
		UiObject nameLabel = name.getFromParent(new UiSelector().className("android.widget.TextView"));
		UiObject signature = new UiObject(new UiSelector().text("Mobile Signature"));
		UiObject signatureLabel = signature.getFromParent(new UiSelector()
				.className("android.widget.TextView"));

		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();

		assertTrue(generalLabel.exists());
		assertTrue(emailLabel1.exists());
		assertTrue(emailLabel2.exists());
		assertTrue(accountSettings1.exists());
		assertTrue(accountSettings2.exists());
		assertTrue(removeAccount1.exists());
		assertTrue(removeAccount2.exists());
		assertTrue(rightSwipe.exists());
		assertTrue(leftSwipe.exists());
		// checkSwipe puts these two values back at its end; if they are left changed, the next
		// round fails here.
		assertEquals(rightLabel.getText(), "Archive conversation");
		assertEquals(leftLabel.getText(), "Display actions");

		accountSettings1.clickAndWaitForNewWindow();

		assertTrue(name.exists());
		assertTrue(nameLabel.exists());
		assertTrue(signature.exists());
		assertTrue(signatureLabel.exists());
		assertTrue(sendFromSettings.exists());
		assertTrue(addSendFrom.exists());
		assertTrue(boomerangSettings.exists());
		name.click();
		assertTrue(save.exists());
		assertTrue(cancel.exists());
		assertTrue(input.exists());
		input.setText("Tester");
		save.click();
		// Save must put the typed text into the label beside Name, and after Cancel, "tEsT" must
		// not appear in it.
		assertTrue(nameLabel.getText().indexOf("Tester") >= 0);
		name.click();
		input.setText("tEsT");
		cancel.click();
		assertTrue(nameLabel.getText().indexOf("tEsT") < 0);
		signature.click();
		assertTrue(save.exists());
		assertTrue(cancel.exists());
		assertTrue(input.exists());
		input.setText("signature");
		save.click();
		assertTrue(signatureLabel.getText().indexOf("signature") >= 0);
		signature.click();
		input.setText("blah");
		cancel.click();
		assertTrue(signatureLabel.getText().indexOf("blah") < 0);
		// If the field's text contains the mail domain past index 0, it is replaced by the first
		// 11 characters of emailAddress, the part before '@'. Otherwise it is set to the full
		// address. For example, a field holding emailAddress gives indexOf > 0, so the short form
		// is saved.
		name.click();
		if (input.getText().indexOf("@mail.example") > 0)
			input.setText(emailAddress.substring(0, 11));
		else
			input.setText(emailAddress);
		save.click();
	}

	/**
	 * Checks that the four options default to checked and that Cancel discards a change, then
	 * unchecks all four. It then schedules the top inbox message, checks that it returns with its
	 * earlier read and starred state, and re-checks the four options.
	 */
	protected void checkBoomerangSettings() throws UiObjectNotFoundException {
		UiObject markedAsUnread = new UiObject(new UiSelector().text("Marked as unread"));
		UiObject unreadCheckBox = markedAsUnread.getFromParent(new UiSelector()
				.className("android.widget.CheckBox"));
		UiObject starred = new UiObject(new UiSelector().text("Starred"));
		UiObject starredCheckBox = starred
				.getFromParent(new UiSelector().className("android.widget.CheckBox"));
		UiObject topOfInbox = new UiObject(new UiSelector().textContains("top of your inbox"));
		UiObject topCheckBox = topOfInbox.getFromParent(new UiSelector()
				.className("android.widget.CheckBox"));
		UiObject labeled = new UiObject(new UiSelector().textContains("Labeled"));
		UiObject labeledCheckBox = labeled.getFromParent(new UiSelector()
				.className("android.widget.CheckBox"));
		UiObject email = new UiObject(new UiSelector().className("android.widget.ListView")
				.childSelector(new UiSelector().className("android.widget.RelativeLayout")));
		UiObject updating = new UiObject(new UiSelector().textContains("updating"));
		UiObject quickBar = email.getChild(new UiSelector().className("android.widget.LinearLayout"));
		UiObject boomerangButton = quickBar.getChild(new UiSelector().descriptionContains("Boomerang"));
		UiObject timeSpinner = new UiObject(new UiSelector().description("Send later time"));
		UiObject timeIncreaser = new UiObject(new UiSelector().className("android.widget.NumberPicker").instance(1)
				.childSelector(new UiSelector().className("android.widget.Button").instance(1)));
		UiObject pullRefresh = new UiObject(new UiSelector().className("android.widget.ListView"));
		UiObject timeError = new UiObject(new UiSelector().textContains("picked a date in the past"));
		UiObject boomerang = new UiObject(new UiSelector().text("Boomerang"));
		UiObject accountSettings = emailLabel.getFromParent(new UiSelector().text("Account Settings"));
		UiObject starredFolder = new UiObject(new UiSelector().text("Starred"));
		// These record the message's state before scheduling; with every option unchecked, the
		// message is expected back unchanged.
		boolean wasUnread = false;
		boolean wasStarred = false;

		boomerangSettings.clickAndWaitForNewWindow();
		markedAsUnread.waitForExists(10 * 1000);
		assertTrue(markedAsUnread.exists());
		assertTrue(unreadCheckBox.exists());
		assertTrue(starred.exists());
		assertTrue(starredCheckBox.exists());
		assertTrue(topOfInbox.exists());
		assertTrue(topCheckBox.exists());
		assertTrue(labeled.exists());
		assertTrue(labeledCheckBox.exists());
		
		assertTrue(unreadCheckBox.isChecked());
		assertTrue(starredCheckBox.isChecked());
		assertTrue(topCheckBox.isChecked());
		assertTrue(labeledCheckBox.isChecked());
		// After unchecking and Cancel, reopening must still show the box checked. The next four
		// clicks uncheck everything from the all-checked state, and Save stores that.
		unreadCheckBox.click();
		cancel.click();
		boomerangSettings.clickAndWaitForNewWindow();
		assertTrue(unreadCheckBox.isChecked());
		unreadCheckBox.click();
		starredCheckBox.click();
		topCheckBox.click();
		labeledCheckBox.click();
		save.click();

		settingsNavigator.clickAndWaitForNewWindow();
		boomerangNavigator.clickAndWaitForNewWindow();
		menu.flingBackward();
		inbox.clickAndWaitForNewWindow();
		updating.waitUntilGone(1000L);

		// get email unread status and title
		String boomerangTitle = email.getChild(new UiSelector().description("subject")).getText();
		// The first ImageView in the row has a content description of "unread" or "read";
		// equalsIgnoreCase accepts either letter case.
		if (email.getChild(new UiSelector().className("android.widget.ImageView").instance(0)).getContentDescription().equalsIgnoreCase("unread"))
			wasUnread = true;

		// check email starred status
		navigator.click();
		starredFolder.clickAndWaitForNewWindow();
		// The message counts as starred if a row with the same subject text shows in the Starred
		// folder.
		if (new UiObject(new UiSelector().text(boomerangTitle)).exists())
			wasStarred = true;
		navigator.click();
		inbox.clickAndWaitForNewWindow();
		updating.waitUntilGone(10 * 1000);
		// Swiping the row left by 25 steps reveals its quick action bar, which holds the button
		// that opens the scheduler.
		email.swipeLeft(25);
		boomerangButton.click();
		timeSpinner.clickAndWaitForNewWindow();
		// timeIncreaser is the second button inside the second NumberPicker (instance indexes
		// start at 0), so one click moves that picker one step. If the app reports a past time, OK
		// dismisses the error, and the picker is moved one more step before saving again.
		timeIncreaser.click();
		done.click();
		save.click();
		if (timeError.exists()) {
			ok.click();
			timeSpinner.clickAndWaitForNewWindow();
			timeIncreaser.click();
			done.click();
			save.click();
		}

		// Matches the row by its subject description and the recorded title; after saving, it must
		// leave the inbox within 1000 ms.
		UiObject boomerangedMessage = new UiObject(new UiSelector().description("subject").text(boomerangTitle));
		boomerangedMessage.waitUntilGone(1000L);
		assertTrue(!boomerangedMessage.exists());

		// Sleeps two minutes so the scheduled time passes. An interrupt only prints its message,
		// and the checks continue early.
		try {
			TimeUnit.MINUTES.sleep(2);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}

		// boomeranged message keeps its earlier unread and starred status
		pullRefresh.swipeDown(15);
		updating.waitUntilGone(1000L);
		boomerangedMessage.waitForExists(10 * 1000);
		assertTrue(boomerangedMessage.exists());
		if (wasUnread)
			assertTrue(email.getChild(new UiSelector().className("android.widget.ImageView").instance(0)).getContentDescription().equalsIgnoreCase("unread"));
		else
			assertTrue(email.getChild(new UiSelector().className("android.widget.ImageView").instance(0)).getContentDescription().equalsIgnoreCase("read"));
		navigator.click();
		starred.click();
		updating.waitUntilGone(1000L);
		if (wasStarred)
			assertTrue(boomerangedMessage.exists());
		else
			assertFalse(boomerangedMessage.exists());
		navigator.click();
		// Once returned, the message must not be listed in the view opened by the boomerang menu
		// entry.
		boomerang.click();
		updating.waitUntilGone(1000L);
		assertFalse(boomerangedMessage.exists());

		// return everything to default
		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();
		accountSettings.clickAndWaitForNewWindow();
		boomerangSettings.clickAndWaitForNewWindow();
		// From the all-unchecked state saved earlier, one click each re-checks the four options.
		// The final click leaves the Settings list open for checkRemoveAccount.
		unreadCheckBox.click();
		starredCheckBox.click();
		topCheckBox.click();
		labeledCheckBox.click();
		save.click();
		settingsNavigator.click();
	}

	/**
	 * Starts on the Settings list. Answering No must keep the second account and its row buttons;
	 * Yes must remove it and leave only the first account, both in the title and in the chooser.
	 * email2 is then added again the same way checkAddAccounts does it and removed once more, so
	 * the method ends with a single account.
	 */
	protected void checkRemoveAccount() throws UiObjectNotFoundException {
		UiObject accountSettings2 = emailLabel2.getFromParent(new UiSelector().text("Account Settings"));
		UiObject removeAccount2 = emailLabel2.getFromParent(new UiSelector().text("Remove Account"));
		UiObject yes = new UiObject(new UiSelector().text("Yes"));
		UiObject no = new UiObject(new UiSelector().text("No"));

		removeAccount2.click();
		assertTrue(yes.exists());
		assertTrue(no.exists());
		no.click();
		assertTrue(emailLabel2.exists());
		assertTrue(accountSettings2.exists());
		assertTrue(removeAccount2.exists());

		removeAccount2.click();
		yes.click();
		// Allows up to 1000 ms for the Settings list to refresh after removal.
		emailLabel1.waitForExists(1000L);
		assertEquals(navigator.getText(), emailAddress);

		navigator.clickAndWaitForNewWindow();
		assertTrue(radioButton1.exists());
		assertFalse(radioButton2.exists());
		while (!addAccount.exists())
			menu.scrollForward();
		addAccount.click();
		input.setText(email2);
		submit.clickAndWaitForNewWindow();
		progressBar.waitUntilGone(10 * 1000);
		getUiDevice().waitForIdle();
		webView.setText("PASSWORD_PLACEHOLDER\n");
		compose.waitForExists(10 * 1000);
		assertEquals(navigator.getText(), email2);

		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();
		removeAccount2.click();
		yes.click();
		assertEquals(navigator.getText(), emailAddress);
	}

	/**
	 * Adds a send-from address with a display name to the first account and checks it in the
	 * settings list and in the compose screen's sender spinner. It then removes the address and
	 * returns to Inbox.
	 */
	protected void checkSendAs() throws UiObjectNotFoundException {
		String addEmail = "qatester005@mail.example";
		String name = "test5";

		UiObject accountSettings = emailLabel.getFromParent(new UiSelector().text("Account Settings"));
		// Both fields are EditText siblings of the element whose text contains "Email": instance 0
		// is the address field and instance 1 the name field.
		UiObject emailField = new UiObject(new UiSelector().textContains("Email")).getFromParent(new UiSelector().className("android.widget.EditText").instance(0));
		UiObject nameField = new UiObject(new UiSelector().textContains("Email")).getFromParent(new UiSelector().className("android.widget.EditText").instance(1));
		UiObject sendFromEmail = new UiObject(new UiSelector().textContains(addEmail));
		UiObject sendFromName = new UiObject(new UiSelector().text(name));
		UiObject toggle = new UiObject(new UiSelector().descriptionContains("Toggle"));
		UiObject spinner = new UiObject(new UiSelector().className("android.widget.Spinner"));
		// sendFromChoice searches inside the spinner, so it matches only once the chosen address
		// is shown as the spinner's value.
		UiObject sendFromChoice = spinner.getChild(new UiSelector().textContains(addEmail));
		UiObject remove = new UiObject(new UiSelector().textContains("Remove"));

		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();
		accountSettings.clickAndWaitForNewWindow();
		addSendFrom.click();
		emailField.setText(addEmail);
		nameField.setText(name);
		save.click();
		progressBar.waitUntilGone(10 * 1000);
		assertTrue(sendFromEmail.exists());
		assertTrue(sendFromName.exists());

		settingsNavigator.click();
		boomerangNavigator.click();
		menu.flingBackward();
		inbox.click();
		compose.click();
		// After toggle is clicked, the sender spinner must be present. Picking the new address
		// must make it the spinner's value, and close leaves the compose screen.
		toggle.click();
		assertTrue(spinner.exists());
		spinner.click();
		assertTrue(sendFromEmail.exists());
		sendFromEmail.click();
		assertTrue(sendFromChoice.exists());
		close.click();

		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();
		accountSettings.clickAndWaitForNewWindow();
		// Clicking remove takes the added address out again, so the next round can add it without
		// a duplicate.
		remove.click();

		settingsNavigator.click();
		boomerangNavigator.click();
		menu.flingBackward();
		inbox.click();
	}

	/**
	 * Sets right swipe to Delete and left swipe to Archive and checks the labels. It then swipes
	 * the top inbox row each way, expects matching Delete or Archive text, and undoes each action.
	 * It ends by setting right back to Archive and left to Display, the values
	 * checkAccountSettings asserts.
	 */
	protected void checkSwipe() throws UiObjectNotFoundException {
		UiObject rightLabel = rightSwipe.getFromParent(new UiSelector()
				.className("android.widget.TextView"));
		UiObject leftLabel = leftSwipe.getFromParent(new UiSelector()
				.className("android.widget.TextView"));
		UiObject archive = new UiObject(new UiSelector().className("android.widget.RadioButton").textContains(
				"Archive"));
		UiObject delete = new UiObject(new UiSelector().className("android.widget.RadioButton").textContains(
				"Delete"));
		UiObject display = new UiObject(new UiSelector().className("android.widget.RadioButton").textContains(
				"Display"));
		// email matches the first RelativeLayout in the message list, the top inbox row.
		UiObject email = new UiObject(new UiSelector().className("android.widget.ListView")
				.childSelector(new UiSelector().className("android.widget.RelativeLayout")));
		UiObject deletedLabel = new UiObject(new UiSelector().textContains("Delete"));
		UiObject archivedLabel = new UiObject(new UiSelector().textContains("Archive"));
		UiObject undoButton = new UiObject(new UiSelector().description("Undo"));

		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();

		rightSwipe.click();
		assertTrue(archive.exists());
		assertTrue(delete.exists());
		assertTrue(display.exists());
		delete.click();
		assertTrue(rightLabel.getText().indexOf("Delete") >= 0);
		leftSwipe.click();
		archive.click();
		assertTrue(leftLabel.getText().indexOf("Archive") < 0 ? false : true);

		boomerangNavigator.click();
		menu.flingBackward();
		inbox.clickAndWaitForNewWindow();

		// Each swipe uses 15 steps, and Undo is clicked right after it, so the top row is restored
		// before the next swipe.
		email.swipeRight(15);
		assertTrue(deletedLabel.exists());
		undoButton.click();

		email.swipeLeft(15);
		assertTrue(archivedLabel.exists());
		undoButton.click();

		navigator.clickAndWaitForNewWindow();
		while (!settings.exists())
			menu.scrollForward();
		settings.clickAndWaitForNewWindow();
		rightSwipe.click();
		archive.click();
		leftSwipe.click();
		display.click();
		boomerangNavigator.click();
	}

	/**
	 * Starts by scrolling menu, so it relies on the screen checkSwipe leaves behind. It then
	 * checks the feedback flow, paging in the help tutorial and the About title.
	 */
	protected void checkMisc() throws UiObjectNotFoundException {
		UiObject feedback = new UiObject(new UiSelector().text("Send Feedback"));
		UiObject help = new UiObject(new UiSelector().text("Help"));
		UiObject about = new UiObject(new UiSelector().text("About"));
		UiObject to = new UiObject(new UiSelector().text("support+android@vendor.example"));
		UiObject subj = new UiObject(new UiSelector().text("Boomerang for Android App Feedback"));
		UiObject next = new UiObject(new UiSelector().text("Next"));
		UiObject previous = new UiObject(new UiSelector().text("Previous"));
		UiObject finish = new UiObject(new UiSelector().text("Finish"));
		UiObject introImage = new UiObject(new UiSelector().description("Introductory image"));
		UiObject loveIt = new UiObject(new UiSelector().textContains("Love it"));
		UiObject needsWork = new UiObject(new UiSelector().textContains("Needs work"));

		while (!feedback.exists())
			menu.scrollForward();
		feedback.clickAndWaitForNewWindow();
		assertTrue(loveIt.exists());
		assertTrue(needsWork.exists());
		// Needs work must open a compose screen with the support address and subject filled in;
		// close followed by No leaves it.
		needsWork.clickAndWaitForNewWindow();
		assertTrue(to.exists());
		assertTrue(subj.exists());
		close.clickAndWaitForNewWindow();
		no.clickAndWaitForNewWindow();

		help.clickAndWaitForNewWindow();
		assertTrue(next.exists());
		assertTrue(previous.exists());
		assertTrue(introImage.exists());
		// On the first help page, Previous is disabled and Next is enabled; one Next and then one
		// Previous must return to that state.
		assertTrue(next.isEnabled());
		assertFalse(previous.isEnabled());
		next.click();
		assertTrue(next.isEnabled());
		assertTrue(previous.isEnabled());
		previous.click();
		assertTrue(next.isEnabled());
		assertFalse(previous.isEnabled());

		// Swipes the intro image left until Next is gone, which marks the last page, where Finish
		// shows. Clicking Previous until it is disabled returns to page one, and clicking Next
		// until Finish shows reaches the end again.
		while (next.exists())
			introImage.swipeLeft(15);
		assertTrue(previous.exists());
		assertTrue(finish.exists());
		assertTrue(previous.isEnabled());
		assertTrue(finish.isEnabled());
		while (previous.isEnabled())
			previous.click();
		assertTrue(next.exists());
		assertTrue(previous.exists());
		assertTrue(introImage.exists());
		assertTrue(next.isEnabled());
		assertFalse(previous.isEnabled());
		while (!finish.exists())
			next.click();
		finish.clickAndWaitForNewWindow();

		while (!about.exists())
			menu.scrollForward();
		about.click();
		// The title must read the About text before two back presses leave the page.
		assertEquals(navigator.getText(), "About Boomerang for Android");
		getUiDevice().pressBack();
		getUiDevice().pressBack();
	}
}
