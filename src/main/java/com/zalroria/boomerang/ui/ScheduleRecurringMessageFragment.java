/*
 * Lets the user build a recurring-send rule and hands it to a listener as a RecurringInfoModel.
 * The rule covers a start date, a send time, an interval and unit, the weekdays or the monthly day
 * or position, and an end condition. onViewCreated wires every row and can prefill from a
 * RecurringInfo passed in the arguments. It then fires the same click handlers a user would, so
 * the widgets reach a consistent state. The start instant lives in one shared Calendar that the
 * date, time and list pickers all change; setDate, setSameWeekLeft and setSameWeekRight call each
 * other, with hasWeekAndDaySet and shouldSetMore limiting the re-entry, and each path ends by
 * refreshing the summary texts. The schedule button refuses past start times, checks the account's
 * plan, writes the weekday selection as a parenthesized comma list and calls the listener.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.storage.RecurringInfo;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.DatePickerFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.TimePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ScheduleRecurringMessageFragment extends Fragment {
    public static final String TAG = "ScheduleRecurringMessageFragment";

    /**
     * Display names of the checked weekdays, re-sorted by Dates.sortDays after each change, used
     * for the summary texts. selectedDaysIntegers holds the matching 0 (Monday) to 6 (Sunday)
     * indices as strings in the order they were added, and is what the schedule button sends;
     * setDay adds to and removes from both lists together.
     */
    private final List<String> selectedDays = new LinkedList<>();
    private final List<String> selectedDaysIntegers = new LinkedList<>();

    /**
     * Start date and send time of the rule; every picker and list writes into this one instance
     * and the schedule button reads it back. It is created in onViewCreated, so it is null before
     * the view exists.
     */
    private Calendar calendar;
    /**
     * Chooses which calendar the shared setDate(int, int, int) callback writes: true for calendar,
     * false for endCalendar. Set just before a picker opens, or by setDate(boolean).
     */
    private boolean isStartsValue = true;
    private String analyticsCategory;

    private TextView
            tvStartsValue, tvSendTimeValue, tvEveryValue, tvDay, tvWeek, tvMonth, tvYear, tvFrequencyValue,
            tvFirst, tvSecond, tvThird, tvFourth, tvLast, tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday, tvSunday,
            tvMon, tvTue, tvWed, tvThur, tvFri, tvSat, tvSun, tvBriefer, tvEndsValue, tvAfterValue, tvCertainDateValue;
    private ImageView ivAfter, ivCertainDate, ivNoEndDate;
    private ConstraintLayout layoutSameDate, layoutSameWeek;
    private LinearLayout layoutDays, childLayoutSameDate, childLayoutSameWeek, childLayoutAfter;
    private DatePickerFragment startPicker, endPicker;

    /**
     * State mirrored from the widgets. everyInteger is the interval and sameDateInteger the day of
     * month (1-31). selectedAfterOption is the end mode: 1 after afterInteger messages, 2 on
     * endCalendar's date, 3 never. selectedSameWeekLeftInteger is the week position 1-4, or -1 for
     * last. selectedSameWeekRightInteger is a weekday, on the 0 (Monday) to 6 (Sunday) scale once
     * setSameWeekRight has run.
     */
    private int everyInteger = 1, sameDateInteger = 1, selectedAfterOption = 1, selectedSameWeekLeftInteger, selectedSameWeekRightInteger, afterInteger = 10, greyColor, blackColor;
    /**
     * Lowercased, possibly pluralized labels used only to build the summary texts;
     * setEverySelection, setSameWeekLeft, setSameWeekRight and setDay keep them in step with the
     * integer fields.
     */
    private String selectedEveryRight = "week", selectedSameWeekLeft = "", selectedSameWeekRight = "", selectedDay = "";

    /**
     * End date for end mode 2. The setDate(false) call during onViewCreated creates it when the
     * restored rule had no end.
     */
    private Calendar endCalendar;
    private EmailThreadActivity emailThreadActivity;

    /**
     * Selected and unselected backgrounds for the three end-mode icons, plus the check mark that
     * setDay toggles; setDate briefly sets icCheck to null to clear all seven checks at once.
     */
    private Drawable roundBg, icCheck, greyStroke;
    /**
     * False while onViewCreated restores state and true afterwards. It decides whether end-date
     * clicks open a picker and whether picked dates overwrite endCalendar for an existing rule.
     */
    private boolean showEndDate = false;
    /**
     * Rule being edited, read from the arguments; null when creating a new rule, which switches
     * several defaults in onViewCreated.
     */
    private RecurringInfo recurringInfo;
    private final ScheduleRecurringMessageListener listener;
    private String currentAccount;
    /**
     * Stays true until the frequency row is first opened; while it holds, setFrequencyValue shows
     * only the interval and unit, without the weekday or day detail.
     */
    private boolean isDefaultSetting = true;
    /**
     * Unit of the interval: 1 day, 2 week, 3 month, 4 year, as handled by setEverySelection. The
     * default is weekly.
     */
    private int selectedEveryRightInteger = 2;

    /**
     * No-argument constructor for system re-creation; it leaves the listener null, which onCreate
     * handles.
     */
    public ScheduleRecurringMessageFragment() {
        this(null);
    }

    /**
     * The account defaults to the storage facade's current address; onViewCreated may replace it
     * from the arguments.
     */
    public ScheduleRecurringMessageFragment(ScheduleRecurringMessageListener listener) {
        currentAccount = Locator.getStorageFacade().getEmailAddress().getAddress();
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the screen, the listener is gone, so the screen closes.
        if (listener == null) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        // onViewCreated also assigns this, since setDate sends events there before onStart runs.
        analyticsCategory = getString(R.string.schedule_recurring_message);
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_recurring_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analyticsCategory = getString(R.string.schedule_recurring_message);
        // Both arguments are optional. RECURRING_INFO switches the screen to editing an existing
        // rule. The account e-mail is taken only in the unified inbox, and the account then
        // decides the plan checks.
        if (getArguments() != null) {
            if (getArguments().containsKey(BundleConstants.RECURRING_INFO)) {
                recurringInfo = (RecurringInfo) getArguments().getSerializable(BundleConstants.RECURRING_INFO);
            }
            if (getArguments().containsKey(BundleConstants.CURRENT_ACCOUNT_EMAIL) && Locator.isUnifiedInbox()) {
                currentAccount = getArguments().getString(BundleConstants.CURRENT_ACCOUNT_EMAIL);
            }
        }
        calendar = Calendar.getInstance(Locale.US);
        // calendar's first day of week becomes the weekday of the 1st of the current month, so its
        // WEEK_OF_MONTH counts 7-day blocks from that 1st. Example: if the 1st is a Thursday,
        // Saturday the 10th falls in week 2, which also makes it the second Saturday.
        Calendar dummy = Calendar.getInstance();
        dummy.set(Calendar.WEEK_OF_MONTH, 1);
        dummy.set(Calendar.DAY_OF_MONTH, 1);
        calendar.setFirstDayOfWeek(dummy.get(Calendar.DAY_OF_WEEK));

        view.findViewById(R.id.schedule_recurring_message).setBackgroundResource(ThemeManager.getCurrentBackground());
        greyColor = getResources().getColor(R.color.time_text_grey, requireContext().getTheme());
        blackColor = getResources().getColor(R.color.black, requireContext().getTheme());
        greyStroke = ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_strok_bg, requireContext().getTheme());
        roundBg = ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_bg, requireContext().getTheme());
        icCheck = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check, requireContext().getTheme());

        // Looked up before the first setDate call below, because every setDate call ends by
        // rebuilding this summary.
        tvBriefer = view.findViewById(R.id.tvBriefer);
        ImageButton close = view.findViewById(R.id.compose_close);
        close.setOnClickListener(v -> requireActivity().onBackPressed());
        // Editing: take the start, interval and unit from the rule, and choose end mode 2 if it
        // has an end date, else mode 3. A new rule keeps the defaults of weekly, every 1, ending
        // after 10 messages.
        if (recurringInfo != null) {
            calendar.setTime(recurringInfo.getStart());
            everyInteger = recurringInfo.getInterval();
            selectedEveryRightInteger = Dates.getFrequencyServerToLocal(recurringInfo.getFrequency());
            if (recurringInfo.getEnd() != null) {
                endCalendar = Calendar.getInstance();
                endCalendar.setTime(recurringInfo.getEnd());
                selectedAfterOption = 2;
            } else {
                selectedAfterOption = 3;
            }
        }
        // Seed the monthly values from the start date. The week position uses the
        // first-day-of-week set above. selectedSameWeekRightInteger holds a Calendar DAY_OF_WEEK
        // value here until it is converted further down.
        sameDateInteger = calendar.get(Calendar.DAY_OF_MONTH);
        selectedSameWeekLeftInteger = calendar.get(Calendar.WEEK_OF_MONTH);
        selectedSameWeekRightInteger = calendar.get(Calendar.DAY_OF_WEEK);

        // A set position marks a rule that repeats on an nth weekday; its first stored weekday is
        // converted into DAY_OF_WEEK form to match the seeded value.
        if (recurringInfo != null && recurringInfo.getSetPosition() != null) {
            selectedSameWeekLeftInteger = recurringInfo.getSetPosition();
            selectedSameWeekRightInteger = Dates.getDayServerToLocal(recurringInfo.getWeekdays().get(0));
        }
        ConstraintLayout layoutStarts = view.findViewById(R.id.layoutStarts);
        tvStartsValue = view.findViewById(R.id.tvStartsValue);
        // Runs before the day-of-month adapter and the day and week views exist, so setDate only
        // fills the start label and the summary; it also sets isStartsValue to true.
        setDate(true);
        // For an existing rule, the date shown and used is that of the next occurrence.
        // calendar.set with year, month and day keeps the hour and minute of the rule's start.
        if(recurringInfo!=null){
            Calendar c = Calendar.getInstance();
            c.setTime(recurringInfo.getNext());
            setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        }
        // Clearing hasWeekAndDaySet lets the next picked date re-derive the week position and
        // weekday while same-week mode is shown.
        layoutStarts.setOnClickListener(v -> {
            isStartsValue = true;
            hasWeekAndDaySet = false;
            showDatePickerDialog();
        });

        ConstraintLayout layoutSendTime = view.findViewById(R.id.layoutSendTime);
        tvSendTimeValue = view.findViewById(R.id.tvSendTimeValue);
        // A new rule starts ten minutes from now; setTime then formats the send-time label and the
        // summary from calendar.
        if (recurringInfo == null) calendar.add(Calendar.MINUTE, 10);
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        layoutSendTime.setOnClickListener(v -> {
            isStartsValue = true;
            showTimePickerDialog();
        });
        ConstraintLayout layoutFrequency = view.findViewById(R.id.layoutFrequency);
        tvFrequencyValue = view.findViewById(R.id.tvFrequencyValue);
        LinearLayout childLayoutFrequency = view.findViewById(R.id.childLayoutFrequency);
        layoutDays = view.findViewById(R.id.layoutDays);
        layoutSameDate = view.findViewById(R.id.layoutSameDate);
        layoutSameWeek = view.findViewById(R.id.layoutSameWeek);
        childLayoutSameDate = view.findViewById(R.id.childLayoutSameDate);
        childLayoutSameWeek = view.findViewById(R.id.childLayoutSameWeek);
        tvEveryValue = view.findViewById(R.id.tvEveryValue);
        TextView tvSameDateCheck = view.findViewById(R.id.tvSameDateCheck);
        TextView tvSameWeekCheck = view.findViewById(R.id.tvSameWeekCheck);

        // Opening or closing the frequency panel ends the default state for good, so later
        // frequency texts include the weekday or day detail.
        layoutFrequency.setOnClickListener(v -> {
            isDefaultSetting = false;
            if (childLayoutFrequency.getVisibility() == View.GONE) {
                CosmeticUtil.fadeIn(childLayoutFrequency);
            } else {
                CosmeticUtil.fadeOut(childLayoutFrequency);
            }
        });
        // Days
        tvMonday = view.findViewById(R.id.tvMonday);
        tvTuesday = view.findViewById(R.id.tvTuesday);
        tvWednesday = view.findViewById(R.id.tvWednesday);
        tvThursday = view.findViewById(R.id.tvThursday);
        tvFriday = view.findViewById(R.id.tvFriday);
        tvSaturday = view.findViewById(R.id.tvSaturday);
        tvSunday = view.findViewById(R.id.tvSunday);

        // Weekday indices run from 0 for Monday to 6 for Sunday. setSameWeekRight and the weekday
        // list sent on schedule use the same scale.
        tvMonday.setOnClickListener(v -> setDay(0));
        tvTuesday.setOnClickListener(v -> setDay(1));
        tvWednesday.setOnClickListener(v -> setDay(2));
        tvThursday.setOnClickListener(v -> setDay(3));
        tvFriday.setOnClickListener(v -> setDay(4));
        tvSaturday.setOnClickListener(v -> setDay(5));
        tvSunday.setOnClickListener(v -> setDay(6));

        // Same-date and same-week modes exclude each other: each handler shows its own panel and
        // check and hides the other's, so once either has run exactly one panel is visible. The
        // schedule button and both summaries branch on that visibility.
        layoutSameDate.setOnClickListener(v -> {
            childLayoutSameDate.setVisibility(View.VISIBLE);
            childLayoutSameWeek.setVisibility(View.GONE);
            tvSameDateCheck.setVisibility(View.VISIBLE);
            tvSameWeekCheck.setVisibility(View.GONE);
            setFrequencyValue();
        });

        layoutSameWeek.setOnClickListener(v -> {
            childLayoutSameDate.setVisibility(View.GONE);
            childLayoutSameWeek.setVisibility(View.VISIBLE);
            tvSameDateCheck.setVisibility(View.GONE);
            tvSameWeekCheck.setVisibility(View.VISIBLE);
            // Passing false makes setSameWeekRight call setCalendar, which moves calendar to the
            // matching weekday occurrence found from the current month onward.
            setSameWeekRight(selectedSameWeekRightInteger, false);
            setFrequencyValue();
        });

        tvDay = view.findViewById(R.id.tvDay);
        tvWeek = view.findViewById(R.id.tvWeek);
        tvMonth = view.findViewById(R.id.tvMonth);
        tvYear = view.findViewById(R.id.tvYear);

        RecyclerView rViewEvery = view.findViewById(R.id.rViewEvery);
        // Interval list: the picked value becomes everyInteger, and setEverySelection re-applies
        // the current unit so the labels switch between singular and plural.
        IntegerAdapter everyAdapter = new IntegerAdapter(result -> {
            everyInteger = result;
            setEverySelection(selectedEveryRightInteger);
        });
        // List positions are zero-based and values one-based, so value 1 sits at position 0; the
        // same offset holds for the day-of-month and after-N lists below.
        everyAdapter.setSelection(everyInteger - 1);
        rViewEvery.setAdapter(everyAdapter);

        tvDay.setOnClickListener(v -> setEverySelection(1));
        tvWeek.setOnClickListener(v -> setEverySelection(2));
        tvMonth.setOnClickListener(v -> setEverySelection(3));
        tvYear.setOnClickListener(v -> setEverySelection(4));
        setEverySelection(selectedEveryRightInteger);

        tvFirst = view.findViewById(R.id.tvFirst);
        tvSecond = view.findViewById(R.id.tvSecond);
        tvThird = view.findViewById(R.id.tvThird);
        tvFourth = view.findViewById(R.id.tvFourth);
        tvLast = view.findViewById(R.id.tvLast);

        // Last passes 5, which setSameWeekLeft stores as -1.
        tvFirst.setOnClickListener(v -> setSameWeekLeft(1, false));
        tvSecond.setOnClickListener(v -> setSameWeekLeft(2, false));
        tvThird.setOnClickListener(v -> setSameWeekLeft(3, false));
        tvFourth.setOnClickListener(v -> setSameWeekLeft(4, false));
        tvLast.setOnClickListener(v -> setSameWeekLeft(5, false));

        // true skips setCalendar, so a restored rule keeps its start date while the labels are
        // filled.
        setSameWeekLeft(selectedSameWeekLeftInteger, true);

        tvMon = view.findViewById(R.id.tvMon);
        tvTue = view.findViewById(R.id.tvTue);
        tvWed = view.findViewById(R.id.tvWed);
        tvThur = view.findViewById(R.id.tvThur);
        tvFri = view.findViewById(R.id.tvFri);
        tvSat = view.findViewById(R.id.tvSat);
        tvSun = view.findViewById(R.id.tvSun);

        // isWeekShiftedToLast means the last computation used the fourth week for a 'last'
        // position, and setDate has since stored that fourth-week position. Resetting to -1 makes
        // the new weekday be computed as 'last' again.
        tvMon.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(0, false);
        });
        tvTue.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(1, false);
        });
        tvWed.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(2, false);
        });
        tvThur.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(3, false);
        });
        tvFri.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(4, false);
        });
        tvSat.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(5, false);
        });
        tvSun.setOnClickListener(v -> {
            if (isWeekShiftedToLast) {
                isWeekShiftedToLast = false;
                selectedSameWeekLeftInteger = -1;
            }
            setSameWeekRight(6, false);
        });
        // Converts the seeded DAY_OF_WEEK value to the 0-6 scale; true means calendar is not
        // moved. selectedSameWeekRightInteger holds the 0-6 index from here on.
        setSameWeekRight(Dates.getDayLocalToServer(selectedSameWeekRightInteger), true);

        // A new rule checks the start date's weekday in the weekly row. An existing rule checks
        // each stored weekday, first shifted by adjustDaysToLocalTime unless the rule has a set
        // position and a server frequency of 1.
        if (recurringInfo == null) {
            setDay(selectedSameWeekRightInteger);
        } else {
            List<Integer> weekdays = recurringInfo.getWeekdays();
            if (recurringInfo.getSetPosition() == null || recurringInfo.getFrequency() != 1) {
                weekdays = adjustDaysToLocalTime(weekdays, recurringInfo.getNext());
            }
            for (int day : weekdays) {
                setDay(day);
            }
        }

        RecyclerView rViewSameDate = view.findViewById(R.id.rViewSameDate);
        // Day-of-month list. The pick is clamped to the month length that
        // Dates.getNumOfDaysInMonth gives for calendar's month, and if the resulting time has
        // already passed, calendar moves one month ahead. Example: on the 20th, picking 5 gives
        // the 5th of this month, which is past, so the 5th of next month is used. setDate(true)
        // then refreshes the start label and the derived week and weekday.
        adapter = new IntegerAdapter(result -> {
            sameDateInteger = result;
            int lastDate = Dates.getNumOfDaysInMonth(calendar.get(Calendar.MONTH) + 1);
            if (sameDateInteger > lastDate) {
                sameDateInteger = lastDate;
            }
            calendar.set(Calendar.DAY_OF_MONTH, sameDateInteger);
            if (result < calendar.get(Calendar.DAY_OF_MONTH) || calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                calendar.add(Calendar.MONTH, 1);
            }
            setDate(true);
            setFrequencyValue();
        });
        // 31 entries, one for each possible day of month.
        adapter.setSize(31);
        adapter.setSelection(sameDateInteger - 1);
        rViewSameDate.setAdapter(adapter);
        rViewSameDate.scrollToPosition(sameDateInteger - 1);
        // Picks the mode panel by simulating a click, which also updates the frequency text. For a
        // same-week rule that click runs setSameWeekRight with false and therefore setCalendar, so
        // calendar is re-derived from the current month.
        if (recurringInfo != null) {
            if (recurringInfo.getSetPosition() == null) {
                layoutSameDate.performClick();
            } else {
                layoutSameWeek.performClick();
            }
        } else {
            layoutSameDate.performClick();
        }

        ConstraintLayout layoutEnds = view.findViewById(R.id.layoutEnds);
        tvEndsValue = view.findViewById(R.id.tvEndsValue);
        LinearLayout childLayoutEnds = view.findViewById(R.id.childLayoutEnds);

        layoutEnds.setOnClickListener(v -> {
            if (childLayoutEnds.getVisibility() == View.GONE) {
                CosmeticUtil.fadeIn(childLayoutEnds);
            } else {
                CosmeticUtil.fadeOut(childLayoutEnds);
            }
        });

        ConstraintLayout layoutAfter = view.findViewById(R.id.layoutAfter);
        ConstraintLayout layoutCertainDate = view.findViewById(R.id.layoutCertainDate);
        ConstraintLayout layoutNoEndDate = view.findViewById(R.id.layoutNoEndDate);
        tvAfterValue = view.findViewById(R.id.tvAfterValue);
        tvCertainDateValue = view.findViewById(R.id.tvCertainDateValue);

        ivAfter = view.findViewById(R.id.ivAfter);
        ivCertainDate = view.findViewById(R.id.ivCertainDate);
        ivNoEndDate = view.findViewById(R.id.ivNoEndDate);
        childLayoutAfter = view.findViewById(R.id.childLayoutAfter);
        RecyclerView rViewAfter = view.findViewById(R.id.rViewAfter);
        // After-N list: updates the count label and the Ends summary, which reads afterInteger
        // while mode 1 is chosen.
        IntegerAdapter afterAdapter = new IntegerAdapter(result -> {
            afterInteger = result;
            String value = afterInteger + " " + getString(R.string.messages);
            tvAfterValue.setText(value);
            setEndsValue(selectedAfterOption);
        });
        afterAdapter.setSelection(afterInteger - 1);
        rViewAfter.setAdapter(afterAdapter);
        rViewAfter.scrollToPosition(afterInteger - 1);

        // Each end-mode click fills its own icon with roundBg in this tint and resets the other
        // two icons to greyStroke.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.locDisclosureBtnOk, requireContext().getTheme()));
        // The After row toggles its count list and selects mode 1. The mode 2 and 3 clicks set
        // afterInteger to 0, so it is read back from the list's last position here.
        layoutAfter.setOnClickListener(v -> {
            if (childLayoutAfter.getVisibility() == View.GONE) {
                CosmeticUtil.fadeIn(childLayoutAfter);
                ivAfter.setBackground(roundBg);
                ivAfter.setBackgroundTintList(colorStateList);
                ivCertainDate.setBackground(greyStroke);
                ivCertainDate.setBackgroundTintList(null);
                ivNoEndDate.setBackground(greyStroke);
                ivNoEndDate.setBackgroundTintList(null);
            } else {
                CosmeticUtil.fadeOut(childLayoutAfter);
            }
            selectedAfterOption = 1;
            afterInteger = afterAdapter.getLastSelectedPosition() + 1;
            setEndsValue(selectedAfterOption);
        });

        // Mode 2 copies tvCertainDateValue, which only the setDate(false) call below fills; the
        // simulated certain-date click during restore refreshes this summary again.
        setEndsValue(selectedAfterOption);
        // Fills endCalendar, which is created as today if it is missing. For new rules the end date
        // defaults to the start date. Leaves isStartsValue false.
        setDate(false);
        // An open count list is first closed through the After handler, which sets mode 1; the
        // lines below then override it. The picker opens only for new rules or after restore, so
        // the simulated click while restoring shows no dialog.
        layoutCertainDate.setOnClickListener(v -> {
            if (childLayoutAfter.getVisibility() == View.VISIBLE) {
                layoutAfter.performClick();
            }
            isStartsValue = false;
            if (recurringInfo == null || showEndDate) {
                showDatePickerDialog();
            }
            ivAfter.setBackground(greyStroke);
            ivAfter.setBackgroundTintList(null);
            ivCertainDate.setBackground(roundBg);
            ivCertainDate.setBackgroundTintList(colorStateList);
            ivNoEndDate.setBackground(greyStroke);
            ivNoEndDate.setBackgroundTintList(null);
            selectedAfterOption = 2;
            afterInteger = 0;
            setEndsValue(selectedAfterOption);
        });

        // No end: mode 3 with zero occurrences.
        layoutNoEndDate.setOnClickListener(v -> {
            ivAfter.setBackground(greyStroke);
            ivAfter.setBackgroundTintList(null);
            ivCertainDate.setBackground(greyStroke);
            ivCertainDate.setBackgroundTintList(null);
            ivNoEndDate.setBackground(roundBg);
            ivNoEndDate.setBackgroundTintList(colorStateList);
            selectedAfterOption = 3;
            afterInteger = 0;
            setEndsValue(selectedAfterOption);
        });

        // Restores the end-mode icons of an existing rule through the same handlers; a new rule
        // keeps mode 1 without a simulated click.
        if (recurringInfo != null) {
            if (recurringInfo.getEnd() != null) {
                layoutCertainDate.performClick();
            } else {
                layoutNoEndDate.performClick();
            }
        }
        // From here on, end-date clicks open the picker and picked dates are written to endCalendar.
        showEndDate = true;

        // Accounts whose plan fails allowsInboxPausePro get a lock icon and upgrade text; the
        // schedule button checks the plan again when tapped.
        if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(currentAccount))) {
            view.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
            TextView tvSchedule = view.findViewById(R.id.tvSchedule);
            tvSchedule.setText(getString(R.string.upgrade_to_schedule));
        }

        RelativeLayout layoutSchedule = view.findViewById(R.id.layoutSchedule);
        layoutSchedule.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        // Past start times are refused before the plan check. Allowed plans get a model built from
        // the current state and passed to the listener; other plans get the EmailMeHowDialog
        // instead.
        layoutSchedule.setOnClickListener(v -> {
            if (showErrorDialogIfNecessary(calendar.getTime())) {
                return;
            }
            if (Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(currentAccount))) {
                RecurringInfoModel recurringInfoModel = new RecurringInfoModel();
                recurringInfoModel.interval = everyInteger;
                recurringInfoModel.frequency = Dates.getFrequencyTextFromNum(selectedEveryRightInteger);
                // weekdays is sent as a parenthesized list such as '(0,2,4)' for Monday, Wednesday
                // and Friday. Each value is appended with a trailing comma, and the last comma
                // becomes ')'. Weekly rules send the checked days in the order they were added.
                // Same-date monthly, daily and yearly rules send all seven days. Same-week monthly
                // rules send the one weekday together with setPosition.
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                if (selectedEveryRightInteger == 2) {
                    for (String weekDay : selectedDaysIntegers) {
                        sb.append(Integer.parseInt(weekDay));
                        sb.append(",");
                    }
                } else if (selectedEveryRightInteger == 3) {
                    if (childLayoutSameDate.getVisibility() == View.VISIBLE) {
                        // Pins calendar to the chosen day of month before its time is used as the
                        // start.
                        calendar.set(Calendar.DAY_OF_MONTH, sameDateInteger);
                        sb.append("0,1,2,3,4,5,6");
                        sb.append(",");
                    } else if (childLayoutSameWeek.getVisibility() == View.VISIBLE) {
                        // Maps the last label to position -1.
                        if (selectedSameWeekLeft.equalsIgnoreCase("last")) {
                            selectedSameWeekLeftInteger = -1;
                        }
                        recurringInfoModel.setPosition = selectedSameWeekLeftInteger;
                        sb.append(selectedSameWeekRightInteger);
                        sb.append(",");
                    }
                } else {
                    sb.append("0,1,2,3,4,5,6");
                    sb.append(",");
                }
                sb.replace(sb.length() - 1, sb.length(), ")");
                recurringInfoModel.weekdays = sb.toString();
                recurringInfoModel.selectedEndOption = selectedAfterOption;
                if (selectedAfterOption == 2) {
                    // endCalendar is created by the setDate(false) call in onViewCreated, so it
                    // exists here.
                    recurringInfoModel.end = endCalendar.getTimeInMillis();
                }
                // The mode 2 and 3 clicks set afterInteger to 0.
                recurringInfoModel.numOccurrences = afterInteger;
                recurringInfoModel.start = calendar.getTimeInMillis();

                listener.setResult(calendar.getTime(), recurringInfoModel);
            } else {
                new EmailMeHowDialog(currentAccount, getString(R.string.upgrade_your_boomerang_in_our_desktop_schedule_recurring)).show(getParentFragmentManager(), "EmailMeHowDialog");
            }
        });
    }

    /**
     * Returns true, after showing an error dialog, when the given time is before now; the caller
     * then stops.
     */
    private boolean showErrorDialogIfNecessary(Date boomerang) {
        if (boomerang.before(new Date())) {
            showErrorDialog(R.string.boomerang_error_past);
            return true;
        }
        return false;
    }

    /**
     * Themed through ThemeManager; the message is the string resource formatted with formatArgs.
     */
    private void showErrorDialog(int resId, Object... formatArgs) {
        ContextThemeWrapper mContext = new ContextThemeWrapper(requireContext(),
                ThemeManager.getDialogTheme());
        new AlertDialog.Builder(mContext)
                .setMessage(App.getContext().getString(resId, formatArgs))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Switches the interval unit (1 day, 2 week, 3 month, 4 year). It highlights one label, shows
     * the weekday row only for weeks and the two monthly mode rows only for months, and rebuilds
     * the unit text with an 's' when the interval is above 1. Example: interval 3 with type 2
     * gives '3 weeks'.
     */
    private void setEverySelection(int type) {
        selectedEveryRightInteger = type;
        tvDay.setTextColor(greyColor);
        tvWeek.setTextColor(greyColor);
        tvMonth.setTextColor(greyColor);
        tvYear.setTextColor(greyColor);

        int layoutDaysVisible = View.GONE;
        int layoutSameVisible = View.GONE;

        if (type == 1) {
            tvDay.setTextColor(blackColor);
            selectedEveryRight = getString(R.string.day);
        } else if (type == 2) {
            tvWeek.setTextColor(blackColor);
            selectedEveryRight = getString(R.string.week);
            layoutDaysVisible = View.VISIBLE;
        } else if (type == 3) {
            tvMonth.setTextColor(blackColor);
            selectedEveryRight = getString(R.string.month);
            layoutSameVisible = View.VISIBLE;
        } else if (type == 4) {
            tvYear.setTextColor(blackColor);
            selectedEveryRight = getString(R.string.year);
        }
        layoutDays.setVisibility(layoutDaysVisible);
        layoutSameDate.setVisibility(layoutSameVisible);
        layoutSameWeek.setVisibility(layoutSameVisible);
        selectedEveryRight = selectedEveryRight.toLowerCase(Locale.getDefault()) + (everyInteger > 1 ? "s" : "");

        String every = everyInteger + " " + selectedEveryRight;
        tvEveryValue.setText(every);
        String plus = everyInteger > 1 ? "s" : "";
        tvDay.setText(getString(R.string.day) + plus);
        tvWeek.setText(getString(R.string.week) + plus);
        tvMonth.setText(getString(R.string.month) + plus);
        tvYear.setText(getString(R.string.year) + plus);
        setFrequencyValue();
    }

    /**
     * Sets the week position (1-4, or 5 or -1 for last, stored as -1) and its lowercased label.
     * Outside init it moves calendar with setCalendar, then refreshes the start label and both
     * summaries. Resetting isWeekShiftedToLast marks the position as chosen directly.
     */
    private void setSameWeekLeft(int selectedInt, boolean calledDuringInit) {
        isWeekShiftedToLast = false;
        selectedSameWeekLeftInteger = selectedInt;
        tvFirst.setTextColor(greyColor);
        tvSecond.setTextColor(greyColor);
        tvThird.setTextColor(greyColor);
        tvFourth.setTextColor(greyColor);
        tvLast.setTextColor(greyColor);

        if (selectedInt == 1) {
            tvFirst.setTextColor(blackColor);
            selectedSameWeekLeft = getString(R.string.first);
        } else if (selectedInt == 2) {
            tvSecond.setTextColor(blackColor);
            selectedSameWeekLeft = getString(R.string.second);
        } else if (selectedInt == 3) {
            tvThird.setTextColor(blackColor);
            selectedSameWeekLeft = getString(R.string.third);
        } else if (selectedInt == 4) {
            tvFourth.setTextColor(blackColor);
            selectedSameWeekLeft = getString(R.string.fourth);
        } else if (selectedInt == 5 || selectedInt == -1) {
            selectedSameWeekLeftInteger = -1;
            tvLast.setTextColor(blackColor);
            selectedSameWeekLeft = getString(R.string.last);
        }
        selectedSameWeekLeft = selectedSameWeekLeft.toLowerCase(Locale.getDefault());
        if (!calledDuringInit) {
            setCalendar();
        }
        setDate(true);
        setFrequencyValue();
        setTvBriefer();
    }

    /**
     * Toggles one weekday (0 Monday to 6 Sunday) in the weekly row: flips its check drawable and
     * adds it to or removes it from both lists. This method never empties the lists: the early
     * return refuses to remove a sole remaining day, and the size check below repeats that guard
     * by name.
     */
    private void setDay(int selectedInt) {
        if (selectedDaysIntegers.size() == 1 && selectedDaysIntegers.get(0).equals(String.valueOf(selectedInt))) {
            // don't allow removing the last day
            return;
        }
        if (selectedInt == 0) {
            // Index 2 of the compound drawables is the right-hand one: a missing check is added
            // and a present one removed.
            tvMonday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvMonday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.monday);
        } else if (selectedInt == 1) {
            tvTuesday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvTuesday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.tuesday);
        } else if (selectedInt == 2) {
            tvWednesday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvWednesday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.wednesday);
        } else if (selectedInt == 3) {
            tvThursday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvThursday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.thursday);
        } else if (selectedInt == 4) {
            tvFriday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvFriday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.friday);
        } else if (selectedInt == 5) {
            tvSaturday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvSaturday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.saturday);
        } else if (selectedInt == 6) {
            tvSunday.setCompoundDrawablesWithIntrinsicBounds(null, null, tvSunday.getCompoundDrawables()[2] == null ? icCheck : null, null);
            selectedDay = getString(R.string.sunday);
        }

        // Membership is decided by the day's display name.
        if (!selectedDays.contains(selectedDay)) {
            selectedDays.add(selectedDay);
            selectedDaysIntegers.add(String.valueOf(selectedInt));
        } else if(selectedDays.size() != 1){
            selectedDays.remove(selectedDay);
            selectedDaysIntegers.remove(String.valueOf(selectedInt));
        }
        // Only the names are sorted for display; selectedDaysIntegers keeps insertion order.
        Dates.sortDays(selectedDays);
        setFrequencyValue();
        setTvBriefer();
    }

    /**
     * Sets the same-week weekday (0 Monday to 6 Sunday) and its label. Outside init it moves
     * calendar with setCalendar, then refreshes the start label and summaries.
     */
    private void setSameWeekRight(int selectedInt, boolean calledDuringInit) {
        selectedSameWeekRightInteger = selectedInt;
        tvMon.setTextColor(greyColor);
        tvTue.setTextColor(greyColor);
        tvWed.setTextColor(greyColor);
        tvThur.setTextColor(greyColor);
        tvFri.setTextColor(greyColor);
        tvSat.setTextColor(greyColor);
        tvSun.setTextColor(greyColor);

        if (selectedInt == 0) {
            tvMon.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.monday);
        } else if (selectedInt == 1) {
            tvTue.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.tuesday);
        } else if (selectedInt == 2) {
            tvWed.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.wednesday);
        } else if (selectedInt == 3) {
            tvThur.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.thursday);
        } else if (selectedInt == 4) {
            tvFri.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.friday);
        } else if (selectedInt == 5) {
            tvSat.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.saturday);
        } else if (selectedInt == 6) {
            tvSun.setTextColor(blackColor);
            selectedSameWeekRight = getString(R.string.sunday);
        }
        if (!calledDuringInit) {
            setCalendar();
        }
        setDate(true);
        setFrequencyValue();
        setTvBriefer();
    }

    /**
     * isWeekShiftedToLast is set when a 'last' position fell back to the fourth week.
     * shouldSetMore is cleared by setCalendar's final branch so that setDate stops re-applying
     * weekday and position. hasWeekAndDaySet limits setDate to one nested
     * setSameWeekRight/setSameWeekLeft pass, since those call setCalendar and setDate again.
     */
    private boolean isWeekShiftedToLast, shouldSetMore = true, hasWeekAndDaySet = false;

    /**
     * Moves calendar to the chosen weekday occurrence, starting from the current year and month.
     * It takes this month's occurrence, or next month's if that time has passed. The later branch
     * recomputes inside the resulting month and, for a 'last' position, falls back to the fourth
     * week when the fifth rolls out of that month.
     */
    private void setCalendar() {
        shouldSetMore = true;
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        calendar.set(Calendar.YEAR, thisYear);
        calendar.set(Calendar.MONTH, thisMonth);
        setCalendarSetting(0, true);
        if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            setCalendarSetting(1, true);
        }
        // January is mapped to 12, so this test passes when the result lies in a later month than
        // now, and whenever it lies in January, for example after a December search rolled into
        // January.
        int monthOfFirstDayAfterSetting = calendar.get(Calendar.MONTH) == 0 ? 12 : calendar.get(Calendar.MONTH);
        if (monthOfFirstDayAfterSetting > Calendar.getInstance().get(Calendar.MONTH)) {
            int januaryDate = calendar.get(Calendar.MONTH);
            setCalendarSetting(0, true);
            if (selectedSameWeekLeftInteger == -1) {
                monthOfFirstDayAfterSetting = calendar.get(Calendar.MONTH) == 0 ? 12 : calendar.get(Calendar.MONTH);
                // For a 'last' position, if the fifth week rolled past that month, return to the
                // month and use its fourth week.
                if (monthOfFirstDayAfterSetting >= januaryDate + 1) {
                    calendar.set(Calendar.MONTH, januaryDate);
                    setCalendarSetting(0, false);
                }
                // Then step one month back with the fourth week. If that time has passed, step
                // forward again with the fifth week, go back to the fourth week when the month
                // number moved past januaryDate, and stop setDate from re-applying the selection.
                if (calendar.get(Calendar.MONTH) == januaryDate) {
                    setCalendarSetting(-1, false);

                    if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                        setCalendarSetting(1, true);

                        if (calendar.get(Calendar.MONTH) > januaryDate) {
                            setCalendarSetting(-1, false);
                        }
                        shouldSetMore = false;
                    }
                }
            }
        }
    }

    /**
     * Puts calendar on occurrence 'week' of the chosen weekday in its month plus addedMonth.
     * Making the 1st's weekday the first day of week makes week n cover days 7n-6 to 7n, so week n
     * with weekday d is the nth d. Example: with the 1st on a Wednesday, week 2 Friday is the
     * 10th, and week 5 Friday is the 31st or rolls into the next month in a 30-day month.
     * willBeFifthWeek false forces the fourth week and records the fallback.
     */
    private void setCalendarSetting(int addedMonth, boolean willBeFifthWeek) {
        calendar.add(Calendar.MONTH, addedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.setFirstDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

        int week = 5;
        if (willBeFifthWeek) {
            week = (selectedSameWeekLeftInteger == -1 ? 5 : selectedSameWeekLeftInteger);
        } else {
            isWeekShiftedToLast = true;
            hasWeekAndDaySet = false;
            week = 4;
        }

        calendar.set(Calendar.WEEK_OF_MONTH, week);
        calendar.set(Calendar.DAY_OF_WEEK, Dates.getDayServerToLocal(selectedSameWeekRightInteger));
    }

    /**
     * Each picker is created on first use for its own calendar and reused afterwards;
     * isStartsValue decides which one is shown, and both report to setDate(int, int, int).
     */
    private void showDatePickerDialog() {
        if (isStartsValue) {
            if (startPicker == null) {
                startPicker = new DatePickerFragment(this::setDate, calendar, true);
            }
        } else {
            if (endPicker == null) {
                endPicker = new DatePickerFragment(this::setDate, endCalendar, true);
            }
        }
        if (isStartsValue) {
            startPicker.show(getParentFragmentManager(), "datePicker");
        } else {
            endPicker.show(getParentFragmentManager(), "datePicker");
        }
    }

    private void showTimePickerDialog() {
        // A new picker on each open; its result goes to setTime, which always writes calendar.
        TimePickerFragment timePicker = new TimePickerFragment(this::setTime);
        timePicker.show(getParentFragmentManager(), "timePicker");
    }

    /**
     * Day-of-month list adapter; it stays null until onViewCreated creates it, which lets setDate
     * skip the monthly sync during early setup.
     */
    private IntegerAdapter adapter;

    /**
     * The start branch re-derives day of month, week position and weekday from the picked date.
     * The end branch writes endCalendar.
     */
    private void setDate(int year, int month, int day) {
        if (isStartsValue) {
            sameDateInteger = day;
            calendar.set(year, month, day);
            tvStartsValue.setText(Dates.scheduleRecurringMessageDateTimeFormat.format(calendar.getTime()));
            if (adapter != null) {
                adapter.setSelection(sameDateInteger - 1);
                // Week position by 7-day blocks from the 1st, with block 5 (days 29-31) counted as
                // last. Example: the 29th gives (29 - 1) / 7 + 1 = 5, stored as -1; the 10th gives
                // 2.
                int weekOfMonth = (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
                selectedSameWeekLeftInteger = weekOfMonth == 5 ? -1 : weekOfMonth;
                selectedSameWeekRightInteger = Dates.getDayLocalToServer(calendar.get(Calendar.DAY_OF_WEEK));
                // In weekly mode the checks reset to the new date's weekday. With icCheck null,
                // every setDay call sets an empty drawable and clears all seven marks. The lists
                // are emptied again because those calls added every day, and then the single
                // weekday is checked with the real drawable.
                if (layoutDays.getVisibility() == View.VISIBLE) {
                    icCheck = null;
                    selectedDays.clear();
                    selectedDaysIntegers.clear();
                    for (int i = 0; i < 7; i++) {
                        setDay(i);
                    }
                    icCheck = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check, requireContext().getTheme());
                    selectedDays.clear();
                    selectedDaysIntegers.clear();
                    setDay(selectedSameWeekRightInteger);
                }
                // Runs once per date pick: setSameWeekRight and setSameWeekLeft with false call
                // setCalendar and then this method again, where the flag stops the loop. The
                // position is applied only when no fourth-week fallback happened, and nothing is
                // applied after setCalendar cleared shouldSetMore.
                if (childLayoutSameWeek.getVisibility() == View.VISIBLE && !hasWeekAndDaySet) {
                    hasWeekAndDaySet = true;
                    if (shouldSetMore) {
                        setSameWeekRight(selectedSameWeekRightInteger, false);
                        if (!isWeekShiftedToLast) {
                            setSameWeekLeft(selectedSameWeekLeftInteger, false);
                        }
                    }
                }
            }
        } else {
            // The end date is written only for new rules or after restore, so restoring an
            // existing rule keeps its stored end date and only formats it.
            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
            }
            if (recurringInfo == null || showEndDate) {
                endCalendar.set(year, month, day);
            }
            tvCertainDateValue.setText(Dates.scheduleRecurringMessageDateTimeFormat.format(endCalendar.getTime()));
            setEndsValue(selectedAfterOption);
        }
        // Both branches refresh the summary and send an analytics event, including on the calls
        // made during setup.
        setTvBriefer();
        App.getTracker().sendEvent(analyticsCategory, "change date");
    }

    /**
     * Keeps calendar's date and writes only hour and minute; the summary then shows the new time.
     */
    private void setTime(int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        tvSendTimeValue.setText(Dates.suggestedEventTimeFormat.format(calendar.getTime()));

        setTvBriefer();
        App.getTracker().sendEvent(analyticsCategory, "change time");
    }

    /**
     * Builds the Ends row text for the given mode; mode 2 copies the certain-date label, so that
     * label must be set first. Values other than 1-3 give an empty text.
     */
    private void setEndsValue(int selectedAfterOption) {
        String value = "";
        if (selectedAfterOption == 1) {
            value = "After " + afterInteger + " " + getString(R.string.messages);
        } else if (selectedAfterOption == 2) {
            value = tvCertainDateValue.getText().toString();
        } else if (selectedAfterOption == 3) {
            value = getString(R.string.no_end_date);
        }
        tvEndsValue.setText(value);
    }

    /**
     * Joins the checked day names with ', ' and drops the final separator, e.g. 'Monday, Friday';
     * returns an empty string when no day is checked.
     */
    private String getDaysString() {
        StringBuilder daysBuilder = new StringBuilder();
        for (String day : selectedDays) {
            daysBuilder.append(day).append(", ");
        }
        String daysString = daysBuilder.toString();

        if (daysString.isEmpty()) {
            return "";
        } else {
            return daysString.substring(0, daysString.length() - 2);
        }
    }

    /**
     * Frequency row text, e.g. 'Every 2 weeks, Monday, Friday' or 'Every 1 month, on day 15'; the
     * detail after the unit is left off while isDefaultSetting holds.
     */
    private void setFrequencyValue() {
        String sameWeek = "";
        if (selectedEveryRightInteger == 2) {
            String daysString = getDaysString();
            if (!daysString.isEmpty()) {
                sameWeek = ", " + daysString;
            }
        } else if (selectedEveryRightInteger == 3) {
            if (childLayoutSameDate != null && childLayoutSameDate.getVisibility() == View.VISIBLE) {
                sameWeek = ", on day " + sameDateInteger;
            } else if (childLayoutSameWeek != null && childLayoutSameWeek.getVisibility() == View.VISIBLE) {
                sameWeek = ", " + selectedSameWeekLeft + " " + selectedSameWeekRight;
            }
        }
        String value = "Every " + everyInteger + " " + selectedEveryRight + (isDefaultSetting? "" : sameWeek);
        tvFrequencyValue.setText(value);
        setTvBriefer();
    }

    /**
     * Sentence under the title: the message_will_send string, then e.g. ' every 2 weeks on Monday,
     * Friday at ' and the formatted time. Yearly rules name the start date and daily rules add no
     * detail. The null checks matter because setDate calls this before the monthly panels are
     * looked up.
     */
    private void setTvBriefer() {
        String sameWeek = "";
        if (selectedEveryRightInteger == 2) {
            String daysString = getDaysString();
            if (!daysString.isEmpty()) {
                sameWeek = " on " + daysString;
            }
        } else if (selectedEveryRightInteger == 3) {
            if (childLayoutSameDate != null && childLayoutSameDate.getVisibility() == View.VISIBLE) {
                sameWeek = " on day " + sameDateInteger;
            } else if (childLayoutSameWeek != null && childLayoutSameWeek.getVisibility() == View.VISIBLE) {
                sameWeek = " on the " + selectedSameWeekLeft + " " + selectedSameWeekRight;
            }
        } else if (selectedEveryRightInteger == 4) {
            sameWeek = " on " + Dates.scheduleRecurringMessageDateTimeFormat.format(calendar.getTime());
        }
        String value = getString(R.string.message_will_send) + " every " + everyInteger + " " + selectedEveryRight + sameWeek +
                " at " + Dates.suggestedEventTimeFormat.format(calendar.getTime());
        tvBriefer.setText(value);
    }

    /**
     * Replays calendar's own date through the picker callback and chooses which calendar it
     * targets; with false, and when the end date may be written, this copies the start date into
     * endCalendar.
     */
    private void setDate(boolean isStartsValue) {
        this.isStartsValue = isStartsValue;
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Receives the chosen start time and the built rule when the schedule button succeeds.
     */
    public interface ScheduleRecurringMessageListener {
        void setResult(Date startDate, RecurringInfoModel recurringInfoModel);
    }

    @Override
    public void onPause() {
        // Shows the host's action bar while this screen is paused and hides it again on resume.
        // Only EmailThreadActivity hosts are affected, and the cast activity is cached on first
        // use.
        if (getActivity() != null && getActivity() instanceof EmailThreadActivity) {
            if (emailThreadActivity == null) {
                emailThreadActivity = (EmailThreadActivity) getActivity();
            }
            emailThreadActivity.actionBar.show();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof EmailThreadActivity) {
            if (emailThreadActivity == null) {
                emailThreadActivity = (EmailThreadActivity) getActivity();
            }
            emailThreadActivity.actionBar.hide();
        }
    }

    /**
     * Shifts server weekdays by one when the next occurrence falls on a different weekday locally
     * than after Dates.localToUTC. If the UTC weekday is one later, days move back with (d + 6) %
     * 7, so 0 becomes 6; if one earlier, days move forward with (d + 1) % 7. Example: a local
     * Saturday (7) with a UTC Sunday (1) gives (1 - 7 + 7) % 7 = 1, a back shift. A null next,
     * equal weekdays or a larger gap return the list unchanged.
     */
    private List<Integer> adjustDaysToLocalTime(List<Integer> weekdays, Date next) {
        if (next == null) {
            return weekdays;
        }
        Calendar sentCal = Calendar.getInstance();
        sentCal.setTime(next);
        Calendar nextCal = Calendar.getInstance();
        nextCal.setTimeInMillis(Dates.localToUTC(next.getTime()));

        int nextWeekDay = sentCal.get(Calendar.DAY_OF_WEEK);
        int nextWeekDayUTC = nextCal.get(Calendar.DAY_OF_WEEK);
        if (nextWeekDay == nextWeekDayUTC) {
            return weekdays;
        } else {
            List<Integer> days = new ArrayList<>(weekdays.size());
            if ((nextWeekDayUTC - nextWeekDay + 7) % 7 == 1) {
                // shift each day back by one
                for (int weekday : weekdays) {
                    days.add((weekday + 6) % 7);
                }
            } else if ((nextWeekDay - nextWeekDayUTC + 7) % 7 == 1) {
                for (int weekday : weekdays) {
                    days.add((weekday + 1) % 7);
                }
            } else {
                return weekdays;
            }
            return days;
        }
    }
}
