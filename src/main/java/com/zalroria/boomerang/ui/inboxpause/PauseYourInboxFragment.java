/*
 * Lets the user pause an email inbox and edit the settings that go with the pause, for either a
 * Gmail or an Outlook account. The settings come from a parcelable model in the arguments under
 * "data", and the boolean "isGmail" picks the model type. onViewCreated binds the views and fills
 * them from the model's stickySettings. The pause button copies the view state back into the same
 * model and sends it through the storage facade. On a "success" status the settings are saved to
 * Preferences as Gson JSON, and the result is then reported to the PauseInboxFragmentListener,
 * after a second recurring-unpause request for Gmail accounts that have periodic unpauses.
 * Periodic unpause times are edited through BringMessagesIntoInboxAdapter and the nested
 * TimePickerFragment, which calls back into setTime.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailListActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.models.BringMessagesIntoInboxTime;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.StickySettingsGmail;
import com.zalroria.boomerang.models.StickySettingsOutlook;
import com.zalroria.boomerang.ui.BringMessagesIntoInboxAdapter;
import com.zalroria.boomerang.ui.EmailMeHowDialog;
import com.zalroria.boomerang.ui.SelectUnpauseTimeFragment;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.inboxpause.batcheddelivery.BatchedDeliveryFragment;
import com.zalroria.boomerang.ui.inboxpause.focustime.FocusTimeFragment;
import com.zalroria.boomerang.ui.inboxpause.mix.MixAndMatchFragment;
import com.zalroria.boomerang.ui.inboxpause.workhour.PauseScheduleWorkHoursFragment;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Enums.AutomaticUnpauseOption;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields outlive the view, so when the user returns from a pushed screen and onViewCreated runs
 * again, timeSlots, objects, isDateTimeSet and time carry the user's earlier edits into the
 * rebuilt views.
 */
public class PauseYourInboxFragment extends Fragment {
    public static final String TAG = "PauseYourInboxFragment";

    /**
     * Formats unpause times for display, for example "Tue, 3/5, 2:30 PM" in an English locale. It
     * is used both for the time shown under the unpause row and for the summary text handed to the
     * listener.
     */
    private final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("EEE, M/d, h:mm a", Locale.getDefault());
    private LinearLayout layoutPauseNow, layoutUnpauseTime, layoutUpgradeToPro;
    /**
     * Holds the three-element result of Dates.getConvertedDateAndOption: index 0 is cast to Date,
     * index 1 to AutomaticUnpauseOption and index 2 is used through toString as the display label.
     */
    private List<Object> objects;
    private ImageView ivPauseIcon;
    private View viewUpgradeToPro;
    /**
     * Exactly one of these two models is set, chosen by the "isGmail" argument. Every read and
     * write below dereferences the chosen one without a null check, so the arguments must carry
     * both keys.
     */
    private InboxPauseOutlookModel inboxPauseOutlookModel = null;
    private InboxPauseGmailModel inboxPauseGmailModel = null;
    private boolean isGmail = false;
    private ProgressBar progressBar;
    private TextView tvUnpauseText, tvTime;
    /**
     * The option last applied through setData; onViewCreated reads it to decide whether to show
     * the specific-time label.
     */
    private Enums.AutomaticUnpauseOption automaticUnpauseOption;
    /**
     * time is the formatted unpause time last produced by setData; onResume writes it back into
     * tvTime after the view is rebuilt.
     */
    private String email, analyticsCategory, time = "";
    private BringMessagesIntoInboxAdapter adapter;
    private ActionBar actionBar;
    private SwitchCompat switchCompatDeliverException, switchCompatBringMessages;
    private TextView tvTimeSelectionError, tvItemTextDeliveryException, tvItemTextBringMessages;
    /**
     * Mirror of the adapter's list, filled only by the adapter's updateData callback and read in
     * onViewCreated to restore edited slots.
     */
    private List<BringMessagesIntoInboxTime> timeSlots;
    /**
     * The slot tapped in the list. setTime changes this object in place while editMode is true.
     */
    private BringMessagesIntoInboxTime bringMessagesIntoInboxTime;
    /**
     * editMode tells setTime whether a picked time edits bringMessagesIntoInboxTime or adds a new
     * slot. isDateTimeSet becomes true once setSelectFragmentData has applied a chosen unpause
     * time, which stops onViewCreated from recomputing the time from the stored text.
     */
    private boolean editMode = false, isDateTimeSet = false;
    private SwitchCompat switchHideLabel;
    private HeaderView headerView;
    private EmailMeHowDialog emailMeHowDialog;
    /**
     * Summary passed to the listener: either the your_inbox_is_paused string or the timeText
     * string followed by a formatted date.
     */
    private String timeText = "";
    /**
     * Receives the outcome of a successful pause. It may be unset, and the calls below do not
     * check it for null.
     */
    private PauseInboxFragmentListener listener;

    public void setListener(PauseInboxFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * In both calls shown, setResults is given true as its first argument, together with the
     * current timeText.
     */
    public interface PauseInboxFragmentListener {
        void setResults(boolean isPauseNowClicked, String timeText);
    }

    @Override
    public void onStart() {
        // Set here, not in onCreateView, because it needs resources; the click handlers that log
        // events can only fire after the fragment has started.
        analyticsCategory = getString(R.string.pause_inbox);
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pause_your_inbox, container, false);
    }

    /**
     * Starts from alpha 0 and animates up to 1. Clearing the listener matters because a view's
     * ViewPropertyAnimator keeps its listener between calls: without the reset, a listener left by
     * an earlier fadeOut would fire at the end of this fade-in and hide the view again.
     */
    private void fadeIn(View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.animate()
                .translationY(0)
                .alpha(1f)
                .setListener(null);
    }

    /**
     * Fades to alpha 0 and only sets GONE when the animation ends, so the surrounding layout
     * collapses after the fade rather than jumping at its start.
     */
    private void fadeOut(View view) {
        view.animate()
                .translationY(0)
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerView = view.findViewById(R.id.navHeader);
        initNavHeader();
        // The account address keys both the plan-type lookup and the saved sticky settings.
        email = Locator.getStorageFacade().getEmailAddress().getAddress();

        view.findViewById(R.id.unPauseAutomaticallyLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.viewUpgradeToPro).setVisibility(View.VISIBLE);
        // Without both argument keys, neither model is loaded and isGmail stays false.
        if (getArguments() != null && getArguments().containsKey("isGmail")) {
            isGmail = getArguments().getBoolean("isGmail");
            if (isGmail) {
                inboxPauseGmailModel = getArguments().getParcelable("data");
                // Only Gmail offers the hide-label option; the Outlook branch hides it.
                view.findViewById(R.id.viewHideLabel).setVisibility(View.VISIBLE);
            } else {
                inboxPauseOutlookModel = getArguments().getParcelable("data");
                view.findViewById(R.id.viewHideLabel).setVisibility(View.GONE);
            }
        }
        switchHideLabel = view.findViewById(R.id.switchHideLabel);
        switchHideLabel.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        progressBar = view.findViewById(R.id.progressBar);
        ProgressBar progressBarUpgradeToPro = view.findViewById(R.id.upgradeToProProgressBar);
        ivPauseIcon = view.findViewById(R.id.ivPauseIcon);

        EditText etSubject = view.findViewById(R.id.etSubject);
        View view1 = view.findViewById(R.id.view1);

        EditText etBody = view.findViewById(R.id.etBody);
        layoutUnpauseTime = view.findViewById(R.id.layoutUnpauseTime);
        tvUnpauseText = view.findViewById(R.id.tvUnpauseText);
        tvTime = view.findViewById(R.id.tvUnpauseTime);
        tvTimeSelectionError = view.findViewById(R.id.tvTimeSelectionError);

        SwitchCompat switchCompatAutoResponder = view.findViewById(R.id.switchCompatAutoResponder);
        switchCompatAutoResponder.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        LinearLayout childLayoutAutoResponder = view.findViewById(R.id.childLayoutAutoResponder);
        ConstraintLayout layoutPromotionalText = view.findViewById(R.id.layoutPromotionalText);
        ImageView ivClearBody = view.findViewById(R.id.ivClearBody);

        switchCompatAutoResponder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                fadeIn(childLayoutAutoResponder);
            } else {
                fadeOut(childLayoutAutoResponder);
            }
        });
        // Only non-Basic plans get the clear icon, so only they can remove the promotional block.
        // Its visibility is later saved as addViralHook when the pause is sent.
        ivClearBody.setVisibility(Preferences.getPlanType(email) != Enums.PlanType.Basic ? View.VISIBLE : View.GONE);
        ivClearBody.setOnClickListener(v -> {
            layoutPromotionalText.setVisibility(View.GONE);
            // Once the promotional block is gone, the body field is re-padded to fill the space.
            // The same padding is applied at load time when no promotional block is stored.
            ConfigUtils.setPadding(etBody, 20, false, true, false, true);
        });

        TextView tvItemTextAutoResponder = view.findViewById(R.id.tvItemTextAutoResponder);
        SwitchCompat switchCompatUnPause = view.findViewById(R.id.switchCompatUnPause);
        tvItemTextAutoResponder.setOnClickListener(v -> layoutUnpauseTime.performClick());
        switchCompatUnPause.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        RelativeLayout childLayoutUnPauseAutomatically = view.findViewById(R.id.childLayoutUnPauseAutomatically);

        switchCompatUnPause.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                fadeIn(childLayoutUnPauseAutomatically);
            } else {
                fadeOut(childLayoutUnPauseAutomatically);
            }
        });
        tvItemTextDeliveryException = view.findViewById(R.id.tvItemTextDeliveryException);
        switchCompatDeliverException = view.findViewById(R.id.switchCompatDeliverException);
        switchCompatDeliverException.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        SwitchCompat switchCompatSendWith = view.findViewById(R.id.switchCompatSendWith);
        switchCompatSendWith.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        RelativeLayout childLayoutDeliveryException = view.findViewById(R.id.childLayoutDeliveryException);
        ConstraintLayout layoutSendWith = view.findViewById(R.id.layoutSendWith);
        TextView tvSendWith = view.findViewById(R.id.tvSendWith);
        EditText etFromAddresses = view.findViewById(R.id.etFromAddresses);
        EditText etOrAddressedTo = view.findViewById(R.id.etOrAddressedTo);
        EditText etOrFromDomains = view.findViewById(R.id.etOrFromDomains);
        EditText etOrWithWords = view.findViewById(R.id.etOrWithWords);

        switchCompatDeliverException.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                fadeIn(childLayoutDeliveryException);
            } else {
                fadeOut(childLayoutDeliveryException);
            }
        });
        tvSendWith.setText(Html.fromHtml("Sent with <font color=#FF0000>!</font> <b>High Importance</b>"));
        // Opens the unpause-time chooser and hands it the current model and account type.
        layoutUnpauseTime.setOnClickListener(v12 -> {
            SelectUnpauseTimeFragment selectUnpauseTimeFragment = new SelectUnpauseTimeFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isGmail", isGmail);
            if (isGmail) {
                bundle.putParcelable("data", inboxPauseGmailModel);
            } else {
                bundle.putParcelable("data", inboxPauseOutlookModel);
            }
            selectUnpauseTimeFragment.setArguments(bundle);
            FragmentHandler.replace(getParentFragmentManager(), R.id.content_frame, selectUnpauseTimeFragment, "SelectUnpauseTimeFragment", true, false);
        });

        layoutUpgradeToPro = view.findViewById(R.id.layoutUpgradeToPro);
        layoutUpgradeToPro.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        viewUpgradeToPro = view.findViewById(R.id.separatorUpgradeToPro);
        tvItemTextBringMessages = view.findViewById(R.id.tvItemTextBringMessages);
        switchCompatBringMessages = view.findViewById(R.id.switchCompatBringMessages);
        switchCompatBringMessages.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        RelativeLayout childLayoutBringMessages = view.findViewById(R.id.childLayoutBringMessages);
        SwitchCompat switchCompatWeekDaysOnly = view.findViewById(R.id.switchCompatWeekDaysOnly);
        switchCompatWeekDaysOnly.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        RecyclerView rViewBringMessagesIntoInbox = view.findViewById(R.id.rViewBringMessagesIntoInbox);
        // btnAddTime opens the time picker in add mode; a tap on a list row opens it in edit mode
        // through onItemClick.
        Button btnAddTime = view.findViewById(R.id.btnAddTime);
        // The adapter starts from this empty list. The timeSlots field is filled only through the
        // adapter's updateData callback.
        List<BringMessagesIntoInboxTime> adapterSlots = new LinkedList<>();
        rViewBringMessagesIntoInbox.setAdapter(adapter = new BringMessagesIntoInboxAdapter(adapterSlots, new BringMessagesIntoInboxAdapter.Listener() {
            @Override
            public void onItemClick(BringMessagesIntoInboxTime bringMessagesIntoInboxTime) {
                // Stores the tapped slot so that setTime can change it once the picker returns a
                // time.
                PauseYourInboxFragment.this.bringMessagesIntoInboxTime = bringMessagesIntoInboxTime;
                editMode = true;
                showTimePickerDialog(true);
            }

            @Override
            public void updateData(List<BringMessagesIntoInboxTime> timeSlots) {
                PauseYourInboxFragment.this.timeSlots = timeSlots;
            }

            @Override
            public void onItemRemove(boolean hasError) {
                // Shows or hides the time-selection error line according to the adapter's verdict
                // after a slot is removed.
                PauseYourInboxFragment.this.timeSelectionError(hasError);
            }
        }));
        switchCompatBringMessages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                fadeIn(childLayoutBringMessages);
            } else {
                fadeOut(childLayoutBringMessages);
            }
        });
        if (isGmail) {
            // The Outlook model has no hide-label field, so this switch is only filled for Gmail.
            switchHideLabel.setChecked(inboxPauseGmailModel.stickySettings.hideLabel);
        }
        btnAddTime.setOnClickListener(v -> showTimePickerDialog(false));

        view.findViewById(R.id.pauseYourInbox).setBackgroundResource(ThemeManager.getCurrentBackground());
        view.findViewById(R.id.viewBehindPauseBtn).setBackgroundResource(ThemeManager.getCurrentBackground());

        view.findViewById(R.id.compose_close).setOnClickListener(v -> {
            requireActivity().onBackPressed();
            App.getTracker().sendEvent(analyticsCategory, "Click close");
        });

        layoutPauseNow = view.findViewById(R.id.layoutPauseNow);
        layoutPauseNow.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        layoutPauseNow.setOnClickListener(v -> {
            // The visible progress bar doubles as an in-flight flag, so repeated taps during a
            // request are ignored.
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }
            // An invalid slot list blocks the pause only while periodic unpauses are switched on;
            // with the switch off, the list is ignored.
            if (adapter.hasError() && switchCompatBringMessages.isChecked()) {
                return;
            }
            showProgressBar();
            String fromAddresses = etFromAddresses.getText().toString();
            String orAddressedTo = etOrAddressedTo.getText().toString();
            String orFromDomains = etOrFromDomains.getText().toString();
            String orWithWords = etOrWithWords.getText().toString();
            boolean isPromotionalTextVisible = layoutPromotionalText.getVisibility() == View.VISIBLE;
            // Stays null unless automatic unpause is on. The summary text below then falls back to
            // the current time.
            Date updateTimeToServer = null;
            if (isGmail) {
                inboxPauseGmailModel.stickySettings.autoResponderEnabled = switchCompatAutoResponder.isChecked();
                inboxPauseGmailModel.stickySettings.autoResponderSubject = etSubject.getText().toString();
                inboxPauseGmailModel.stickySettings.autoResponderBody = etBody.getText().toString();
                inboxPauseGmailModel.stickySettings.addViralHook = isPromotionalTextVisible;
                inboxPauseGmailModel.stickySettings.automaticUnpauseEnabled = switchCompatUnPause.isChecked();
                // Turning automatic unpause off also clears the stored unpause time, so no stale
                // date is sent.
                if (!inboxPauseGmailModel.stickySettings.automaticUnpauseEnabled) {
                    inboxPauseGmailModel.stickySettings.automaticUnpauseTime = null;
                } else {
                    updateTimeToServer = inboxPauseGmailModel.stickySettings.automaticUnpauseTime;
                }
                inboxPauseGmailModel.stickySettings.deliveryExceptionEnabled = switchCompatDeliverException.isChecked();
                // The exception fields are only overwritten while exceptions are enabled; with the
                // switch off, the model keeps its earlier values.
                if (inboxPauseGmailModel.stickySettings.deliveryExceptionEnabled) {
                    inboxPauseGmailModel.stickySettings.deliveryExceptionAddresses = fromAddresses;
                    inboxPauseGmailModel.stickySettings.deliveryExceptionToAddresses = orAddressedTo;
                    inboxPauseGmailModel.stickySettings.deliveryExceptionDomains = orFromDomains;
                    inboxPauseGmailModel.stickySettings.deliveryExceptionWords = orWithWords;
                }
                inboxPauseGmailModel.stickySettings.hideLabel = switchHideLabel.isChecked();
                inboxPauseGmailModel.stickySettings.periodicUnpauseEnabled = switchCompatBringMessages.isChecked();
                if (inboxPauseGmailModel.stickySettings.periodicUnpauseEnabled) {
                    inboxPauseGmailModel.stickySettings.weekdaysOnly = switchCompatWeekDaysOnly.isChecked();
                    // The adapter builds the stored times string from its list; it receives the
                    // current value as its argument.
                    inboxPauseGmailModel.stickySettings.periodicUnpauseTimes = adapter.getJSONArrayFromTimesList(inboxPauseGmailModel.stickySettings.periodicUnpauseTimes);
                }
            } else {
                inboxPauseOutlookModel.stickySettings.autoResponderEnabled = switchCompatAutoResponder.isChecked();
                // Outlook settings have no auto-responder subject; the subject field is hidden for
                // Outlook further down.
                inboxPauseOutlookModel.stickySettings.autoResponderBody = etBody.getText().toString();
                inboxPauseOutlookModel.stickySettings.addViralHook = isPromotionalTextVisible;
                inboxPauseOutlookModel.stickySettings.unpauseAutomaticallyEnabled = switchCompatUnPause.isChecked();
                if (!inboxPauseOutlookModel.stickySettings.unpauseAutomaticallyEnabled) {
                    inboxPauseOutlookModel.stickySettings.automaticUnpauseTime = null;
                } else {
                    updateTimeToServer = inboxPauseOutlookModel.stickySettings.automaticUnpauseTime;
                }
                inboxPauseOutlookModel.stickySettings.exceptionEnabled = switchCompatDeliverException.isChecked();
                if (inboxPauseOutlookModel.stickySettings.exceptionEnabled) {
                    inboxPauseOutlookModel.stickySettings.exceptionAddresses = fromAddresses;
                    inboxPauseOutlookModel.stickySettings.exceptionToAddresses = orAddressedTo;
                    inboxPauseOutlookModel.stickySettings.exceptionDomains = orFromDomains;
                    inboxPauseOutlookModel.stickySettings.exceptionWords = orWithWords;
                    // The high-importance option belongs to the Outlook exception settings and is
                    // only updated while exceptions are enabled.
                    inboxPauseOutlookModel.stickySettings.allowHighImportance = switchCompatSendWith.isChecked();
                }
                inboxPauseOutlookModel.stickySettings.periodicUnpausesEnabled = switchCompatBringMessages.isChecked();
                if (inboxPauseOutlookModel.stickySettings.periodicUnpausesEnabled) {
                    inboxPauseOutlookModel.stickySettings.weekdaysOnly = switchCompatWeekDaysOnly.isChecked();
                    inboxPauseOutlookModel.stickySettings.periodicUnpauses = adapter.getJSONArrayFromTimesList(inboxPauseOutlookModel.stickySettings.periodicUnpauses);
                }
            }

            // Example: with automatic unpause off and timeText holding anything other than "None",
            // the summary becomes the paused-inbox string. With the switch on, it becomes the
            // timeText string plus the unpause time, for example "... Tue, 3/5, 2:30 PM". The
            // "None" case goes to the second branch with a null time, so the current time is
            // shown.
            if (!switchCompatUnPause.isChecked() && !timeText.equals("None")) {
                timeText = getString(R.string.your_inbox_is_paused);
            } else {
                timeText = getString(R.string.timeText) + " " + simpleDateFormatter.format(updateTimeToServer == null ? new Date() : updateTimeToServer);
            }
            // The progress bar is hidden before the result is examined. A null or failed result,
            // or a response that is not valid JSON, ends silently with no toast and no listener
            // call.
            Locator.getStorageFacade().pauseInboxWithSchedule(isGmail ? inboxPauseGmailModel : inboxPauseOutlookModel, item -> {
                hideProgressBar();
                if (item != null && !item.hasError()) {
                    try {
                        JSONObject object = new JSONObject(item.getResult().toString());
                        // Only a "success" status saves the settings locally. Any other status
                        // gives a toast, and the pause screen stays open.
                        if (object.has("status") && object.getString("status").equals("success")) {
                            if (isGmail) {
                                String stickySettings = new Gson().toJson(inboxPauseGmailModel.stickySettings);
                                Preferences.saveStickySettings(email, stickySettings);
                            } else {
                                String stickySettings = new Gson().toJson(inboxPauseOutlookModel.stickySettings);
                                Preferences.saveStickySettings(email, stickySettings);
                            }
                            // Gmail periodic unpauses need the extra recurring request, and the
                            // listener is told only after it succeeds. Outlook periodic unpauses
                            // travel inside the model already sent.
                            if (isGmail && inboxPauseGmailModel.stickySettings.periodicUnpauseEnabled) {
                                callRecurringAPI();
                            } else {
                                try {
                                    // The catch also swallows the NullPointerException raised when
                                    // no listener was set.
                                    listener.setResults(true, timeText);
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            InAppNotification.showToast("Error in response.");
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        });
        // The rest of onViewCreated reads the stored settings into these locals, normalises them,
        // and then pushes them into the views.
        String getAutoResponderSubject, getAutoResponderBody, unpauseTiming, periodicTimes;
        boolean isAutoResponderEnabled, isUnpauseAutomaticallyEnabled, isAddViralHookEnabled,
                isAutoDeliveryEnabled, isPeriodicUnpauseEnabled, isWeekDaysOnly;
        String getDeliveryExceptionAddresses, getDeliveryExceptionToAddresses, getDeliveryExceptionDomains,
                getDeliveryExceptionWords;
        JSONArray timesArray = null;
        if (isGmail) {
            StickySettingsGmail stickySettingsGmail = inboxPauseGmailModel.stickySettings;
            isAutoResponderEnabled = stickySettingsGmail.autoResponderEnabled;
            isUnpauseAutomaticallyEnabled = stickySettingsGmail.automaticUnpauseEnabled;
            getAutoResponderSubject = stickySettingsGmail.autoResponderSubject;
            getAutoResponderBody = stickySettingsGmail.autoResponderBody;
            isAddViralHookEnabled = stickySettingsGmail.addViralHook;
            // A stored enum wins over the stored text, and the enum is turned back into display
            // text.
            unpauseTiming = stickySettingsGmail.unPauseOption != null ?
                    AutomaticUnpauseOption.enumToText(requireContext(), stickySettingsGmail.unPauseOption) :
                    stickySettingsGmail.automaticUnpauseOption;

            isAutoDeliveryEnabled = stickySettingsGmail.deliveryExceptionEnabled;
            // The high-importance option exists only for Outlook.
            layoutSendWith.setVisibility(View.GONE);
            getDeliveryExceptionAddresses = stickySettingsGmail.deliveryExceptionAddresses;
            getDeliveryExceptionToAddresses = stickySettingsGmail.deliveryExceptionToAddresses;
            getDeliveryExceptionDomains = stickySettingsGmail.deliveryExceptionDomains;
            getDeliveryExceptionWords = stickySettingsGmail.deliveryExceptionWords;

            isPeriodicUnpauseEnabled = stickySettingsGmail.periodicUnpauseEnabled;
            isWeekDaysOnly = stickySettingsGmail.weekdaysOnly;

            try {
                periodicTimes = stickySettingsGmail.periodicUnpauseTimes;
                // If the stored value is not valid JSON, the exception is swallowed and timesArray
                // stays null, and that null then goes to the adapter.
                timesArray = new JSONArray(periodicTimes);
                // An empty stored array is replaced by the three default times of the day.
                if (timesArray.length() == 0) {
                    periodicTimes = getDefaultPeriodicTimes();
                    timesArray = new JSONArray(periodicTimes);
                }
            } catch (JSONException ignored) {
            }
        } else {
            StickySettingsOutlook stickySettingsOutlook = inboxPauseOutlookModel.stickySettings;
            isAutoResponderEnabled = stickySettingsOutlook.autoResponderEnabled;
            isUnpauseAutomaticallyEnabled = stickySettingsOutlook.unpauseAutomaticallyEnabled;

            // Outlook has no auto-responder subject, so the subject field and view1, shown with
            // it, are hidden and the subject is treated as empty.
            view1.setVisibility(View.GONE);
            etSubject.setVisibility(View.GONE);

            getAutoResponderSubject = "";
            getAutoResponderBody = stickySettingsOutlook.autoResponderBody;
            isAddViralHookEnabled = stickySettingsOutlook.addViralHook;
            unpauseTiming = stickySettingsOutlook.unPauseOption != null ?
                    AutomaticUnpauseOption.enumToText(requireContext(), stickySettingsOutlook.unPauseOption) :
                    stickySettingsOutlook.unpauseAutomaticallyChoice;

            isAutoDeliveryEnabled = stickySettingsOutlook.exceptionEnabled;

            switchCompatSendWith.setChecked(stickySettingsOutlook.allowHighImportance);

            getDeliveryExceptionAddresses = stickySettingsOutlook.exceptionAddresses;
            getDeliveryExceptionToAddresses = stickySettingsOutlook.exceptionToAddresses;
            getDeliveryExceptionDomains = stickySettingsOutlook.exceptionDomains;
            getDeliveryExceptionWords = stickySettingsOutlook.exceptionWords;

            isPeriodicUnpauseEnabled = stickySettingsOutlook.periodicUnpausesEnabled;
            isWeekDaysOnly = stickySettingsOutlook.weekdaysOnly;

            try {
                // A value without brackets holds times in seconds; turn it into a JSON array of milliseconds
                if (!stickySettingsOutlook.periodicUnpauses.contains("[")) {
                    // Example: "28800,46800" becomes the array [28800,46800], and the loop writes
                    // "[28800000,46800000]". Each element goes through Double.valueOf so
                    // fractional seconds such as "1.5" are truncated to 1 and then multiplied. The
                    // single-element branch does the same arithmetic, and an empty string yields
                    // "[]", which then falls through to the defaults.
                    String weekDayStr = "[" + stickySettingsOutlook.periodicUnpauses + "]";
                    JSONArray jsonArray = new JSONArray(weekDayStr);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[");
                    if (jsonArray.length() > 1) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (i != 0) {
                                stringBuilder.append(",");
                            }
                            long longTime = Double.valueOf(jsonArray.getString(i)).longValue() * 1000;
                            stringBuilder.append(longTime);
                        }
                    } else if (jsonArray.length() == 1) {
                        long longTime = Double.valueOf(jsonArray.getString(0)).longValue() * 1000;
                        stringBuilder.append(longTime);
                    }
                    stringBuilder.append("]");
                    // The converted string is written back into the model, so a later save stores
                    // the bracketed millisecond form.
                    stickySettingsOutlook.periodicUnpauses = stringBuilder.toString();
                }
                periodicTimes = stickySettingsOutlook.periodicUnpauses;
                timesArray = new JSONArray(periodicTimes);
                if (timesArray.length() == 0) {
                    periodicTimes = getDefaultPeriodicTimes();
                    timesArray = new JSONArray(periodicTimes);
                }
            } catch (JSONException ignored) {
            }
        }
        // Empty stored text leaves the layout's own subject and body in place.
        if (!getAutoResponderSubject.equals("")) {
            etSubject.setText(getAutoResponderSubject);
        }
        if (!getAutoResponderBody.equals("")) {
            // The body is stored as HTML; converting it and trimming shows plain text without tags
            // or surrounding whitespace.
            etBody.setText(Html.fromHtml(getAutoResponderBody).toString().trim());
        }
        if (isAddViralHookEnabled) {
            layoutPromotionalText.setVisibility(View.VISIBLE);
        } else {
            // Without the promotional block, the body gets the same padding as when the ivClearBody
            // click removes the block.
            ConfigUtils.setPadding(etBody, 20, false, true, false, true);
        }
        // With no stored choice, the default is the after_1_hour string.
        if (unpauseTiming.isEmpty()) {
            unpauseTiming = getString(R.string.after_1_hour);
        }
        // Upper-cases the first character, for example "after 1 hour" becomes "After 1 hour".
        // unpauseTiming must not be empty here, which the default above ensures.
        String unpauseText = unpauseTiming.substring(0, 1).toUpperCase() + unpauseTiming.substring(1);
        tvUnpauseText.setText(unpauseText);

        // On the first build, or while no time has been picked, the date and option are derived
        // again from the stored text, and the label comes from that result. After a pick, the
        // earlier values in objects and the model are kept, and only the specific-time case
        // relabels the row.
        if (objects == null || !isDateTimeSet) {
            objects = Dates.getConvertedDateAndOption(requireContext(), unpauseTiming);
            // setData runs before the switches are filled below and reads the enabled flag from
            // the model, not from the switch.
            setData((Date) objects.get(0), (AutomaticUnpauseOption) objects.get(1), objects.get(2).toString());
            tvUnpauseText.setText(objects.get(2).toString());
        } else if (automaticUnpauseOption != null && automaticUnpauseOption == AutomaticUnpauseOption.atSpecificTime) {
            tvUnpauseText.setText(getString(R.string.boomerang_specific_time));
        }

        // setChecked only fires the fade listeners when the state actually changes, so a panel
        // whose switch already matches keeps the visibility it had.
        switchCompatAutoResponder.setChecked(isAutoResponderEnabled);
        switchCompatUnPause.setChecked(isUnpauseAutomaticallyEnabled);
        switchCompatDeliverException.setChecked(isAutoDeliveryEnabled);
        etFromAddresses.setText(getDeliveryExceptionAddresses);
        etOrAddressedTo.setText(getDeliveryExceptionToAddresses);
        etOrFromDomains.setText(getDeliveryExceptionDomains);
        etOrWithWords.setText(getDeliveryExceptionWords);

        switchCompatBringMessages.setChecked(isPeriodicUnpauseEnabled);
        switchCompatWeekDaysOnly.setChecked(isWeekDaysOnly);

        // The timeSlots field, not adapterSlots, holds slots reported by the adapter. When the view
        // is rebuilt after navigating back, the user's edited slots win over the server copy.
        if (this.timeSlots == null || this.timeSlots.isEmpty()) {
            // The server copy is only used when no edited slots were reported by the adapter.
            // timesArray may be null if parsing failed above.
            adapter.setDataFirstTimeFromServer(timesArray);
        } else {
            adapter.updateData(this.timeSlots);
        }
        // Runs last because it looks the schedule rows up through getView, which is only non-null
        // once onCreateView has returned.
        initPausedScheduleUi();
    }

    /**
     * Styles the header with a close icon in the theme colour. Cancel behaves like the close
     * button, and Done does nothing.
     */
    private void initNavHeader() {
        headerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.whiteBackgroundColor));
        headerView.setBackNavIconResource(R.drawable.close);
        headerView.setBackButtonTintColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                requireActivity().onBackPressed();
                App.getTracker().sendEvent(analyticsCategory, "Click close");
            }

            @Override
            public void onClickedDone() {

            }

        });
    }

    /**
     * Each schedule row opens its own configuration screen and passes both models and the account
     * type.
     */
    private void initPausedScheduleUi() {
        getView().findViewById(R.id.viewWorkHours).setOnClickListener(view -> navigateToWorkHours());
        getView().findViewById(R.id.viewFocusTime).setOnClickListener(view -> navigateFocusTime());
        getView().findViewById(R.id.viewBatchedDelivery).setOnClickListener(view -> navigateToBatchedDelivery());
        getView().findViewById(R.id.viewMixAndMatch).setOnClickListener(view -> navigateToMixAndMatch());
    }

    /**
     * Builds a JSON array string of three times today at 8:00, 13:00 and 16:00 local time, each
     * with a random minute in steps of five from 0 to 55. For example "[t1,t2,t3]" where t2 could
     * fall at 13:35. Seconds are set to zero, but milliseconds are not cleared, so each value
     * keeps the current millisecond.
     */
    private String getDefaultPeriodicTimes() {
        int[] hourTimes = new int[]{8, 13, 16};
        StringBuilder sbDefaultPeriodicTime = new StringBuilder();
        for (int i = 0; i < hourTimes.length; i++) {
            if (i == 0) {
                sbDefaultPeriodicTime.append("[");
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourTimes[i]);
            // A new Random is made for each hour, and nextInt(12) gives 0 to 11, so the minute
            // ranges over 0, 5, and so on up to 55.
            calendar.set(Calendar.MINUTE, new Random().nextInt(12) * 5);
            calendar.set(Calendar.SECOND, 0);
            long millis = calendar.getTimeInMillis();
            sbDefaultPeriodicTime.append(millis);
            if (i == hourTimes.length - 1) {
                sbDefaultPeriodicTime.append("]");
            } else {
                sbDefaultPeriodicTime.append(",");
            }
        }
        return sbDefaultPeriodicTime.toString();
    }

    /**
     * When enable is false, the exception and periodic-unpause labels are greyed, their switches
     * disabled and the upgrade row and its separator shown; true reverses all of this.
     */
    private void enableOptions(boolean enable) {
        int color = R.color.black;
        int value = View.GONE;
        if (!enable) {
            color = R.color.lightText;
            value = View.VISIBLE;
        }
        layoutUpgradeToPro.setVisibility(value);
        viewUpgradeToPro.setVisibility(value);
        tvItemTextDeliveryException.setTextColor(ContextCompat.getColor(requireContext(), color));
        tvItemTextBringMessages.setTextColor(ContextCompat.getColor(requireContext(), color));
        switchCompatDeliverException.setEnabled(enable);
        switchCompatBringMessages.setEnabled(enable);
    }

    /**
     * Sends the Gmail sticky settings to schedule recurring unpauses. Only a "success" status
     * reaches the listener, with the timeText computed when the pause was sent; a null or failed
     * result is dropped silently.
     */
    private void callRecurringAPI() {
        Locator.getStorageFacade().scheduleRecurringUnpauseOperationRequest(inboxPauseGmailModel.stickySettings, item -> {
            if (item == null || item.hasError()) return;
            try {
                JSONObject obj = new JSONObject(item.getResult().toString());
                if (obj.has("status") && obj.getString("status").equals("success")) {
                    listener.setResults(true, timeText);
                } else {
                    InAppNotification.showToast("Error in response.");
                }
            } catch (JSONException ignored) {

            }
        });
    }

    /**
     * Applies an unpause option and date chosen on another screen. It updates the label, stores
     * the values through setData, and marks the choice as made so that the rebuilt view keeps it.
     * It then presses back to leave the current screen.
     */
    public void setSelectFragmentData(AutomaticUnpauseOption option, Date getDateTime) {
        layoutUnpauseTime.setVisibility(View.VISIBLE);
        String updateUnpauseTextValue = AutomaticUnpauseOption.enumToText(requireContext(), option);
        tvUnpauseText.setText(updateUnpauseTextValue);
        setData(getDateTime, option, updateUnpauseTextValue);
        isDateTimeSet = true;
        requireActivity().onBackPressed();
    }

    /**
     * Does nothing when either the date or the option is null. Otherwise it writes the date, enum
     * and label into the chosen model, formats the date into time for tvTime, and sets timeText
     * according to the model's stored automatic-unpause flag.
     */
    private void setData(Date dateTime, AutomaticUnpauseOption selectedOption, String getSelectedOptionString) {
        if (dateTime != null && selectedOption != null) {
            boolean isAutomaticUnPauseEnabled;
            automaticUnpauseOption = selectedOption;
            if (isGmail) {
                inboxPauseGmailModel.stickySettings.automaticUnpauseTime = dateTime;
                inboxPauseGmailModel.stickySettings.unPauseOption = selectedOption;
                inboxPauseGmailModel.stickySettings.automaticUnpauseOption = getSelectedOptionString;
                isAutomaticUnPauseEnabled = inboxPauseGmailModel.stickySettings.automaticUnpauseEnabled;
            } else {
                inboxPauseOutlookModel.stickySettings.automaticUnpauseTime = dateTime;
                inboxPauseOutlookModel.stickySettings.unPauseOption = selectedOption;
                inboxPauseOutlookModel.stickySettings.unpauseAutomaticallyChoice = getSelectedOptionString;
                isAutomaticUnPauseEnabled = inboxPauseOutlookModel.stickySettings.unpauseAutomaticallyEnabled;
            }

            time = simpleDateFormatter.format(dateTime);
            tvTime.setText(time);
            if (isAutomaticUnPauseEnabled) {
                timeText = getString(R.string.timeText) + " " + time;
            } else {
                timeText = getString(R.string.your_inbox_is_paused);
            }
        }
    }

    /**
     * Swaps the pause icon for the spinner and disables the unpause-time row while a request runs;
     * hideProgressBar undoes all three.
     */
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        ivPauseIcon.setVisibility(View.GONE);
        layoutUnpauseTime.setEnabled(false);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        ivPauseIcon.setVisibility(View.VISIBLE);
        layoutUnpauseTime.setEnabled(true);
    }

    /**
     * Shows the error line when the adapter reports a problem with the periodic times; the same
     * flag blocks the pause button.
     */
    public void timeSelectionError(boolean hasError) {
        if (hasError) {
            tvTimeSelectionError.setVisibility(View.VISIBLE);
        } else {
            tvTimeSelectionError.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // The host must be an EmailListActivity; the action bar is looked up once and then kept.
        if (actionBar == null)
            actionBar = ((EmailListActivity) requireActivity()).getSupportActionBar();
        actionBar.hide();
        // The view may have been rebuilt, so the formatted unpause time is restored from the
        // field.
        tvTime.setText(time);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The action bar comes back only when the fragment itself is destroyed, not when its view
        // alone is torn down.
        if (actionBar != null) {
            actionBar.show();
        }
        super.onDestroy();
    }

    /**
     * In edit mode the tapped slot is updated in place, its highlight is cleared and the whole
     * list is checked again. In add mode, the adapter inserts the time and reports whether that
     * caused an error. Either way editMode is reset, so the next pick defaults to adding.
     */
    private void setTime(Calendar cal) {
        if (editMode) {
            bringMessagesIntoInboxTime.setTimeLabel(adapter.getFormattedTimeLabel(cal.getTimeInMillis()));
            bringMessagesIntoInboxTime.setTime(cal.getTimeInMillis());
            bringMessagesIntoInboxTime.setHighlight(false);
            timeSelectionError(adapter.checkErrorInTimesList());
        } else {
            timeSelectionError(adapter.addTimeIndividually(cal));
        }
        editMode = false;
        App.getTracker().sendEvent(analyticsCategory, "change time");
    }

    private void showTimePickerDialog(boolean isEdit) {
        // Editing opens the picker at the slot's own time; adding opens it from the adapter's last
        // time.
        TimePickerFragment timePickerFragment = new TimePickerFragment(this, isEdit, isEdit ?
                bringMessagesIntoInboxTime.getTime() : adapter.getLastTime());
        timePickerFragment.show(getParentFragmentManager(), "timePicker");
    }

    /**
     * Time picker dialog that hands the chosen time back to its host fragment through setTime. The
     * host, the start time and the mode are held in fields given to the constructor.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private final PauseYourInboxFragment fragment;
        private final long time;
        private final boolean editMode;
        private Calendar calendar;

        /**
         * The no-argument constructor leaves the host null, and onCreate then dismisses the
         * dialog.
         */
        public TimePickerFragment() {
            this(null, false, 0);
        }

        public TimePickerFragment(PauseYourInboxFragment fragment, boolean editMode, long time) {
            this.fragment = fragment;
            this.time = time;
            this.editMode = editMode;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When the system recreates the dialog, its host is gone, so the dialog closes.
            if (fragment == null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A time of 0 means no start time, and the picker opens at the current time.
            calendar = Calendar.getInstance();
            if (time != 0) {
                calendar.setTimeInMillis(time);
            }
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // In add mode the picker opens one hour later than the start time, for example a last
            // slot at 16:30 opens at 17:30; edit mode opens at the slot's own time.
            if (!editMode) hour += 1;
            return new TimePickerDialog(new ContextThemeWrapper(getActivity(),
                    ThemeManager.getDialogTheme()),
                    this, hour, calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute are replaced, so the calendar keeps the date, seconds and
            // milliseconds of the start time. For example, editing an 8:15 slot and choosing 9:40
            // gives 9:40 on the same day.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            fragment.setTime(calendar);
        }
    }

    /**
     * This and the next three methods each build their schedule screen from isGmail and both
     * models, one of which is null, and replace the content frame with it under its own tag.
     */
    private void navigateToWorkHours() {
        PauseScheduleWorkHoursFragment fragment = PauseScheduleWorkHoursFragment.newInstance(isGmail, inboxPauseGmailModel, inboxPauseOutlookModel);
        FragmentHandler.replace(requireActivity().getSupportFragmentManager(), R.id.content_frame, fragment, "WorkHoursFragment", true, false);
    }

    private void navigateFocusTime() {
        FocusTimeFragment fragment = FocusTimeFragment.newInstance(isGmail, inboxPauseGmailModel, inboxPauseOutlookModel);
        FragmentHandler.replace(requireActivity().getSupportFragmentManager(), R.id.content_frame, fragment, "FocusFragment", true, false);
    }

    private void navigateToBatchedDelivery() {
        BatchedDeliveryFragment fragment = BatchedDeliveryFragment.newInstance(isGmail, inboxPauseGmailModel, inboxPauseOutlookModel);
        FragmentHandler.replace(requireActivity().getSupportFragmentManager(), R.id.content_frame, fragment, "BatchedDeliveryFragment", true, false);
    }

    private void navigateToMixAndMatch() {
        MixAndMatchFragment fragment = MixAndMatchFragment.newInstance(isGmail, inboxPauseGmailModel, inboxPauseOutlookModel);
        FragmentHandler.replace(requireActivity().getSupportFragmentManager(), R.id.content_frame, fragment, "MixAndMatchFragment", true, false);
    }
}
