package com.zalroria.boomerang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalroria.boomerang.storage.LabelId;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opened by the notification of a location reminder. It makes the reminded account current and
 * opens the thread that came back, or the inbox when several came back at once, then closes.
 */
public class ToLocationHandlerActivity extends Activity {
    public static final String ADDRESS = "com.zalroria.boomerang.ToLocationHandlerActivity.address";
    public static final String THREAD_ID = "com.zalroria.boomerang.ToLocationHandlerActivity.threadId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String address = intent.getStringExtra(ADDRESS);
        // Null when the notification covers more than one thread.
        String threadId = intent.getStringExtra(THREAD_ID);

        // The unified inbox shows every account, so only a single-account view is switched.
        if (address != null && !Locator.isUnifiedInbox()
                && !address.equals(Locator.getStorageFacade().getEmailAddress().getAddress())) {
            Locator.switchToNewUser(address);
        }

        Intent next;
        if (threadId == null) {
            next = new Intent(this, EmailListActivity.class);
        } else {
            ArrayList<String> threadIds = new ArrayList<>();
            threadIds.add(threadId);
            // The thread screen needs the thread's account in the unified inbox.
            HashMap<String, String> threadAccounts = new HashMap<>();
            threadAccounts.put(threadId, address);

            next = new Intent(this, EmailThreadActivity.class);
            next.putStringArrayListExtra(EmailThreadActivity.THREAD_IDS, threadIds);
            next.putExtra(EmailThreadActivity.INIT_THREAD_ID, threadId);
            // A reminded thread is back in the inbox.
            next.putExtra(EmailThreadActivity.CURRENT_LABEL, LabelId.INBOX.toString());
            next.putExtra(EmailThreadActivity.THREAD_ACCOUNT, threadAccounts);
        }
        startActivity(next);
        App.getTracker().sendEvent("Location reminder", "Opened notification");
        finish();
    }
}
