/*
 * Lets the user choose a new time zone for the pause schedule, sends it to the server, then polls
 * until the server reports the change finished. scheduleTimeZone comes from the "tz" argument and
 * is only displayed. currentTimeZone starts as the device zone and can be replaced through
 * TimeZoneSelectorFragment. The update request sends currentTimeZone with the account's email
 * address. checkChangeOnTimeZone and onTimeZoneStatusResult then call each other on a 3-second
 * delay until a final state or the attempt limit. A final state goes to the listener together with
 * currentTimeZone, and the dialog dismisses.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.ScheduleTimeZoneUpdateListener;
import com.zalroria.boomerang.enums.TimeZoneChangeStatus;
import com.zalroria.boomerang.models.TimeZoneStatusChangeResponse;
import com.zalroria.boomerang.models.UpdateScheduleTimeZone;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.bookable.TimeZoneSelectorFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.Gson;

import java.util.TimeZone;

public class InboxPauseTimeZoneUpdateFragment extends BaseDialogFragment {
    private ProgressBar progressBar;
    private FrameLayout progressBarLayout;
    private Button btnUpdate;
    private Button btnScheduleTimeZone;
    private Button btnCurrentTimeZone;
    private HeaderView headerView;

    /**
     * The zone sent to the server and reported back to the caller. It starts as the device zone,
     * not the argument.
     */
    private TimeZone currentTimeZone = TimeZone.getDefault();
    /**
     * Replaced in onCreate by the zone passed to newInstance, and used only for the left button's
     * label.
     */
    private TimeZone scheduleTimeZone = TimeZone.getDefault();

    /**
     * Must be set before polling finishes; onTimeZoneStatusResult calls it without a null check.
     */
    private ScheduleTimeZoneUpdateListener listener;

    /**
     * TimeZone is Serializable, so it travels in the Bundle under "tz" and is cast back in
     * onCreate.
     */
    public static InboxPauseTimeZoneUpdateFragment newInstance(TimeZone timeZone) {
        InboxPauseTimeZoneUpdateFragment r = new InboxPauseTimeZoneUpdateFragment();
        Bundle args = new Bundle();
        args.putSerializable("tz", timeZone);
        r.setArguments(args);
        return r;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_select_time_zone_inbox_pause;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            scheduleTimeZone = (TimeZone) getArguments().getSerializable("tz");
        }
    }

    public void setListener(ScheduleTimeZoneUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initUI() {
        btnUpdate = view.findViewById(R.id.btnUpdate);
        btnScheduleTimeZone = view.findViewById(R.id.btnScheduleTimeZone);
        btnCurrentTimeZone = view.findViewById(R.id.btnCurrentTimeZone);
        headerView = view.findViewById(R.id.navHeader);

        view.findViewById(R.id.rootView).setBackgroundResource(ThemeManager.getCurrentBackground());

        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        // Both buttons start as "<formatted offset> <display name>".
        btnScheduleTimeZone.setText(Helper.getFormattedOffset(scheduleTimeZone) + " " + scheduleTimeZone.getDisplayName());
        btnCurrentTimeZone.setText(Helper.getFormattedOffset(currentTimeZone) + " " + currentTimeZone.getDisplayName());
        btnCurrentTimeZone.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        applyThemeToHeaderView();
        CosmeticUtil.changeButtonDrawableTint(btnScheduleTimeZone, ContextCompat.getColor(requireContext(), R.color.colorScheduleTimeZone));
        // The current-zone button gets a theme-coloured outline and the schedule-zone button a
        // black one, both 1.5 wide; the update button's outline is 1 wide.
        CosmeticUtil.changeButtonStrokeColor(btnCurrentTimeZone, ThemeManager.getCurrentMultiSelectDrawerColor(), 1.5f);
        CosmeticUtil.changeButtonStrokeColor(btnScheduleTimeZone, Color.BLACK, 1.5f);
        CosmeticUtil.changeButtonDrawableTint(btnUpdate, ThemeManager.getCurrentMultiSelectDrawerColor());
        CosmeticUtil.changeButtonStrokeColor(btnUpdate, ThemeManager.getCurrentMultiSelectDrawerColor(), 1f);
    }

    @Override
    protected void registerUiEvents() {
        btnUpdate.setOnClickListener(v -> updateScheduleTimeZone());
        btnCurrentTimeZone.setOnClickListener(v -> navigateToTimeZoneDialog());
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            @Override
            public void onClickedDone() {

            }
        });
    }

    /**
     * Opens the selector on the current choice under "time_zone". Picking a zone with the same ID
     * does nothing.
     */
    private void navigateToTimeZoneDialog() {
        TimeZoneSelectorFragment fragment = new TimeZoneSelectorFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("time_zone", currentTimeZone);
        fragment.setArguments(arg);
        fragment.show(getParentFragmentManager(), "tz_fragment");
        fragment.setTimeZoneSelectedListener(timeZone -> {
            if (!timeZone.getID().equals(currentTimeZone.getID())) {
                setNewTimeZone(timeZone);
            }
        });
    }

    private void setNewTimeZone(TimeZone timeZone) {
        currentTimeZone = timeZone;
        // After a new pick the label holds only the display name, without the offset prefix that
        // initUI adds.
        btnCurrentTimeZone.setText(timeZone.getDisplayName());
    }

    private void updateScheduleTimeZone() {
        // When offline, only a toast is shown and no request is made.
        if (Network.isOnline()) {
            showProgressBar();
            Locator.getStorageFacade().updateScheduleTimeZone(new UpdateScheduleTimeZone(currentTimeZone, Locator.getStorageFacade().getEmailAddress().getAddress()), result -> {
                // A dialog closed meanwhile polls no more.
                if (getActivity() == null) return;
                if (result == null || result.hasError()) {
                    hideProgressBar();
                    InAppNotification.showToast(getString(R.string.failure_update_schedule_tz));
                } else {
                    // Server acceptance starts the progress polling at attempt 0; the spinner
                    // stays visible throughout.
                    checkChangeOnTimeZone(0);
                }
            });
        } else {
            InAppNotification.showToast(getString(R.string.error_no_internet));
        }
    }

    private void checkChangeOnTimeZone(int time) {
        Locator.getStorageFacade().checkScheduleTimeZoneProgress(result -> {
            if (getActivity() == null) return;
            if (result == null || result.hasError()) {
                hideProgressBar();
                InAppNotification.showToast(getString(R.string.failure_update_schedule_tz));
            } else {
                // Stays PENDING, which means poll again, when parsing throws, when isDone is not
                // true or when currentState is null. Any state other than paused or unpaused ends polling as
                // UNKNOWN.
                TimeZoneChangeStatus status = TimeZoneChangeStatus.PENDING;
                try {
                    // The result body is parsed with Gson into TimeZoneStatusChangeResponse. A
                    // missing onAScheduleTzChangeData throws inside the try and so leaves the
                    // status PENDING.
                    TimeZoneStatusChangeResponse response = new Gson().fromJson(result.getResult().toString(), TimeZoneStatusChangeResponse.class);
                    if (Boolean.TRUE.equals(response.onAScheduleTzChangeData.isDone) && response.onAScheduleTzChangeData.currentState != null) {
                        switch (response.onAScheduleTzChangeData.currentState) {
                            case "paused":
                                status = TimeZoneChangeStatus.PAUSED;
                                break;
                            case "unpaused":
                                status = TimeZoneChangeStatus.UN_PAUSED;
                                break;
                            default:
                                status = TimeZoneChangeStatus.UNKNOWN;
                        }
                    }
                } catch (Exception ignored) {
                }

                onTimeZoneStatusResult(status, time);
            }
        });
    }

    /**
     * Final states hide the spinner, report currentTimeZone and close the dialog. PENDING
     * schedules another check or gives up.
     */
    private void onTimeZoneStatusResult(TimeZoneChangeStatus status, int time) {
        switch (status) {
            case PAUSED:
            case UN_PAUSED:
            case UNKNOWN:
                hideProgressBar();
                listener.onTimeZoneUpdated(currentTimeZone, status);
                dismiss();
                break;
            case PENDING:
                // Checks run with time 0 through 50, so there are at most 51 checks and 50 delays
                // of 3 s, about 150 s of waiting. A check that is still PENDING at time 50 shows a
                // server-error toast and leaves the dialog open.
                int maxAttempts = 50;
                if (time < maxAttempts) {
                    // The delayed check is posted to the main thread and is not cancelled on
                    // dismiss. Its result is then dropped by the getActivity check.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> checkChangeOnTimeZone(time + 1), 3000);
                } else {
                    hideProgressBar();
                    InAppNotification.showToast(getString(R.string.server_error));
                }
                break;
        }
    }

    private void applyThemeToHeaderView() {
        // The header is transparent, so the root background set in initUI shows through.
        headerView.setBackgroundColor(Color.TRANSPARENT);
        headerView.setTextColor(Color.WHITE);
    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}
