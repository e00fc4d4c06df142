/*
 * Checks the app's navigation drawer, its folder titles and its search through UI Automator.
 * testLabel runs checkMenu, checkFolders and checkSearch in that order and gives them up to three
 * rounds. Any Throwable in a round triggers recovery: the app is force-stopped from its system
 * info page in Settings and relaunched from the app drawer before the next round. The static
 * selectors are shared by all methods. checkFolders relies on checkMenu having left the drawer
 * open, and checkSearch ends by selecting the inbox.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

public class LabelTest extends UiAutomatorTestCase {
	static String emailAddress = "qa.account@mail.example";
	/**
	 * Matched by substring, so it finds the drawer's search field both when checking the menu and
	 * when typing a query.
	 */
	static UiObject searchBar = new UiObject(new UiSelector().textContains("Search"));
	/**
	 * A RadioButton whose text contains the account address; checkMenu requires it to be present
	 * and checked, so the test account must be the selected one.
	 */
	static UiObject emailRadioButton = new UiObject(new UiSelector().
			className("android.widget.RadioButton").
			textContains(emailAddress));
	static UiObject inbox = new UiObject(new UiSelector().text("Inbox"));
	static UiObject allMail = new UiObject(new UiSelector().text("All Mail"));
	static UiObject important = new UiObject(new UiSelector().text("Important"));
	static UiObject starred = new UiObject(new UiSelector().text("Starred"));
	static UiObject sent = new UiObject(new UiSelector().text("Sent"));
	static UiObject boomerang = new UiObject(new UiSelector().text("Boomerang"));
	static UiObject boomerangOutbox = new UiObject(new UiSelector().text("Boomerang-Outbox"));
	static UiObject addAccount = new UiObject(new UiSelector().
			className("android.widget.Button").
			text("Add Account"));
	static UiObject settings = new UiObject(new UiSelector().
			className("android.widget.Button").
			text("Settings"));
	static UiObject sendFeedback = new UiObject(new UiSelector().
			className("android.widget.Button").
			text("Send Feedback"));
	static UiObject help = new UiObject(new UiSelector().
			className("android.widget.Button").
			text("Help"));
	static UiObject about = new UiObject(new UiSelector().
			className("android.widget.Button").
			text("About"));
	/**
	 * First TextView child of a LinearLayout; clicking it opens the drawer, and assertTitle reads
	 * its text as the current folder title.
	 */
	static UiObject navigator = new UiObject(new UiSelector().
			className("android.widget.LinearLayout").
			childSelector(new UiSelector().
					className("android.widget.TextView")));
	/**
	 * The drawer's scroll list; scrollForItem moves it forward and checkFolders flings it back to
	 * the top.
	 */
	static UiScrollable menu = new UiScrollable(new UiSelector().
			className("android.view.View").
			childSelector(new UiSelector().
					className("android.widget.ScrollView")));
	
    @Override
    protected void setUp() throws UiObjectNotFoundException {
        // Wake up the device.
        try {
            // Runs before each test method; a RemoteException ends the whole process with status 1
            // instead of failing the test.
            getUiDevice().wakeUp();
        } catch (RemoteException e) {
            System.out.println("Problem waking up device.");
            System.exit(1);
        }
    }

	public void testLabel() throws UiObjectNotFoundException {
		// Recovery-path selectors; UiObject resolves its selector at each action, so the same
		// objects serve every round.
		UiObject appsButton = new UiObject(new UiSelector().descriptionContains("Apps"));
		// The "Apps" entry found next to the "DEVICE" header in the Settings list.
		UiObject appsLabel = new UiObject(new UiSelector().
				text("DEVICE")).getFromParent(new UiSelector().
						text("Apps"));
		UiScrollable scrollable = new UiScrollable(new UiSelector().scrollable(true));
		// Shadows the static Settings button; this one is the launcher icon inside a TabHost.
		UiObject settings = new UiObject(new UiSelector().
				className("android.widget.TabHost").
				childSelector(new UiSelector().
						text("Settings")));
		// Shadows the static exact-text field; the substring match finds both the launcher icon
		// and the entry in the system app list.
		UiObject boomerang = new UiObject(new UiSelector().textContains("Boomerang"));
		UiObject forceQuit = new UiObject(new UiSelector().textContains("Force"));
		UiObject ok = new UiObject(new UiSelector().text("OK"));
		UiObject updating = new UiObject(new UiSelector().textContains("updating"));
		
		// Up to three attempts; once a round passes the remaining ones are skipped.
		boolean redo = true;
		for (int i = 0; i < 3; i++) {
			if (redo) {
				try {
					// Examine the menu to make sure everything exists and is correct.
					checkMenu();

					// Examine the folders to make sure their titles are correct.
					checkFolders();
					
					// Check for search results
					checkSearch();
					
					// Reached only when all three checks return, so any assertion failure or
					// exception leaves redo true.
					redo = false;
					
					System.out.println("==================\nRound " + (i + 1) + " passed!!\n==================");
				} catch (Throwable t) {
					System.out.println("==================\nTest round " + (i + 1) + " failed:");
					t.printStackTrace();
					System.out.println("==================");
					
					// Force quit the app by navigating to the app's system info page
					getUiDevice().pressHome();
					appsButton.clickAndWaitForNewWindow();
					try {
						// If setAsHorizontalList is missing at runtime, the NoSuchMethodError
						// branch searches by swiping left on the same scrollable instead.
						scrollable.setAsHorizontalList();
						while (!settings.exists()) {
							scrollable.scrollForward();
						}
						// The Settings list that follows scrolls vertically.
						scrollable.setAsVerticalList();
					} catch (NoSuchMethodError e) {
						while (!settings.exists()) {
							scrollable.swipeLeft(15);
						}
					}
					settings.clickAndWaitForNewWindow();
					
					// Scrolls the Settings list until the Apps entry appears.
					while (!appsLabel.exists()) {
						scrollable.scrollForward();
					}
					appsLabel.clickAndWaitForNewWindow();
					boomerang.clickAndWaitForNewWindow();
					// forceQuit matches the button by the substring "Force", and ok confirms the
					// dialog that follows.
					forceQuit.click();
					ok.click();
					
					// Relaunch the app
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
					// Gives the relaunched app up to 10 s to clear any text containing "updating"
					// before the next round.
					updating.waitUntilGone(10000);
				}
			}
		}
		// Fails only when every one of the three rounds threw.
		assertFalse("All three rounds failed", redo);
	}
	
	/**
	 * scrollForItem never scrolls backward, so the call order matters: an item above the current
	 * scroll position would not be brought back into view.
	 */
	protected void checkMenu() throws UiObjectNotFoundException {
		//Open the menu
		navigator.click();
		
		// Everything's there?
		assertTrue(searchBar.exists());
		assertTrue(emailRadioButton.exists());
		assertTrue(emailRadioButton.isChecked());
		scrollForItem(inbox);
		scrollForItem(allMail);
		scrollForItem(starred);
		scrollForItem(sent);
		scrollForItem(boomerang);
		scrollForItem(boomerangOutbox);
		scrollForItem(addAccount);
		scrollForItem(settings);
		scrollForItem(sendFeedback);
		scrollForItem(help);
		scrollForItem(about);
	}
	
	/**
	 * Scrolls the menu forward until the item exists or the menu ends. The two Boomerang labels
	 * first get up to 10 s to appear, because scrolling alone may not reveal them.
	 */
	protected void scrollForItem(UiObject toFind) throws UiObjectNotFoundException {
		// Stops when the item is found or when scrollForward returns false at the end of the list,
		// and the assertion then decides. Example: an item on the third page takes two successful
		// scrolls. The identity checks apply only to these exact static objects.
		while(!toFind.exists()) {
			if (toFind == boomerang || toFind == boomerangOutbox) {
				toFind.waitForExists(10000);
			}
			if (!menu.scrollForward()) break;
		}
		assertTrue(toFind.exists());
	}
	
	/**
	 * Selecting the inbox comes first; each assertTitle call then reopens the drawer itself
	 * through navigator.
	 */
	protected void checkFolders() throws UiObjectNotFoundException {
		// Return to the top of the menu
		menu.flingBackward();
		
		
		// All the titles are right?
		inbox.clickAndWaitForNewWindow();
		assertTitle(allMail, "All Mail");
	    assertTitle(important, "Important");
	    assertTitle(starred, "Starred");
	    assertTitle(sent, "Sent");
	    assertTitle(boomerang, "Boomerang");
	    assertTitle(boomerangOutbox, "Boomerang-Outbox");
	}
	
	/**
	 * Types the subject "Coffee" into a new message, closes it and answers Yes to the prompt, then
	 * searches for lowercase "coffee" with a typed newline.
	 */
	protected void checkSearch() throws UiObjectNotFoundException {
		UiObject compose = new UiObject(new UiSelector().description("Compose"));
		UiObject subjectField = new UiObject(new UiSelector().text("Subject:"));
		UiObject closeButton = new UiObject(new UiSelector().description("Close"));
		UiObject yesButton = new UiObject(new UiSelector().text("Yes"));
		// Requires exact text "Coffee" in a RelativeLayout row of a ListView, so the lowercase
		// query in the search field does not count as a result.
		UiObject emailCoffee = new UiObject(new UiSelector().className("android.widget.ListView").
				childSelector(new UiSelector().className("android.widget.RelativeLayout")).
				childSelector(new UiSelector().text("Coffee")));
		
		// Send an email with "Coffee" in the subject
		compose.clickAndWaitForNewWindow();
		subjectField.setText("Coffee");
		closeButton.clickAndWaitForNewWindow();
		yesButton.clickAndWaitForNewWindow();
		
		// Search for "coffee"
		navigator.click();
		searchBar.setText("coffee\n");
		// Allows up to 100 s for the result row to appear.
		emailCoffee.waitForExists(100000);
		assertTrue(emailCoffee.exists());
		
		// Return to the inbox
		searchBar.click();
		inbox.click();
	}
	
    /**
     * Opens the drawer, selects the label and compares the title with String.equals, so case and
     * spacing must match exactly. The two Boomerang labels get up to 10 s to appear first.
     */
    protected void assertTitle(UiObject label, String labelName) throws UiObjectNotFoundException {
    	navigator.click();
    	if (label == boomerang || label == boomerangOutbox) {
			label.waitForExists(10000);
		}
    	label.clickAndWaitForNewWindow();
    	assertTrue(navigator.getText().equals(labelName));
    }
}
