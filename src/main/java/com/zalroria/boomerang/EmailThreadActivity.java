/*
 * Presents a set of email threads as a horizontally swipeable pager, one EmailThreadPageFragment
 * per thread id, and runs the action bar commands for whichever thread is on screen. The ordered
 * id list comes from the launching intent or the saved state and lives inside the pager adapter.
 * When the layout has a side panel, an EmailListFragment shows the same threads and its updates
 * replace the pager list. Commands that take a thread away (archive, trash, spam, move, permanent
 * delete, a new boomerang) remove it through autoProgress at once and show an undo bar; the
 * storage action runs only when that bar hides or the activity pauses. In a unified inbox,
 * getStorage resolves each thread's storage through a map from thread id to account address.
 */
package com.zalroria.boomerang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.async.ReadQuery;
import com.zalroria.boomerang.receivers.LocationClientErrorReceiver;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.EmailedAttachment;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.ui.CreateEventFragment;
import com.zalroria.boomerang.ui.EmailActionListener;
import com.zalroria.boomerang.ui.EmailAttachmentBuilder;
import com.zalroria.boomerang.ui.EmailListFragment;
import com.zalroria.boomerang.ui.EmailThreadPageFragment;
import com.zalroria.boomerang.ui.ExchangeArchiveAutoPopManager;
import com.zalroria.boomerang.ui.FeedbackAutoPopManager;
import com.zalroria.boomerang.ui.LabelDialogListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.LabelUtil;
import com.zalroria.boomerang.util.PermissionHelper;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.widget.UpdateService;
import com.jensdriller.libs.undobar.UndoBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Also acts as the attachment click listener. onClick requests write permission when it is
 * missing, and the launcher callback then resumes the pending download.
 */
public class EmailThreadActivity extends AppCompatActivity
        implements EmailAttachmentBuilder.DownloadAttachmentClickListener {
    /**
     * Keys shared by the launching intent and the saved instance state. THREAD_IDS holds the
     * ordered id list, INIT_THREAD_ID the id to open, CURRENT_LABEL the label, and THREAD_ACCOUNT
     * a HashMap from thread id to account address.
     */
    public static final String THREAD_IDS = "com.zalroria.boomerang.EmailThreadActivity.ThreadIds";
    public static final String INIT_THREAD_ID = "com.zalroria.boomerang.EmailThreadActivity.InitThreadId";
    public static final String CURRENT_LABEL = "com.zalroria.boomerang.EmailThreadActivity.CurrentLabel";
    public static final String THREAD_ACCOUNT = "com.zalroria.boomerang.EmailThreadActivity.ThreadAccount";
    /**
     * Result code checked in onActivityResult; when it arrives without an intent the activity
     * simply finishes.
     */
    private static final int RESULT_ACTION_CONVERSATION_LIST = -2;
    public EmailActionListener actions;
    public ActionBar actionBar;
    private String currentLabel;
    private String currentAccount;
    private LocationClientErrorReceiver receiver;
    private EmailThreadPagerAdapter adapter;
    private EmailThreadPageFragment threadFragment;
    /**
     * Pending undoable actions keyed by thread id. An entry is added by undoableAutoProgress and
     * removed when its bar is undone or hidden. onPause commits and clears every remaining entry.
     */
    private Map<String, UndoBundle> undoMap;
    /**
     * Read from preferences in onCreate and again in each onStart. autoProgress compares it with
     * list and newer to pick the next thread or close the view.
     */
    private String autoAdvanceSetting;
    private EmailListFragment emailListFragment;
    private ViewPager pager;
    private FrameLayout email_thread_container;
    /**
     * Thread id to account email address. It is only consulted when Locator reports a unified
     * inbox, and stays null unless the intent or saved state supplied it.
     */
    private HashMap<String, String> threadAccounts;

    /**
     * Shared completion callback passed to every EmailActionListener command started from the undo
     * flow; it does nothing with the outcome.
     */
    private final AsyncResult<Boolean> noop = new AsyncResult<Boolean>()
    {
        public void onResult(Boolean result)
        {
            result.booleanValue();
        }
    };

    private OnThreadDisplayedChange displayListener;
    /**
     * Set by activateLabel before opening the label dialog and cleared by the dialog callbacks.
     * setThreadViewDialogFlag passes it on so the listener knows where the dialog came from.
     */
    private boolean activateLabelDialogFromThreadView;
    /**
     * Gate checked first in onOptionsItemSelected. It is false while a page is dragged, while the
     * displayed thread loads and while the label dialog is open. updateHeader turns it back on 400
     * ms after the thread loads.
     */
    private boolean isHeaderEnabled = false;
    private boolean isOutlookAccount = false;
    /**
     * Attachment waiting for the permission result. onClick sets it only when permissions are
     * missing, and the launcher callback clears it after starting the download.
     */
    private EmailedAttachment attachmentToDownload;
    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // If any requested permission is denied, the settings prompt shows and the pending
                // attachment stays set. Otherwise the pending attachment is downloaded with the
                // storage of currentAccount.
                if (result.containsValue(false)) {
                    PermissionHelper.showMoveToSettingsAlert(this, R.string.thread_email_download_permission_do_not_ask_again);
                } else {
                    if (attachmentToDownload != null) {
                        final StorageFacade storage = Locator.getStorageFacadeByEmail(currentAccount);
                        File file = EmailAttachmentBuilder.getFilePath(attachmentToDownload, EmailThreadActivity.this);
                        EmailAttachmentBuilder.Downloader downloader = new EmailAttachmentBuilder.Downloader(
                                EmailThreadActivity.this, file, attachmentToDownload.asEmailed());
                        storage.downloadAttachment(attachmentToDownload.asEmailed(), file, downloader);
                        // Cleared so a later grant cannot download the same attachment a second
                        // time.
                        attachmentToDownload = null;
                    }
                }

            }
    );

    @Override
    protected void onStart() {
        // The auto-advance preference is reread on each start, so a change made in settings
        // applies when the user returns.
        super.onStart();

        autoAdvanceSetting = Preferences.getAutoAdvanceAction();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());
        App.getTracker().sendView("Thread View");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with unregisterReceivers in onPause, so location errors only show toasts while
        // the activity is in the foreground.
        receiver.registerReceivers(this);
        isOutlookAccount = Preferences.getCurrentAccountType() == AccountType.OUTLOOK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_thread);

        // A synchronized map. The UndoBar callbacks, undoableAutoProgress and onPause all add or
        // remove entries.
        undoMap = Collections.synchronizedMap(new HashMap<String, UndoBundle>());
        
        autoAdvanceSetting = Preferences.getAutoAdvanceAction();

        overridePendingTransition(R.anim.transition_slide_in_up,
                                  R.anim.transition_slide_out_back);

        // Turns location client errors into a toast that includes the error code.
        receiver = new LocationClientErrorReceiver(new LocationClientErrorReceiver.ErrorListener() {
            @Override
            public void onError(String errorCode)
            {
                InAppNotification.showToast(R.string.error_boomerang_location_aborted, errorCode);
            }
        });

        ArrayList<String> threadIds;
        String initThreadId;

        // Saved state wins over the intent. A recreated activity therefore reopens the thread that
        // was last on screen, with the list as it was then, instead of the one first launched.
        if (savedInstanceState != null) {
            threadIds = savedInstanceState.getStringArrayList(THREAD_IDS);
            initThreadId = savedInstanceState.getString(INIT_THREAD_ID);
            currentLabel = savedInstanceState.getString(CURRENT_LABEL);
            if (savedInstanceState.containsKey(THREAD_ACCOUNT)) {
                threadAccounts = (HashMap<String, String>) savedInstanceState.getSerializable(THREAD_ACCOUNT);
            }
        } else {
            Intent intent = getIntent();

            threadIds = intent.getStringArrayListExtra(THREAD_IDS);
            initThreadId = intent.getStringExtra(INIT_THREAD_ID);
            currentLabel = intent.getStringExtra(CURRENT_LABEL);
            if (intent.hasExtra(THREAD_ACCOUNT)) {
                threadAccounts = (HashMap<String, String>) intent.getSerializableExtra(THREAD_ACCOUNT);
            }
        }

        // A unified inbox cannot resolve storage without the thread-to-account map, so the
        // activity closes at once when the map is missing or empty.
        if (Locator.isUnifiedInbox() && (threadAccounts == null || threadAccounts.isEmpty())) {
            finish();
            return;
        }

        // In unified mode the account is the map entry for the initial thread; otherwise it is the
        // address of the single current storage.
        currentAccount = Locator.isUnifiedInbox() ?
                threadAccounts.get(initThreadId) : Locator.getStorageFacade().getEmailAddress().email;

        actions = new EmailActionListener(this, currentLabel);

        email_thread_container = findViewById(R.id.email_thread_container);

        pager = findViewById(R.id.thread_email_pager);

        adapter = new EmailThreadPagerAdapter(getSupportFragmentManager(),
                                              threadIds,
                                              currentLabel);
        pager.setAdapter(adapter);

        // Without a side-panel container the adapter reuses cached page fragments. With one, an
        // EmailListFragment is placed there in side-panel mode and its list updates drive the
        // pager.
        if (findViewById(R.id.thread_email_list) == null) {
            adapter.enableCache();
        } else {
            Bundle args = new Bundle();
            args.putString("label_name", currentLabel);
            args.putBoolean("is_thread_side_panel", true);

            emailListFragment = new EmailListFragment();
            emailListFragment.setArguments(args);
            emailListFragment.setOnThreadListUpdate(new EmailListFragment.OnThreadListUpdate()
            {
                @Override
                public void update(List<String> threadIds)
                {
                    // Ignores updates that arrive after the list fragment has been detached from
                    // an activity.
                    if(emailListFragment.getActivity() == null){
                        return;
                    }

                    // An empty list leaves no thread to show, so the view closes.
                    if (threadIds.size() < 1) {
                        finish();
                        return;
                    }

                    // Clamped into 0..count-1 because the current item can point past the end
                    // after threads disappear. For example, current item 5 with 3 ids gives page
                    // 2.
                    int currentPage = Math.max(0, Math.min(pager.getCurrentItem(), adapter.getCount() - 1));
                    EmailThreadPageFragment curFrag = 
                            (EmailThreadPageFragment)adapter.instantiateItem(pager, currentPage);
                    // The star state is refreshed even when the ids turn out to be unchanged.
                    curFrag.updateStarState();

                    final String curThreadId = adapter.getThreadIds().get(currentPage);

                    // Same ids in the same order means there is nothing to rebuild.
                    if (adapter.getThreadIds().equals(threadIds)) {
                        return;
                    }

                    // Rebuilds on the new list while staying on the thread that was on screen,
                    // then turns the fragment cache on.
                    resetAdapter(curThreadId, threadIds);

                    adapter.enableCache();
                }
            });

            FragmentHandler.replace(getSupportFragmentManager(), R.id.thread_email_list,
                                    emailListFragment, "EmailListFragment", false, true);

            int emailItemDivider = ThemeManager.getEmailItemDivider();
            findViewById(R.id.thread_email_divider).setBackgroundColor(emailItemDivider);
        }

        // Pages within one page width of the centre stay fully opaque and unscaled, and are
        // shifted 40 pixels per unit of position. For example, position -0.5 moves a page by -20.
        // Pages further out are made invisible.
        if (Build.VERSION.SDK_INT > 11) {
            pager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    if (position < -1) {
                        view.setAlpha(0);
                    } else if (position <= 0){
                        view.setAlpha(1);
                        view.setTranslationX(40 * position);
                        view.setScaleX(1);
                        view.setScaleY(1);
                    } else if (position <= 1) {
                        view.setAlpha(1);
                        view.setTranslationX(40 * position);
                        view.setScaleX(1);
                        view.setScaleY(1);
                    } else {
                        view.setAlpha(0);
                    }
                }
            });
        }

        // Keeps the header and the display listener in step with the page the user swipes to.
        ViewPager.OnPageChangeListener changePageListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i,
                                       float v,
                                       int i2)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                // Reloads the header state for the newly selected page and tells the display
                // listener which thread id is now shown.
                updateHeader();
                if(displayListener != null){
                    int currentPage = pager.getCurrentItem();
                    EmailThreadActivity.this.displayListener.displayChange(adapter.getThreadIds().get(currentPage));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                // Dragging disables menu commands. Once the pager is idle, updateHeader runs, and
                // it re-enables them after the thread loads.
                if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                    isHeaderEnabled = false;
                } else if (i == ViewPager.SCROLL_STATE_IDLE) {
                    updateHeader();
                }
            }
        };


        pager.setOnPageChangeListener(changePageListener);
        // Opens at the initial thread's index when the list contains it. Otherwise the id is
        // inserted at index 0 and shown, and an exception is reported to the tracker; curPage then
        // stays 0.
        int curPage = 0;
        int initialPosition = threadIds.indexOf(initThreadId);
        if (initialPosition > -1) {
            pager.setCurrentItem(initialPosition);
            curPage = initialPosition;
        } else {
            threadIds.add(0, initThreadId);
            adapter.updateThreadIds(threadIds);
            setDisplayThreadId(initThreadId);
            App.getTracker().sendException("Unknow initThreadId passed to EmailThreadActivity", false);
        }

        // The starting page is refreshed and marked shown directly, so it is also set up when no
        // page-selected event fires.
        updateHeader();
        EmailThreadPageFragment frag = 
                (EmailThreadPageFragment)adapter.instantiateItem(pager, curPage);
        frag.onPageShown();
    }

    @Override
    protected void onPause()
    {
        // Widgets are refreshed on every pause so they reflect read, label and removal changes
        // made here.
        UpdateService.refreshWidgets();
        receiver.unregisterReceivers(this);

        // Each pending undo bar is hidden and its action committed, so leaving the activity makes
        // every deferred archive, trash or other removal final. The map is then cleared.
        for (UndoBundle bundle : undoMap.values()) {
            bundle.undoBar.hide();
            bundle.callback.onResult(bundle.threadId);
        }
        undoMap.clear();

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Menu visibility follows the displayed thread's in-memory copy. When no copy is loaded,
        // noUnread is false, so mark read is shown.
        String threadId = getDisplayedThreadId();
        StorageFacade storage = getStorage(threadId);

        EmailThread thread = storage.getThreadById(threadId).fromMemory();
        boolean noUnread = thread != null && !thread.hasUnReadEmail();
        boolean isSpamView = this.currentLabel.equals("\\Spam");
        boolean isTrashView = this.currentLabel.equals("\\Trash");

        // The spam and trash views swap reply, forward, archive, trash and boomerang for permanent
        // delete and move to inbox. The label item moves to the overflow with move wording, and
        // Outlook accounts also get the folder icon.
        if(isSpamView || isTrashView){
            menu.findItem(R.id.menu_boomerang).setVisible(false);
            menu.findItem(R.id.menu_trash).setVisible(false);
            menu.findItem(R.id.menu_reply).setVisible(false);
            menu.findItem(R.id.menu_replyall).setVisible(false);
            menu.findItem(R.id.menu_forward).setVisible(false);
            menu.findItem(R.id.menu_archive).setVisible(false);
            menu.findItem(R.id.menu_permanent_delete).setVisible(true);
            menu.findItem(R.id.menu_move_to_inbox).setVisible(true);
            menu.findItem(R.id.menu_label).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.menu_label).setTitle(R.string.label_dialog_move);
            if (isOutlookAccount) {
                menu.findItem(R.id.menu_label).setIcon(R.drawable.move_folder);
            }
        }

        // Accounts whose storage cannot label emails also get the move wording.
        if(!storage.getAccountCapabilities().canLabelEmails()) {
            menu.findItem(R.id.menu_label).setTitle(R.string.label_dialog_move);
        }

        menu.findItem(R.id.menu_mark_read).setVisible(!noUnread);
        menu.findItem(R.id.menu_mark_unread).setVisible(noUnread);
        
        // Trash hides both spam toggles. Elsewhere exactly one of them shows, depending on whether
        // this is the spam view.
        if(isTrashView){
            menu.findItem(R.id.menu_mark_spam).setVisible(false);
            menu.findItem(R.id.menu_unmark_spam).setVisible(false);
        } else {
            menu.findItem(R.id.menu_mark_spam).setVisible(!isSpamView);
            menu.findItem(R.id.menu_unmark_spam).setVisible(isSpamView);
        }

        menu.findItem(R.id.menu_garbled_email).setVisible(storage.getAccountCapabilities().canSubmitGarbledText());
        // Event creation is hidden for Outlook storage and in the unified inbox.
        if (storage.getAccountType() == AccountType.OUTLOOK || Locator.isUnifiedInbox())
        {
            menu.findItem(R.id.menu_create_event).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Also stores the action bar, shows the up arrow instead of the home icon, and sets the
        // title to the prettified label in the Lato-Light face across its whole length.
        getMenuInflater().inflate(R.menu.menu_email_thread, menu);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableString title = new SpannableString(LabelUtil.prettifyLabel(this.currentLabel));
        title.setSpan(new TypefaceSpan("Lato-Light"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Sets the slide-down exit animation before the default back handling runs.
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While the header is disabled, item clicks skip every command below and go straight to
        // the default handling.
        if(!isHeaderEnabled){
            return super.onOptionsItemSelected(item);
        }
        // Each handled item runs its command, sends a Thread View tracker event and reports the
        // click as consumed.
        switch (item.getItemId()) {
        case android.R.id.home:
            overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
            finish();
            App.getTracker().sendEvent("Thread View", "ActionBar back");
            return true;
            
        case R.id.menu_settings:
            onSettings();
            App.getTracker().sendEvent("Thread View", "ActionBar settings");
            return true;
            
        case R.id.menu_create_event:
            onCreateEvent();
            App.getTracker().sendEvent("Thread View", "ActionBar create event");
            return true;
        case R.id.menu_trash:
            onTrash();
            App.getTracker().sendEvent("Thread View", "ActionBar trash");
            return true;
        case R.id.menu_permanent_delete:
            onPermanentDelete();
            App.getTracker().sendEvent("Thread View", "ActionBar permanent delete");
            return true;
        case R.id.menu_move_to_inbox:
            onMoveToInbox();
            App.getTracker().sendEvent("Thread View", "ActionBar move to inbox");
            return true;
        case R.id.menu_boomerang:
            onBoomerang();
            App.getTracker().sendEvent("Thread View", "ActionBar boomerang");
            return true;
        case R.id.menu_reply:
            onReply();
            App.getTracker().sendEvent("Thread View", "ActionBar reply");
            return true;
        case R.id.menu_replyall:
            onReplyAll();
            App.getTracker().sendEvent("Thread View", "ActionBar reply-all");
            return true;
        case R.id.menu_forward:
            onForward();
            App.getTracker().sendEvent("Thread View", "ActionBar forward");
            return true;
        case R.id.menu_archive:
            onArchive();
            App.getTracker().sendEvent("Thread View", "ActionBar archive");
            return true;
        case R.id.menu_label:
            onLabel();
            App.getTracker().sendEvent("Thread View", "ActionBar label");
            return true;
        case R.id.menu_mark_spam:
            onToggleSpam(true);
            App.getTracker().sendEvent("Thread View", "ActionBar spam");
            return true;        
        case R.id.menu_unmark_spam:
            onToggleSpam(false);
            App.getTracker().sendEvent("Thread View", "ActionBar unspam");
            return true;
        case R.id.menu_mark_read:
            onToggleRead(true);
            App.getTracker().sendEvent("Thread View", "ActionBar read");
            return true;
        case R.id.menu_mark_unread:
            onToggleRead(false);
            App.getTracker().sendEvent("Thread View", "ActionBar unread");
            return true;
        case R.id.menu_garbled_email:
            onGarbledEmail();
            App.getTracker().sendEvent("Thread View", "ActionBar garble text");
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the thread currently shown as the initial thread, plus a copy of the current id
        // list, the label and the account map. onCreate reads these back, so removals made by
        // autoProgress survive recreation.
        List<String> threadIds = adapter.getThreadIds();
        outState.putString(INIT_THREAD_ID, threadIds.get(pager.getCurrentItem()));
        ArrayList<String> threadIdList = new ArrayList<String>(threadIds);
        outState.putStringArrayList(THREAD_IDS, threadIdList);

        outState.putString(CURRENT_LABEL, currentLabel);
        outState.putSerializable(THREAD_ACCOUNT, threadAccounts);
    }

    @Override
    public void onClick(EmailedAttachment attachment)
    {
        // When write storage permissions are missing, they are requested and the attachment is
        // kept for the launcher callback. Otherwise the download starts at once into the file path
        // EmailAttachmentBuilder chooses.
        final ArrayList<String> permission = PermissionHelper.getPendingWriteStoragePermission(this);
        if (permission.size() > 0) {
            storagePermissionLauncher.launch(permission.toArray(new String[permission.size()]));
            // Assigned after launch; the result arrives later through the launcher callback, which
            // reads this field.
            attachmentToDownload = attachment;
        } else {
            final StorageFacade storage = Locator.getStorageFacadeByEmail(currentAccount);
            File file = EmailAttachmentBuilder.getFilePath(attachment, EmailThreadActivity.this);
            EmailAttachmentBuilder.Downloader downloader = new EmailAttachmentBuilder.Downloader(
                    EmailThreadActivity.this, file, attachment.asEmailed());
            storage.downloadAttachment(attachment.asEmailed(), file, downloader);
        }
    }

    /**
     * Shows a dialog with a single OK button whose message is the string resource formatted with
     * args.
     */
    private void showErrorDialog(int message, String... args)
    {
        new AlertDialog.Builder(new ContextThemeWrapper(this, ThemeManager.getDialogTheme()))
                .setMessage(getString(message, (Object[]) args))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public FrameLayout getEmailThreadContainer()
    {
        return email_thread_container;
    }

    private void onCreateEvent()
    {
        // Makes the overlay container visible and replaces its content with a new
        // CreateEventFragment under that fragment's tag.
        email_thread_container.setVisibility(View.VISIBLE);
        Fragment f = new CreateEventFragment();
        FragmentHandler.replace(getSupportFragmentManager(), R.id.email_thread_container, f,
                CreateEventFragment.createEventFragment, true, false);
    }

    /**
     * Removes the displayed thread through autoProgress first, then shows an undo bar. Undo puts
     * the id back at its former index in the pager and the side list and shows it again. A hide
     * without undo runs execute with the id. The bundle goes into undoMap so onPause can commit it
     * if the activity is left before the bar hides.
     */
    private void undoableAutoProgress(@StringRes int label, final AsyncResult<String> execute)
    {
        final IndexThreadId idxId = autoProgress();

        UndoBar undoBar = new UndoBar.Builder(this)
                .setMessage(label)
                .setListener(new UndoBar.Listener()
                {
                    public void onUndo(Parcelable token)
                    {
                        String threadId = idxId.threadId;
                        // addThreadId first drops any existing copy, so the id never appears
                        // twice.
                        adapter.addThreadId(idxId.index, threadId);
                        if (emailListFragment != null) {
                            emailListFragment.getEmailListAdapter().addThreadId(threadId);
                        }
                        // Removing the entry here stops onPause from committing an action the user
                        // undid.
                        undoMap.remove(threadId);
                        setDisplayThreadId(threadId);
                        updateHeader();
                    }

                    @Override
                    public void onHide()
                    {
                        // Hiding the bar, whether it times out or onPause hides it, is the point
                        // where the deferred action runs.
                        undoMap.remove(idxId.threadId);
                        execute.onResult(idxId.threadId);
                    }
                })
                .show();

        Fonts.makeRegular(undoBar.getUndoBarView().getMessageView());

        undoMap.put(idxId.threadId, new UndoBundle(undoBar, execute, idxId.threadId));
    }
    
    private void onArchive()
    {

        // Archive runs through the undo flow; the storage action is deferred until the bar hides.
        this.undoableAutoProgress(R.string.message_archived, new AsyncResult<String>()
        {
            public void onResult(String threadId)
            {
                actions.onArchive(threadId, noop);
            }
        });
    }
    
    private void onTrash()
    {
        // Trash follows the same deferred pattern as archive.
        this.undoableAutoProgress(R.string.message_deleted, new AsyncResult<String>()
        {
            public void onResult(String threadId)
            {
                actions.onTrash(threadId, noop);
            }
        });
    }

    private void onPermanentDelete()
    {
        // Asks for confirmation first. Only yes enters the undoable flow; no and cancel leave the
        // thread untouched.
        androidx.appcompat.view.ContextThemeWrapper ctw =
                new androidx.appcompat.view.ContextThemeWrapper(this, ThemeManager.getDialogTheme());

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw).setMessage(R.string.permanently_delete_confirmation)
                .setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        undoableAutoProgress(R.string.message_permanently_deleted, new AsyncResult<String>() {
                            public void onResult(String threadId) {
                                actions.onPermanentDelete(threadId, noop);
                            }
                        });
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    private void onMoveToInbox()
    {
        // Move to inbox also removes the thread from this view, with undo.
        this.undoableAutoProgress(R.string.message_moved_to_inbox, new AsyncResult<String>()
        {
            public void onResult(String threadId)
            {
                actions.onMoveToInbox(threadId, noop);
            }
        });
    }
    
    private void onBoomerang()
    {
        // Hands the displayed thread to EmailActionListener; the pager list is not changed here.
        String threadId = getDisplayedThreadId();
        this.actions.onBoomerang(threadId);
    }
    
    private void onToggleSpam(boolean toSpam)
    {
        // Copied into a final local so the anonymous callback can use it. Both directions remove
        // the thread through the undo flow.
        final boolean markAsSpam = toSpam;
        this.undoableAutoProgress(toSpam ? R.string.marked_as_spam : R.string.marked_as_unspam, new AsyncResult<String>()
        {
            public void onResult(String threadId)
            {
                actions.onToggleSpam(threadId, markAsSpam, noop);
            }
        });
    }
    
    private void onToggleRead(boolean markRead)
    {
        // Read state changes at once, with no undo: toast, storage action, side list row update,
        // then a menu rebuild so mark read and mark unread swap.
        InAppNotification.showToast(markRead ? R.string.message_marked_as_read : R.string.message_marked_as_unread);
        
        String threadId = getDisplayedThreadId();
        this.actions.onToggleRead(threadId, markRead, new AsyncResult<Boolean>()
        {
            public void onResult(Boolean value)
            {
                value.booleanValue();
            }
        });
        
        onThreadStateChanged(threadId);
        this.supportInvalidateOptionsMenu(); 
    }

    public void activateLabel()
    {
        // Public entry that opens the label dialog with the thread-view flag set.
        this.activateLabelDialogFromThreadView = true;
        onLabel();
    }

    private void onLabel()
    {
        // Disables menu commands while the dialog is open; onClose re-enables them. A move removes
        // the thread through autoProgress without undo. Relabel and label only refresh the labels
        // on threadFragment, the page last set by updateHeader.
        this.actions.setThreadViewDialogFlag(this.activateLabelDialogFromThreadView);
        this.isHeaderEnabled = false;
        this.actions.onLabel(getDisplayedThreadId(), new LabelDialogListener()
        {
            public void onRelabel(List<String> updated)
            {
                threadFragment.updateLabels();
                EmailThreadActivity.this.activateLabelDialogFromThreadView = false;
            }
            
            public void onMove(List<String> newLabels)
            {
                autoProgress();
            }

            public void onLabel(List<String> updated)
            {
                threadFragment.updateLabels();
                EmailThreadActivity.this.activateLabelDialogFromThreadView = false;
            }
            
            public void onClose(List<String> updated)
            {
                isHeaderEnabled = true;
                EmailThreadActivity.this.activateLabelDialogFromThreadView = false;
            }

            @Override
            public void onServerResponse(List<String> updated, boolean status) {

            }
        });
    }

    private void composeEmail(final String op)
    {
        // Loads the displayed thread from local storage and starts ComposeEmailActivity in reply
        // to it, with op as the draft type.
        final String threadId = getDisplayedThreadId();
        final StorageFacade storage = getStorage(threadId);

        ReadQuery query = storage.getThreadById(threadId);
        // Switches the global storage to the thread's account before the compose screen starts.
        Locator.updateStorageFacade(storage.getEmailAddress().getAddress());
        query.fromLocal(new AsyncResult<EmailThread>() {
            public void onResult(EmailThread value)
            {
                // The last email in the thread is the one being replied to or forwarded.
                EmailId lastEmailId = value.getEmails().last().getId();

                Intent intent = new Intent(EmailThreadActivity.this, 
                                           ComposeEmailActivity.class);
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.InReplyToId", lastEmailId.toBundle());
                intent.putExtra("com.zalroria.boomerang.ComposeEmailActivity.DraftType", op);
                startActivity(intent);
            }
        });
    }
    
    private void onReply()
    {
        composeEmail("reply");
    }

    private void onReplyAll()
    {
        composeEmail("reply-all");
    }
    
    private void onForward()
    {
        composeEmail("forward");
    }

    private void onGarbledEmail()
    {
        androidx.appcompat.view.ContextThemeWrapper ctw =
                new androidx.appcompat.view.ContextThemeWrapper(this, ThemeManager.getDialogTheme());
        // After a yes, sends the thread id and the current page's web views to the thread's
        // storage for the garbled-text report, then thanks the user. Both answers are tracked and
        // set the same exit animation.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctw)
                .setMessage(R.string.garbled_text_you_sure)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int curPage = pager.getCurrentItem();
                        EmailThreadPageFragment curFrag =
                                (EmailThreadPageFragment)adapter.instantiateItem(pager, curPage);
                        final String threadId = getDisplayedThreadId();
                        getStorage(threadId).submitGarbledEmail(threadId, curFrag.getWebViews());
                        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                        App.getTracker().sendEvent("Thread View", "Submitted garbled email");
                        InAppNotification.showToast(R.string.garbled_text_thank_you);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                        App.getTracker().sendEvent("Thread View", "Declined to submit garbled email");

                    }
                });
        dialogBuilder.show();
    }

    private void onSettings()
    {
        // Settings opens from the application context as a separate activity; this view stays
        // underneath.
        Intent settingsIntent = new Intent(this.getApplicationContext(), SettingsMainActivity.class);
        this.startActivity(settingsIntent);
    }

    private void updateHeader()
    {
        // Marks the current page shown and makes it threadFragment. Menu commands are disabled
        // until the thread loads from the quickest source. Then the menu is rebuilt at once so
        // onPrepareOptionsMenu sees the loaded thread, and commands come back 400 ms later.
        int curPage = pager.getCurrentItem();
        final String threadId = getDisplayedThreadId();

        EmailThreadPageFragment curFrag =
                (EmailThreadPageFragment)adapter.instantiateItem(pager, curPage);
        curFrag.onPageShown();

        threadFragment = curFrag;
        isHeaderEnabled = false;

        AsyncResult<EmailThread> updateHeaders = new AsyncResult<EmailThread>()
        {
            public void onResult(EmailThread thread)
            {
                // Re-enable the action bar items shortly after the thread has loaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isHeaderEnabled = true;
                    }
                },400);
                supportInvalidateOptionsMenu();
            }
        };

        getStorage(threadId).getThreadById(threadId).fromQuickest(updateHeaders);
        // Counts one more opened email whenever the header refreshes for a page.
        ExchangeArchiveAutoPopManager.incrementOpenEmailCountIfNecessary();
    }

    private void resetAdapter(final String curThreadId, final List<String> threadIds)
    {
        // Moves to page 0 first when the current item would fall past the end of the new list.
        if (pager.getCurrentItem() >= threadIds.size()) {
            pager.setCurrentItem(0);
        }

        // Swap in the new thread list on the next loop so the pager rebuilds its fragments.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // After the swap, setDisplayThreadId returns to curThreadId; if that id is gone,
                // the pager stays on its current item.
                adapter.updateThreadIds(threadIds);
                setDisplayThreadId(curThreadId);
            }
        });
    }

    /**
     * Moves off the displayed thread. By default the next thread is one page later; newer means
     * one page earlier. For list, or when that neighbour is outside the list, the activity
     * finishes and the id list is left as it was. For example, ids [a,b,c] on page 1 give next 2,
     * so b is removed and c shown; with newer, a is shown. Returns the old index and id for undo.
     */
    private IndexThreadId autoProgress() {
        // Works on a copy because the adapter only exposes an unmodifiable view.
        List<String> threadIds = new ArrayList<String>(adapter.getThreadIds());
        int curPage = pager.getCurrentItem();
        String deletedThreadId = threadIds.get(curPage);

        int delta = 1;
        if(autoAdvanceSetting == "list"){
        }else if(autoAdvanceSetting.equals("newer")){
            delta = -1;
        }

        int next = delta + curPage;
        if (next >= 0 && threadIds.size() > next && !autoAdvanceSetting.equals("list")) {
            String nextThreadId = threadIds.get(next);
            // The id is removed from the local copy, the adapter and, when present, the side list
            // before the neighbour is shown.
            threadIds.remove(curPage);
            adapter.removeThreadId(deletedThreadId);
            if (emailListFragment != null) {
                emailListFragment.getEmailListAdapter().removeThread(deletedThreadId);
            }
            setDisplayThreadId(nextThreadId);
            updateHeader();
        } else {
            finish();
            overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
        }
        return new IndexThreadId(curPage, deletedThreadId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // RESULT_ACTION_CONVERSATION_LIST without data closes the view. Only OK results with data
        // for App.BOOMERANG_REQUEST_CODE or App.EDIT_REQUEST_CODE count as boomerang results. Every other outcome,
        // RESULT_CANCELED included, leaves through onBackPressed.
        if (resultCode == RESULT_ACTION_CONVERSATION_LIST && intent == null) {
            finish();
        } else if (resultCode == RESULT_OK &&
                   intent != null &&
                   (requestCode == App.BOOMERANG_REQUEST_CODE ||
                    requestCode == App.EDIT_REQUEST_CODE)) {
            // The boomerang screen returns the email id and a schedule bundle. An EditType extra
            // marks a reschedule: it runs at once with a toast and keeps the thread. A new
            // boomerang goes through the undo flow and removes the thread.
            final EmailId id =
                    EmailId.make(intent.getBundleExtra("com.zalroria.boomerang.BoomerangActivity.EmailId"));

            final Bundle bundle =
                    intent.getBundleExtra("com.zalroria.boomerang.BoomerangActivity.BoomerangResult");

            boolean isReschedule = intent.hasExtra("com.zalroria.boomerang.BoomerangActivity.EditType");

            // A unified inbox resolves storage from the email id instead of the current account.
            final StorageFacade storage =
                    Locator.isUnifiedInbox() ? Locator.getStorageByEmailId(id) : Locator.getStorageFacade();

            if (!isReschedule) {
                this.undoableAutoProgress(R.string.message_boomeranged, new AsyncResult<String>() {
                    public void onResult(String threadId) {
                        storage.returnLater(id, new ReturnLater(bundle));
                    }
                });
            } else {
                String editType = intent.getStringExtra("com.zalroria.boomerang.BoomerangActivity.EditType");
                // Other edit types reschedule nothing, but the toast still shows.
                if ("return-later".equals(editType)) {
                    storage.rescheduleBoomerang(id, new ReturnLater(bundle));
                } else if ("send-later".equals(editType)) {
                    storage.rescheduleBoomerang(id, new SendLater(bundle));
                }
                InAppNotification.showToast(R.string.reschedule_boomeranged);
            }

            // Offered after every successful boomerang result, whether new or rescheduled.
            FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        } else {
            this.onBackPressed();
        }
    }

    public String getDisplayedThreadId()
    {
        // Reads the adapter's id list at the pager's current index, so it reflects removals made
        // by autoProgress and reinsertions made by undo.
        return adapter.getThreadIds().get(pager.getCurrentItem());
    }

    public void setDisplayThreadId(String threadId)
    {
        // Moves the pager to the id's index when it differs from the current page; an unknown id
        // resets the pager to its current item. The display listener is told the given id in every
        // case, even when it is not in the list.
        final int idx = adapter.getThreadIds().indexOf(threadId);
        final int curPage = pager.getCurrentItem();

        if (idx > -1 && idx != curPage) {
            pager.setCurrentItem(idx);
        } else if (idx == -1) {
            pager.setCurrentItem(curPage);
        }
        if(this.displayListener != null){
            this.displayListener.displayChange(threadId);
        }
    }
    
    public void setOnThreadDisaplyedChange(OnThreadDisplayedChange listener){
        // Keeps a single listener; a new call replaces the previous one.
        this.displayListener = listener;
    }
    
    public void onThreadStateChanged(String threadId){
        // Forwards state changes to the side list row only when the side panel exists.
        if(emailListFragment != null){
            emailListFragment.getEmailListAdapter().onStateChange(threadId);
        }
    }

    public StorageFacade getStorage(String threadId)
    {
        // In a unified inbox, looks up the thread's account and also stores it as currentAccount,
        // which attachment downloads then use. Otherwise it returns the single global storage.
        if (Locator.isUnifiedInbox()) {
            currentAccount = threadAccounts.get(threadId);
            return Locator.getStorageFacadeByEmail(currentAccount);
        }
        return Locator.getStorageFacade();
    }

    /**
     * Pager index and thread id captured by autoProgress, so undo can reinsert the thread where it
     * was.
     */
    private static class IndexThreadId
    {
        public final String threadId;
        public final int index;

        public IndexThreadId(int index, String threadId)
        {
            this.index = index;
            this.threadId = threadId;
        }
    }

    /**
     * Keeps its own copy of the thread id list. getItemPosition always returns POSITION_NONE, so
     * each notifyDataSetChanged makes the pager rebuild its pages, keeping them in line with
     * inserts, removals and replacements.
     */
    private static class EmailThreadPagerAdapter extends FragmentStatePagerAdapter
    {
        private final List<String> threadIds;

        /**
         * Fragments by thread id. WeakHashMap holds its keys weakly, so an entry can vanish once
         * its id string is no longer referenced elsewhere.
         */
        private final WeakHashMap<String, Fragment> frags;

        private final String labelName;

        private boolean cacheEnabled = false;
        
        public EmailThreadPagerAdapter(FragmentManager fm,
                                       List<String> threadIds,
                                       String labelName)
        {
            super(fm);
            this.threadIds = new ArrayList<String>(threadIds);
            this.labelName = labelName;

            this.frags = new WeakHashMap<String, Fragment>(); 
        }

        public List<String> getThreadIds()
        {
            return Collections.unmodifiableList(this.threadIds);
        }

        /**
         * Removing first turns an existing id into a move rather than a duplicate. For example,
         * [a,c] with addThreadId(1, b) gives [a,b,c].
         */
        public void addThreadId(int idx, String threadId)
        {
            this.threadIds.remove(threadId);
            this.threadIds.add(idx, threadId);
            this.notifyDataSetChanged();
        }

        public void removeThreadId(String threadId)
        {
            // The cached fragment is dropped too, so a thread that comes back gets a fresh page.
            this.threadIds.remove(threadId);
            this.frags.remove(threadId);
            this.notifyDataSetChanged();
        }
        
        public void updateThreadIds(List<String> threadIds)
        {
            // Replaces the contents in place; the list object that getThreadIds wraps stays the
            // same.
            this.threadIds.clear();
            this.threadIds.addAll(threadIds);
            this.notifyDataSetChanged();
        }

        public void enableCache()
        {
            this.cacheEnabled = true;
        }

        /**
         * Returns a cached fragment only after enableCache. Every newly built page is stored
         * either way, so pages built before caching was enabled can still be reused.
         */
        @Override
        public Fragment getItem(int idx)
        {
        	String threadId = this.threadIds.get(idx);
        	
        	Fragment cached = this.frags.get(threadId);
        	if(cacheEnabled && cached != null){
        		return cached;
        	}
            
            Bundle args = new Bundle();
            args.putString("thread-id", threadId);
            args.putString("label-name", this.labelName);

            Fragment frag = new EmailThreadPageFragment();
            frag.setArguments(args);

            this.frags.put(threadId, frag);

            return frag;
        }

        @Override
        public int getCount()
        {
            return threadIds.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }

    /**
     * Told the thread id each time the displayed thread changes through paging or
     * setDisplayThreadId.
     */
    public static interface OnThreadDisplayedChange {
        public void displayChange(String threadId);
    }
    /**
     * Pending undo entry holding its bar, the action to commit and the thread id, so onPause can
     * hide the bar and run the action.
     */
    private class UndoBundle
    {
        public final AsyncResult<String> callback;
        public final UndoBar undoBar;
        public final String threadId;

        public UndoBundle(UndoBar bar, AsyncResult<String> res, String threadId)
        {
            this.undoBar = bar;
            this.callback = res;
            this.threadId = threadId;
        }
    }

}
