/*
 * Launches the app from the launcher and takes timestamps at launch, when the "updating" label
 * disappears, and when the element described "body" has non-empty text, then prints both intervals
 * in milliseconds.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

import java.util.Date;

/* Measures and prints how long the app takes to load messages and threads after launch. */
public class TimeTest extends UiAutomatorTestCase {

	@Override
	protected void setUp() throws UiObjectNotFoundException {
		try {
			getUiDevice().wakeUp();
		} catch (RemoteException e) {
			System.out.println("Problem waking up device.");
			System.exit(1);
		}
	}

	public void testIntents() throws UiObjectNotFoundException {
		UiObject updatingLabel = new UiObject(new UiSelector().textContains("updating"));
		UiObject appsButton = new UiObject(new UiSelector().description("Apps"));
		UiObject boomerang = new UiObject(new UiSelector().textContains("Boomerang"));
		UiObject body = new UiObject(new UiSelector().description("body"));
		Date start, load1, finalLoad;
		
	    getUiDevice().pressHome();
	    appsButton.clickAndWaitForNewWindow();
	    boomerang.clickAndWaitForNewWindow();
	    start = new Date();
	    // Returns after at most 10 s even if the label is still shown, so the first interval is
	    // capped near that wait.
	    updatingLabel.waitUntilGone(10000);
	    load1 = new Date();
	    // Busy-wait until the message body has loaded
	    while(body.getText().equals(""));
	    finalLoad = new Date();
	    System.out.println("Loading messages took" + ((load1.getTime() - start.getTime())) + "ms");
	    // Both intervals are measured from start, so the second includes the first.
	    System.out.println("Loading threads took" + (finalLoad.getTime() - start.getTime()) + "ms");
	}
}
