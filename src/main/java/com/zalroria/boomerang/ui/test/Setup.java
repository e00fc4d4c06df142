/*
 * Prepares the device for the other tests through a fixed sequence in testSetup. It signs the test
 * account into the app, sends five messages to that account with random subjects, and installs an
 * app from the store unless it is already installed. It then sets display sleep to five minutes,
 * adds a contact, and switches the USB connection mode from the notification shade. Every step
 * except fillInbox starts from the home screen. The steps share appsButton, scrollable and
 * emailAddress. They do not check each other's results; a missing element surfaces as
 * UiObjectNotFoundException from the click or setText that needs it.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

import java.util.Random;

public class Setup extends UiAutomatorTestCase {
	/**
	 * Matches the exact description "Apps", unlike the substring match in LabelTest.
	 */
	private UiObject appsButton = new UiObject(new UiSelector().description("Apps"));
	/**
	 * The first scrollable view on screen, used to search the app drawer in each step.
	 */
	private UiScrollable scrollable = new UiScrollable(new UiSelector().scrollable(true));
	private String emailAddress = "qa.account@mail.example";
	
    @Override
    protected void setUp() throws UiObjectNotFoundException {
        // Wake up the device.
        try {
            getUiDevice().wakeUp();
        } catch (RemoteException e) {
            System.out.println("Problem waking up device.");
            System.exit(1);
        }
    }
	
	/**
	 * fillInbox relies on setup leaving the app open on its mail list, so these two calls must
	 * stay first and in this order.
	 */
	public void testSetup() throws UiObjectNotFoundException {
		setup();
		fillInbox();
		installRedditApp();
		setSleepTime();
		addContact();
		changeConnection();
	}
	
	protected void setup() throws UiObjectNotFoundException {
		UiObject textField = new UiObject(new UiSelector().className("android.widget.EditText"));
		UiObject progressBar = new UiObject(new UiSelector().className("android.widget.ProgressBar"));
		
		// Open Boomerang
		UiObject boomerang = new UiObject(new UiSelector().textContains("Boomerang"));
		getUiDevice().pressHome();
		appsButton.clickAndWaitForNewWindow();
		boomerang.clickAndWaitForNewWindow();
		
		//email
		textField.setText(emailAddress);
		// Enter submits the address, then the code waits up to 10 s for the progress bar to go.
		getUiDevice().pressEnter();
		progressBar.waitUntilGone(10000);
		
		//pswd
		UiObject passwordField = new UiObject(new UiSelector().className("android.webkit.WebView"));
		// The password is typed into the WebView element with a newline to submit it.
		passwordField.setText("PASSWORD_PLACEHOLDER\n");
		
		
		UiObject nextButton = new UiObject(new UiSelector().text("Next"));
		nextButton.waitForExists(10000);
		while(nextButton.exists())	nextButton.click();
		UiObject finish = new UiObject(new UiSelector().text("Finish"));
		finish.click();
		
		UiObject save = new UiObject(new UiSelector().text("Save"));
		save.waitForExists(5000);
		save.click();
		
	}
	
	/**
	 * Sends five messages to the account's own address, each with a seven-character random
	 * subject. It then pulls the ListView down to refresh and waits at most 1 s for the "updating"
	 * text to clear.
	 */
	protected void fillInbox() throws UiObjectNotFoundException {
		UiObject composeButton = new UiObject(new UiSelector().description("Compose"));
		UiObject toField = new UiObject(new UiSelector().text("To:"));
		UiObject subjectField = new UiObject(new UiSelector().text("Subject:"));
		UiObject send = new UiObject(new UiSelector().text("Send"));
		UiObject pullRefresh = new UiObject(new UiSelector().className("android.widget.ListView"));
		UiObject updating = new UiObject(new UiSelector().textContains("updating"));
		
		// Send 5 emails
		for(int i = 0; i < 5; i++) {
			composeButton.click();
			toField.setText(emailAddress);
			subjectField.setText(randomString());
			send.click();
		}
		pullRefresh.swipeDown(15);
		updating.waitUntilGone(1000);
	}
	
	protected void installRedditApp() throws UiObjectNotFoundException {
		UiObject playStore = new UiObject(new UiSelector().
				className("android.widget.TabHost").
				childSelector(new UiSelector().
						textContains("Play Store")));
		UiObject search = new UiObject(new UiSelector().descriptionContains("Search"));
		UiObject reddit = new UiObject(new UiSelector().
				className("android.widget.TextView").
				textContains("reddit is fun"));
		UiObject install = new UiObject(new UiSelector().
				className("android.widget.Button").
				textContains("INSTALL"));
		UiObject accept = new UiObject(new UiSelector().textContains("ACCEPT"));
		UiObject uninstall = new UiObject(new UiSelector().
				className("android.widget.Button").
				textContains("UNINSTALL"));
		
		//Open the Play Store
		getUiDevice().pressHome();
		appsButton.clickAndWaitForNewWindow();
		try {
			scrollable.setAsHorizontalList();
			while (!playStore.exists()) {
				scrollable.scrollForward();
			}
		} catch (NoSuchMethodError e) {
			while (!playStore.exists()) {
				scrollable.swipeLeft(15);
			}
		}
		playStore.clickAndWaitForNewWindow();
		
		//Search for Reddit is Fun
		search.waitForExists(10000);
		search.click();
		search.setText("reddit is fun\n");
		reddit.waitForExists(10000);
		reddit.clickAndWaitForNewWindow();
		
		//Install if not installed
		install.waitForExists(10000);
		// An UNINSTALL button means the app is already installed, so install runs only without it.
		// The UNINSTALL button appearing within 120 s is taken as the end of the install.
		if (!uninstall.exists()) {
			install.clickAndWaitForNewWindow();
			accept.clickAndWaitForNewWindow();
			uninstall.waitForExists(120000);
		}
	}
	
	protected void setSleepTime() throws UiObjectNotFoundException {
		UiObject settings = new UiObject(new UiSelector().
				className("android.widget.TabHost").
				childSelector(new UiSelector().
						text("Settings")));
		UiObject display = new UiObject(new UiSelector().textContains("Display"));
		UiObject sleep = new UiObject(new UiSelector().textContains("Sleep"));
		UiObject fiveMin = new UiObject(new UiSelector().textContains("5 minutes"));
		
		// Open Settings
		getUiDevice().pressHome();
		appsButton.clickAndWaitForNewWindow();
		try {
			scrollable.setAsHorizontalList();
			while (!settings.exists()) {
				scrollable.scrollForward();
			}
		} catch (NoSuchMethodError e) {
			while (!settings.exists()) {
				scrollable.swipeLeft(15);
			}
		}
		settings.clickAndWaitForNewWindow();
		
		//Set display sleep to 5 min
		display.clickAndWaitForNewWindow();
		sleep.clickAndWaitForNewWindow();
		fiveMin.clickAndWaitForNewWindow();
	}

	protected void addContact() throws UiObjectNotFoundException {
		UiObject contacts = new UiObject(new UiSelector().text("People"));
		UiObject newContact = new UiObject(new UiSelector().descriptionContains("New"));
		UiObject addContact = new UiObject(new UiSelector().descriptionContains("Add"));
		UiObject ok = new UiObject(new UiSelector().textContains("OK"));
		UiObject nameField = new UiObject(new UiSelector().className("android.widget.EditText").
				textContains("Name"));
		UiObject emailField = new UiObject(new UiSelector().className("android.widget.EditText").
				textContains("Email"));
		UiObject save = new UiObject(new UiSelector().textContains("Save"));
		UiObject done = new UiObject(new UiSelector().textContains("Done"));
		
		//Open the Contacts app
		getUiDevice().pressHome();
		appsButton.clickAndWaitForNewWindow();
		try {
			scrollable.setAsHorizontalList();
			while (!contacts.exists()) {
				// Unlike the other drawer searches, this loop stops once scrollForward reports the
				// end of the list.
				if (!scrollable.scrollForward()) break;
			}
		} catch (NoSuchMethodError e) {
			while (!contacts.exists()) {
				scrollable.swipeLeft(15);
			}
		}
		contacts.clickAndWaitForNewWindow();
		
		//Create a new contact
		if (newContact.exists()) {
			newContact.clickAndWaitForNewWindow();
		} else {
			addContact.clickAndWaitForNewWindow();
		}
		if (ok.exists()) {
			ok.click();
		}
		nameField.setText("Test");
		emailField.setText("test@test.com");

		// Save the contact
		if (save.exists()) {
			save.clickAndWaitForNewWindow();
		} else {
			done.clickAndWaitForNewWindow();
		}
	}
	
	protected void changeConnection() throws UiObjectNotFoundException {
		// Swipes from the top edge at mid-width down to half the screen height in 15 steps to pull
		// down the notification shade.
		int xPos = getUiDevice().getDisplayWidth()/2;
		int yScrollStop = getUiDevice().getDisplayHeight()/2;
		UiObject connectionSettings = new UiObject(new UiSelector().
				className("android.widget.LinearLayout").
				childSelector(new UiSelector().
						className("android.widget.TextView").
						textContains("Connected as")));
		UiObject mediaDevice = new UiObject(new UiSelector().
				textContains("Media device"));

		// Pull down the notification bar
		getUiDevice().swipe(xPos, 0, xPos, yScrollStop, 15);
		getUiDevice().waitForIdle();
		// Opens the connection setting only when the notification text lacks the lowercase phrase
		// "media device"; indexOf is case sensitive.
		if(connectionSettings.getText().indexOf("media device") < 0) {
			connectionSettings.clickAndWaitForNewWindow();
			mediaDevice.click();
		}
	}
	
	/**
	 * Builds seven characters, each picked uniformly from the 36-character alphabet with a new
	 * Random; for example, nextInt returning 10 picks 'A'.
	 */
	protected String randomString() {
		String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String toReturn = "";
		Random rand = new Random();
		for(int i = 0; i < 7; i++) {
			toReturn += str.charAt(rand.nextInt(str.length()));
		}
		return toReturn;
	}
}
