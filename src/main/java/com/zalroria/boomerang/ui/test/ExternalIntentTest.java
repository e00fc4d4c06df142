package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

public class ExternalIntentTest extends UiAutomatorTestCase {
	/**
	 * Each UiObject holds only a selector and finds its view again on every call, so these can be
	 * built before their screens exist and reused by every check.
	 */
	UiObject appsButton = new UiObject(new UiSelector().description("Apps"));
	UiScrollable appView = new UiScrollable(new UiSelector().scrollable(true));
	UiObject boomerang = new UiObject(new UiSelector().textContains("Boomerang"));
	UiObject share = new UiObject(new UiSelector().textContains("Share"));
	UiObject moreOptions = new UiObject(new UiSelector().text("More options"));
	/**
	 * The second EditText on the compose screen, index 1 counting from 0.
	 */
	UiObject emailBody = new UiObject(new UiSelector().className("android.widget.EditText").instance(1));

	@Override
	protected void setUp() throws UiObjectNotFoundException {
		try {
            getUiDevice().wakeUp();
        }
        catch (RemoteException e) {
            // A device that cannot be woken ends the whole test process, not just this test.
            System.out.println("Problem waking up device.");
            System.exit(1);
        }

	}

	public void testIntents() throws UiObjectNotFoundException {

		// Shadows the field of the same name, matching any description that contains "Apps" rather
		// than an exact one.
		UiObject appsButton =
				new UiObject(new UiSelector().descriptionContains("Apps"));

		// Create a UiObject to represent the Apps tab text.
		UiObject appsLabel = new UiObject(new UiSelector().text("DEVICE")).getFromParent(new UiSelector().text("Apps"));
		
		// Create a UiScrollable object to interact with the view swipe through the apps.
		UiScrollable scrollable = new UiScrollable(new UiSelector().scrollable(true));
		
		// Create a UiObject to represent the settings TextView.
		UiObject settings = new UiObject(new UiSelector().className("android.widget.TabHost").childSelector(new UiSelector().text("Settings")));
		
		UiObject boomerang = new UiObject(new UiSelector().textContains("Boomerang"));
		UiObject forceQuit = new UiObject(new UiSelector().textContains("Force"));
		UiObject ok = new UiObject(new UiSelector().text("OK"));
		UiObject updating = new UiObject(new UiSelector().textContains("updating"));

		// Up to three rounds run. Once a round passes, redo stays false and the remaining
		// iterations do nothing. Any Throwable, including a failed assertion, triggers the
		// recovery steps below.
		boolean redo = true;
		for (int i = 0; i < 3; i++) {
			if (redo) {
				try {
					checkReddit();
					checkBrowser();
					redo = false;
					System.out.println("==================\nRound " + (i+1) + " passed!!\n==================");
				} catch (Throwable t) {
					System.out.println("==================\nTest round " + (i+1) + " failed:");
					t.printStackTrace();
					System.out.println("==================");
				
					// Simulate a short press on the HOME button.
					getUiDevice().pressHome();

					// Click on apps button and wait for new window to appear.
					appsButton.clickAndWaitForNewWindow();
					
					try {
						scrollable.setAsHorizontalList();
						
						// Scroll horizontally until Settings appears
						while (!settings.exists()) {
							scrollable.scrollForward();
						}
						// The Settings list that follows scrolls vertically.
						scrollable.setAsVerticalList();
					} catch (NoSuchMethodError e) {
						// fallback when horizontal scrolling is unavailable
						while (!settings.exists()) {
							scrollable.swipeLeft(15);
						}
					}
					
					settings.clickAndWaitForNewWindow();
					
					// Scrolls down the Settings list to the Apps entry under DEVICE.
					while (!appsLabel.exists()) {
						scrollable.scrollForward();
					}
					
					appsLabel.clickAndWaitForNewWindow();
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
					// Waits up to 10 seconds for the relaunched app to finish updating before the
					// next round.
					updating.waitUntilGone(10000);
				}
			}
		}
		assertFalse("All three rounds failed", redo);
	}

	public void checkContacts() throws UiObjectNotFoundException {
		UiObject contacts = new UiObject(new UiSelector().text("People"));
		UiObject testContact = new UiObject(new UiSelector().text("Test"));
		UiObject okButton = new UiObject(new UiSelector().text("OK"));
		UiObject justOnce = new UiObject(new UiSelector().text("Just once"));

		UiScrollable contactList = new UiScrollable(new UiSelector().scrollable(true));

		// Simulate a short press on the HOME button.
		getUiDevice().pressHome();
		
		contacts.clickAndWaitForNewWindow();
		// only scroll when the contact list is scrollable
		if (contactList.exists()) {
			// scroll down to the respective test contact
			while (!testContact.exists()) {
				contactList.scrollForward();
			}
		}
		
		testContact.clickAndWaitForNewWindow();
		
		// share the contact
		if (moreOptions.exists()) {
			moreOptions.click();
		} else {
			getUiDevice().pressMenu();
		}
		share.clickAndWaitForNewWindow();
		if (okButton.exists()) {
			okButton.clickAndWaitForNewWindow();
		}
		assertTrue(boomerang.exists());
		boomerang.click();
		if (justOnce.exists()) {
			justOnce.clickAndWaitForNewWindow();
		}

		// we started a new activity but the UI takes a little bit to load
		emailBody.waitForExists(10*1000);
		String emailText = emailBody.getText();
		assertTrue(emailText.indexOf("Test") >= 0);
		assertTrue(emailText.indexOf("test@test.com") >= 0);
	}
	
	public void checkReddit() throws UiObjectNotFoundException {
		// Create a UiObject to represent the Reddit TextView.
		UiObject reddit = new UiObject(new UiSelector().className("android.widget.TabHost").childSelector(new UiSelector().textContains("reddit")));
		
		// Create a UiObject to represent the list of posts and the first post.
		UiObject post = new UiObject(new UiSelector().className("android.widget.ListView").childSelector(new UiSelector().className("android.widget.LinearLayout")));
		UiObject redditShare = new UiObject(new UiSelector().text("share"));
		UiObject shareLink = new UiObject(new UiSelector().text("Share link"));
		UiObject postTitle = post.getChild(new UiSelector().className("android.widget.LinearLayout").childSelector(new UiSelector().className("android.widget.TextView").instance(1)));
		
		UiObject subject = new UiObject(new UiSelector().text("Subject:"));
		UiObject subjectEditText = subject.getFromParent(new UiSelector().className("android.widget.EditText"));
		UiObject closeButton = new UiObject(new UiSelector().description("Close"));
		UiObject noButton = new UiObject(new UiSelector().text("No"));

		// Simulate a short press on the HOME button.
		getUiDevice().pressHome();

		// Click on apps button and wait for new window to appear.
		appsButton.clickAndWaitForNewWindow();
		
		try {
			appView.setAsHorizontalList();
			// Scroll through app window horizontally to find the app
			while (!reddit.exists()) {
				appView.scrollForward();
			}
		} catch (NoSuchMethodError e) {
			// fallback when horizontal scrolling is unavailable
			while (!reddit.exists()) {
				appView.swipeLeft(15);
			}
		}

		reddit.clickAndWaitForNewWindow();
		postTitle.waitForExists(10*1000);
		// Read before sharing, because the subject is expected to equal this title without its
		// trailing "(url)".
		String title = chopUrl(postTitle.getText());
		
		// open the first post
		if (!redditShare.exists()) {
			post.click();
		}
		// share the first post
		redditShare.clickAndWaitForNewWindow();
		if (shareLink.exists()) {
			shareLink.clickAndWaitForNewWindow();
		}
		assertTrue(boomerang.exists());
		boomerang.click();

		// we started a new activity but the UI takes a little bit to load
		subject.waitForExists(10*1000);
		assertTrue(emailBody.getText().indexOf("http://") >= 0);
		assertEquals(title, subjectEditText.getText());
		// Closes the compose screen, then chooses No on the prompt that follows.
		closeButton.click();
		noButton.click();
	}

	public void checkBrowser() throws UiObjectNotFoundException {
		// Create UiObjects to represent the Browser and Chrome launcher entries.
		UiObject browser = new UiObject(new UiSelector().className("android.widget.TabHost").childSelector(new UiSelector().text("Browser")));
		UiObject chrome = new UiObject(new UiSelector().className("android.widget.TabHost").childSelector(new UiSelector().text("Chrome")));
		
		// Create a UiObject to represent the URL and page title.
		UiObject urlBar = new UiObject(new UiSelector().className("android.widget.EditText"));
		UiObject pageTitle = new UiObject(new UiSelector().className("android.widget.TextView"));
		
		// get page contents
		UiObject pageInfo = new UiObject(new UiSelector().className("android.widget.ImageView"));
		UiObject okButton = new UiObject(new UiSelector().text("OK"));
		
		UiObject closeButton = new UiObject(new UiSelector().description("Close"));
		UiObject noButton = new UiObject(new UiSelector().text("No"));
		UiObject subject = new UiObject(new UiSelector().text("Subject:"));
		UiObject subjectEditText = subject.getFromParent(new UiSelector().className("android.widget.EditText"));
		
		UiObject stop = new UiObject(new UiSelector().textContains("Stop page"));
		
		// Simulate a short press on the HOME button.
		getUiDevice().pressHome();

		// Click on apps button and wait for new window to appear.
		appsButton.clickAndWaitForNewWindow();
		
		try {
			appView.setAsHorizontalList();
			// Scroll through app window horizontally to find a browser
			while (!(chrome.exists() || browser.exists())) {
				appView.scrollForward();
			}
		} catch (NoSuchMethodError e) {
			// fallback when horizontal scrolling is unavailable
			while (!(chrome.exists() || browser.exists())) {
				appView.swipeLeft(15);
			}
		}

		
		// Browser wins when both Browser and Chrome are installed.
		if (browser.exists()) {
			browser.clickAndWaitForNewWindow();
		} else {
			chrome.clickAndWaitForNewWindow();
		}
		
		String url = urlBar.getText();
		// Waits only 1 second. If no TextView title shows, the title is taken from the page-info
		// dialog instead.
		pageTitle.waitForExists(1000);
		String title;
		
		if (pageTitle.exists()) {
			title = pageTitle.getText();
			System.out.println(title);
			// A new-tab page has no useful title or URL, so a page is loaded by typing an address
			// ending in a newline to submit it.
			if (title.indexOf("New Tab") >= 0 || title.indexOf("Most visited") >= 0) {
				urlBar.setText("homepage.example\n");
				stop.waitUntilGone(10000);
				
				title = pageTitle.getText();
				url = urlBar.getText();
			}
		} else {
			UiObject webView = new UiObject(new UiSelector().className("android.webkit.WebView"));
			stop.waitUntilGone(10000);
			webView.waitForExists(10000);
			webView.swipeDown(15);
			pageInfo.clickAndWaitForNewWindow();
			UiObject infoText = new UiObject(new UiSelector().className("android.widget.ScrollView").childSelector(new UiSelector().className("android.widget.TextView")));
			title = infoText.getText();
			okButton.click();
		}

		// share
		if (moreOptions.exists()) {
			moreOptions.click();
		} else {
			getUiDevice().pressMenu();
		}
		
		share.clickAndWaitForNewWindow();
		// The share chooser may take time to list Boomerang.
		boomerang.waitForExists(10*1000);
		assertTrue(boomerang.exists());
		boomerang.click();

		// we started a new activity but the UI takes a little bit to load
		subject.waitForExists(10*1000);
		// The shared email body must contain the URL read from the address bar.
		assertTrue(emailBody.getText().indexOf(url) >= 0);
		assertEquals(title, subjectEditText.getText());
		closeButton.click();
		noButton.click();
	}
	
	/**
	 * Chops the text from a reddit post name of the url within parentheses
	 * @param toChop
	 * @return String immediately previous to the last '('
	 */
	protected String chopUrl(String toChop) {
		// Drops the '(' and the one character before it, usually a space: "Title (example.com)"
		// gives "Title". A '(' at index 0, or no '(' at all, gives a negative end index and throws
		// StringIndexOutOfBoundsException.
		return toChop.substring(0, toChop.lastIndexOf("(") - 1);
	}
}
