/*
 * Runs the screen for writing an email. It builds a DraftedEmail from one of five sources: saved
 * instance state, a reopened bundle, a stored draft, a scheduled email being edited, or an
 * incoming intent. It then binds that draft to the recipient pillbox lists, the subject field and
 * the rich-text body; subject and body edits write straight into the draft, while recipients are
 * copied in on demand. Sending, scheduling, saving drafts and saving scheduled edits all sync
 * recipients first, then hand the draft to the storage facade from Locator, which reports success
 * through a callback. Attachments pass a permission check, a path lookup or a cache copy, and
 * size, duplicate and extension checks before an upload whose callbacks add a removable row.
 * Calendar fragments insert links or HTML ahead of the signature, and in the unified inbox a
 * spinner switches the active account and reruns the per-account setup.
 */
package com.zalroria.boomerang;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.EmailContactAutoCompleteTextView;
import com.zalroria.boomerang.contacts.EmailContactsManager;
import com.zalroria.boomerang.contacts.EmailContactsPillboxList;
import com.zalroria.boomerang.models.EmailAlias;
import com.zalroria.boomerang.network.UploadAttachmentResponse;
import com.zalroria.boomerang.storage.Attachment;
import com.zalroria.boomerang.storage.BookableSchedule;
import com.zalroria.boomerang.storage.DraftId;
import com.zalroria.boomerang.storage.DraftedEmail;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.ScheduledEmailEdit;
import com.zalroria.boomerang.storage.SendLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.UploadedAttachment;
import com.zalroria.boomerang.ui.AddSendAsDialogFragment;
import com.zalroria.boomerang.ui.BookableScheduleFragment;
import com.zalroria.boomerang.ui.CalendarOptionsFragment;
import com.zalroria.boomerang.ui.EmailViewBuilder;
import com.zalroria.boomerang.ui.FeedbackAutoPopManager;
import com.zalroria.boomerang.ui.FlowLayout;
import com.zalroria.boomerang.ui.ShareFreeBusyFragment;
import com.zalroria.boomerang.ui.SuggestTimeFragment;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.UploadedAttachmentBuilder;
import com.zalroria.boomerang.util.AccountCapabilities;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Counter;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.HtmlUtils;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.PermissionHelper;
import com.zalroria.boomerang.util.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Most state here is per-instance and tied to the draft field, which every UI callback mutates in
 * place. EMAIL_SIGNATURE_SEPARATOR is the exception: it is static and reassigned at runtime, so
 * its value carries across instances in the same process.
 */
public class ComposeEmailActivity extends FragmentActivity {
    // EXTRA intent input fields
    public static final String TO = "com.zalroria.boomerang.ComposeEmailActivity.TO";
    public static final String SUBJECT = "com.zalroria.boomerang.ComposeEmailActivity.SUBJECT";
    public static final String BODY = "com.zalroria.boomerang.ComposeEmailActivity.BODY";
    public static final String DRAFT_TYPE = "com.zalroria.boomerang.ComposeEmailActivity.DraftType";
    public static final String IN_REPLY_TO_ID = "com.zalroria.boomerang.ComposeEmailActivity.InReplyToId";

    // EXTRA intent input / outupt
    public static final String REOPEN = "com.zalroria.boomerang.ComposeEmailActivity.REOPEN";
    /**
     * Holds a DraftId bundle. onCreate loads the stored email by that id from memory and, like
     * EDIT_BOOMERANG, locks the unified-inbox From selection.
     */
    public static final String SAVED_DRAFT = "com.zalroria.boomerang.ComposeEmailActivity.SavedDraft";
    /**
     * Holds an EmailId bundle for an existing scheduled email. Its content is loaded for editing,
     * and in the unified inbox the active storage facade is switched to that email's account.
     */
    public static final String EDIT_BOOMERANG = "com.zalroria.boomerang.ComposeEmailActivity.EditBoomerang";

    public static final String MY_BOOKABLE_SCHEDULE_FRAGMENT = "MY_BOOKABLE_SCHEDULE_FRAGMENT";


    /**
     * These three codes tell apart results arriving in onActivityResult. REMINDME and SENDLATER
     * read a result bundle from the picker activity, while FILE_SELECT reads a content uri and
     * MIME type.
     */
    private static final int REMINDME_REQUEST_ID = 0;
    private static final int SENDLATER_REQUEST_ID = 1;
    private static final int FILE_SELECT_ID = 2;
    /**
     * uploadFile checks the value returned by Attachment.getExtension against this set by exact
     * string match. Every entry is lowercase and has no leading dot, and a match blocks the upload
     * with an error dialog naming the extension.
     */
    private static final Set<String> prohibitedExtensions = new HashSet<>(
            Arrays.asList(
                    "ade",
                    "adp",
                    "bat",
                    "chm",
                    "cmd",
                    "com",
                    "cpl",
                    "exe",
                    "vbs",
                    "vxd",
                    "hta",
                    "ins",
                    "isp",
                    "jse",
                    "lib",
                    "mde",
                    "msc",
                    "msp",
                    "wsc",
                    "wsf",
                    "mst",
                    "pif",
                    "scr",
                    "sct",
                    "shb",
                    "sys",
                    "vb",
                    "vbe",
                    "wsh"));
    /**
     * Static and mutable, so onCreate and updateSignature can replace it with another fixed
     * string, and that change persists for later instances in the process.
     * getDelimiterBasedOnUserInput, updateSignature, onBackPressed and onStop all read whatever
     * value it currently holds.
     */
    private static String EMAIL_SIGNATURE_SEPARATOR = "<br><br>--<br>";
    /**
     * Records each bookable schedule id or url inserted into the body, in insertion order. At send
     * time, useBookablePrefilledRecipientURLIfNecessary looks for each entry in the HTML and
     * appends the first recipient's query parameters after it.
     */
    private final List<String> insertedBookableIDs = new LinkedList<>();
    public static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 0;
    /**
     * onCreatePartialCode uses this prefix to move a recurring marker to the front of the subject.
     */
    private final String recurringPrefix = "Recurring: ";
    /**
     * The single model behind the screen. The subject and body listeners write into it on every
     * change, syncRecipientFields copies recipients into it, and it is what gets bundled, saved or
     * sent.
     */
    private DraftedEmail draft;
    private RelativeLayout toHold;
    private RelativeLayout fromHold;
    private RelativeLayout fromContainerUnified;
    private RelativeLayout ccHold;
    private RelativeLayout bccHold;
    private RelativeLayout subjectHold;
    private ImageButton composeToggleFromCcBcc;
    private RichEditor composeBody;
    private TextView subject;
    /**
     * True for a new conversation rather than a reply. It gates the "sent" toast, the unified From
     * spinner listener and the rendering of the replied-to email.
     */
    private boolean isNewThread;
    private EmailAddress userAddress;
    private boolean isStartingActivityForResult;
    /**
     * Set when the draft comes from a stored draft, a scheduled email or a reply. When set, the
     * unified From spinner is hidden and updateSignature is skipped, so a loaded body keeps its
     * existing signature.
     */
    private boolean disableFromUnified = false;
    private Spinner spinnerFromUnified;
    private Button saveEdit;
    /**
     * Scratch output of formatHtmlBody. Callers read it right after the call, and it keeps its
     * last value if neither insert argument is non-null.
     */
    private String htmlBody = "";
    /**
     * Starts as the plain mobile signature text appended in onCreate, or empty. onBackPressed and
     * onStop overwrite it with the separator plus HTML form, and the calendar listeners only test
     * whether it is empty before splitting the body.
     */
    private String signature = "";

    // Config
    private String analyticsCategory;
    /**
     * These raw autocomplete fields sit inside the pillbox lists. Text still typed in them becomes
     * a pill only through createPillboxFromManualInput.
     */
    EmailContactAutoCompleteTextView to;
    EmailContactAutoCompleteTextView cc;
    EmailContactAutoCompleteTextView bcc;

    // For spinner from unified
    private ArrayList<EmailAddress> unifiedAccountList;
    /**
     * A flat list with each unified account followed by its send-as aliases. The spinner position
     * maps directly to an index here.
     */
    private ArrayList<EmailAlias> allUnifiedAccountsWithAlias;

    /**
     * Each pillbox list wraps one autocomplete field and its FlowLayout. These lists, not the
     * draft, are the source of truth for recipients until syncRecipientFields runs.
     */
    private EmailContactsPillboxList toPillboxList;
    private EmailContactsPillboxList ccPillboxList;
    private EmailContactsPillboxList bccPillboxList;

    private BookableSchedule bookableSchedule;
    private BookableScheduleFragment bookableScheduleFragment;
    /**
     * Saves edits to a scheduled email; the button is visible only when the draft comes from a
     * scheduled email.
     */
    private final View.OnClickListener onEditClickListener = v -> {
        saveEdit();
        App.getTracker().sendEvent(analyticsCategory, "Click save");
    };

    // Launcher for Read Storage permission request
    private final ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // If not all permissions granted, show 'Move to Settings' alert.
                if (result.containsValue(false)) {
                    // The launcher is created in a field initializer because
                    // registerForActivityResult must be called before the activity reaches
                    // STARTED. The callback resumes an upload only when every requested permission
                    // came back granted.
                    PermissionHelper.showMoveToSettingsAlert(
                            this,
                            R.string.compose_upload_permission_do_not_ask_again);
                } else {
                    // Check if we have uri to upload set in uploadUri.
                    if (this.uriToUpload != null) {
                        // Perform upload
                        uploadUri(this.uriToUpload, this.contentTypeOfUpload);
                        // Clear uriToUpload & contentTypeOfUpload
                        this.uriToUpload = null;
                        // Clearing both fields means a later grant from another request does not
                        // upload this uri a second time.
                        this.contentTypeOfUpload = null;
                    }
                }
            }
    );

    // Variables to keep Uri and MIME type for pending upload.
    private Uri uriToUpload;
    private String contentTypeOfUpload;

    /**
     * Runs on every return to the screen, including after picker activities. Theme-based
     * backgrounds and fonts are therefore reapplied here rather than only once in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());

        // restore internal fonts
        Fonts.makeRegular((TextView) findViewById(R.id.compose_label_to));
        Fonts.makeRegular((TextView) findViewById(R.id.compose_label_from));
        Fonts.makeRegular((TextView) findViewById(R.id.compose_label_cc));
        Fonts.makeRegular((TextView) findViewById(R.id.compose_label_bcc));
        Fonts.makeRegular((TextView) findViewById(R.id.compose_label_subject));

        // set current Theme-based icons and styles
        Button sendLaterButton = findViewById(R.id.compose_sendlater);
        sendLaterButton.setBackgroundResource(ThemeManager.getCurrentSendLaterResId());
        int horizontalPadding = ConfigUtils.dpToPx(25);
        int verticalPadding = ConfigUtils.dpToPx(12);
        sendLaterButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // Reset that we're starting activity. This value should be true only
        // between calling startActivityForResult and parsing the result in onActivityResult.
        // The flag is used to determine whether we should save the draft when leaving this activity.
        isStartingActivityForResult = false;

        // Views are reported under a category built from the draft type in onCreatePartialCode,
        // for example "Compose reply".
        App.getTracker().sendView(analyticsCategory);
    }

    /**
     * The branches are tried in a fixed order: saved state wins over REOPEN, which wins over
     * SAVED_DRAFT, then EDIT_BOOMERANG, then a plain or share intent. Only the last branch appends
     * the mobile signature. After the draft exists, initUI binds views and onCreatePartialCode
     * fills them from the draft.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // transition slides in from back
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);

        // With no account there is nothing to send from, so the account chooser replaces this
        // screen and onCreate returns before any view is inflated.
        if (!Locator.hasAccount()) {
            Intent account = new Intent(getApplicationContext(), AccountTypeSelectorActivity.class);
            account.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(account);
            exit();
            App.getTracker().sendEvent(analyticsCategory, "Compose opened without known address");
            return;
        }

        StorageFacade storageFacade = Locator.getStorageFacade();
        userAddress = storageFacade.getEmailAddress();

        setTheme(ThemeManager.getBoomerangActivityTheme());
        setContentView(R.layout.activity_compose_email);

        Intent intent = getIntent();
        // A draft restored from saved state or a REOPEN bundle decides isNewThread from its stored
        // type, where "new" means a fresh thread.
        if (savedInstanceState != null) {
            DraftedEmail savedDraft = new DraftedEmail(savedInstanceState);
            isNewThread = "new".equals(savedDraft.getType());
            draft = savedDraft;
        } else if (intent != null && intent.hasExtra(REOPEN)) {
            DraftedEmail savedDraft = new DraftedEmail(intent.getBundleExtra(REOPEN));
            isNewThread = "new".equals(savedDraft.getType());
            draft = savedDraft;
        } else if (intent != null && intent.hasExtra(SAVED_DRAFT)) {
            DraftId draftId = new DraftId(intent.getBundleExtra(SAVED_DRAFT));
            // In the unified inbox the draft may belong to any account, so the storage facade is
            // looked up by the draft's id rather than taken as the current one.
            if (Locator.isUnifiedInbox()) {
                storageFacade = Locator.getStorageByEmailId(draftId);
            } else {
                storageFacade = Locator.getStorageFacade();
            }
            Email retrievedDraft = storageFacade.getEmailById(draftId).fromMemory();
            if (retrievedDraft != null) {
                draft = DraftedEmail.fromSavedDraft(retrievedDraft);
                // Attachments of a stored draft cannot be carried into the editor. The user is
                // warned, and the draft is still built from the email's other content.
                if (retrievedDraft.getAttachments().size() > 0) {
                    showErrorDialog(R.string.error_draft_attachments_lost);
                    App.getTracker().sendEvent(analyticsCategory, "Saved draft had attachments.");
                }
            } else {
                // If the email is not in memory, a draft is still built from the id alone, so the
                // user can continue with an empty body after the warning.
                draft = DraftedEmail.fromSavedDraft(draftId);
                showErrorDialog(R.string.error_draft_content_lost);
                App.getTracker().sendEvent(analyticsCategory, "Saved draft content not found.");
            }
            disableFromUnified = true;
            isNewThread = "new".equals(draft.getType());
        } else if (intent != null && intent.hasExtra(EDIT_BOOMERANG)) {
            EmailId boomerangId = EmailId.make(intent.getBundleExtra(EDIT_BOOMERANG));
            if (Locator.isUnifiedInbox()) {
                storageFacade = Locator.getStorageByEmailId(boomerangId);
                // Makes the scheduled email's account the active one, so later
                // Locator.getStorageFacade calls in this screen target that account.
                Locator.updateStorageFacade(storageFacade.getEmailAddress().email);
            }
            Email retrievedBoomerang = storageFacade.getEmailById(boomerangId).fromMemory();
            if (retrievedBoomerang != null) {
                draft = DraftedEmail.fromBoomerangEmail(retrievedBoomerang);
                if (retrievedBoomerang.getAttachments().size() > 0) {
                    showErrorDialog(R.string.error_draft_attachments_lost);
                    App.getTracker().sendEvent(analyticsCategory, "Edit email had attachments.");
                }
            } else {
                draft = DraftedEmail.fromBoomerangEmail(boomerangId);
                showErrorDialog(R.string.error_draft_content_lost);
                App.getTracker().sendEvent(analyticsCategory, "Boomerang email content not found.");
            }
            disableFromUnified = true;
            isNewThread = "new".equals(draft.getType());
        } else if (intent != null) {
            String draftTypeString = intent.getStringExtra(DRAFT_TYPE);
            // For various 'share into Boomerang' intents, force type to 'new'
            String intentAction = intent.getAction();
            // Share, sendto, send-multiple and view intents always start a new thread, overriding
            // any DRAFT_TYPE extra.
            if (Intent.ACTION_SEND.equals(intentAction))
                draftTypeString = "new";
            if (Intent.ACTION_SENDTO.equals(intentAction))
                draftTypeString = "new";
            if (Intent.ACTION_SEND_MULTIPLE.equals(intentAction))
                draftTypeString = "new";
            if (Intent.ACTION_VIEW.equals(intentAction))
                draftTypeString = "new";

            // A missing type is reported and treated as "new" instead of failing, so an unknown
            // caller still gets a blank compose screen.
            if (draftTypeString == null) {
                App.getTracker().sendException("Unknown draft type: " + intent.getExtras(), false);
                draftTypeString = "new";
            }
            EmailId inReplyToId;
            if ("new".equals(draftTypeString)) {
                inReplyToId = null;
            } else {
                // Any type other than "new" must carry an IN_REPLY_TO_ID bundle. A reply also
                // locks the From account, because the reply belongs to the original's account.
                inReplyToId = EmailId.make(intent.getBundleExtra(IN_REPLY_TO_ID));
                disableFromUnified = true;
            }
            draft = new DraftedEmail(draftTypeString, inReplyToId);
            isNewThread = inReplyToId == null;

            String to, subject, body;
            to = intent.getStringExtra(TO);
            subject = intent.getStringExtra(SUBJECT);
            body = intent.getStringExtra(BODY);

            // The TO extra is a single string and becomes a one-element recipient list.
            if (to != null) {
                List<EmailAddress> toList = Arrays.asList(
                        new EmailAddress[]{
                                new EmailAddress(to)
                        });
                draft.setTo(toList);
            }
            if (subject != null) {
                draft.setSubject(subject);
            }
            if (body != null) {
                draft.setBody(body);
            }
            // The signature's newlines become <br> and the result is appended after the separator.
            // For example, "Ann\nSales" is added as EMAIL_SIGNATURE_SEPARATOR followed by
            // HtmlUtils.fromPlain("Ann<br>Sales").
            signature = Preferences.getMobileSignature(userAddress.getAddress());
            if (!TextUtils.isEmpty(signature)) {
                String signatureHtml = signature.replace("\n", "<br>");
                String oldBody = draft.getBody();
                draft.setBody(oldBody + EMAIL_SIGNATURE_SEPARATOR + HtmlUtils.fromPlain(signatureHtml));
            } else {
                // With no signature, the static separator is swapped for a different fixed string.
                // getDelimiterBasedOnUserInput then no longer matches the usual separator first,
                // and updateSignature later restores the usual one when a signature appears.
                EMAIL_SIGNATURE_SEPARATOR = "!@#%%#@!";
            }
        }

        // storageFacade may have been replaced in the SAVED_DRAFT or EDIT_BOOMERANG branch, so the
        // user address is read again from the facade now in use.
        userAddress = storageFacade.getEmailAddress();

        initUI();

        // Replies and loaded drafts in the unified inbox keep the account they were created under,
        // so the From spinner is hidden for them.
        if (Locator.isUnifiedInbox() && (!isNewThread || disableFromUnified)) {
            disableFromUnified();
        }
        // The raw fields are filled with joined addresses before onCreatePartialCode builds the
        // pillbox lists, so the lists start from this text.
        to.setText(EmailAddress.join(draft.getTo()));
        cc.setText(EmailAddress.join(draft.getCc()));
        bcc.setText(EmailAddress.join(draft.getBcc()));
        // Intent data is parsed only after the pillbox lists exist, because
        // handleExternalIntentData adds recipients to them.
        onCreatePartialCode();
        if (intent != null) {
            // handle intent data
            parseIntentAction(intent);
        }
        // Runs last so the unified spinner shows the account that the storage facade now points
        // at.
        updateAccountSpinner();
    }

    /**
     * The spinner is null outside the unified inbox, because initFromUi returns early there, so
     * nothing happens in that case.
     */
    private void disableFromUnified() {
        if (spinnerFromUnified != null) {
            spinnerFromUnified.setEnabled(false);
            fromContainerUnified.setVisibility(View.GONE);
        }
    }

    /**
     * Also rerun from the unified From spinner when the account changes. Every step here
     * (signature, pillbox lists, listeners, read receipt, replied-to view, attachment rows)
     * therefore runs again against the newly active storage facade.
     */
    private void onCreatePartialCode() {
        // Ui
        analyticsCategory = "Compose " + draft.getType();
        // Signature
        StorageFacade storageFacade = Locator.getStorageFacade();
        userAddress = storageFacade.getEmailAddress();

        // Skipped for replies and loaded drafts, so their stored body keeps whatever signature it
        // already had.
        if (!disableFromUnified)
            updateSignature();

        // For this one account type, the marker is moved to the front. For example "Re: Recurring:
        // Sync" becomes "Recurring: Re: Sync".
        if (Locator.getStorageFacade()
                .getAccountType() == AccountType.GMAIL) {
            if (draft != null && !draft.getSubject().isEmpty()
                    && draft.getSubject().contains(recurringPrefix)) {
                String subjectString =
                        "Recurring: " +
                                draft.getSubject().replace(
                                        recurringPrefix,
                                        "");
                draft.setSubject(subjectString);
            }
        }

        subject.setText(draft.getSubject());
        String body = draft.getBody();
        body = body.replace("\r", "");
        // A quoted original in an HTML body is cut off and a closing div is added. For example
        // "<div>Hi<br>-----Original Message-----…" becomes "<div>Hi<br></div>".
        if (HtmlUtils.isHtml(body) && body.contains("-----Original Message-----")) {
            int index = body.indexOf("-----Original Message-----");
            body = body.substring(0, index) + "</div>";
        }
        draft.setBody(body);
        composeBody.setHtml(body);
        // initComposeBody already set 14. Medium leaves that value in place, and small, large and
        // xl map to 12, 16 and 18.
        float fontSize = 14;
        String userPreferredFontSize = Preferences.getFontSize();
        if (!"medium".equals(userPreferredFontSize)) {
            if ("small".equals(userPreferredFontSize)) {
                fontSize = 12.0F;
            } else if ("large".equals(userPreferredFontSize)) {
                fontSize = 16.0F;
            } else if ("xl".equals(userPreferredFontSize)) {
                fontSize = 18.0F;
            } else {
                // Any other stored preference value stops the screen with an exception rather than
                // picking a default.
                throw new RuntimeException("Unknown font size specified");
            }
            composeBody.setEditorFontSize((int) fontSize);
        }
        LayoutInflater inflater = LayoutInflater.from(App.getContext());
        FlowLayout toFlowLayout = findViewById(R.id.toPillboxList);
        FlowLayout ccFlowLayout = findViewById(R.id.ccPillboxList);
        FlowLayout bccFlowLayout = findViewById(R.id.bccPillboxList);
        // Built with the application context's inflater. New lists replace any from an earlier
        // run, wrapping the same three fields.
        toPillboxList = new EmailContactsPillboxList(to, toFlowLayout, inflater);
        ccPillboxList = new EmailContactsPillboxList(cc, ccFlowLayout, inflater);
        bccPillboxList = new EmailContactsPillboxList(bcc, bccFlowLayout, inflater);
        // Populate autocomplete
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_REQUEST_CODE);
        } else {
            populateAutocomplete();
        }
        subject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ComposeEmailActivity.this.draft.setSubject(s.toString());
            }
        });
        // Every editor change replaces the whole draft body with the editor's current HTML.
        composeBody.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                ComposeEmailActivity.this.draft.setBody(text);
            }
        });
        // Loaded cc or bcc content expands the hidden From/Cc/Bcc rows by simulating a tap on the
        // toggle.
        String ccText = cc.getText().toString();
        String bccText = bcc.getText().toString();
        List<EmailAddress> ccEmailAddresses = ccPillboxList.getEmailAddressesAsList();
        List<EmailAddress> bccEmailAddresses = bccPillboxList.getEmailAddressesAsList();
        if (!ccText.equals("") || ccEmailAddresses.size() > 0 ||
                !bccText.equals("") || bccEmailAddresses.size() > 0) {
            composeToggleFromCcBcc.performClick();
        }
        setUiSendEmailAction();
        setUiSendLater();

        saveEdit = findViewById(R.id.compose_save);
        saveEdit.setOnClickListener(onEditClickListener);
        Fonts.makeRegular(saveEdit);
        // The Save button appears only for scheduled-email edits. setUiSendEmailAction and
        // setUiSendLater hide Send and Send later in that case, so exactly one group of actions
        // shows.
        saveEdit.setVisibility(!draft.isFromScheduledEmail() ? View.GONE : View.VISIBLE);

        Button remindmeButton = findViewById(R.id.compose_remindme);
        // The remind-me button toggles: when a return-later is set, a tap clears it; otherwise a
        // tap opens the picker.
        remindmeButton.setOnClickListener(v -> {
            if (draft.hasReturnLater()) {
                draft.setReturnLater(null);
                updateRemindMeStyles();
                App.getTracker().sendEvent(analyticsCategory, "Disabled remind me");
            } else {
                openReturnLaterActivity();
            }
        });
        Fonts.makeRegular(remindmeButton);

        EditText remindmeTime = findViewById(R.id.compose_remindme_time);
        remindmeTime.setOnClickListener(v -> openReturnLaterActivity());
        Fonts.makeRegular(remindmeTime);

        updateRemindMeStyles();

        ImageButton closeButton = findViewById(R.id.compose_close);
        closeButton.setOnClickListener(v -> {
            onBackPressed();
            App.getTracker().sendEvent(analyticsCategory, "Click close");
        });

        // Clears focus and hides the keyboard before showing the calendar options fragment. The
        // three listeners below each write their HTML into the body and then call onBackPressed,
        // which pops that fragment off the back stack.
        ImageButton insertBoomerangButton = findViewById(R.id.imgBtnBoomerang);
        insertBoomerangButton.setOnClickListener(v -> {
            to.clearFocus();
            subject.clearFocus();
            composeBody.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                    0);

            BookableScheduleFragment.BookableScheduleListener bookableScheduleListener = new BookableScheduleFragment.BookableScheduleListener() {
                @Override
                public void onBookableScheduleSelected(BookableSchedule bookableSchedule, String bookableScheduleUrl) {

                    // Keeps the chosen schedule and records the raw id before it is prefixed, so
                    // the send-time rewrite can find it inside the final url.
                    ComposeEmailActivity.this.bookableSchedule = bookableSchedule;
                    ComposeEmailActivity.this.insertedBookableIDs.add(bookableScheduleUrl);
                    String signatureDelimiter;
                    String[] bodyParts;
                    // Unlike the other inserts, this one splits on plain "--" whenever a signature
                    // exists. The link goes before the first "--" in the body, and anything after
                    // a second "--" is dropped by formatHtmlBody.
                    if (!signature.isEmpty()) {
                        signatureDelimiter = "--";
                        bodyParts = draft.getBody().split(signatureDelimiter);
                    } else {
                        bodyParts = new String[]{draft.getBody()};
                        signatureDelimiter = "";
                    }

                    // One account type gets one url base, personal schedules get another, and team
                    // schedules (non-null teamBookableCalendarId) keep the value unprefixed.
                    if (Locator.getStorageFacade()
                            .getAccountType() == AccountType.OUTLOOK) {
                        bookableScheduleUrl = "https://meeting.boomerangapp.com/" + bookableScheduleUrl;
                    } else if (bookableSchedule.teamBookableCalendarId == null) {
                        bookableScheduleUrl = "https://meet.boomerangapp.com/" + bookableScheduleUrl;
                    }
                    String bookableLinkHtml =
                            "<a href='" + bookableScheduleUrl + "'>" + bookableScheduleUrl + "</a>" +
                                    "<br><br>";

                    formatHtmlBody(bodyParts, signatureDelimiter, bookableLinkHtml, null);
                    draft.setBody(htmlBody);
                    composeBody.setHtml(htmlBody);
                    // Hidden before onBackPressed pops the options fragment.
                    bookableScheduleFragment.hideProgressBar();
                    onBackPressed();
                }

                @Override
                public void onMagicLiveCalendarHtml(String calendarHtml, String bookableScheduleUrl) {
                    insertedBookableIDs.add(bookableScheduleUrl);
                    String signatureDelimiter;
                    String[] bodyParts;
                    if (!signature.isEmpty()) {
                        // The delimiter is picked from the current body text, so the calendar HTML
                        // lands just before the signature block.
                        signatureDelimiter = getDelimiterBasedOnUserInput(draft.getBody());
                        bodyParts = draft.getBody().split(signatureDelimiter);
                    } else {
                        bodyParts = new String[]{draft.getBody()};
                        signatureDelimiter = "";
                    }
                    formatHtmlBody(bodyParts, signatureDelimiter, null, calendarHtml);
                    draft.setBody(htmlBody);
                    composeBody.setHtml(htmlBody);
                    bookableScheduleFragment.hideProgressBar();
                    onBackPressed();
                }
            };
            SuggestTimeFragment.Listener suggestTimeListener =
                    (calendarHtml, title, description, ctaLink, to) -> {
                        String signatureDelimiter;
                        String[] bodyParts;
                        if (!signature.isEmpty()) {
                            signatureDelimiter = getDelimiterBasedOnUserInput(draft.getBody());
                            bodyParts = draft.getBody().split(signatureDelimiter);
                        } else {
                            bodyParts = new String[]{draft.getBody()};
                            signatureDelimiter = "";
                        }
                        formatHtmlBody(bodyParts, signatureDelimiter, null, calendarHtml);
                        // The draft keeps the unmodified htmlBody. Only the editor view gets a
                        // copy resized to the display width, and only when the inserted calendar
                        // HTML sets no width.
                        String automationFragmentHtml = String.valueOf(htmlBody);
                        if (!calendarHtml.contains("width=")) {
                            int width = (int) HtmlUtils.getDisplayWidth(getResources());
                            automationFragmentHtml = HtmlUtils.modifyWidthHeight(automationFragmentHtml, width,
                                    true
                            );
                        }
                        draft.setBody(htmlBody);
                        composeBody.setHtml(automationFragmentHtml);
                        subject.setText(title);
                        // The suggest-time result also sets the subject to its title and adds its
                        // recipients as pills.
                        toPillboxList.addStringRecipients(to);
                        onBackPressed();
                    };
            ShareFreeBusyFragment.Listener freeBusyListener = calendarHtml -> {
                String signatureDelimiter;
                String[] bodyParts;
                if (!signature.isEmpty()) {
                    signatureDelimiter = getDelimiterBasedOnUserInput(draft.getBody());
                    bodyParts = draft.getBody().split(signatureDelimiter);
                } else {
                    bodyParts = new String[]{draft.getBody()};
                    signatureDelimiter = "";
                }
                formatHtmlBody(bodyParts, signatureDelimiter, null, calendarHtml);
                draft.setBody(htmlBody);
                composeBody.setHtml(htmlBody);
                onBackPressed();
            };
            ShareFreeBusyFragment shareFreeBusyFragment = new ShareFreeBusyFragment(freeBusyListener);
            SuggestTimeFragment suggestTimeFragment = new SuggestTimeFragment(suggestTimeListener);
            bookableScheduleFragment = new BookableScheduleFragment(
                    bookableScheduleListener);
            CalendarOptionsFragment calendarOptionsFragment = new CalendarOptionsFragment();
            // The three child fragments are handed over as parcelables. Current To pills and the
            // subject are passed along so the options screen can prefill from them.
            Bundle bundle = new Bundle();
            bundle.putParcelable("ShareFreeBusyFragment", shareFreeBusyFragment);
            bundle.putParcelable("SuggestTimeFragment", suggestTimeFragment);
            bundle.putParcelable("BookableScheduleFragment", bookableScheduleFragment);
            if (!toPillboxList.getEmailAddressesAsList().isEmpty()) {
                bundle.putSerializable("to", (Serializable) toPillboxList.getEmailAddressesAsList());
            }

            bundle.putString("subject", this.draft.getSubject());
            calendarOptionsFragment.setArguments(bundle);

            // Replaces the compose container's content; the flags passed here are the ones
            // FragmentHandler.replace receives.
            FragmentHandler.replace(getSupportFragmentManager(), R.id.composeEmailContainer, calendarOptionsFragment, CalendarOptionsFragment.CalendarOptionsFragment,
                    true,
                    false
            );
        });
        // A draft restored with a read receipt shows its panel again.
        if (draft.hasReadReceipt()) attachReadReceipt();
        // Only a fresh reply or forward shows the email it answers. The email is fetched by the
        // draft's in-reply-to id and appended by renderInReplyTo.
        if (!isNewThread && !draft.isFromSavedDraft() && !draft.isFromScheduledEmail()) {
            storageFacade.getEmailById(draft.getInReplyTo()
                    .getEmailId())
                    .fromQuickest(this::renderInReplyTo);
        }
        // Uploaded attachments carried in a restored draft get their rows rebuilt, and each one
        // goes through addAttachment.
        for (UploadedAttachment attachment : draft.getAttachments()) {
            addAttachment(attachment);
        }
    }

    /**
     * Swaps the signature in the draft body when the account's stored signature differs from the
     * one already in the body. If there was none, the separator and signature are appended;
     * otherwise the exact old separator-plus-signature string is replaced. If that exact string is
     * not in the body, replace leaves the body unchanged.
     */
    private void updateSignature() {
        String oldSignatureWithSeparator =
                ComposeEmailActivity.EMAIL_SIGNATURE_SEPARATOR + HtmlUtils.fromPlain(
                        signature.replace(
                                "\n", "<br>"));
        String newSignature = Preferences.getMobileSignature(userAddress.getAddress());
        if (!newSignature.equals(signature)) {
            String newSignatureHtml = newSignature.replace("\n", "<br>");
            // Restores the usual separator, which onCreate may have swapped out when the first
            // account had no signature.
            if (signature.isEmpty()) {
                EMAIL_SIGNATURE_SEPARATOR = "<br><br>--<br>";
                String oldBody = draft.getBody();
                draft.setBody(oldBody + EMAIL_SIGNATURE_SEPARATOR +
                        HtmlUtils.fromPlain(
                                newSignatureHtml));
            } else {
                String newBody =
                        draft.getBody().replace(
                                oldSignatureWithSeparator, ComposeEmailActivity.EMAIL_SIGNATURE_SEPARATOR + HtmlUtils.fromPlain(
                                        newSignatureHtml));
                draft.setBody(newBody);
            }
            // Recorded so that the next account switch compares against this signature.
            signature = newSignature;
        }
    }

    /**
     * Only the four share and view actions carry external data. Other actions, such as
     * app-internal compose intents, are ignored here.
     */
    private void parseIntentAction(Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_SEND.equals(intentAction)
                || Intent.ACTION_SENDTO.equals(intentAction)
                || Intent.ACTION_SEND_MULTIPLE.equals(intentAction)
                || Intent.ACTION_VIEW.equals(intentAction)) {
            handleExternalIntentData(intent);
        }
    }

    /**
     * The header views must be bound before the body, From UI and listeners, because the later
     * steps read the fields set by initComposeHeaderUI.
     */
    private void initUI() {
        initComposeHeaderUI();
        initComposeBody();
        initFromUi();
        initFromAliasSelector();
        registerUiEventListeners();
    }

    private void initComposeHeaderUI() {
        toHold = findViewById(R.id.compose_to_container);
        fromHold = findViewById(R.id.compose_from_container);
        ccHold = findViewById(R.id.compose_cc_container);
        bccHold = findViewById(R.id.compose_bcc_container);
        subjectHold = findViewById(R.id.compose_subject_container);
        composeToggleFromCcBcc = findViewById(
                R.id.compose_toggle_from_cc_bcc);
        to = findViewById(R.id.compose_to);
        cc = findViewById(R.id.compose_cc);
        bcc = findViewById(R.id.compose_bcc);
        subject = findViewById(R.id.compose_subject);
    }

    private void initComposeBody() {
        composeBody = findViewById(R.id.compose_body2);
        composeBody.setPlaceholder("Type here...");
        composeBody.setPadding(8, 8, 8, 8);
        composeBody.setEditorFontSize(14);
        composeBody.loadCSS("file:///android_asset/rich_editor_image.css");
        // Called while the draft already exists, so a reply or reply-all can schedule the caret
        // move.
        requestCursorFocus(draft.getType());
    }

    /**
     * Runs only in the unified inbox. There it shows the From container and fills the spinner with
     * every account and alias from getAliases.
     */
    private void initFromUi() {
        if (!Locator.isUnifiedInbox()) {
            return;
        }
        fromContainerUnified = findViewById(R.id.compose_from_container_unified);
        spinnerFromUnified = findViewById(R.id.compose_spinner_from_unified);
        fromContainerUnified.setVisibility(View.VISIBLE);

        unifiedAccountList = Locator.getAllAccountEmails();
        // list of all unified inbox account all sendas aliases
        getAliases();

        ArrayAdapter<EmailAlias> adapter = new ArrayAdapter<>(
                ComposeEmailActivity.this,
                R.layout.layout_row_from_spinner,
                allUnifiedAccountsWithAlias
        );
        spinnerFromUnified.setAdapter(adapter);
        Fonts.makeRegular(to);
        Fonts.makeRegular(cc);
        Fonts.makeRegular(bcc);
        Fonts.makeRegular(subject);
    }

    // list of all unified inbox account all sendas aliases
    private void getAliases() {
        // Order is each account, then its aliases. For accounts A (alias a1) and B it gives [A as
        // A, A as a1, B as B], and the spinner position indexes this list directly.
        allUnifiedAccountsWithAlias = new ArrayList<>();
        for (EmailAddress accountAddress : unifiedAccountList) {
            // account address
            allUnifiedAccountsWithAlias.add(
                    new EmailAlias(
                            accountAddress,
                            accountAddress));

            // account's alias
            for (EmailAddress aOption : Preferences.getSendAsOptions(accountAddress.address)) {
                allUnifiedAccountsWithAlias.add(
                        new EmailAlias(
                                accountAddress, aOption));
            }
        }
    }

    private void setUiSendEmailAction() {
        Button sendButton = findViewById(R.id.compose_send);
        sendButton.setOnClickListener(v -> {
            sendMail();
            App.getTracker().sendEvent(analyticsCategory, "Click send");
            Log.d("MY HTML LOG", composeBody.getHtml());
        });
        Fonts.makeRegular(sendButton);
        // Hidden for scheduled-email edits, where the Save button is used instead.
        sendButton.setVisibility(draft.isFromScheduledEmail() ? View.GONE : View.VISIBLE);
    }

    private void setUiSendLater() {
        Button sendLaterButton = findViewById(R.id.compose_sendlater);
        sendLaterButton.setOnClickListener(v -> {
            // Recipients are synced and validated before the picker opens, so an invalid draft
            // never reaches scheduling.
            syncRecipientFields();
            if (showErrorDialogIfNecessary()) return;
            Intent intent = new Intent(getApplicationContext(), BoomerangActivity.class);
            // Passes whether this is a new thread, plus any existing return-later time in epoch
            // milliseconds, so the picker can relate the send time to it.
            intent.putExtra("com.zalroria.boomerang.BoomerangActivity.IsNew", isNewThread);
            intent.putExtra("com.zalroria.boomerang.BoomerangActivity.Type", "send_later");
            if (draft.hasReturnLater()) {
                ReturnLater returnLater = draft.getReturnLater();
                if (returnLater.hasTimeCondition()) {
                    intent.putExtra(
                            "com.zalroria.boomerang.BoomerangActivity.ReturnLater",
                            returnLater.getTimeCondition()
                                    .getDate()
                                    .getTime());
                }
            }

            // Goes through the overridden startActivityForResult, which sets the flag that stops
            // onStop from autosaving a draft.
            startActivityForResult(intent, SENDLATER_REQUEST_ID);
            App.getTracker().sendEvent(analyticsCategory, "Click send later");
        });
        Fonts.makeRegular(sendLaterButton);
        sendLaterButton.setVisibility(draft.isFromScheduledEmail() ? View.GONE : View.VISIBLE);
    }

    private void registerUiEventListeners() {
        addClickListenersForComposeHeader();
        addClickListenerAttachment();
        addClickListenerFromUnifiedInbox();
        addEventListenerComposeFrom();
    }

    /**
     * Tapping anywhere in a header row focuses its field and opens the keyboard. For recipient
     * rows, the hidden autocomplete input inside the pillbox list is made visible first.
     */
    private void addClickListenersForComposeHeader() {

        toHold.setOnClickListener(v -> {
            toPillboxList.makeAutoCompleteVisible();
            to.requestFocus();
            Helper.showKeyboard(ComposeEmailActivity.this, to);
        });

        ccHold.setOnClickListener(v -> {
            ccPillboxList.makeAutoCompleteVisible();
            cc.requestFocus();
            Helper.showKeyboard(ComposeEmailActivity.this, cc);
        });
        bccHold.setOnClickListener(v -> {
            bccPillboxList.makeAutoCompleteVisible();
            bcc.requestFocus();
            Helper.showKeyboard(ComposeEmailActivity.this, bcc);
        });
        subjectHold.setOnClickListener(v -> {
            subject.requestFocus();
        });
    }

    private void addClickListenerAttachment() {
        ImageButton attachButton = findViewById(R.id.compose_attach);
        attachButton.setOnClickListener(v -> {
            // API levels below 11 get a list dialog; newer ones get an anchored popup menu with
            // icons.
            if (Build.VERSION.SDK_INT < 11) {
                showAttachmentDialog();
            } else {
                showAttachmentMenu();
            }
            App.getTracker().sendEvent(analyticsCategory, "Click attach button");
        });
    }

    /**
     * The listener is attached only for new threads in the unified inbox, the only case where the
     * account may still be changed.
     */
    private void addClickListenerFromUnifiedInbox() {
        if (Locator.isUnifiedInbox() && isNewThread) {
            Counter counter = new Counter();
            spinnerFromUnified.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Returns early when increment yields 1, which the code treats as the first
                    // trigger, so only later selections change the account.
                    if (counter.increment() == 1) // first time triggered
                        return;
                    // Switches the active storage facade to the chosen row's account and sets the
                    // draft's sender to that row's address. onCreatePartialCode then rebuilds the
                    // per-account setup.
                    Locator.updateStorageFacade(allUnifiedAccountsWithAlias.get(position)
                            .getAccount());
                    draft.setSendFrom(allUnifiedAccountsWithAlias.get(position)
                            .getEmailAddress());
                    onCreatePartialCode();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // onClick to imgView for spinner
            findViewById(R.id.imvUnifiedArrow).setOnClickListener(v -> spinnerFromUnified.performClick());
        }
    }

    private void addEventListenerComposeFrom() {

        // The toggle flips three rows at once. If cc is currently visible, cc, bcc and the From
        // row are hidden and the arrow points down; otherwise they are shown and the arrow points
        // up.
        composeToggleFromCcBcc.setOnClickListener(v -> {
            // Collapsed indicates whether things should be hidden
            boolean collapsed = ccHold.getVisibility() == View.VISIBLE;

            // The From row is toggled only for accounts that can use send-as. In the unified inbox
            // it is toggled only when the unified spinner is disabled.
            AccountCapabilities capabilities = new AccountCapabilities(userAddress);
            if (capabilities.canUseSendAs()) {
                // disable from for Unified inbox
                if (!Locator.isUnifiedInbox() || disableFromUnified)
                    fromHold.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            }

            ccHold.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            bccHold.setVisibility(collapsed ? View.GONE : View.VISIBLE);

            int drawable = collapsed ? R.drawable.toggle_arrow_down : R.drawable.toggle_arrow_up;
            composeToggleFromCcBcc.setImageResource(drawable);

            String action = (collapsed ? "Collapsed" : "Expaned") + " fields";

            App.getTracker().sendEvent(analyticsCategory, action);
        });
    }

    /**
     * Selects the first row whose address equals the active account's address. Because each
     * account precedes its aliases in the list, this is normally the account's own row.
     */
    private void updateAccountSpinner() {
        if (!Locator.isUnifiedInbox()) {
            return;
        }
        String selectedAccount = Locator.getStorageFacade()
                .getEmailAddress().address;
        for (int i = 0; i < allUnifiedAccountsWithAlias.size(); i++) {
            if (allUnifiedAccountsWithAlias.get(i)
                    .getAddress()
                    .equals(selectedAccount)) {
                spinnerFromUnified.setSelection(i);
                break;
            }
        }
    }
    /**
     * Only reply and reply-all drafts move the caret to position 0 of the editor, placing it ahead
     * of any quoted content. The 300 ms delay gives the web editor time to load before the
     * JavaScript runs.
     */
    private void requestCursorFocus(String draftType) {
        // Ensure cursor jumps to position 0 for reply and replyAll,
        // after a short delay.
        if ("reply".equals(draftType) || "reply-all".equals(draftType)) {
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              RichEditor composeBody = findViewById(R.id.compose_body2);
                                              composeBody.requestFocus();
                                              composeBody.loadUrl("javascript:RE.editor.focus();");
                                              composeBody.loadUrl("javascript:RE.editor.input.setSelectionRange(0,0);");
                                          }
                                      }, 300
            );
        }
    }

    /**
     * Tries the most specific form first. A body with "<br><br>--<br>" returns the full separator,
     * "x<br>--<br>y" returns "<br>--<br>", and plain "a--b" returns "--". The result is passed to
     * String.split, which treats it as a regular expression; none of these strings contain regex
     * metacharacters.
     */
    private String getDelimiterBasedOnUserInput(String contentForDelimiter) {
        String signatureDelimiter;
        if (contentForDelimiter.contains(EMAIL_SIGNATURE_SEPARATOR)) {
            signatureDelimiter = EMAIL_SIGNATURE_SEPARATOR;
        } else if (contentForDelimiter.contains("<br>--<br>")) {
            signatureDelimiter = "<br>--<br>";
        } else if (contentForDelimiter.contains("--<br>")) {
            signatureDelimiter = "--<br>";
        } else {
            signatureDelimiter = "--";
        }
        return signatureDelimiter;
    }

    /**
     * Builds htmlBody from the first two pieces of a body split at the signature delimiter, with
     * the inserted content between them. Example: bodyParts {"Hi", "Sig"}, signatureDelimiter
     * "--", a link L gives "Hi" + L + "--" + "Sig". When both bookableLinkHtml and calendarHtml
     * are non-null the link form is written last and wins. When both are null, htmlBody keeps its
     * previous value.
     */
    private void formatHtmlBody(String[] bodyParts, String signatureDelimiter, String bookableLinkHtml, String calendarHtml) {

        // The calendar form puts a line break before the calendar HTML, while the link form below
        // does not.
        if (calendarHtml != null)
            htmlBody = bodyParts[0] + "<br>" + calendarHtml + signatureDelimiter +
                    (bodyParts.length > 1 ? bodyParts[1] : "");
        if (bookableLinkHtml != null)
            htmlBody = bodyParts[0] + bookableLinkHtml + signatureDelimiter + (bodyParts.length > 1 ? bodyParts[1] : "");

    }

    private boolean isAlreadyFormatted() {
        return htmlBody.contains("<div>");
    }

    /**
     * Pending typed recipients are turned into pills and copied into the draft before it is
     * bundled, so a restore through onCreate keeps them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        syncRecipientFields();
        outState.putAll(draft.toBundle());
    }

    /**
     * Uses the same two actions as the popup menu. List index 0 attaches a file and index 1 adds a
     * read receipt.
     */
    @SuppressWarnings("deprecation")
    private void showAttachmentDialog() {
        Context contextThemeWrapper = new ContextThemeWrapper(this, ThemeManager.getDialogTheme());
        String[] contextMenu =
                {getString(R.string.menu_attach_file), getString(R.string.menu_attach_readreceipt)};
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(contextThemeWrapper).setTitle(
                R.string.compose_attachment_dialog_title)
                .setItems(contextMenu, (dialog, which) -> {
                    if (which == 0) attachFile();
                    if (which == 1) attachReadReceipt();
                });
        alertDlgBuilder.show();
    }

    @SuppressLint("NewApi")
    private void showAttachmentMenu() {
        ImageButton attachButton = findViewById(R.id.compose_attach);

        Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.CustomDarkTheme);
        PopupMenu popup = new PopupMenu(contextThemeWrapper, attachButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_attachments, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            long menuItemId = item.getItemId();
            if (menuItemId == R.id.menu_attach_file) attachFile();
            if (menuItemId == R.id.menu_attach_readreceipt) attachReadReceipt();
            return true;
        });
        showMenuIcons(popup);
        popup.show();
    }

    /**
     * Uses reflection because setOptionalIconsVisible is not public. Any failure is reported and
     * the menu simply shows without icons.
     */
    private void showMenuIcons(PopupMenu popup) {
        Menu menu = popup.getMenu();
        Class c = menu.getClass();
        // Only a MenuBuilder has the hidden setOptionalIconsVisible method
        if (!c.getSimpleName()
                .equals("MenuBuilder")) return;

        try {
            Method m = c.getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (NoSuchMethodException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        } catch (IllegalAccessException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        } catch (IllegalArgumentException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        } catch (InvocationTargetException e) {
            App.getTracker().sendException(e.getMessage(), e, false);
        }
    }

    /**
     * Opens a chooser for any openable content type. The chosen uri comes back in onActivityResult
     * under FILE_SELECT_ID, and a device with no file picker gets a toast instead.
     */
    private void attachFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.compose_attachment_select_file)), FILE_SELECT_ID);
        } catch (ActivityNotFoundException e) {
            InAppNotification.showToast(R.string.compose_attachment_install_fm);
            App.getTracker().sendException(e.getMessage(), e, false);
        }
        App.getTracker().sendEvent(analyticsCategory, "Select attach file");
    }

    /**
     * Enables the receipt for the active account type and shows its panel. The cancel button
     * disables it and hides the panel again.
     */
    private void attachReadReceipt() {
        // Set the read receipt
        draft.enableReadReceipt(Locator.getStorageFacade()
                .getAccountType());
        // Expand the layout
        findViewById(R.id.compose_readreceipt).setVisibility(View.VISIBLE);
        Fonts.makeRegular((TextView) findViewById(R.id.compose_readreceipt_description));
        ImageButton cancelButton = findViewById(R.id.compose_readreceipt_cancel);
        cancelButton.setOnClickListener(v -> {
            draft.disableReadReceipt();
            findViewById(R.id.compose_readreceipt).setVisibility(
                    View.GONE);
        });
        // Posted with zero delay so it runs after layout, when the panel's top and heights are
        // measured. It scrolls so the panel's bottom meets the viewport bottom; for example, top
        // 900, panel height 100 and viewport height 600 give scrollTo(0, 400).
        new Handler().postDelayed(() -> {
            View readReceiptLayout = findViewById(R.id.compose_readreceipt);
            ScrollView compose = findViewById(R.id.compose_scroll);
            compose.scrollTo(0, readReceiptLayout.getTop() - (compose.getHeight() - readReceiptLayout.getHeight()));
        }, 0
        );
        App.getTracker().sendEvent(analyticsCategory, "Select attach read receipt");
    }

    /**
     * Builds the single-account From spinner. Position 0 is the user's own address, then the
     * stored send-as aliases, then one extra "add" row supplied by SendAsAdapter.getCount.
     */
    private void initFromAliasSelector() {
        final Spinner spinnerFrom = findViewById(R.id.compose_from);
        // Standardized order of set {user address, aliases...}
        final List<EmailAddress> sendAsOptions =
                Preferences.getSendAsOptions(userAddress.getAddress());
        // The adapter holds this same list, so options added through the dialog also extend what
        // the bounds check in onItemSelected sees.
        sendAsOptions.add(0, userAddress);

        final SendAsAdapter adapter =
                new SendAsAdapter(this,
                        R.layout.sendas_dropdown_option,
                        sendAsOptions);
        spinnerFrom.setAdapter(adapter);
        // The spinner starts on the draft's current sender, found by list equality.
        spinnerFrom.setSelection(sendAsOptions.indexOf(draft.getSendFrom()));

        spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                  @Override
                                                  public void onItemSelected(
                                                          AdapterView<?> parent,
                                                          View view,
                                                          int position,
                                                          long id) {
                                                      // Only first x items are addresses. So we know the position matches
                                                      // one of these if the following maps to true.
                                                      if (position < sendAsOptions.size()) {
                                                          // Positions inside the list select an existing
                                                          // address; the one position past the end is the add
                                                          // row handled below.
                                                          draft.setSendFrom(sendAsOptions.get(position));
                                                          App.getTracker().sendEvent(analyticsCategory,
                                                                  "Change send-as");
                                                      } else {
                                                          // Pop up scream 'n shout for adding a new alias!
                                                          Bundle editAddressBundle = new Bundle();
                                                          editAddressBundle.putString("email",
                                                                  userAddress.getAddress()
                                                          );
                                                          AddSendAsDialogFragment dialogFragment = new AddSendAsDialogFragment();
                                                          dialogFragment.setListener(new AddSendAsDialogFragment.OnAddSendAsOption() {
                                                                                         @Override
                                                                                         public void onAddedSendAsOption(
                                                                                                 EmailAddress newSendAs) {
                                                                                             // The new alias is appended to the shared list, the
                                                                                             // spinner refreshes, and the draft sends from it at
                                                                                             // once.
                                                                                             adapter.addOption(newSendAs);
                                                                                             adapter.notifyDataSetChanged();
                                                                                             draft.setSendFrom(newSendAs);
                                                                                             App.getTracker().sendEvent(
                                                                                                     analyticsCategory,
                                                                                                     "Added send-as"
                                                                                             );
                                                                                         }

                                                                                         @Override
                                                                                         public void onCancel() {
                                                                                             // Cancelling moves the selection back to the user's
                                                                                             // own address, so the add row does not stay
                                                                                             // selected.
                                                                                             spinnerFrom.setSelection(0);
                                                                                             App.getTracker().sendEvent(
                                                                                                     analyticsCategory,
                                                                                                     "Cancel add send-as"
                                                                                             );
                                                                                         }
                                                                                     }
                                                          );
                                                          dialogFragment.setArguments(editAddressBundle);
                                                          dialogFragment.show(getSupportFragmentManager(),
                                                                  "add-sendas-option"
                                                          );
                                                          App.getTracker().sendEvent(analyticsCategory,
                                                                  "Open add send-as"
                                                          );
                                                      }
                                                  }

                                                  @Override
                                                  public void onNothingSelected(AdapterView<?> parent) {

                                                  }
                                              }
        );
    }

    /**
     * Fills the compose fields from data handed in by another app's intent
     * (recipients, subject, text and attached streams).
     */
    void handleExternalIntentData(Intent intent) {
        // Fills recipients, subject, text and attachments from another app's intent, using only
        // the parts that are present. It runs after onCreatePartialCode, so it can write into both
        // the views and the pillbox lists.
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        Uri dataUri = intent.getData();
        if (dataUri != null) {
            String toRecipient = dataUri.getSchemeSpecificPart();
            int questionIndex = toRecipient.indexOf("?");
            questionIndex = questionIndex < 0 ? toRecipient.length() : questionIndex;
            String decodeTo = Uri.decode(toRecipient.substring(0, questionIndex));
            EditText toEditText = findViewById(R.id.compose_to);
            toEditText.setText(decodeTo);
        }
        if (subject != null) {
            EditText subjectEditText = findViewById(R.id.compose_subject);
            subjectEditText.setText(subject);
        }
        if (text != null) {
            RichEditor composeBody = findViewById(R.id.compose_body2);
            String previousHtml = composeBody.getHtml();
            // Shared text goes ahead of the existing body, which may already hold the signature.
            // The draft is then refreshed from the editor's result.
            composeBody.setHtml(text + "\n" + previousHtml);
            draft.setBody(composeBody.getHtml());
        }
        // A single stream extra is uploaded directly. Otherwise, a list of streams is uploaded one
        // by one, skipping null entries, and every upload reuses the intent's one MIME type.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            uploadUri(uri, intent.getType());
        } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Parcelable uriParcelable : uris) {
                uri = (Uri) uriParcelable;
                if (uri == null) {
                    continue;
                }
                uploadUri(uri, intent.getType());
            }
        }
        String[] emailsList = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        String[] ccEmailsList = intent.getStringArrayExtra(Intent.EXTRA_CC);
        String[] bccEmailsList = intent.getStringArrayExtra(Intent.EXTRA_BCC);

        // Array extras for To, Cc and Bcc become pills in the matching lists.
        toPillboxList.addStringRecipients(emailsList);
        ccPillboxList.addStringRecipients(ccEmailsList);
        bccPillboxList.addStringRecipients(bccEmailsList);
    }

    /**
     * Shows the email being answered below the editor as a non-collapsible view with its toolbar
     * hidden.
     */
    private void renderInReplyTo(Email inReplyTo) {
        EmailViewBuilder builder = new EmailViewBuilder(inReplyTo, this);
        builder.setAnalyticsCategory("Compose");
        builder.disableCollapse();
        builder.render();
        View inReplyToView = builder.getView();
        inReplyToView.findViewById(R.id.full_email_toolbar)
                .setVisibility(View.GONE);
        FrameLayout container = findViewById(R.id.compose_inReplyTo);
        container.addView(inReplyToView);
    }

    /**
     * Returns true after showing the first problem found, in this order: blank draft, no
     * recipients, more than 100 recipients, invalid entries. For example, 101 recipients stops at
     * the third check, and the caller aborts.
     */
    private boolean showErrorDialogIfNecessary() {
        if (draft.isBlank()) {
            showErrorDialog(R.string.compose_error_blank);
            return true;
        }
        if (draft.getRecipientCount() <= 0) {
            showErrorDialog(R.string.compose_error_no_recipients);
            return true;
        }
        if (draft.getRecipientCount() > 100) {
            showErrorDialog(R.string.compose_error_too_many_recipients);
            return true;
        }
        List<String> invalidEmails = extractInvalidEmails();
        if (!invalidEmails.isEmpty()) {
            showErrorDialog(R.string.compose_error_invalid_recipients, TextUtils.join(", ",
                    invalidEmails));
            return true;
        }
        return false;
    }

    /**
     * Collects recipients whose address does not parse, plus any non-blank text still typed in an
     * autocomplete field. Such text is counted as invalid because it never became a pill.
     */
    private List<String> extractInvalidEmails() {
        List<String> invalidEntries = new ArrayList<>();
        for (EmailAddress recipientEmail : draft.getRecipients()) {
            if (EmailAddress.extractEmailAddress(recipientEmail.getAddress()) == null) {
                invalidEntries.add(recipientEmail.toString());
            }
        }
        EmailContactsPillboxList[] emailContactsPillboxListsArr = {
                toPillboxList, ccPillboxList, bccPillboxList
        };
        for (EmailContactsPillboxList emailContactsPillboxList : emailContactsPillboxListsArr) {
            String unrecognizedInput = emailContactsPillboxList.getAutoCompleteText()
                    .trim();
            if (!unrecognizedInput.isEmpty())
                invalidEntries.add(unrecognizedInput);
        }
        return invalidEntries;
    }

    /**
     * Opens a new compose screen from the draft's bundle. FLAG_ACTIVITY_NEW_TASK is required when
     * starting an activity from the application context, and this screen has usually already
     * finished by the time a failure callback runs.
     */
    private void reopenEmail(DraftedEmail email, String action) {
        Bundle draftBundle = email.toBundle();
        Intent intent = new Intent(App.getContext(), ComposeEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ComposeEmailActivity.REOPEN, draftBundle);
        App.getContext()
                .startActivity(intent);
        App.getTracker().sendEvent(analyticsCategory, action);
    }

    /**
     * Validates first, then remembers typed addresses for autocomplete, shows a toast, and
     * rewrites booking links. It sends asynchronously and closes the screen at once, so a later
     * failure is recovered only through reopenEmail.
     */
    private void sendMail() {
        syncRecipientFields();
        if (showErrorDialogIfNecessary()) return;
        saveExtraAutocompleteAddresses();
        if (draft.hasSendLater()) {
            // A scheduled send says "scheduled". An immediate reply gets no toast here, since only
            // new threads get the "sent" message.
            InAppNotification.showToast(R.string.compose_message_scheduled);
        } else if (isNewThread) {
            InAppNotification.showToast(R.string.compose_message_sent);
        }
        StorageFacade storageFacade = Locator.getStorageFacade();
        // Must run after syncRecipientFields, because the prefilled parameters come from the
        // draft's first recipient that is not the sender.
        draft.setBody(useBookablePrefilledRecipientURLIfNecessary(draft.getBody()));
        storageFacade.sendEmail(draft, success -> {
            if (!success) reopenEmail(draft, "Reopened email after error");
        });
        exit(R.anim.fade_in, R.anim.transition_boomerang_swoop_out);

        if (draft.hasSendLater() || draft.hasReturnLater()) {
            // Let's see if they might want to give feedback.
            FeedbackAutoPopManager.showFeedbackIfUserQualifies();
        }
    }

    /**
     * reopenOnFailure is true when leaving through Back, since the screen is gone by then. It is
     * false from onStop, where the screen is still alive.
     */
    private void saveDraft(final boolean reopenOnFailure) {
        syncRecipientFields();
        Locator.getStorageFacade()
                .saveDraft(draft, success -> {
                    if (!success && reopenOnFailure) {
                        reopenEmail(draft, "Reopened draft after error");
                    }
                });
    }

    /**
     * Shows a progress bar in place of the Save button while the scheduled email's edits are
     * stored.
     */
    private void saveEdit() {

        final ProgressBar progressBar = findViewById(R.id.editProgressBar);

        progressBar.setVisibility(View.VISIBLE);
        saveEdit.setVisibility(View.GONE);

        syncRecipientFields();
        if (showErrorDialogIfNecessary()) {
            return;
        }

        ScheduledEmailEdit scheduledEmailEdit = (ScheduledEmailEdit) draft;

        // disableSendNow is applied to what saveScheduledEmailEdits returns. The callback
        // re-enables send-now on the in-memory email whatever the outcome, then either exits or
        // restores the button and reopens the draft.
        Locator.getStorageFacade()
                .saveScheduledEmailEdits(scheduledEmailEdit, success -> {
                    ((Email) Locator.getStorageFacade()
                            .getEmailById(scheduledEmailEdit.getEditingEmailId())
                            .fromMemory())
                            .enableSendNow();

                    if (success) {
                        InAppNotification.showToast(R.string.message_saved);

                        exit(R.anim.fade_in, R.anim.transition_boomerang_swoop_out);

                    } else {
                        progressBar.setVisibility(View.GONE);
                        saveEdit.setVisibility(View.VISIBLE);

                        reopenEmail(draft, "Reopened email-edit after error");
                    }
                })
                .disableSendNow();
    }

    /**
     * Opens the return-later picker. Any existing return-later is passed as a bundle so it can be
     * edited, and the result comes back under REMINDME_REQUEST_ID.
     */
    private void openReturnLaterActivity() {
        Intent intent = new Intent(getApplicationContext(), BoomerangActivity.class);
        intent.putExtra("com.zalroria.boomerang.BoomerangActivity.IsNew", isNewThread);
        intent.putExtra("com.zalroria.boomerang.BoomerangActivity.Type", "return-later");
        if (draft.hasReturnLater()) {
            intent.putExtra(
                    "com.zalroria.boomerang.BoomerangActivity.EditBoomerang",
                    draft.getReturnLater()
                            .toBundle());
        }
        startActivityForResult(intent, REMINDME_REQUEST_ID);
        App.getTracker().sendEvent(analyticsCategory, "Open return later");
    }

    private void updateRemindMeStyles() {
        Button remindMeButton = findViewById(R.id.compose_remindme);
        EditText remindMeTimeButton = findViewById(
                R.id.compose_remindme_time);
        // There are three states. Scheduled-email edits hide both controls, no reminder shows a
        // dimmed inactive button, and an active reminder shows its time description.
        if (draft.isFromScheduledEmail()) {
            // Disable remind me UI for existing scheduled emails.
            remindMeButton.setVisibility(View.GONE);
            remindMeTimeButton.setVisibility(View.GONE);
        } else if (!draft.hasReturnLater()) {
            remindMeButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.boomerang_inactive,
                    0,
                    0,
                    0
            );
            // An alpha of 136 out of 255 dims the label to about 53 percent opacity.
            remindMeButton.setTextColor(remindMeButton.getTextColors()
                    .withAlpha(136));
            remindMeTimeButton.setVisibility(View.GONE);
        } else {
            ReturnLater returnLater = draft.getReturnLater();
            remindMeButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.boomerang,
                    0,
                    0,
                    0
            );
            remindMeButton.setTextColor(remindMeButton.getTextColors()
                    .withAlpha(255));
            remindMeTimeButton.setText(returnLater.getTimeCondition()
                    .getDescription());
            if (returnLater.getTimeCondition()
                    .isIfNoReply()) {
                // If-no-reply reminders get an extra suffix after the time description.
                remindMeTimeButton.append(" " + getString(R.string.compose_boomerang_if_no_response));
            }
            remindMeButton.setText("");
            remindMeTimeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored, so an unchanged draft stays as it was.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == FILE_SELECT_ID) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                String contentType = data.getType();
                uploadUri(uri, contentType);
            } else {
                Bundle result =
                        data.getBundleExtra("com.zalroria.boomerang.BoomerangActivity.BoomerangResult");
                if (requestCode == REMINDME_REQUEST_ID) {
                    ReturnLater returnLater = new ReturnLater(result);
                    draft.setReturnLater(returnLater);
                    updateRemindMeStyles();
                    App.getTracker().sendEvent(analyticsCategory, "Enabled remind me");
                } else if (requestCode == SENDLATER_REQUEST_ID) {
                    // Send later stores the recurring info and schedule, then goes straight into
                    // sendMail. Validation already ran before the picker opened, and sendMail
                    // checks it again.
                    draft.setRecurringInfoModel(data.getStringExtra("RecurringInfo"));
                    draft.setSendLater(new SendLater(result));
                    sendMail();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial still initialises autocomplete, using only addresses remembered from earlier
        // sends.
        if (requestCode == READ_CONTACTS_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutocomplete();
            } else {
                boolean showedDontAskAgainDialog = Preferences.getHasShownContactsDoNotAskAgain();

                // If the system will still show its prompt, an explanation dialog can ask again.
                // Otherwise, the settings alert is shown once, as tracked by a stored flag.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    AlertDialog.Builder contactPermissionBuilder =
                            new AlertDialog.Builder(new ContextThemeWrapper(this, ThemeManager.getDialogTheme()));
                    contactPermissionBuilder.setMessage(R.string.contacts_permission_explanation)
                            .setNegativeButton(R.string.no_thanks, null)
                            .setPositiveButton(R.string.grant_permissions, (dialogInterface, i) -> {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        READ_CONTACTS_PERMISSION_REQUEST_CODE
                                );
                            });
                    contactPermissionBuilder.create()
                            .show();
                } else if (!showedDontAskAgainDialog) {
                    Preferences.saveHasShownContactsDoNotAskAgain(true);
                    PermissionHelper.showMoveToSettingsAlert(this, R.string.contacts_permission_explanation_do_not_ask_again);
                }

                List<EmailContact> extraAddressesList = getExtraAutocompleteAddresses();
                toPillboxList.init(extraAddressesList);
                ccPillboxList.init(extraAddressesList);
                bccPillboxList.init(extraAddressesList);
            }
        }
    }

    /**
     * Loading is started and the pillbox lists are filled once contacts arrive. Remembered extra
     * addresses are added to the same list, and all three lists share it.
     */
    private void populateAutocomplete() {
        EmailContactsManager contactsManager = Locator.getEmailContactsManager();
        contactsManager.asynchronouslyLoadContacts();
        contactsManager.getLoadedContacts(contacts -> {
            List<EmailContact> contactsList = contacts;
            contactsList.addAll(getExtraAutocompleteAddresses());
            toPillboxList.init(contactsList);
            ccPillboxList.init(contactsList);
            bccPillboxList.init(contactsList);
        });
    }

    /**
     * Turns remembered addresses into EmailContact rows, skipping any address that already matches
     * a device contact, so no duplicate suggestions appear.
     */
    private List<EmailContact> getExtraAutocompleteAddresses() {
        List<EmailContact> extraAddressesList = new ArrayList<>();
        EmailContactsManager contactsManager = Locator.getEmailContactsManager();
        Set<EmailAddress> extraAddresses = contactsManager.getExtraAutocompleteAddresses();
        for (EmailAddress extraAddress : extraAddresses) {
            EmailContact contact = contactsManager.getContactFromEmailAddress(extraAddress.getAddress());
            if (contact == null) {
                extraAddressesList.add(new EmailContact(extraAddress.getName(),
                        extraAddress.getAddress(), 0, 0, null));
            }
        }
        return extraAddressesList;
    }

    /**
     * Must run before anything reads recipients from the draft. Typed text is first turned into
     * pills, then the three pill lists replace the draft's To, Cc and Bcc.
     */
    private void syncRecipientFields() {
        toPillboxList.createPillboxFromManualInput();
        ccPillboxList.createPillboxFromManualInput();
        bccPillboxList.createPillboxFromManualInput();

        List<EmailAddress> toRecipients = toPillboxList.getEmailAddressesAsList();
        List<EmailAddress> ccRecipients = ccPillboxList.getEmailAddressesAsList();
        List<EmailAddress> bccRecipients = bccPillboxList.getEmailAddressesAsList();

        draft.setTo(toRecipients);
        draft.setCc(ccRecipients);
        draft.setBcc(bccRecipients);
    }

    /**
     * The set merges duplicates across To, Cc and Bcc. Only addresses not found in contacts are
     * stored for later autocomplete.
     */
    private void saveExtraAutocompleteAddresses() {
        Set<EmailAddress> enteredAddresses = new HashSet<>();
        enteredAddresses.addAll(toPillboxList.getEmailAddressesAsList());
        enteredAddresses.addAll(ccPillboxList.getEmailAddressesAsList());
        enteredAddresses.addAll(bccPillboxList.getEmailAddressesAsList());
        EmailContactsManager contactsManager = Locator.getEmailContactsManager();
        // Remove addresses that are already in contacts
        Set<EmailAddress> extraAddresses = new HashSet<>();
        for (EmailAddress emailAddress : enteredAddresses) {
            EmailContact contact = contactsManager.getContactFromEmailAddress(emailAddress.getAddress());
            if (contact == null) extraAddresses.add(emailAddress);
        }
        contactsManager.saveExtraAutocompleteAddresses(extraAddresses, true);
    }

    /**
     * The default exit slides back and down; sending and saving edits use the fade and swoop pair
     * instead.
     */
    private void exit() {
        exit(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    /**
     * Calls super.finish() directly, so the exit transition set right after it applies to this
     * close.
     */
    @SuppressLint("MissingSuperCall")
    private void exit(int enterAnim, int exitAnim) {
        super.finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Every result request made through this method sets the flag that onStop checks. onStart
     * clears it once the user returns.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        isStartingActivityForResult = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // While a calendar fragment is showing, Back only pops it. The calendar listeners rely on
        // this to return to the editor.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        // Scheduled-email edits close without a prompt; their changes are stored only through the
        // Save button.
        if (draft.isFromScheduledEmail()) {
            exit();
            return;
        }

        syncRecipientFields();
        // Both lines overwrite the signature field with the separator and HTML signature of the
        // active account. That combined string is what isBlank receives here.
        signature = Preferences.getMobileSignature(Locator.getStorageFacade()
                .getEmailAddress()
                .getAddress());
        signature = ComposeEmailActivity.EMAIL_SIGNATURE_SEPARATOR + HtmlUtils.fromPlain(
                signature);
        // A prompt appears when the draft has content or came from a stored draft. Saving
        // re-checks typed recipients; invalid ones keep the screen open with an error.
        if (!draft.isBlank(signature)
                || draft.isFromSavedDraft()) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, ThemeManager.getDialogTheme())).setMessage(
                    draft.isFromSavedDraft()
                            ? R.string.compose_save_draft_changes
                            : R.string.compose_save_as_draft)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        List<String> invalidEmails = extractInvalidEmails();
                        if (!invalidEmails.isEmpty()) {
                            showErrorDialog(R.string.compose_error_invalid_recipients,
                                    TextUtils.join(", ", invalidEmails));
                        } else {
                            saveDraft(true);
                            exit();
                            App.getTracker().sendEvent(analyticsCategory, "Save draft");
                        }
                    })
                    .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                        exit();
                        App.getTracker().sendEvent(analyticsCategory, "Decline save draft");
                    })
                    .show();
        } else {
            exit();
        }
    }

    /**
     * Autosaves when the screen is hidden by something other than finishing or a result request,
     * for example a home press. Blank drafts are not saved.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing()) {
            return;
        }
        if (isStartingActivityForResult) {
            // This onStop is due to calling startActivityForResult.
            return;
        }
        signature = Preferences.getMobileSignature(userAddress.getAddress());
        signature = ComposeEmailActivity.EMAIL_SIGNATURE_SEPARATOR + HtmlUtils.fromPlain(
                signature);
        if (!draft.isBlank(signature)) {
            saveDraft(false);
        }
    }

    /**
     * The optional args fill the placeholders in the message resource, such as a file name or the
     * joined list of invalid addresses.
     */
    private void showErrorDialog(int message, String... args) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, ThemeManager.getDialogTheme())).setMessage(getString(
                message,
                (Object[]) args
        ))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Tries to turn a uri into a real file path. A content uri is queried for its DATA column and
     * a file uri gives its path; anything else, or any failure, returns null.
     */
    @SuppressWarnings("deprecation")
    private String getSimplePath(Uri uri) {
        String[] projection = {
                MediaStore.Images.Media.DATA
        };
        // We can only find the simple path for a few URIs.
        Cursor cursor = null;
        try {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                cursor = getContentResolver().query(
                        uri,
                        projection,
                        null,
                        null,
                        null
                );
                int column_index = cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATA
                );
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        } catch (Exception e) {
            App.getTracker().sendException("Failed to parse URI simply.", e, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Resolves a uri to a local file for uploadFile. It first tries a direct path outside the
     * app's data directory, then copies a content uri into the cache directory. Storage permission
     * is checked first; a pending uri is kept until the launcher callback resumes it.
     */
    private void uploadUri(Uri uri, String contentType) {
        // Check permissions enabled for reading storage.
        List<String> permissionsNotGranted = PermissionHelper.getPendingReadStoragePermission(this);
        if (permissionsNotGranted.size() > 0) {
            // Launch permission request.
            storagePermissionLauncher.launch(permissionsNotGranted.toArray(
                    new String[permissionsNotGranted.size()]));

            // Retain uri & contentType so that we can upload this after getting permission.
            uriToUpload = uri;
            contentTypeOfUpload = contentType;
            return;
        }
        // The null check comes after the permission step. A null uri therefore still triggers a
        // permission request when permissions are missing, and otherwise ends in a no-path error.
        if (uri == null) {
            showErrorDialog(R.string.compose_upload_no_path);
            return;
        }

        String filePath = getSimplePath(uri);

        // A path inside the app's own data directory is not uploaded directly; it falls through to
        // the content-uri copy below.
        if (!TextUtils.isEmpty(filePath)) {
            // Simple case: upload file directly, unless it lies in this app's own data directory
            File file = new File(filePath);
            if (!isInsideAppDataDir(file)) {
                uploadFile(file, contentType);
                return;
            }
        }

        // Not as simple: the URI may not map to a local file. Try to copy it out.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            // Non-content uris with no usable path cannot be opened through the resolver, so they
            // are reported and dropped.
            showErrorDialog(R.string.compose_upload_no_path);
            App.getTracker().sendException("Can't upload path: " + uri, false);
            return;
        }

        // Get the file name to save under
        ContentResolver cr = App.getContext()
                .getContentResolver();
        String[] s = {
                OpenableColumns.DISPLAY_NAME
        };
        Cursor c = cr.query(
                uri,
                s,
                null,
                null,
                null
        );
        // The name starts as "attachment" when no row or cursor comes back. A null display name
        // falls back to the uri's last path segment.
        String name = "attachment";
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }

        // We have a name. Try to copy out the file
        try {
            // Keep only the last path segment so the copy stays in the cache directory
            File tempFile = new File(
                    App.getContext()
                            .getCacheDir(),
                    new File(name).getName()
            );
            // deleteOnExit only removes the copy when the process exits normally.
            tempFile.deleteOnExit();

            InputStream in = cr.openInputStream(uri);
            try {
                FileOutputStream out = new FileOutputStream(tempFile);
                try {
                    // Copies in 4096-byte chunks until read returns -1. The nested finally blocks
                    // close the output stream and then the input stream, even when a write fails.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while (-1 != (bytesRead = in.read(buffer))) {
                        out.write(
                                buffer,
                                0,
                                bytesRead
                        );
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            uploadFile(
                    tempFile,
                    contentType
            );
        } catch (FileNotFoundException e) {
            App.getTracker().sendException("FileNotFound uploading uri: " + uri, e, false);
        } catch (IOException e) {
            App.getTracker().sendException("IOException uploading uri: " + uri, e, false);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator check keeps
     * a sibling such as "/d/app2" from matching the data directory "/d/app". An IOException counts
     * as inside, so that file takes the copy route.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Checks run in this order: file exists, size, duplicate, extension. 10 * 1024 * 1024 is
     * 10,485,760 bytes, so a 10,485,761-byte file is refused.
     */
    private void uploadFile(File file, String contentType) {
        if (!file.exists()) {
            showErrorDialog(R.string.compose_upload_no_file, file.getName());
        } else if (file.length() > 10 * 1024 * 1024) { // 10 MB
            showErrorDialog(R.string.compose_upload_too_big, file.getName());
        } else if (draft.hasAttachment(file)) {
            showErrorDialog(R.string.compose_upload_already_added, file.getName());
        } else {
            String extension = Attachment.getExtension(file.getName());
            if (prohibitedExtensions.contains(extension)) {
                showErrorDialog(R.string.compose_upload_bad_attachment, extension);
            } else {
                // The Uploader both receives the result callbacks and owns the progress dialog for
                // this one file.
                Locator.getStorageFacade()
                        .uploadAttachment(file, this.new Uploader(this, file));
            }
        }
    }

    /**
     * Inner class, so its callbacks can reach the activity's draft, attachment rows and analytics
     * category. Each instance covers one file.
     */
    private class Uploader extends UploadAttachmentResponse {

        private final File file;
        private ProgressDialog progress;

        public Uploader(Context context, File file) {
            super(file);
            this.file = file;
            // A missing file gets a toast and no dialog, leaving progress null.
            if (file == null || !file.exists()) {
                InAppNotification.showToast(R.string.compose_upload_file_not_found);
                return;
            }
            progress = new ProgressDialog(context);
            progress.setMessage(getString(R.string.compose_uploading_file, file.getName()));
            progress.setIndeterminate(false);
            // The max starts at the file's size, which fits in an int for any file uploadFile
            // accepts. onProgress then replaces it with the reported total.
            progress.setMax((int) file.length());
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.show();
            // Made non-cancelable so the dialog cannot be dismissed before the upload result
            // arrives.
            progress.setCancelable(false);
            App.getTracker().sendEvent(analyticsCategory, "Upload attachment start");
        }

        @Override
        public void onProgress(long soFar, long total) {
            progress.setProgress((int) soFar);
            progress.setMax((int) total);
        }

        /**
         * Dismissal can throw IllegalArgumentException once the window is gone, so that case is
         * swallowed.
         */
        private void dismissDialog() {
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                // Fail silently if the activity is dead.
            }
        }

        @Override
        protected void onSuccess(UploadedAttachment uploadedAttachment) {
            dismissDialog();
            // A successful upload becomes a removable row and is added to the draft through
            // addAttachment.
            addAttachment(uploadedAttachment);
            App.getTracker().sendEvent(analyticsCategory, "Upload attachment end");
        }

        @Override
        protected void onError(Exception e) {
            dismissDialog();
            if (progress != null) {
                progress.dismiss();
            }
            InAppNotification.showError(R.string.compose_upload_error, e, file.getName());
            App.getTracker().sendEvent(analyticsCategory, "Upload attachment error");
        }
    }

    /**
     * Builds a row whose remove button removes that row's parent view and the attachment from the
     * draft, then makes the attachment holder visible.
     */
    private void addAttachment(final UploadedAttachment attachment) {
        UploadedAttachmentBuilder builder = new UploadedAttachmentBuilder(this);

        View.OnClickListener removeClickListener = v -> {
            View attachmentView = (View) v.getParent();
            removeAttachment(attachment, attachmentView);
            App.getTracker().sendEvent(analyticsCategory, "Upload attachment removed");
        };
        View attachmentView = builder.build(attachment, removeClickListener);
        LinearLayout attachmentHolder = findViewById(R.id.compose_attachments);
        attachmentHolder.addView(attachmentView);
        draft.addAttachment(attachment);
        attachmentHolder.setVisibility(View.VISIBLE);
    }

    private void removeAttachment(UploadedAttachment attachment, View attachView) {
        LinearLayout attachHolder = findViewById(R.id.compose_attachments);
        attachHolder.removeView(attachView);
        draft.removeAttachment(attachment);
        if (attachHolder.getChildCount() <= 1) attachHolder.setVisibility(View.GONE);
    }

    private String useBookablePrefilledRecipientURLIfNecessary(String htmlContent) {
        EmailAddress licensedAddress = getFirstNonSenderRecipient();
        if (licensedAddress != null) {
            List<String> params = new LinkedList<>();
            if (!licensedAddress.name.isEmpty()) {
                params.add(
                        "dn=" + (licensedAddress.getName() == null ? licensedAddress.email : licensedAddress.getName()));
            }
            if (!licensedAddress.address.isEmpty()) {
                try {
                    params.add("de=" + URLEncoder.encode(licensedAddress.address, "utf-8"));
                } catch (UnsupportedEncodingException e) {

                }
            }
            String joinedParams = TextUtils.join("&", params);
            // Each recorded id is rewritten once, through one replace call. If the id is already
            // followed by "?", the new parameters go before the existing ones and are joined to
            // them with "&".
            for (String bookingUserName : insertedBookableIDs) {

                String toReplace = bookingUserName + "?";
                if (htmlContent.contains(toReplace)) {
                    htmlContent = htmlContent
                            .replace(toReplace, bookingUserName + "?" + joinedParams + "&");
                } else if (htmlContent.contains(bookingUserName)) {
                    htmlContent = htmlContent
                            .replace(bookingUserName, bookingUserName + "?" + joinedParams);
                }
            }
        }
        return htmlContent;
    }

    /**
     * Returns null when there are no recipients, or when every recipient is the active account's
     * own address. The caller then leaves the body unchanged.
     */
    private EmailAddress getFirstNonSenderRecipient() {
        for (EmailAddress recipient : draft.getRecipients()) {
            // A recipient whose address equals the account's address is skipped as the sender.
            if (!Locator.getStorageFacade()
                    .getEmailAddress()
                    .address.equals(recipient.address)) {
                return recipient;
            }
        }
        return null;
    }

    /**
     * Spinner adapter that shows one row per send-as address, plus a final "add" row at position
     * sendAsOptions.size().
     */
    private static class SendAsAdapter extends ArrayAdapter<EmailAddress> {

        /**
         * Shares the caller's list, so addOption and the activity's bounds checks see the same
         * entries.
         */
        private final List<EmailAddress> sendAsOptions;

        public SendAsAdapter(Context context, int textViewResourceId,
                             List<EmailAddress> objects) {
            super(context, textViewResourceId, objects);
            this.sendAsOptions = objects;
        }

        public void addOption(EmailAddress newOption) {
            sendAsOptions.add(newOption);
        }

        // One extra row for the "add new sendas" option
        @Override
        public int getCount() {
            return sendAsOptions.size() + 1;
        }

        //--- Selected view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            // Rows are inflated only when no recycled view is offered; otherwise the given view is
            // reused and its text is replaced.
            if (null == convertView) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.sendas_selected_option,
                                                                parent,
                                                                false
                );
            } else {
                row = convertView;
            }
            final TextView val = row.findViewById(R.id.from_selected_text);
            Fonts.makeRegular(val);
            if (position < sendAsOptions.size()) {
                val.setText(sendAsOptions.get(position).getNormalizedHeader());
            } else {
                val.setText(getContext().getString(R.string.from_dropdown_add_more));
            }
            return row;
        }

        // ---- DropDownView ----
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (null == convertView) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.sendas_dropdown_option,
                                                                parent,
                                                                false
                );
            } else {
                row = convertView;
            }

            // The add row reveals its extra indicator. Recycled address rows hide it again, so the
            // indicator never sticks to a reused view.
            boolean isAddMoreOption = (position == sendAsOptions.size());

            final TextView val = row.findViewById(R.id.from_dropdown_text);
            Fonts.makeRegular(val);
            if (isAddMoreOption) {
                val.setText(getContext().getString(R.string.from_dropdown_add_more));
                row.findViewById(R.id.from_dropdown_add_more)
                        .setVisibility(View.VISIBLE);
            } else {
                val.setText(sendAsOptions.get(position).getNormalizedHeader());
                row.findViewById(R.id.from_dropdown_add_more)
                        .setVisibility(View.GONE);
            }
            return row;
        }

    }

    /**
     * Account switches in the unified inbox change the global storage facade, so it is reset to
     * the default when this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Locator.changeToDefaultStorageFacade();
    }

}
