package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalroria.boomerang.util.AccountType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mailservice.MailService;

@RunWith(RobolectricTestRunner.class)
public class EmailListActivityTest {
    private MailService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void launcherShowsTheSeededInbox() {
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        ActivityController<EmailListActivity> controller = Robolectric.buildActivity(EmailListActivity.class).setup();
        EmailListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.email_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String shown = String.join("|", texts(list));
        assertTrue(shown, shown.contains("Lunch on Friday?"));
        assertTrue(shown, shown.contains("Flight to Lisbon confirmed"));
        assertTrue(shown, !shown.contains("WIN A FREE CRUISE"));
    }
}
