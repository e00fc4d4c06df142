/*
 * A dialog that lets the user choose either a caller-labelled first option or a calendar date no
 * earlier than the current moment. The title, the label and an optional starting date come in
 * through the arguments and are read in onCreate. onViewCreated fills in the labels, falls back to
 * the current time when no date was given, and marks the custom date as chosen. Two check icons
 * record which option is active. The header's cancel action reads that state, reports either the
 * label or the selected date to the listener, and closes the dialog.
 */
package com.zalroria.boomerang.ui.bookable;

import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.DateSelectedListener;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Helper;

import java.util.Calendar;
import java.util.Date;

public class ScheduleDatePicker extends BaseDialogFragment {
	private CalendarView calendarView;
	private String title;
	private String firstOptionLabel;
	private Date selectedDate;
	private DateSelectedListener dateSelectedListener;
	private LinearLayout viewDaySelected;
	private LinearLayout viewToday;
	private HeaderView headerView;
	private ImageView imvCheckDaySelected;
	private ImageView imvCheckToday;
	private TextView tvDaySelected, tvToday;


	/**
	 * The date is only stored when it is non-null, so onCreate can use containsKey to tell "no
	 * date given" apart from a given one.
	 */
	public static ScheduleDatePicker getNewInstance(String title, String label, Date selectedDate) {
		ScheduleDatePicker picker = new ScheduleDatePicker();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("first_option_label", label);
		if(selectedDate != null) {
			bundle.putSerializable("selected_date", selectedDate);
		}
		picker.setArguments(bundle);
		return picker;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced without a check, so the dialog has to be created through
		// getNewInstance.
		firstOptionLabel = getArguments().getString("first_option_label");
		title = getArguments().getString("title");
		if(getArguments().containsKey("selected_date")){
			selectedDate = (Date) getArguments().getSerializable("selected_date");
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvToday.setText(firstOptionLabel);
		headerView.setTitleText(Helper.nullSafeValue(title));
		// Without a starting date, the custom option shows the current moment.
		if(selectedDate == null){
			selectedDate = Calendar.getInstance().getTime();
		}
		onSelectedCustomDate();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_schedule_date_picker;
	}

	@Override
	protected void initUI() {
		viewDaySelected = view.findViewById(R.id.viewDaySelected);
		viewToday = view.findViewById(R.id.viewToday);
		calendarView = view.findViewById(R.id.calendarView);
		imvCheckToday = view.findViewById(R.id.imvCheckToday);
		imvCheckDaySelected = view.findViewById(R.id.imvCheckDaySelected);
		tvDaySelected = view.findViewById(R.id.tvSelectedDate);
		tvToday = view.findViewById(R.id.tvToday);
		headerView = view.findViewById(R.id.headerView);
		// Stops the calendar from offering any day before the time at which the view was built.
		calendarView.setMinDate(new Date().getTime());
	}

	@Override
	protected void registerUiEvents() {
		// Choosing the first option only swaps the check icons. selectedDate is kept, so tapping
		// the custom row again brings the same date back.
		viewToday.setOnClickListener((v)-> {
			imvCheckToday.setVisibility(View.VISIBLE);
			imvCheckDaySelected.setVisibility(View.INVISIBLE);
		});

		viewDaySelected.setOnClickListener((v)-> {
			onSelectedCustomDate();
		});

		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
				// The Calendar starts from the current moment, so only the year, month and day are
				// replaced and the time of day is now's. CalendarView's month is zero-based, the
				// same as Calendar.MONTH, so it is passed through unchanged.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.YEAR, year);
				selectedDate = calendar.getTime();
				onSelectedCustomDate();
			}
		});
		// The header's cancel action delivers the result, so closing the dialog from the header
		// always reports a choice when a listener is set.
		headerView.setListener(new TitleBarActionListener() {
			@Override
			public void onClickedCancel() {
				if(dateSelectedListener != null){
					// The visibility of the first option's check icon is the only record of which
					// option is active. A visible icon means the label is reported instead of a
					// date.
					if(imvCheckToday.getVisibility() == View.VISIBLE){
						dateSelectedListener.onSelectedOtherOption(firstOptionLabel);
					}
					else{
						dateSelectedListener.onDateSelected(selectedDate);
					}

				}
				dismiss();
			}

			@Override
			public void onClickedDone() {
				// Not used; required by the interface.
			}
		});
	}

	/**
	 * Marks the custom date as active and shows selectedDate in
	 * scheduleRecurringMessageDateTimeFormat. The label is left unchanged when no date is set yet.
	 */
	private void onSelectedCustomDate(){
		imvCheckToday.setVisibility(View.INVISIBLE);
		imvCheckDaySelected.setVisibility(View.VISIBLE);
		if(selectedDate != null)
		tvDaySelected.setText(Dates.scheduleRecurringMessageDateTimeFormat.format(selectedDate));
	}

	public void setDateSelectedListener(DateSelectedListener datePickerDialog) {
		this.dateSelectedListener = datePickerDialog;
	}

}
