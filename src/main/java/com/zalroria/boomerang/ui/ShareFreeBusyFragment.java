/*
 * Collects a date range, daily start and end times, a time zone and a set of calendars, then asks
 * the storage facade to create an availability block and passes the HTML it returns to a Listener.
 * onViewCreated wires every view and sets defaults: today as the start date, three days later as
 * the end date, and 09:00 to 17:00 as the times. It then loads calendar settings asynchronously,
 * and these fill in the time zone and calendar choices. The date and time pickers change the
 * shared startDate and endDate fields, and the isStartedDate and isStartedTime flags, set just
 * before each picker opens, tell setDate and setTime which end to update. The add button turns the
 * selected tab and switches into start and end epoch seconds and posts them.
 */
package com.zalroria.boomerang.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.DatePickerFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Preferences;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only analyticsCategory goes through the Parcelable methods; the listener and all view state are
 * not written.
 */
public class ShareFreeBusyFragment extends Fragment implements Parcelable {

    public static final String TAG = "ShareFreeBusyFragment";

    /**
     * Times in 24-hour "HH:mm" form, set by setTime and sent as the request's startTime and
     * endTime.
     */
    private String startTime;
    private String endTime;

    /**
     * Ends of the chosen range: setDate fills the date fields and setTime the hour and minute. The
     * add handler reads clones of these, so its adjustments never change them.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * hoursFormatter gives the 24-hour text sent to the server; timeFormatter gives the 12-hour
     * text shown in the time fields.
     */
    private SimpleDateFormat hoursFormatter;
    private SimpleDateFormat timeFormatter;

    private EditText etStartTime;
    private EditText etEndTime;

    /**
     * Set by the click handlers right before a picker opens; setTime and setDate read them when
     * the result comes back to decide which end to update.
     */
    private boolean isStartedTime = false;
    private boolean isStartedDate = false;

    private TabLayout tabLayout;

    private CustomTimePickerFragment timePickerFragment;
    private TimeZonesDialog timeZonesDialog;
    private ChoiceCalendarsDialog choiceCalendarsDialog;
    private ContextThemeWrapper ctw;
    private Listener listener;
    private DatePickerFragment newFragment;
    private TextView tvFromValue;
    private TextView tvToValue;

    private SwitchCompat switchCompatIncludeWeekends;
    private SwitchCompat switchCompatIncludeToday;
    private TextView tvIncludeWeekends;

    /**
     * Stays null until the settings callback or the time zone dialog assigns it. The settings
     * callback assigns it in the same pass that sets calendarSettings, and the add handler returns
     * early while calendarSettings is null.
     */
    private TimeZone selectedTimeZone;

    private CalendarSettings calendarSettings;
    private List<CalendarSettings.Calendar> calendars;
    /**
     * Starts empty; the settings callback and the calendar dialog callback each replace it with a
     * new list.
     */
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();

    /**
     * Assigned from a string resource in onStart; before that it holds the parcel value or null.
     */
    private String analyticsCategory;

    /**
     * Reads the single string that writeToParcel writes. The listener stays null, so onCreate
     * closes this screen.
     */
    protected ShareFreeBusyFragment(Parcel in) {
        analyticsCategory = in.readString();
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<ShareFreeBusyFragment> CREATOR = new Creator<ShareFreeBusyFragment>() {
        @Override
        public ShareFreeBusyFragment createFromParcel(Parcel in) {
            return new ShareFreeBusyFragment(in);
        }

        @Override
        public ShareFreeBusyFragment[] newArray(int size) {
            return new ShareFreeBusyFragment[size];
        }
    };

    /**
     * Leaves the listener null, so onCreate pops this fragment off the back stack.
     */
    public ShareFreeBusyFragment() {
    }

    /**
     * The only constructor that sets the listener, which the add button needs to deliver its HTML.
     */
    public ShareFreeBusyFragment(Listener listener) {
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View shareFreeBusy = view.findViewById(R.id.shareFreeBusy);
        shareFreeBusy.setBackgroundResource(com.zalroria.boomerang.ui.ThemeManager.getCurrentBackground());

        // Closes the screen through the activity's back handling, then logs the click.
        view.findViewById(R.id.compose_close).setOnClickListener(view1 -> {
            requireActivity().onBackPressed();
            App.getTracker().sendEvent(analyticsCategory, "Click close");
        });

        LinearLayout layoutFromTo = view.findViewById(R.id.layoutFromTo);
        ConstraintLayout layoutFrom = view.findViewById(R.id.layoutFrom);
        ConstraintLayout layoutTo = view.findViewById(R.id.layoutTo);
        // The flag tells setDate which end the picked date belongs to; the boolean passed to the
        // picker says whether the end date is being chosen.
        layoutFrom.setOnClickListener(view1 -> {
            isStartedDate = true;
            showDatePickerDialog(false);
        });

        layoutTo.setOnClickListener(view1 -> {
            isStartedDate = false;
            showDatePickerDialog(true);
        });

        ConstraintLayout layoutIncludeToday = view.findViewById(R.id.layoutIncludeToday);
        switchCompatIncludeToday = view.findViewById(R.id.switchCompatIncludeToday);
        // When today is a weekend day, including today forces weekends on. The switch is then
        // enabled or disabled again to match the new range.
        switchCompatIncludeToday.setOnCheckedChangeListener((view1, isChecked) -> {
            if (isChecked && Dates.isDateInWeekend(Calendar.getInstance())) {
                switchCompatIncludeWeekends.setChecked(true);
            }
            enableIncludeWeekendsSwitchIfNeeded();
        });

        tvIncludeWeekends = view.findViewById(R.id.tvIncludeWeekends);
        switchCompatIncludeWeekends = view.findViewById(R.id.switchCompatIncludeWeekends);
        switchCompatIncludeWeekends.setOnCheckedChangeListener((view1, isChecked) -> {
            // The reverse rule: turning weekends off on a weekend day also drops today, so the two
            // switches never contradict each other.
            if (!isChecked && Dates.isDateInWeekend(Calendar.getInstance())) {
                switchCompatIncludeToday.setChecked(false);
            }
        });

        tabLayout = view.findViewById(R.id.tabLayout);
        // Styles tab 0 up front, since no selection event fires for the default tab.
        CosmeticUtil.setBackgroundForTab(0, getResources(), tabLayout, false, TAG);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CosmeticUtil.setBackgroundForTab(tab.getPosition(), getResources(), tabLayout, true, TAG);

                boolean showToday = false;
                boolean showFromTo = false;

                // Tabs 0 and 1 show the Include today row. Tab 2 unchecks and hides it, and tab 3
                // does the same and shows the From/To row. In the add handler these positions mean
                // 3 days, 5 days, 7 days and the custom range.
                switch (tab.getPosition()) {
                    case 0:
                        showToday = true;
                        break;
                    case 1:
                        showToday = true;
                        break;
                    case 2:
                        switchCompatIncludeToday.setChecked(false);
                        break;
                    case 3:
                        switchCompatIncludeToday.setChecked(false);
                        showFromTo = true;
                        break;
                    default:
                        break;
                }

                if (showToday) {
                    CosmeticUtil.fadeIn(layoutIncludeToday);
                } else {
                    CosmeticUtil.fadeOut(layoutIncludeToday);
                }

                if (showFromTo) {
                    CosmeticUtil.fadeIn(layoutFromTo);
                } else {
                    CosmeticUtil.fadeOut(layoutFromTo);
                }

                // The range length changed, so whether it can contain a weekend is checked again.
                enableIncludeWeekendsSwitchIfNeeded();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tvFromValue = view.findViewById(R.id.tvFromValue);
        tvToValue = view.findViewById(R.id.tvToValue);
        etStartTime = view.findViewById(R.id.etStartTime);
        etEndTime = view.findViewById(R.id.etEndTime);
        etStartTime.setOnClickListener(view1 -> {
            isStartedTime = true;
            showTimePickerDialog(false);
        });

        etEndTime.setOnClickListener(view1 -> {
            isStartedTime = false;
            showTimePickerDialog(true);
        });

        TextView tvTimeZoneValue = view.findViewById(R.id.tvTimeZoneValue);
        View layoutTimeZone = view.findViewById(R.id.layoutTimeZone);
        layoutTimeZone.setOnClickListener(view1 -> {
            // The tap does nothing until the settings have loaded.
            if (calendarSettings != null && calendarSettings.timezones != null) {
                if (timeZonesDialog == null) {
                    // The list is sorted in place once, on first open, by comparing the utcOffset
                    // values.
                    Collections.sort(calendarSettings.timezones, CalendarSettings.Timezone.BY_OFFSET);
                    // Built once, with the zone current at that moment; later taps only refresh
                    // its data. Picking a zone stores it and shows its display name.
                    timeZonesDialog = new TimeZonesDialog(calendarSettings.timezones, timezone -> {
                        selectedTimeZone = TimeZone.getTimeZone(timezone.id);
                        tvTimeZoneValue.setText(selectedTimeZone.getDisplayName());
                    }, selectedTimeZone);
                } else {
                    timeZonesDialog.updateData(calendarSettings.timezones);
                }
                timeZonesDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
            }
        });

        TextView tvCalendarValue = view.findViewById(R.id.tvCalendarValue);
        View layoutCalendar = view.findViewById(R.id.layoutCalendar);
        layoutCalendar.setOnClickListener(view1 -> {
            // Null until the settings callback builds the list, so taps before then are ignored.
            if (calendars != null) {
                if (choiceCalendarsDialog == null) {
                    // The label shows the count plus the "calendars" string for more than one
                    // pick, the title for one, and empty text for none; for example, three picks
                    // give "3 " followed by that string.
                    choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars, selected -> {
                        selectedCalendars = selected;
                        String title = "";
                        if (selectedCalendars.size() > 1) {
                            title = selectedCalendars.size() + " " + getString(R.string.calendars);
                        } else {
                            if (!selectedCalendars.isEmpty()) {
                                title = selectedCalendars.get(0).title;
                            }
                        }
                        tvCalendarValue.setText(title);
                    }, getString(R.string.include_availability_from));
                } else {
                    choiceCalendarsDialog.updateData(calendars);
                }
                choiceCalendarsDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
            }
        });

        // Both ends start at the current moment; setDate below then fixes their dates.
        startDate = Calendar.getInstance();
        endDate = (Calendar) startDate.clone();

        if (newFragment == null) {
            // Created once and reused; every pick returns through setDate.
            newFragment = new DatePickerFragment((year, month, day) -> setDate(year, month, day), false, 10);
        }
        hoursFormatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        timeFormatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        // Sets the start to today. setDate also puts the end three days later, and because
        // Calendar is lenient this rolls over the month, so the 30th of a 31-day month gives the
        // 2nd of the next month.
        isStartedDate = true;
        setDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

        // Toggling the flag lets the two calls fill the start with 09:00 and then the end with
        // 17:00, leaving isStartedTime false.
        isStartedTime = true;
        setTime(9, 0);
        isStartedTime = false;
        setTime(17, 0);

        // Today is included by default only on a weekday before noon.
        switchCompatIncludeToday.setChecked(!Dates.isDateInWeekend(startDate) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12);

        Locator.getStorageFacade().calendarSettings(response -> {
            // The response is ignored on error or once the fragment has no activity, because views
            // and getString are used below.
            if (response != null && !response.hasError() && getActivity() != null) {
                calendarSettings = new Gson().fromJson(response.getResult().toString(), CalendarSettings.class);

                String timezoneSaved = Preferences.getLastUsedCalendarTimeZoneID();

                // An empty saved ID means none was stored yet, so the device zone is tried
                // instead.
                if (timezoneSaved.isEmpty()) {
                    timezoneSaved = TimeZone.getDefault().getID();
                }

                // The loop stops at the entry matching the saved ID; the device default is kept
                // only when the saved ID is not in the server list.
                for (CalendarSettings.Timezone timezone : calendarSettings.timezones) {
                    if (timezone.id.equals(timezoneSaved)) {
                        selectedTimeZone = TimeZone.getTimeZone(timezoneSaved);
                        break;
                    } else if (timezone.id.equals(TimeZone.getDefault().getID())) {
                        selectedTimeZone = TimeZone.getDefault();
                    }
                }

                // Neither the saved ID nor the device ID is in the server list.
                if (selectedTimeZone == null) {
                    // fall back to a server time zone with the same UTC offset
                    TimeZone timeZone = TimeZone.getTimeZone(timezoneSaved);
                    if (timeZone == null) {
                        timeZone = TimeZone.getDefault();
                    }
                    // Offset in milliseconds at the epoch instant 15 ms, turned into seconds and
                    // then minutes.
                    long offset = timeZone.getOffset(15L) / 1000;
                    long offsetMinutes = offset / 60;

                    // Worked example: an offset of -12600000 ms gives -12600 s and -210 minutes;
                    // the minutes part is 210 % 60 = 30 and the hours part is |-210 / 60| = 3,
                    // giving "-03:30".
                    long minutes = Math.abs(offsetMinutes) % 60;
                    // Hours and minutes are zero-padded to two digits, after the sign, to match the
                    // server's utcOffset text exactly.
                    String timeTxt = String.format(Locale.ENGLISH, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes / 60), minutes);

                    for (CalendarSettings.Timezone timezone : calendarSettings.timezones) {
                        if (timezone.utcOffset.equals(timeTxt)) {
                            selectedTimeZone = TimeZone.getTimeZone(timezone.id);
                            break;
                        }
                    }

                    // No server entry has that offset text, so the device zone is used.
                    if (selectedTimeZone == null) {
                        selectedTimeZone = TimeZone.getDefault();
                    }
                }

                tvTimeZoneValue.setText(selectedTimeZone.getDisplayName());

                // Rebuilt on every load. Each calendar is tagged for share-free-busy selection,
                // and the synced ones start selected.
                calendars = new LinkedList<>();
                selectedCalendars = new LinkedList<>();

                for (CalendarSettings.Calendar calendar : calendarSettings.settings.calendars) {
                    calendar.calendarSelectionType = Enums.CalendarSelectionType.ShareFreeBusy;
                    if (calendar.isSynced) {
                        calendar.isSelected = true;
                        selectedCalendars.add(calendar);
                    }
                    calendars.add(calendar);
                }

                // Same labeling rule as the calendar dialog callback.
                String title = "";
                if (selectedCalendars.size() > 1) {
                    title = selectedCalendars.size() + " " + getString(R.string.calendars);
                } else {
                    if (!selectedCalendars.isEmpty()) {
                        title = selectedCalendars.get(0).title;
                    }
                }
                tvCalendarValue.setText(title);
            }
        });

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView tvAddToEmail = view.findViewById(R.id.tvAddToEmail);
        // On an Outlook account whose plan does not allow InboxPause Pro, the button shows a lock
        // and upgrade text.
        boolean isOutlook = Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK;

        final String address = Locator.getStorageFacade().getEmailAddress().getAddress();
        if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(address)) && isOutlook) {
            view.findViewById(R.id.ivLock).setVisibility(View.VISIBLE);
            tvAddToEmail.setText(getString(R.string.upgrade_to_schedule));
            tvAddToEmail.setAllCaps(true);
        }
        LinearLayout layoutAddToEmail = view.findViewById(R.id.layoutAddToEmail);
        layoutAddToEmail.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        layoutAddToEmail.setOnClickListener(view1 -> {
            // The plan is checked again on each click, so a changed plan takes effect without
            // reopening the screen. A blocked user gets the EmailMeHowDialog and no request is
            // sent.
            if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(address)) && isOutlook) {
                final EmailMeHowDialog emailMeHowDialog = new EmailMeHowDialog(address, getString(R.string.upgrade_your_boomerang_in_our_desktop_share_free_busy));
                emailMeHowDialog.show(getParentFragmentManager(), "EmailMeHowDialog");

            } else {
                // Nothing is sent until the settings have loaded.
                if (calendarSettings == null) return;

                progressBar.setVisibility(View.VISIBLE);
                // Working copies, so the chosen dates stay as they are between clicks.
                Calendar startDate = (Calendar) this.startDate.clone();
                Calendar endDate = (Calendar) this.endDate.clone();
                int days;
                // Tab 0 means 3 days and tab 1 means 5, each moving the start to tomorrow when
                // today is excluded; tab 2 means 7. Tab 3 counts whole days from the start to one
                // day past the end: a start on the 10th at 09:00 and an end on the 13th at 17:00
                // give 4 days 8 hours, which truncates to 4.
                int selectedPosition = tabLayout.getSelectedTabPosition();
                if (selectedPosition == 0) {
                    days = 3;
                    if (!switchCompatIncludeToday.isChecked()) {
                        startDate.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } else if (selectedPosition == 1) {
                    days = 5;
                    if (!switchCompatIncludeToday.isChecked()) {
                        startDate.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } else if (selectedPosition == 2) {
                    days = 7;
                } else if (selectedPosition == 3) {
                    Calendar endCal = (Calendar) endDate.clone();
                    endCal.add(Calendar.DAY_OF_MONTH, 1);

                    long diff = endCal.getTimeInMillis() - startDate.getTimeInMillis();

                    days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                } else {
                    // getSelectedTabPosition gives -1 when no tab is selected.
                    return;
                }

                final PostData postData = new PostData();

                // The week tab moves the start forward to the next Sunday when weekends are
                // included, otherwise to the next Monday, and stays put if the start is already
                // that day.
                if (selectedPosition == 2) {
                    if (switchCompatIncludeWeekends.isChecked()) {
                        while (startDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            startDate.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } else {
                        while (startDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                            startDate.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }
                } else {

                    // Extends the day count so that enough weekdays are covered. Each weekend day
                    // adds one, and after the first day the index also steps back so the weekend
                    // day does not use up a slot. Example: a Friday start with 3 days sees
                    // Saturday and Sunday, so days becomes 5 and the end is the next Wednesday,
                    // covering Friday, Monday and Tuesday.
                    if (!switchCompatIncludeWeekends.isChecked()) {
                        // skip weekend days
                        Calendar weekendCal = (Calendar) startDate.clone();

                        int additionalDays = 0;

                        for (int i = 0; i < days; i++) {

                            if (i == 0) {
                                // The first step adds 0, so the walk starts on the start date
                                // itself.
                                weekendCal.add(Calendar.DAY_OF_MONTH, i);
                            } else {
                                weekendCal.add(Calendar.DAY_OF_MONTH, 1);
                            }

                            if (Dates.isDateInWeekend(weekendCal)) {
                                // For the custom range weekend days add nothing, so the chosen
                                // From/To span is kept as it is.
                                if (selectedPosition == 3) {
                                    continue;
                                }
                                additionalDays++;
                                if (i != 0) {
                                    i--;
                                }
                            }
                        }

                        days += additionalDays;
                    }
                }

                // The end is the adjusted start plus days. Only its date fields are copied into
                // the endDate clone, and both times are then cleared to midnight.
                Calendar endCal = (Calendar) startDate.clone();
                endCal.add(Calendar.DAY_OF_MONTH, days);
                endDate.set(Calendar.DAY_OF_MONTH, endCal.get(Calendar.DAY_OF_MONTH));
                endDate.set(Calendar.MONTH, endCal.get(Calendar.MONTH));
                endDate.set(Calendar.YEAR, endCal.get(Calendar.YEAR));

                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);

                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.SECOND, 0);

                // Both instants are moved by the minute difference Dates.getTimeDifference reports
                // between UTC and the chosen zone at the current time.
                int gmtEndTimeDiff = Dates.getTimeDifference(TimeZone.getTimeZone("UTC"), selectedTimeZone, System.currentTimeMillis());
                startDate.add(Calendar.MINUTE, gmtEndTimeDiff);
                endDate.add(Calendar.MINUTE, gmtEndTimeDiff);

                // Sent as epoch seconds in string form.
                postData.put("startDate", String.valueOf(startDate.getTimeInMillis() / 1000L));
                postData.put("endDate", String.valueOf(endDate.getTimeInMillis() / 1000L));
                postData.put("startTime", startTime);
                postData.put("endTime", endTime);
                postData.put("includeWeekend", switchCompatIncludeWeekends.isChecked());
                postData.put("timeZone", selectedTimeZone.getID());

                // Stored so the next settings load selects this zone again.
                Preferences.setLastUsedCalendarTimeZoneID(selectedTimeZone.getID());

                StringBuilder ids = new StringBuilder();

                // Calendar IDs are joined with commas. A single calendar is sent without a
                // separator, and no calendar as an empty list.
                if (selectedCalendars.size() > 1) {
                    for (int i = 0; i < selectedCalendars.size(); i++) {
                        if (i != 0) {
                            ids.append(",");
                        }
                        ids.append(selectedCalendars.get(i).calendarId);
                    }
                } else if (!selectedCalendars.isEmpty()) {
                    ids.append(selectedCalendars.get(0).calendarId);
                }

                postData.put("syncedCalendarIds", ids.toString());

                // The listener is not null here, because onCreate closes the screen when it is.
                // The HTML passed on is explanationHtml followed by insertedHtml.
                Locator.getStorageFacade().createAvailability(postData, response -> {
                    progressBar.setVisibility(View.GONE);
                    if (response != null && !response.hasError()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResult().toString());
                            String html = jsonObject.getString("explanationHtml") + jsonObject.getString("insertedHtml");
                            listener.setHtml(html);
                        } catch (JSONException e) {

                        }
                    }
                });
            }
        });

        // Sets the weekend switch once all the defaults above are in place.
        enableIncludeWeekendsSwitchIfNeeded();
    }

    @Override
    public void onStart() {
        // Assigned before super.onStart, so later events in this start use the resource value.
        analyticsCategory = getString(R.string.share_free_busy);
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_free_busy, container, false);
    }

    /**
     * Works out whether the current range can touch a weekend. If it cannot, the weekend switch is
     * unchecked, greyed and disabled. Tabs 0 to 2 start at today, or tomorrow when today is
     * excluded; tab 3 starts at startDate and counts its inclusive days. Example: a Monday with
     * today included on tab 0 checks Monday to Wednesday, finds no weekend and disables the
     * switch.
     */
    private void enableIncludeWeekendsSwitchIfNeeded() {
        Calendar enableCal = Calendar.getInstance();

        int selectedPosition = tabLayout.getSelectedTabPosition();

        int days;

        if (!switchCompatIncludeToday.isChecked()) {
            enableCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (selectedPosition == 0) {
            days = 3;
        } else if (selectedPosition == 1 || selectedPosition == 2) {
            // Tabs 1 and 2 are both checked as 5 days here.
            days = 5;
        } else if (selectedPosition == 3) {
            enableCal = (Calendar) startDate.clone();
            Calendar endCal = (Calendar) endDate.clone();
            endCal.add(Calendar.DAY_OF_MONTH, 1);
            long diff = endCal.getTimeInMillis() - startDate.getTimeInMillis();
            days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } else {
            return;
        }

        // longer ranges always contain a weekend
        boolean show = true;

        if (days <= 5) {
            show = false;
            for (int i = 0; i < days; i++) {
                if (i == 0) {
                    // The first step adds 0, so the check includes the first day.
                    enableCal.add(Calendar.DAY_OF_MONTH, i);
                } else {
                    enableCal.add(Calendar.DAY_OF_MONTH, 1);
                }
                if (Dates.isDateInWeekend(enableCal)) {
                    show = true;
                    break;
                }
            }
        }

        if (show) {
            tvIncludeWeekends.setAlpha(1f);
            switchCompatIncludeWeekends.setEnabled(true);
        } else {
            // Unchecked before it is disabled, so the request never sends weekends for a range
            // that has none.
            switchCompatIncludeWeekends.setChecked(false);
            tvIncludeWeekends.setAlpha(0.3f);
            switchCompatIncludeWeekends.setEnabled(false);
        }
    }

    /**
     * The single picker is reused, told each time whether it is choosing the end date.
     */
    private void showDatePickerDialog(boolean isChooseEndDate) {
        newFragment.setEndDateCheck(isChooseEndDate);
        newFragment.show(getParentFragmentManager(), "datePicker");
    }

    /**
     * A new picker is made on each open with the current dialog theme. validatingTimes gets the
     * edited end first and the other end second.
     */
    private void showTimePickerDialog(boolean isChooseEndTime) {
        ctw = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        timePickerFragment = new CustomTimePickerFragment((hour, minute) -> setTime(hour, minute), isStartedTime, ctw);
        timePickerFragment.setEndTimeCheck(isChooseEndTime);
        if (isChooseEndTime) {
            timePickerFragment.validatingTimes(endDate, startDate);
        } else {
            timePickerFragment.validatingTimes(startDate, endDate);
        }
        timePickerFragment.show(getParentFragmentManager(), "timePicker");
    }

    /**
     * Picking a start also moves the end to three days later, which can roll into the next month.
     * Picking an end changes only the end, so the To label is refreshed either way.
     */
    private void setDate(int year, int month, int dayOfMonth) {
        if (isStartedDate) {
            startDate.set(year, month, dayOfMonth);
            tvFromValue.setText(DatePickerFragment.dateFormatter.format(startDate.getTime()));
            endDate.set(year, month, dayOfMonth + 3);
        } else {
            endDate.set(year, month, dayOfMonth);
        }
        tvToValue.setText(DatePickerFragment.dateFormatter.format(endDate.getTime()));
        enableIncludeWeekendsSwitchIfNeeded();
        App.getTracker().sendEvent(analyticsCategory, "change date");
    }

    /**
     * Only the hour and minute of the chosen end change. For example, 17:00 is stored as "17:00"
     * and shown as "05:00 PM".
     */
    private void setTime(int hourOfDay, int minute) {
        if (isStartedTime) {
            startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startDate.set(Calendar.MINUTE, minute);
            startTime = hoursFormatter.format(startDate.getTime());
            etStartTime.setText(timeFormatter.format(startDate.getTime()));
        } else {
            endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endDate.set(Calendar.MINUTE, minute);
            endTime = hoursFormatter.format(endDate.getTime());
            etEndTime.setText(timeFormatter.format(endDate.getTime()));
        }
        App.getTracker().sendEvent(analyticsCategory, "change time");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(analyticsCategory);
    }

    /**
     * Receives the HTML built from a successful availability response.
     */
    public interface Listener {
        void setHtml(String html);
    }
}
