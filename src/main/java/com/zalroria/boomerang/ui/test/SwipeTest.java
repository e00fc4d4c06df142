/*
 * Drives the Boomerang mail app through uiautomator to check swipe archiving, the per-message
 * quick bar and the folders messages end up in. testSwipe runs checkArchive, checkQuickBar and
 * checkLabels in that order for up to three rounds, stopping after the first round that completes.
 * The first two methods store message subjects and the earlier Important and Starred states in
 * instance fields. checkLabels reads those fields to decide which folders must or must not list
 * each message, so it depends on the other two having run first. After a failed round the app is
 * force-stopped through Settings and relaunched before the next attempt.
 */
package com.zalroria.boomerang.ui.test;

import android.os.RemoteException;

import com.android.uiautomator.core.UiObject;
import com.android.uiautomator.core.UiObjectNotFoundException;
import com.android.uiautomator.core.UiScrollable;
import com.android.uiautomator.core.UiSelector;
import com.android.uiautomator.testrunner.UiAutomatorTestCase;

public class SwipeTest extends UiAutomatorTestCase {

    static String emailAddress = "tester3@mail.example";
    /**
     * Subjects captured while acting on messages; checkLabels looks each one up by exact text in
     * the folder where it should now appear.
     */
    String boomerangedEmail, archivedEmail1, labeledEmail, starredEmail, deletedEmail, archivedEmail2;
    /**
     * States seen before toggling Important and the star; checkLabels uses them to predict where
     * the message ends up.
     */
    boolean importantWasChecked = false, wasStarred = false;

    protected void setUp() throws UiObjectNotFoundException {

        try {
            getUiDevice().wakeUp();
        } catch (RemoteException e) {
            System.out.println("Problem waking up device.");
            // No UI step can act while the device is asleep, so a failure to wake ends the process
            // with status 1 instead of running the test.
            System.exit(1);
        }
    }

    public void testSwipe() throws UiObjectNotFoundException {

        // objects used to force quit and restart the app after a failed round
        UiObject appsButton = new UiObject(new UiSelector().descriptionContains("Apps"));
        // Targets the Apps entry that shares a parent with the DEVICE heading inside Settings, not
        // the launcher's Apps button.
        UiObject appsLabel = new UiObject(new UiSelector().text("DEVICE")).getFromParent(new UiSelector().text("Apps"));
        // One scrollable handle serves both the launcher's app pages and the Settings list; its
        // orientation is switched to suit each screen.
        UiScrollable allAppsPage = new UiScrollable(new UiSelector().scrollable(true));
        UiObject settingsApp = new UiObject(new UiSelector().className("android.widget.TabHost")
                .childSelector(new UiSelector().text("Settings")));
        UiObject boomerangApp = new UiObject(new UiSelector().textContains("Boomerang"));
        UiObject forceStop = new UiObject(new UiSelector().textContains("Force"));
        UiObject okButton = new UiObject(new UiSelector().text("OK"));
        UiObject updatingLabel = new UiObject(new UiSelector().textContains("updating"));


        // True means no round has completed yet. A round that finishes clears it, so later
        // iterations skip their body and the final assertFalse succeeds; if all three rounds
        // throw, it stays true and the test fails.
        boolean passed = true;

        for (int i = 0; i < 3; i++) {
            if (passed) {
                try {
                    // checkLabels verifies subjects and states stored by the two calls before it,
                    // so this order must be kept.
                    checkArchive();
                    checkQuickBar();
                    checkLabels();
                    passed = false;
                    System.out.println("==================\nRound " + (i+1) + " passed!!\n==================");
                } catch (Throwable t) {
                    System.out.println("==================\nTest round " + (i+1) + " failed:");
                    t.printStackTrace();
                    System.out.println("==================");
                    getUiDevice().pressHome(); // force quit the Boomerang app if the test failed
                    appsButton.clickAndWaitForNewWindow();

                    try {
                        // Launcher pages scroll sideways. If this UiScrollable has no
                        // setAsHorizontalList, the NoSuchMethodError branch swipes left in 15
                        // steps until Settings appears.
                        allAppsPage.setAsHorizontalList();
                        while (!settingsApp.exists()) {
                            allAppsPage.scrollForward();
                        }
                        // The Settings list that follows scrolls vertically.
                        allAppsPage.setAsVerticalList();
                    } catch (NoSuchMethodError e) {
                        while (!settingsApp.exists()) {
                            allAppsPage.swipeLeft(15);
                        }
                    }

                    settingsApp.clickAndWaitForNewWindow();

                    while (!appsLabel.exists()) {
                        allAppsPage.scrollForward();
                    }

                    appsLabel.clickAndWaitForNewWindow();
                    boomerangApp.clickAndWaitForNewWindow();
                    // Force stop asks for confirmation, hence the OK click that follows.
                    forceStop.click();
                    okButton.click();
                    getUiDevice().pressHome(); // re-open the Boomerang app
                    appsButton.clickAndWaitForNewWindow();

                    try {
                        allAppsPage.setAsHorizontalList();
                        while (!boomerangApp.exists()) {
                            allAppsPage.scrollForward();
                        }
                    } catch (NoSuchMethodError e) {
                        while (!boomerangApp.exists()) {
                            allAppsPage.swipeLeft(15);
                        }
                    }

                    boomerangApp.clickAndWaitForNewWindow();
                    // Gives the relaunched app up to 10 seconds to clear its updating indicator
                    // before the next round touches the list.
                    updatingLabel.waitUntilGone(10000);
                }
            }
        }
        assertFalse("All three rounds failed", passed);
    }

    /**
     * Archives the top inbox row with a right swipe, undoes it and checks that the same subject
     * returns. It then archives again and checks that a different subject now fills the row. The
     * archived subject is kept in archivedEmail1 for checkLabels.
     */
    protected void checkArchive() throws UiObjectNotFoundException {

        UiObject firstEmail = new UiObject(new UiSelector().className("android.widget.ListView")
                .childSelector(new UiSelector().className("android.widget.RelativeLayout")));
        // The subject view is found by content description, and each getText reads whatever
        // message currently fills the first row.
        UiObject firstEmailSubject = firstEmail.getChild(new UiSelector().description("subject"));
        UiObject undoButton = new UiObject(new UiSelector().description("Undo"));

        assertTrue(firstEmail.exists());
        archivedEmail1 = firstEmailSubject.getText();
        firstEmail.swipeRight(25);
        undoButton.waitForExists(10000);
        undoButton.click();
        assertEquals(firstEmailSubject.getText(), archivedEmail1);
        firstEmail.swipeRight(25);
        // The second archive is left in place; the row is re-read only after waiting up to 10
        // seconds for the Undo bar to disappear.
        undoButton.waitUntilGone(10000);
        assertFalse(firstEmailSubject.getText().equals(archivedEmail1));
        undoButton.waitUntilGone(10000);
    }

    /**
     * Opens the quick bar on the top row with a left swipe. Archive, delete and boomerang each
     * follow the same steps: act, undo, confirm the subject is back, act again, let Undo expire,
     * confirm the row changed. Afterwards it toggles Important, moves a message to the Boomerang
     * label, flips read state and toggles the star, recording the earlier states for checkLabels.
     */
    protected void checkQuickBar() throws UiObjectNotFoundException {

        UiObject navDropdown = new UiObject(new UiSelector().className("android.widget.LinearLayout")
                .childSelector(new UiSelector().className("android.widget.TextView")));
        UiObject starredFolder = new UiObject(new UiSelector().text("Starred"));
        UiObject email = new UiObject(new UiSelector().className("android.widget.ListView")
                .childSelector(new UiSelector().className("android.widget.RelativeLayout").instance(0)));
        UiObject emailSubject = email.getChild(new UiSelector().description("subject"));
        UiObject undoButton = new UiObject(new UiSelector().description("Undo"));
        // The quick bar is looked up inside the row, so its buttons can only be found after a left
        // swipe has revealed them.
        UiObject quickBar = email.getChild(new UiSelector().className("android.widget.LinearLayout"));

        UiObject quickBarArchive = quickBar.getChild(new UiSelector().descriptionContains("Archive"));
        UiObject quickBarDelete = quickBar.getChild(new UiSelector().descriptionContains("Delete"));
        UiObject quickBarBoomerang = quickBar.getChild(new UiSelector().descriptionContains("Boomerang"));
        UiObject quickBarLabel = quickBar.getChild(new UiSelector().descriptionContains("Label"));
        UiObject quickBarRead = quickBar.getChild(new UiSelector().descriptionContains("Read"));
        UiObject quickBarStar = quickBar.getChild(new UiSelector().descriptionContains("Star"));
        UiObject boomerangPageHeader = new UiObject(new UiSelector().text("Boomerang this message"));
        UiObject tonightPreset = new UiObject(new UiSelector().textContains("Tonight"));
        UiObject labelPageHeader = new UiObject(new UiSelector().text("Label/Move to Folder"));
        UiObject importantCheckbox = new UiObject(new UiSelector().text("Important"));
        UiObject inboxCheckbox = new UiObject(new UiSelector().text("Inbox"));
        UiObject boomerangCheckbox = new UiObject(new UiSelector().text("Boomerang"));
        UiObject labelButton = new UiObject(new UiSelector().text("Label"));
        UiObject moveButton = new UiObject(new UiSelector().text("Label"));
        UiObject updatingLabel = new UiObject(new UiSelector().textContains("updating"));

        boolean wasUnread = false;

        archivedEmail2 = emailSubject.getText();
        // Waiting out the updating indicator before each swipe keeps the gesture from landing
        // while the list refreshes.
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(35);
        assertTrue(quickBarArchive.exists());
        assertTrue(quickBarDelete.exists());
        assertTrue(quickBarBoomerang.exists());
        assertTrue(quickBarLabel.exists());
        assertTrue(quickBarRead.exists());
        assertTrue(quickBarStar.exists());

        quickBarArchive.click();
        undoButton.waitForExists(10000);
        undoButton.click();
        assertEquals(emailSubject.getText(), archivedEmail2);
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarArchive.click();
        undoButton.waitUntilGone(10000);
        assertFalse(emailSubject.getText().equals(archivedEmail2));

        deletedEmail = emailSubject.getText();
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarDelete.click();
        undoButton.waitForExists(10000);
        undoButton.click();
        assertEquals(emailSubject.getText(), deletedEmail);
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarDelete.click();
        undoButton.waitUntilGone(10000);
        assertFalse(emailSubject.getText().equals(deletedEmail));

        boomerangedEmail = emailSubject.getText();
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarBoomerang.clickAndWaitForNewWindow();
        assertTrue(boomerangPageHeader.exists());
        tonightPreset.clickAndWaitForNewWindow();
        undoButton.waitForExists(10000);
        undoButton.click();
        assertEquals(emailSubject.getText(), boomerangedEmail);
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarBoomerang.clickAndWaitForNewWindow();
        assertTrue(boomerangPageHeader.exists());
        tonightPreset.clickAndWaitForNewWindow();
        undoButton.waitUntilGone(10000);
        assertFalse(emailSubject.getText().equals(boomerangedEmail));

        labeledEmail = emailSubject.getText();
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarLabel.clickAndWaitForNewWindow();
        assertTrue(labelPageHeader.exists());

        // Recorded before any click. The box is clicked here and again before the move; for
        // example, an unchecked box becomes checked, is asserted checked on reopening, then goes
        // back to unchecked. So checkLabels expects the message in Important only when the box
        // started checked.
        importantWasChecked = importantCheckbox.isChecked();

        importantCheckbox.click();
        labelButton.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarLabel.clickAndWaitForNewWindow();

        if (importantWasChecked) {
            assertFalse(importantCheckbox.isChecked());
        } else {
            assertTrue(importantCheckbox.isChecked());
        }

        importantCheckbox.click();
        // Toggling Inbox and Boomerang, then confirming, takes the message out of the inbox, which
        // the next assertion sees as a changed subject; checkLabels then looks for it in the
        // Boomerang folder.
        inboxCheckbox.click();
        boomerangCheckbox.click();
        moveButton.clickAndWaitForNewWindow();
        assertFalse(emailSubject.getText().equals(labeledEmail));

        // The read state comes from the first ImageView's content description; any value other
        // than unread leaves wasUnread false.
        if (email.getChild(new UiSelector().className("android.widget.ImageView").instance(0))
                .getContentDescription().equalsIgnoreCase("unread")) {
            wasUnread = true;
        }

        System.out.println(wasUnread);
        // Waits up to 6 seconds for a refresh to start, then up to 10 for it to finish, before
        // swiping.
        updatingLabel.waitForExists(6000);
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        quickBarRead.click();
        email.swipeLeft(25);
        quickBarRead.waitUntilGone(10000);

        // The read toggle must flip the state: unread before means read after, and read before
        // means unread after.
        if (wasUnread) {
            assertTrue(email.getChild(new UiSelector().className("android.widget.ImageView").instance(0))
                    .getContentDescription().equalsIgnoreCase("read"));
        } else {
            assertTrue(email.getChild(new UiSelector().className("android.widget.ImageView").instance(0))
                    .getContentDescription().equalsIgnoreCase("unread"));
        }

        // The star state is found by opening the Starred folder and looking for a row with this
        // exact subject.
        starredEmail = emailSubject.getText();
        navDropdown.click();
        starredFolder.clickAndWaitForNewWindow();

        wasStarred = new UiObject(new UiSelector().text(starredEmail)).exists();

        navDropdown.click();
        // The Inbox selector here picks the Inbox entry in the navigation list, returning to the
        // inbox before the star is toggled.
        inboxCheckbox.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);
        email.swipeLeft(25);
        // Once the star is toggled, checkLabels expects the opposite of wasStarred in the Starred
        // folder.
        quickBarStar.click();
    }

    /**
     * Visits folders through the navigation dropdown and checks that each recorded subject landed
     * where the earlier actions should have put it. A UiObject resolves its selector only when it
     * is used, so reassigning emailSubject before switching folders just changes what the next
     * exists call searches for.
     */
    protected void checkLabels() throws UiObjectNotFoundException {

        UiObject navDropdown = new UiObject(new UiSelector().className("android.widget.LinearLayout")
                .childSelector(new UiSelector().className("android.widget.TextView")));
        UiObject allMailFolder = new UiObject(new UiSelector().text("All Mail"));
        UiObject boomerangFolder = new UiObject(new UiSelector().text("Boomerang"));
        UiObject importantFolder = new UiObject(new UiSelector().text("Important"));
        UiObject starredFolder = new UiObject(new UiSelector().text("Starred"));
        UiObject email = new UiObject(new UiSelector().className("android.widget.ListView")
                .childSelector(new UiSelector().className("android.widget.RelativeLayout")));
        UiObject updatingLabel = new UiObject(new UiSelector().text("updating"));
        UiObject emailSubject = email.getChild(new UiSelector().text(archivedEmail1));

        navDropdown.click();
        allMailFolder.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);
        assertTrue(emailSubject.exists());
        // Both archived messages left the inbox but must still be listed in All Mail.
        assertTrue(email.getChild(new UiSelector().text(archivedEmail2)).exists());
        emailSubject = email.getChild(new UiSelector().text(boomerangedEmail));
        navDropdown.click();
        boomerangFolder.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);
        assertTrue(emailSubject.exists());
        emailSubject = email.getChild(new UiSelector().text(labeledEmail));
        navDropdown.click();
        importantFolder.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);

        // Important was clicked twice, so the message belongs in Important only if the box started
        // checked.
        if (importantWasChecked) {
            assertTrue(emailSubject.exists());
        } else {
            assertFalse(emailSubject.exists());
        }

        navDropdown.click();
        boomerangFolder.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);
        // checkQuickBar moved labeledEmail under the Boomerang label, so it must be listed in that
        // folder too.
        assertTrue(emailSubject.exists());
        emailSubject = email.getChild(new UiSelector().text(starredEmail));
        navDropdown.click();
        starredFolder.clickAndWaitForNewWindow();
        updatingLabel.waitUntilGone(10000);

        // The star was toggled once, so a message that was starred must be gone from Starred, and
        // one that was not must now be listed.
        if (wasStarred) {
            assertFalse(emailSubject.exists());
        } else {
            assertTrue(emailSubject.exists());
        }
    }
}
