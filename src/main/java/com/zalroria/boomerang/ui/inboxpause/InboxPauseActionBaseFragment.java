/*
 * Abstract base for an inbox-pause settings screen that edits either a Gmail or an Outlook pause
 * model, chosen by the "isGmail" argument. onCreate loads that model, and a subclass assigns the
 * shared views (navHeader, progressBar, progressLayout, btnSave) before calling applyTheme and
 * handlePauseSettings. handlePauseSettings fills the form from the model's sticky settings and
 * wires the save button. Save validates through the subclass, writes the form back into the same
 * model, adds the subclass's schedule list and sends the model through the storage facade. On
 * success the sticky settings are stored as JSON per account, two back-stack entries are popped
 * and the email list is asked to refresh.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.EmailListActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.RationalAlertActionListener;
import com.zalroria.boomerang.enums.ValidationErrorType;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.models.StickySettingsOutlook;
import com.zalroria.boomerang.models.inboxpause.ScheduleAction;
import com.zalroria.boomerang.ui.EmailListFragment;
import com.zalroria.boomerang.ui.EmailMeHowDialog;
import com.zalroria.boomerang.ui.FirstTimeUnpauseYourInboxDialog;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class InboxPauseActionBaseFragment extends BaseFragment {

    protected ProgressBar progressBar;
    protected FrameLayout progressLayout;
    protected SwitchCompat switchCompatDeliverException;
    protected TextView tvItemTextDeliveryException;
    protected EmailMeHowDialog emailMeHowDialog;
    /**
     * Address of the current account, read in onCreate; it keys the plan-type lookup and the saved
     * sticky settings.
     */
    protected String email;
    /**
     * Selects which of the two models below is live; it stays false when the arguments lack
     * "isGmail".
     */
    protected boolean isGmail = false;
    protected SwitchCompat switchHideLabel;
    protected HeaderView navHeader;
    protected Button btnSave;
    /**
     * Only the model matching isGmail is ever assigned; the other stays null for the fragment's
     * lifetime.
     */
    protected InboxPauseOutlookModel inboxPauseOutlookModel = null;
    protected InboxPauseGmailModel inboxPauseGmailModel = null;
    /**
     * Cached on the first onResume so later resumes reuse it.
     */
    private ActionBar actionBar;
    /**
     * Set only while showErrorAlert replays a save click, letting that one click skip validation.
     */
    protected boolean ignoreWarning = false;
    /**
     * Alert type passed to showErrorAlert when validation fails; subclasses can change it from the
     * WARNING default.
     */
    protected ValidationErrorType errorType = ValidationErrorType.WARNING;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments both models stay null, and handlePauseSettings needs the model for the
        // chosen provider, so callers must pass "data".
        if (getArguments() != null) {
            if (getArguments().containsKey("isGmail")) {
                isGmail = getArguments().getBoolean("isGmail");

            }
            if (isGmail) {
                inboxPauseGmailModel = getArguments().getParcelable("data");
                // Edits go to the object returned by copy() rather than to the parcelable held in
                // the arguments.
                inboxPauseGmailModel = inboxPauseGmailModel.copy();
            } else {
                inboxPauseOutlookModel = getArguments().getParcelable("data");
                inboxPauseOutlookModel = inboxPauseOutlookModel.copy();

            }
        }
        email = Locator.getStorageFacade().getEmailAddress().getAddress();
    }

    @Override
    public void onResume() {
        // The cast requires the host to be an EmailListActivity.
        if (actionBar == null)
            actionBar = ((EmailListActivity) requireActivity()).getSupportActionBar();
        actionBar.hide();

        super.onResume();
    }

    /**
     * Reads navHeader, progressBar and btnSave, so the subclass must assign them before calling
     * this.
     */
    protected void applyTheme() {
        navHeader.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.whiteBackgroundColor));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        CosmeticUtil.changeButtonDrawableTint(btnSave, ThemeManager.getCurrentMultiSelectDrawerColor());
        CosmeticUtil.changeButtonStrokeColor(btnSave, ThemeManager.getCurrentMultiSelectDrawerColor(), 1.0f);
        navHeader.setBackButtonTintColor(ThemeManager.getCurrentMultiSelectDrawerColor());
    }

    /**
     * Looks widgets up in the inherited view, which must already be set; it also needs btnSave and
     * the model matching isGmail.
     */
    protected void handlePauseSettings() {
        // The hide-label option exists only for Gmail, and only the Gmail branch reads or saves
        // it.
        if (isGmail) {
            view.findViewById(R.id.viewHideLabel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.viewHideLabel).setVisibility(View.GONE);
        }
        switchHideLabel = view.findViewById(R.id.switchHideLabel);
        switchHideLabel.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        LinearLayout linearLayoutChild = view.findViewById(R.id.childLayoutAutoResponder);
        SwitchCompat switchCompatAutoResponder = view.findViewById(R.id.switchCompatAutoResponder);
        switchCompatAutoResponder.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        ImageView appCompatImageViewCross = view.findViewById(R.id.ivClearBody);
        ConstraintLayout constraintLayoutSendFreePreview = view.findViewById(R.id.layoutPromotionalText);
        View view1 = view.findViewById(R.id.view1);
        EditText editTextSubject = view.findViewById(R.id.etSubject);
        EditText editTextBody = view.findViewById(R.id.etBody);


        // Registered before the saved values are applied further down, so restoring a checked
        // state also fades the child layout in.
        switchCompatAutoResponder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                CosmeticUtil.fadeIn(linearLayoutChild);
            } else {
                CosmeticUtil.fadeOut(linearLayoutChild);
            }
        });

        // The close icon on the promotional block is offered on every plan except Basic.
        appCompatImageViewCross
                .setVisibility(Preferences.getPlanType(email) != Enums.PlanType.Basic ? View.VISIBLE : View.GONE);
        // Hiding the promotional block is how the viral hook gets turned off: the save handler
        // reads its visibility as addViralHook. The padding call matches the one used when the
        // hook starts disabled.
        appCompatImageViewCross.setOnClickListener(v -> {
            constraintLayoutSendFreePreview.setVisibility(View.GONE);
            ConfigUtils.setPadding(
                    editTextBody,
                    20,
                    false,
                    true,
                    false,
                    true
            );
        });

        RelativeLayout relativeLayoutDeliveryExceptionsChild;
        TextView textViewSend;
        ConstraintLayout layoutSendWith;
        SwitchCompat switchCompatSendWith;
        EditText editTextFromAddresses, editTextOrAddressedTo, editTextOrFromDomains, editTextWithWords;

        tvItemTextDeliveryException = view.findViewById(R.id.tvItemTextDeliveryException);
        switchCompatDeliverException = view.findViewById(R.id.switchCompatDeliverException);
        switchCompatDeliverException.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        switchCompatSendWith = view.findViewById(R.id.switchCompatSendWith);
        switchCompatSendWith.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));


        relativeLayoutDeliveryExceptionsChild = view.findViewById(R.id.childLayoutDeliveryException);
        layoutSendWith = view.findViewById(R.id.layoutSendWith);
        textViewSend = view.findViewById(R.id.tvSendWith);
        editTextFromAddresses = view.findViewById(R.id.etFromAddresses);
        editTextOrAddressedTo = view.findViewById(R.id.etOrAddressedTo);
        editTextOrFromDomains = view.findViewById(R.id.etOrFromDomains);
        editTextWithWords = view.findViewById(R.id.etOrWithWords);

        switchCompatDeliverException.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                CosmeticUtil.fadeIn(relativeLayoutDeliveryExceptionsChild);
            } else {
                CosmeticUtil.fadeOut(relativeLayoutDeliveryExceptionsChild);
            }
        });

        // Fixed text for the high-importance option, which only the Outlook branch leaves visible.
        textViewSend.setText(Html.fromHtml("Sent with <font color=#FF0000>!</font> <b>High Importance</b>"));

        String subject = "";
        String body = "";
        boolean viralHook = true;
        String exceptionAddresses = "";
        String exceptionToAddresses = "";
        String exceptionDomains = "";
        String exceptionWords = "";
        boolean autoResponderEnabled = false;
        boolean exceptionEnabled = false;
        if (isGmail) {
            StickySettingsGmail stickySettingsGmail = inboxPauseGmailModel.stickySettings;
            autoResponderEnabled = stickySettingsGmail.autoResponderEnabled;
            subject = stickySettingsGmail.autoResponderSubject;
            body = stickySettingsGmail.autoResponderBody;
            viralHook = stickySettingsGmail.addViralHook;
            exceptionEnabled = stickySettingsGmail.deliveryExceptionEnabled;
            // High-importance sending is an Outlook-only setting, so its row is hidden for Gmail.
            layoutSendWith.setVisibility(View.GONE);
            exceptionAddresses = stickySettingsGmail.deliveryExceptionAddresses;
            exceptionToAddresses = stickySettingsGmail.deliveryExceptionToAddresses;
            exceptionDomains = stickySettingsGmail.deliveryExceptionDomains;
            exceptionWords = stickySettingsGmail.deliveryExceptionWords;
            switchHideLabel.setChecked(stickySettingsGmail.hideLabel);
        } else {
            StickySettingsOutlook stickySettingsOutlook = inboxPauseOutlookModel.stickySettings;
            autoResponderEnabled = stickySettingsOutlook.autoResponderEnabled;
            // Outlook has no auto-responder subject, so the subject field and its divider are
            // hidden and subject stays empty.
            view1.setVisibility(View.GONE);
            editTextSubject.setVisibility(View.GONE);
            body = stickySettingsOutlook.autoResponderBody;
            viralHook = stickySettingsOutlook.addViralHook;
            exceptionEnabled = stickySettingsOutlook.exceptionEnabled;
            switchCompatSendWith.setChecked(stickySettingsOutlook.allowHighImportance);
            exceptionAddresses = stickySettingsOutlook.exceptionAddresses;
            exceptionToAddresses = stickySettingsOutlook.exceptionToAddresses;
            exceptionDomains = stickySettingsOutlook.exceptionDomains;
            exceptionWords = stickySettingsOutlook.exceptionWords;
            // Convert a bare comma-separated list of seconds into a JSON array of milliseconds
            try {
                // Values that already contain "[" are taken to be converted and left alone. If
                // parsing throws, the exception is swallowed and the value keeps its original
                // text.
                if (!stickySettingsOutlook.periodicUnpauses.contains("[")) {
                    JSONArray jsonArray = new JSONArray("[" + stickySettingsOutlook.periodicUnpauses + "]");
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[");
                    // Both branches produce the same format. For "30,60.5" the array holds 30 and
                    // 60.5; each value is truncated to a whole number before scaling, so the
                    // result is "[30000,60000]". "45" gives "[45000]", and an empty string gives
                    // "[]".
                    if (jsonArray.length() > 1) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            long val1;
                            if (i != 0) {
                                stringBuilder.append(",");
                            }
                            val1 = Double.valueOf(jsonArray.getString(i)).longValue() * 1000L;
                            stringBuilder.append(val1);
                        }
                    } else if (jsonArray.length() == 1) {
                        long val1 = Double.valueOf(jsonArray.getString(0)).longValue() * 1000L;
                        stringBuilder.append(val1);
                    }
                    stringBuilder.append("]");
                    // The converted text is written back into the model, so it is sent on save and
                    // stored in preferences on success.
                    stickySettingsOutlook.periodicUnpauses = stringBuilder.toString();
                }
            } catch (JSONException ignored) {
            }
        }

        // Empty strings leave the fields as the layout defines them.
        if (!subject.equals("")) {
            editTextSubject.setText(subject);
        }
        if (!body.equals("")) {
            // The stored body is HTML, but the field shows its plain text. On save the plain text
            // is written back, so markup does not round-trip.
            editTextBody.setText(Html.fromHtml(body).toString().trim());
        }
        // A disabled hook keeps the promotional block hidden and gives the body the same padding
        // the close icon applies.
        if (viralHook)
            constraintLayoutSendFreePreview.setVisibility(View.VISIBLE);
        else
            ConfigUtils.setPadding(
                    editTextBody,
                    20,
                    false,
                    true,
                    false,
                    true
            );

        // auto responder
        switchCompatAutoResponder.setChecked(autoResponderEnabled);
        // delivery exceptions
        switchCompatDeliverException.setChecked(exceptionEnabled);
        editTextFromAddresses.setText(exceptionAddresses);

        editTextOrAddressedTo.setText(exceptionToAddresses);

        editTextOrFromDomains.setText(exceptionDomains);

        editTextWithWords.setText(exceptionWords);

        btnSave.setOnClickListener(v -> {
            // A failed check opens the alert instead of saving. The alert's positive action
            // re-clicks this button with ignoreWarning set, which takes the else branch.
            if (!isDataValidated() && !ignoreWarning) {
                showErrorAlert(errorType);
            } else {
                showProgressBar();
                String updatedExceptionAddresses = editTextFromAddresses.getText().toString();
                String updatedExceptionToAddresses = editTextOrAddressedTo.getText().toString();
                String updatedExceptionDomains = editTextOrFromDomains.getText().toString();
                String updatedExceptionWords = editTextWithWords.getText().toString();
                // The promotional block's visibility is the only record of the viral-hook choice.
                boolean isViralHook = constraintLayoutSendFreePreview.getVisibility() == View.VISIBLE;
                if (isGmail) {
                    StickySettingsGmail stickySettingsGmail = inboxPauseGmailModel.stickySettings;
                    stickySettingsGmail.autoResponderEnabled = (switchCompatAutoResponder.isChecked());
                    stickySettingsGmail.autoResponderSubject = (editTextSubject.getText().toString());
                    stickySettingsGmail.autoResponderBody = (editTextBody.getText().toString());
                    stickySettingsGmail.addViralHook = (isViralHook);
                    stickySettingsGmail.hideLabel = (switchHideLabel.isChecked());
                    stickySettingsGmail.deliveryExceptionEnabled = (switchCompatDeliverException.isChecked());
                    // The exception fields are copied only while exceptions are on. When they are
                    // off, the model keeps its earlier values and edits in those fields are
                    // dropped.
                    if (stickySettingsGmail.deliveryExceptionEnabled) {
                        stickySettingsGmail.deliveryExceptionAddresses = (updatedExceptionAddresses);
                        stickySettingsGmail.deliveryExceptionToAddresses = (updatedExceptionToAddresses);
                        stickySettingsGmail.deliveryExceptionDomains = (updatedExceptionDomains);
                        stickySettingsGmail.deliveryExceptionWords = (updatedExceptionWords);
                    }
                    inboxPauseGmailModel.schedule = getSchedules();
                } else {
                    StickySettingsOutlook stickySettingsOutlook = inboxPauseOutlookModel.stickySettings;
                    stickySettingsOutlook.autoResponderEnabled = (switchCompatAutoResponder.isChecked());
                    stickySettingsOutlook.autoResponderBody = (editTextBody.getText().toString());
                    stickySettingsOutlook.addViralHook = (isViralHook);
                    stickySettingsOutlook.exceptionEnabled = (switchCompatDeliverException.isChecked());
                    if (stickySettingsOutlook.exceptionEnabled) {
                        stickySettingsOutlook.exceptionAddresses = (updatedExceptionAddresses);
                        stickySettingsOutlook.exceptionToAddresses = (updatedExceptionToAddresses);
                        stickySettingsOutlook.exceptionDomains = (updatedExceptionDomains);
                        stickySettingsOutlook.exceptionWords = (updatedExceptionWords);
                        // Outlook's high-importance flag is saved only under the same condition as
                        // the exception fields.
                        stickySettingsOutlook.allowHighImportance = (switchCompatSendWith.isChecked());
                    }
                    inboxPauseOutlookModel.schedule = getSchedules();
                }
                // Both models travel as Object, so the storage facade receives whichever one
                // isGmail selects.
                pauseWithSchedule(isGmail ? inboxPauseGmailModel : inboxPauseOutlookModel);
            }
        });
    }

    /**
     * Shows the overlay until the callback runs. A null result or an error result produces a
     * toast, with the error's message when there is one or "Failed" otherwise, and the screen
     * stays open.
     */
    protected void pauseWithSchedule(Object inboxPauseObject) {
        showProgress();
        Locator.getStorageFacade().pauseInboxWithSchedule(inboxPauseObject, result -> {
            hideProgress();
            if (result == null || result.hasError()) {
                InAppNotification.showToast(result != null && result.getError() != null ? result.getError().getMessage() : "Failed");
                return;
            }
            onScheduleSuccess();
        });
    }

    /**
     * Runs only after a successful save, so the stored sticky settings match what the server
     * accepted.
     */
    private void onScheduleSuccess() {
        String stickySettingsJson;
        if (isGmail) {
            stickySettingsJson = new Gson().toJson(inboxPauseGmailModel.stickySettings);

        } else {
            stickySettingsJson = new Gson().toJson(inboxPauseOutlookModel.stickySettings);
        }
        Preferences.saveStickySettings(email, stickySettingsJson);
        // When the first-time flag is false, the hook and the two pops wait for the non-cancelable
        // dialog's callback. Otherwise they run at once. The toast below is shown in both cases
        // without waiting.
        if (!Preferences.getUserFirstTimeUnpauseInbox()) {
            FirstTimeUnpauseYourInboxDialog firstTimeUnpauseYourInboxDialog = new FirstTimeUnpauseYourInboxDialog(() -> {
                onSchedulesUpdateSuccess();
                // Two entries are popped, leaving this screen and the one under it.
                requireActivity().getSupportFragmentManager().popBackStack();
                requireActivity().getSupportFragmentManager().popBackStack();
            });
            firstTimeUnpauseYourInboxDialog.setCancelable(false);
            firstTimeUnpauseYourInboxDialog.show(requireActivity().getSupportFragmentManager(), "FirstTimeUnpauseYourInboxDialog");
        } else {
            onSchedulesUpdateSuccess();
            requireActivity().getSupportFragmentManager().popBackStack();
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        InAppNotification.showToast(getString(R.string.inbox_pause_scheduled));
        try {
            // Looked up by tag, so the refresh is skipped when no such fragment exists. Any
            // exception, such as a failed cast or a detached fragment in requireActivity, is
            // ignored.
            EmailListFragment emailListFragment = (EmailListFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("MY_EMAIL_LIST_FRAGMENT");
            if (emailListFragment != null)
                emailListFragment.fetchFromServer(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles the overlay and the spinner together; pauseWithSchedule pairs this with hideProgress
     * in its callback.
     */
    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The positive action sets ignoreWarning, then re-clicks save, which runs the listener
     * synchronously and skips validation, then clears the flag so the next click validates again.
     * The negative action leaves the form unchanged.
     */
    protected void showErrorAlert(ValidationErrorType type) {
        BottomSheetHandler.showValidationAlert(this, type, getWarningMessageAlert(), new RationalAlertActionListener() {
            @Override
            public void onClickPositive() {
                ignoreWarning = true;
                btnSave.performClick();
                ignoreWarning = false;
            }

            @Override
            public void onClickNegative() {
            }
        });
    }

    /**
     * Called only at save time. The returned list replaces the model's schedule before the model
     * is sent.
     */
    protected abstract ArrayList<ScheduleAction> getSchedules();

    /**
     * Checked on each save click unless the alert's positive action is replaying it.
     */
    protected abstract boolean isDataValidated();

    /**
     * Text shown in the validation alert alongside errorType.
     */
    protected abstract String getWarningMessageAlert();

    /**
     * Hook that runs before the two back-stack pops; it does nothing by default.
     */
    protected void onSchedulesUpdateSuccess() {

    }

}
