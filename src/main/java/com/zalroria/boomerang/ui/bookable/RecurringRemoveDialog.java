/*
 * A dialog for removing a recurring availability event, either on every matching weekday or only
 * on that event's date. The event arrives through the fragment arguments and is read in onCreate.
 * onViewCreated then builds the weekday and date labels from its start time. Each remove button
 * reports the event to the listener with a flag (true for every day, false for the single date)
 * and closes the dialog, while Cancel only closes it.
 */
package com.zalroria.boomerang.ui.bookable;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alamkanak.weekview.WeekViewEvent;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.BookableRemoveRecurringEventListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.Dates;

public class RecurringRemoveDialog extends BaseDialogFragment {
	public static String TAG = RecurringRemoveDialog.class.getName();

	private WeekViewEvent weekViewEvent;
	private Button btnDoneSingleDay;
	private TextView tvScheduleTime;
	private Button btnRemoveRecurring;
	private HeaderView headerView;
	private Button btnCancel;
	private BookableRemoveRecurringEventListener listener;
	private String selectedDay = "";

	/**
	 * The event goes into the arguments as a parcelable under "event". The listener is not part of
	 * the arguments and has to be attached with setRemoveEventListener.
	 */
	public static RecurringRemoveDialog getNetInstance(WeekViewEvent weekViewEvent) {
		RecurringRemoveDialog fragment = new RecurringRemoveDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("event", weekViewEvent);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.dialog_remove_recurring_bookable;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFullScreen = false;
		if (getArguments() != null) {
			weekViewEvent = getArguments().getParcelable("event");
			// The weekday name comes from the event's start time through dayFormat. Both button
			// labels reuse it.
			selectedDay = Dates.dayFormat.format(weekViewEvent.getStartTime().getTime());
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The views used below are the fields bound in initUI, so they must already be set when
		// this body runs.
		super.onViewCreated(view, savedInstanceState);
		updateScheduleTime();
		btnRemoveRecurring.setText(getString(R.string.remove_every_day, selectedDay));
		headerView.setTitleText(getString(R.string.remove_recurring_availability));
		// The single-day label combines the weekday name with the start date formatted by
		// timePickerMonthDateFormat.
		btnDoneSingleDay.setText(
				getString(R.string.schedule_remove_only_on_day, selectedDay, Dates.timePickerMonthDateFormat.format(weekViewEvent.getStartTime()
						.getTime())));
	}

	@Override
	protected void initUI() {
		btnRemoveRecurring = view.findViewById(R.id.btnRemove);
		btnDoneSingleDay = view.findViewById(R.id.btnRemoveSingleDay);
		tvScheduleTime = view.findViewById(R.id.tvScheduleTime);
		headerView = view.findViewById(R.id.viewHeader);
		btnCancel = view.findViewById(R.id.btnCancelAlert);
		applyTheme();
	}

	@Override
	protected void registerUiEvents() {
		btnCancel.setOnClickListener((v) -> dismiss());
		btnRemoveRecurring.setOnClickListener((v) -> {
			// With no listener attached, the tap still closes the dialog and nothing is reported.
			if (listener != null) {
				listener.onDelete(weekViewEvent, true);
			}
			dismiss();
		});
		btnDoneSingleDay.setOnClickListener((v) -> {
			if (listener != null) {
				// The false flag asks the listener to drop only this one occurrence rather than
				// every matching weekday.
				listener.onDelete(weekViewEvent, false);
			}
			dismiss();
		});
	}

	private void updateScheduleTime() {
		// Shows the range as "start - end", with both ends formatted by suggestedEventTimeFormat.
		tvScheduleTime.setText(
				Dates.suggestedEventTimeFormat.format(weekViewEvent.getStartTime().getTime())+
						" - "+
				Dates.suggestedEventTimeFormat.format(weekViewEvent.getEndTime().getTime()));
	}

	/**
	 * Only the two remove buttons take the theme colour, so Cancel keeps whatever the layout gives
	 * it.
	 */
	private void applyTheme() {
		int color = ThemeManager.getCurrentMultiSelectDrawerColor();
		btnRemoveRecurring.setBackgroundColor(color);
		btnDoneSingleDay.setBackgroundColor(color);
	}

	public void setRemoveEventListener(BookableRemoveRecurringEventListener listener) {
		this.listener = listener;
	}
}
