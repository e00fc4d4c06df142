/*
 * Fills the inbox for swipe-action tests by sending seven messages to the test account, each with
 * a random seven-character subject, then pulling the list down to refresh. testSetup expects the
 * app to be open already on a screen with the Compose button, since setUp only wakes the device.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

import java.util.Random;

public class SwipeSetup extends UiAutomatorTestCase {
	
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
	
	public void testSetup() throws UiObjectNotFoundException {
		UiObject composeButton = new UiObject(new UiSelector().description("Compose"));
		UiObject toField = new UiObject(new UiSelector().text("To:"));
		UiObject subjectField = new UiObject(new UiSelector().text("Subject:"));
		UiObject send = new UiObject(new UiSelector().text("Send"));
		UiObject pullRefresh = new UiObject(new UiSelector().className("android.widget.ListView"));
		UiObject updating = new UiObject(new UiSelector().textContains("updating"));
		
		// Send 7 emails (test swipe actions)
		for (int i = 0; i < 7; i++) {
			composeButton.click();
			toField.setText("qa.account@mail.example");
			subjectField.setText(randomString());
			send.click();
		}
		// A 15-step swipe down the ListView acts as pull-to-refresh, followed by a wait of at most
		// 1 s for the "updating" text to clear.
		pullRefresh.swipeDown(15);
		updating.waitUntilGone(1000);
	}
	
	/**
	 * Returns seven characters drawn with a new Random from 36 symbols; for example, indices 0 and
	 * 35 give '0' and 'Z'.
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
