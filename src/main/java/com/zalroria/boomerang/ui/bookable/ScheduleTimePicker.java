/*
 * A dialog for choosing the start and end time of an availability slot on a given weekday, for
 * either a new slot or an existing one. onCreate turns the arguments into two Calendars. An end
 * time of 0 marks a new slot and gets default times; any other value takes both times as given.
 * Tapping a time label makes that Calendar the one the wheel edits and loads its hour and minute
 * into the wheel. Each wheel change updates that Calendar, keeps the end at least 30 minutes after
 * the start and refreshes both labels. Either done button hands both Calendars to the listener
 * with a flag and closes the dialog.
 */
package com.zalroria.boomerang.ui.bookable;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.BookableScheduleTimeListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.custom.WheelTimePickerView;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Helper;

import java.util.Calendar;

public class ScheduleTimePicker extends BaseDialogFragment {
	public static String TAG = ScheduleTimePicker.class.getName();

	private WheelTimePickerView wheelTimePickerView;
	private Button btnDoneSingleDay;
	private Button btnDone, btnCancel;
	private TextView tvStartTime, tvEndTime;
	/**
	 * Both Calendars are changed in place, and these same objects are what the done buttons pass
	 * to the listener.
	 */
	private Calendar startTimeCal = Calendar.getInstance(), endTimeCal = Calendar.getInstance();
	private View separatorTimePicker;
	/**
	 * Picks which Calendar the wheel callback writes to: start when true, end when false.
	 */
	private boolean isSelectedStartTime = true;
	private boolean isNewAvailability = true;
	/**
	 * Wheel callbacks are ignored while this is false. It is cleared around the code's own setHour
	 * and setMinute calls so those updates are not taken as user input.
	 */
	private boolean listenTimeChange = true;
	private BookableScheduleTimeListener bookableScheduleTimeListener;
	private HeaderView headerView;
	private String selectedDay = "";
	private boolean isWeekSchedulePicker = true;
	/**
	 * The length of a new slot in minutes. A value of 0 means a new slot ends at 17:00 instead.
	 */
	private int duration = 60;

	/**
	 * selectedDay is a Calendar.DAY_OF_WEEK value. Passing endTimeInMiliis as 0 marks the slot as
	 * new.
	 */
	public static ScheduleTimePicker getNetInstance(int selectedDay, long startTimeInMiliis, long endTimeInMiliis, int duration, boolean isWeekSchedulePicker) {
		ScheduleTimePicker fragment = new ScheduleTimePicker();
		Bundle bundle = new Bundle();
		bundle.putInt("selected_day", selectedDay);
		bundle.putLong("start_time", startTimeInMiliis);
		bundle.putLong("end_time", endTimeInMiliis);
		bundle.putInt("duration", duration);
		bundle.putBoolean("is_week_schedule", isWeekSchedulePicker);
		fragment.setArguments(bundle);
		return fragment;
	}


	@Override
	protected int getLayoutResourceId() {
		return R.layout.dialog_bookable_time_picker;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFullScreen = false;
		if (getArguments() != null) {
			int day = getArguments().getInt("selected_day");
			// Moving the current date to the requested DAY_OF_WEEK yields a date whose weekday
			// name dayFormat can print.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_WEEK, day);
			selectedDay = Dates.dayFormat.format(calendar.getTime());
			long startTime = getArguments().getLong("start_time");
			long endTime = getArguments().getLong("end_time");
			duration = getArguments().getInt("duration");
			isWeekSchedulePicker = getArguments().getBoolean("is_week_schedule");
			if (endTime == 0) {
				isNewAvailability = true;
				startTimeCal.setTimeInMillis(startTime);
				// Moves the given start time onto the requested weekday, keeping its time of day.
				startTimeCal.set(Calendar.DAY_OF_WEEK, day);
				endTimeCal.set(Calendar.DAY_OF_WEEK, day);
				// Week schedule slots start at 9:00 by default.
				if(isWeekSchedulePicker){
					startTimeCal.set(Calendar.HOUR_OF_DAY, 9);
					startTimeCal.set(Calendar.MINUTE, 0);
				}
				// The end starts as a copy of the start, so both share the same date before the
				// end's time is adjusted.
				endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis());

				// For example, a start of 9:00 with a duration of 60 gives 10:00, while a duration
				// of 0 gives 17:00 on the same day.
				if(duration == 0){
					endTimeCal.set(Calendar.HOUR_OF_DAY, 17);
					endTimeCal.set(Calendar.MINUTE, 0);
				}
				else{
					endTimeCal.add(Calendar.MINUTE, duration);
				}
			} else {
				isNewAvailability = false;
				// For an existing slot both instants are used exactly as given, and the day
				// argument only feeds the labels.
				startTimeCal.setTimeInMillis(startTime);
				endTimeCal.setTimeInMillis(endTime);
			}
		}
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateStartTimeLabel();
		updateEndTimeLabel();
		btnDone.setText(getString(isNewAvailability ? R.string.add_every_selected_day : R.string.change_every_selected_day, selectedDay));
		headerView.setTitleText(getString(isNewAvailability ? R.string.add_availability : R.string.edit_availability, selectedDay));

		// The single-day button is made visible only for a non-week picker. Otherwise it keeps the
		// visibility set in the layout.
		if(!isWeekSchedulePicker) {
			btnDoneSingleDay.setVisibility(View.VISIBLE);
		}
		// The date in this label comes from startTimeCal, which for a new slot has been moved onto
		// the selected weekday.
		btnDoneSingleDay.setText(getString(R.string.schedule_add_only_on_day, selectedDay, Dates.timePickerMonthDateFormat.format(startTimeCal.getTime())));
	}

	@Override
	protected void initUI() {
		wheelTimePickerView = view.findViewById(R.id.timePickerView);
		btnDone = view.findViewById(R.id.btnDoneSelection);
		btnCancel = view.findViewById(R.id.btnCancelSelection);
		btnDoneSingleDay = view.findViewById(R.id.btnDoneSingleDay);
		tvStartTime = view.findViewById(R.id.tvStartTime);
		tvEndTime = view.findViewById(R.id.tvEndTime);
		separatorTimePicker = view.findViewById(R.id.viewSeparator);
		headerView = view.findViewById(R.id.viewHeader);
		applyTheme();
	}

	@Override
	protected void registerUiEvents() {
		// Highlights the start label and makes start the wheel's target. The guard keeps the wheel
		// from echoing the loaded hour and minute back into startTimeCal.
		tvStartTime.setOnClickListener((v) -> {
			listenTimeChange = false;
			Helper.changeViewStrokeColor(tvStartTime, ThemeManager.getCurrentMultiSelectDrawerColor());
			Helper.changeViewStrokeColor(tvEndTime, ContextCompat.getColor(requireContext(), R.color.time_text_grey));
			isSelectedStartTime = true;
			wheelTimePickerView.setHour(startTimeCal.get(Calendar.HOUR_OF_DAY));
			wheelTimePickerView.setMinute(startTimeCal.get(Calendar.MINUTE));
			showTimePickerView(true);
			listenTimeChange = true;
		});
		tvEndTime.setOnClickListener((v) -> {
			listenTimeChange = false;
			Helper.changeViewStrokeColor(tvEndTime, ThemeManager.getCurrentMultiSelectDrawerColor());
			Helper.changeViewStrokeColor(tvStartTime, ContextCompat.getColor(requireContext(), R.color.time_text_grey));
			isSelectedStartTime = false;
			wheelTimePickerView.setHour(endTimeCal.get(Calendar.HOUR_OF_DAY));
			wheelTimePickerView.setMinute(endTimeCal.get(Calendar.MINUTE));
			showTimePickerView(true);
			listenTimeChange = true;
		});
		btnCancel.setOnClickListener((v) -> {
			dismiss();
		});
		btnDone.setOnClickListener((v) -> {
			if(bookableScheduleTimeListener != null) {
				// The main done button always reports true, meaning the change applies to every
				// selected weekday.
				bookableScheduleTimeListener.onSelectedTime(startTimeCal, endTimeCal, true);
			}
			dismiss();
		});

		btnDoneSingleDay.setOnClickListener((v) -> {
			if(bookableScheduleTimeListener != null) {
				// This button is only made visible when isWeekSchedulePicker is false, so it
				// normally reports false, meaning a single day.
				bookableScheduleTimeListener.onSelectedTime(startTimeCal, endTimeCal, isWeekSchedulePicker);
			}
			dismiss();
		});

		wheelTimePickerView.setTimePickerSelector((hour, minute) -> {
			if(!listenTimeChange)
				return;
			if (isSelectedStartTime) {
				startTimeCal.set(Calendar.HOUR_OF_DAY, hour);
				startTimeCal.set(Calendar.MINUTE, minute);
				// The gap is measured in whole minutes. For example, with the end at 10:00, moving
				// the start to 9:45 gives 15, so the start is pulled back to 9:30. Moving the
				// start to 11:00 gives -60 and ends up at 9:30 as well.
				long diff = (endTimeCal.getTimeInMillis() - startTimeCal.getTimeInMillis()) / (60 * 1000);
				if (diff < 30) {
					startTimeCal.setTimeInMillis(endTimeCal.getTimeInMillis() - 30 * 60 * 1000);
					listenTimeChange = false;
					// The wheel is set back to the clamped start under the guard, so the
					// correction is not fed back in as a new selection.
					wheelTimePickerView.setMinute(startTimeCal.get(Calendar.MINUTE));
					wheelTimePickerView.setHour(startTimeCal.get(Calendar.HOUR_OF_DAY));
					listenTimeChange = true;
				}
			} else {
				endTimeCal.set(Calendar.HOUR_OF_DAY, hour);
				endTimeCal.set(Calendar.MINUTE, minute);
				long diff = (endTimeCal.getTimeInMillis() - startTimeCal.getTimeInMillis()) / (60 * 1000);
				if (diff < 30) {
					// The same rule applied to the end. With the start at 9:00, choosing an end of
					// 9:10 moves the end to 9:30.
					endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis() + 30 * 60 * 1000);
					listenTimeChange = false;
					wheelTimePickerView.setMinute(endTimeCal.get(Calendar.MINUTE));
					wheelTimePickerView.setHour(endTimeCal.get(Calendar.HOUR_OF_DAY));
					listenTimeChange = true;
				}
			}

			// Reapplies the highlight to whichever label the wheel is editing and refreshes both
			// labels, since either Calendar may have changed.
			updateSelectedWidget();
		});
	}


	private void updateStartTimeLabel() {
		tvStartTime.setText(Dates.suggestedEventTimeFormat.format(startTimeCal.getTime()));
	}

	private void updateEndTimeLabel() {
		tvEndTime.setText(Dates.suggestedEventTimeFormat.format(endTimeCal.getTime()));
	}

	private void updateSelectedWidget() {
		if (isSelectedStartTime) {
			Helper.changeViewStrokeColor(tvStartTime, ThemeManager.getCurrentMultiSelectDrawerColor());
			Helper.changeViewStrokeColor(tvEndTime, ContextCompat.getColor(requireContext(), R.color.time_text_grey));
		} else {
			Helper.changeViewStrokeColor(tvEndTime, ThemeManager.getCurrentMultiSelectDrawerColor());
			Helper.changeViewStrokeColor(tvStartTime, ContextCompat.getColor(requireContext(), R.color.time_text_grey));
		}
		updateStartTimeLabel();
		updateEndTimeLabel();
	}

	private void showTimePickerView(boolean show) {
		if(show) {
			separatorTimePicker.setVisibility(View.VISIBLE);
			wheelTimePickerView.setVisibility(View.VISIBLE);
		} else {
			separatorTimePicker.setVisibility(View.GONE);
			wheelTimePickerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the two done buttons take the theme colour, so Cancel keeps the colour from the layout.
	 */
	private void applyTheme() {
		int color = ThemeManager.getCurrentMultiSelectDrawerColor();
		btnDone.setBackgroundColor(color);
		btnDoneSingleDay.setBackgroundColor(color);
	}


	public void setBookableScheduleTimeListener(BookableScheduleTimeListener listener) {
		this.bookableScheduleTimeListener = listener;
	}
}
