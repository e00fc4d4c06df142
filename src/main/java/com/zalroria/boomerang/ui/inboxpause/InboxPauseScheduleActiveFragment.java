/*
 * Shows whether the inbox is paused, offers a button that unpauses it and turns off the schedule,
 * and, for Outlook accounts whose schedule time zone differs from the device's, a link to update
 * that zone. onCreate reads the pause flag and the schedule zone ID from the arguments, and initUI
 * builds the link text before setting visibility, theme and status text. The button calls
 * unPauseInbox and, on a "success" status, tells the listener and dismisses. The link opens
 * InboxPauseTimeZoneUpdateFragment, whose callback rewrites currentTimeZone and inboxPauseIsActive
 * and then reruns the same visibility check and status refresh.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.InboxPauseScheduleUpdateListener;
import com.zalroria.boomerang.enums.TimeZoneChangeStatus;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.InAppNotification;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// Pause inbox
public class InboxPauseScheduleActiveFragment extends BaseDialogFragment {

    private TextView tvInboxPauseStatus;
    private TextView tvUpdateTimeZone;
    private Button btnScheduleAction;
    private HeaderView headerView;
    private FrameLayout progressLayout;
    private ProgressBar progressBar;
    /**
     * Set from the "status" argument and later by the time-zone callback; refreshUi turns it into
     * the status word and button label.
     */
    private boolean inboxPauseIsActive = false;
    private InboxPauseScheduleUpdateListener listener;
    private SpannableString updateTimeZoneSpannable;
    /**
     * Defaults to the device zone, so with no zone argument isSameTimeZone is true and the update
     * link stays hidden.
     */
    private TimeZone currentTimeZone = TimeZone.getDefault();

    /**
     * The pause flag goes under the literal key "status" and the zone ID under ARG_TIME_ZONE;
     * onCreate reads back these same keys.
     */
    public static InboxPauseScheduleActiveFragment newInstance(boolean status, String currentTimeZone) {
        InboxPauseScheduleActiveFragment inboxPauseScheduleActiveFragment = new InboxPauseScheduleActiveFragment();
        Bundle args = new Bundle();
        args.putBoolean("status", status);
        args.putString(BundleConstants.ARG_TIME_ZONE, currentTimeZone);
        inboxPauseScheduleActiveFragment.setArguments(args);
        return inboxPauseScheduleActiveFragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_inbox_pause_schedule_active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFullScreen = true;
        if (getArguments() != null) {
            inboxPauseIsActive = getArguments().getBoolean("status");
            String stringTZ = getArguments().getString(BundleConstants.ARG_TIME_ZONE);
            if (stringTZ != null) {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
                // ID is compared as GMT against the device zone.
                currentTimeZone = TimeZone.getTimeZone(stringTZ);
            }
        }
    }

    @Override
    protected void initUI() {
        headerView = view.findViewById(R.id.viewHeader);
        tvInboxPauseStatus = view.findViewById(R.id.tvInboxPauseStatus);
        btnScheduleAction = view.findViewById(R.id.btnScheduleAction);
        progressLayout = view.findViewById(R.id.progressBarLayout);
        progressBar = view.findViewById(R.id.progressBar);
        tvUpdateTimeZone = view.findViewById(R.id.tvUpdateTimeZone);
        // The link text is the "zone changed" sentence followed by the HTML-parsed confirm text.
        // Only the appended confirm part is bolded and underlined, but the click listener covers
        // the whole TextView.
        SpannableString updateTimeZone = new SpannableString(getString(R.string.your_time_zone_changed));

        tvUpdateTimeZone.setText(updateTimeZone);

        updateTimeZoneSpannable = new SpannableString(HtmlCompat.fromHtml(getString(R.string.confirm_update_time_zone), HtmlCompat.FROM_HTML_MODE_COMPACT));

        updateTimeZoneSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, updateTimeZoneSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        updateTimeZoneSpannable.setSpan(new UnderlineSpan(), 0, updateTimeZoneSpannable.length(), 0);
        tvUpdateTimeZone.append(updateTimeZoneSpannable);

        // Runs after every view lookup above, because all three methods write to those views.
        handleTimeZoneViewVisibility();
        applyTheme();
        refreshUi();
    }

    private void handleTimeZoneViewVisibility() {
        // The link shows only when both conditions hold: the account is Outlook, and the zones
        // differ in both ID and raw offset.
        if (Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK && !isSameTimeZone()) {
            tvUpdateTimeZone.setVisibility(View.VISIBLE);
        } else {
            tvUpdateTimeZone.setVisibility(View.GONE);
        }
    }

    /**
     * Zones count as the same if their IDs match or their raw offsets are equal. The conversion is
     * from seconds to seconds, so the millisecond offsets are compared unchanged. For example,
     * America/Toronto and America/New_York both have a raw offset of −18000000 ms, so they match.
     * Raw offsets ignore daylight saving.
     */
    private Boolean isSameTimeZone() {
        return (currentTimeZone.getID().equals(TimeZone.getDefault().getID()) ||
                TimeUnit.SECONDS.convert(currentTimeZone.getRawOffset(), TimeUnit.SECONDS) == TimeUnit.SECONDS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.SECONDS));
    }

    private void applyTheme() {
        int color = ThemeManager.getCurrentMultiSelectDrawerColor();
        headerView.setBackNavIconResource(R.drawable.close);
        headerView.setBackButtonTintColor(Color.WHITE);
        headerView.setBackgroundColor(color);
        headerView.setTextColor(Color.WHITE);
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            @Override
            public void onClickedDone() {

            }
        });
        // Tints the spinner with the same theme colour as the header background.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
    }

    /**
     * Uses setText before appending, so repeated calls from the time-zone callback replace the
     * text instead of stacking it. The result reads "<prefix> <status>.". The button label is set
     * only in the paused branch. Otherwise it keeps its earlier text.
     */
    private void refreshUi() {
        SpannableString statusPrefix = new SpannableString(getString(R.string.your_inbox_is_currently_status));
        tvInboxPauseStatus.setText(statusPrefix);
        tvInboxPauseStatus.append(" ");
        if (inboxPauseIsActive) {
            Spannable statusText = new SpannableString(getString(R.string.paused_status));
            statusText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.pausedStatusColor)), 0, statusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvInboxPauseStatus.append(statusText);
            btnScheduleAction.setText(getString(R.string.unpause_and_turnoff_schedule));
        } else {
            Spannable statusText = new SpannableString(getString(R.string.unpaused));
            statusText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.upausedStatusColor)), 0, statusText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvInboxPauseStatus.append(statusText);
        }
        tvInboxPauseStatus.append(".");
    }

    @Override
    protected void registerUiEvents() {
        tvUpdateTimeZone.setOnClickListener(v -> navigateToTimeZoneUpdate());
        btnScheduleAction.setOnClickListener(view -> {
            showProgress();
            Locator.getStorageFacade().unPauseInbox(result -> {
                // A screen closed meanwhile is left alone.
                if (getActivity() == null) return;
                // A null or failed result only hides the spinner; no message is shown.
                if (result == null || result.hasError()) {
                    hideProgress();
                } else {
                    hideProgress();
                    try {
                        // Any body without status "success" gets a server-error toast, and so does
                        // a body that is not valid JSON (through the JSONException branch). In
                        // both cases the screen stays open.
                        JSONObject outboxObj = new JSONObject(result.getResult().toString());
                        if (outboxObj.has("status") && outboxObj.getString("status").equals("success")) {
                            // The listener hears false only if the pause was active before; the
                            // dialog dismisses on success either way.
                            if (listener != null && inboxPauseIsActive) {
                                listener.onSuccess(false);
                            }
                            dismiss();
                        } else {
                            InAppNotification.showToast(getString(R.string.server_error));
                        }
                    } catch (JSONException e) {
                        InAppNotification.showToast(getString(R.string.server_error));
                    }
                }
            });
        });
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public InboxPauseScheduleUpdateListener getListener() {
        return listener;
    }

    /**
     * May stay null. The unpause path then dismisses without notifying anyone.
     */
    public void setListener(InboxPauseScheduleUpdateListener listener) {
        this.listener = listener;
    }

    private void navigateToTimeZoneUpdate() {
        // Passes the schedule zone in. The listener is attached after show and is only invoked
        // once the update dialog's polling reaches a final state.
        InboxPauseTimeZoneUpdateFragment inboxPauseTimeZoneUpdateFragment = InboxPauseTimeZoneUpdateFragment.newInstance(currentTimeZone);
        inboxPauseTimeZoneUpdateFragment.show(getParentFragmentManager(), "update_tz_fragment");
        inboxPauseTimeZoneUpdateFragment.setListener((timeZone, status) -> {
            currentTimeZone = timeZone;
            // The update dialog reports only PAUSED, UN_PAUSED or UNKNOWN here. UNKNOWN keeps the
            // existing pause flag but still stores the new zone and refreshes.
            if (status == TimeZoneChangeStatus.PAUSED) {
                inboxPauseIsActive = true;
            } else if (status == TimeZoneChangeStatus.UN_PAUSED) {
                inboxPauseIsActive = false;
            }
            handleTimeZoneViewVisibility();
            refreshUi();
        });
    }
}
