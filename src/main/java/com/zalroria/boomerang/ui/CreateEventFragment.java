/*
 * Runs a create-event screen hosted by an EmailThreadActivity, which gathers a title, calendar,
 * guests, reminder, start and end times, time zone, location, description and return-to-inbox
 * choice. On view creation it loads calendar settings once, asynchronously, to fill the writable
 * calendar list, preselect a calendar and pick a time zone. The start and end rows share one
 * picker chain: a date picker, then a time picker, with isStartedTime deciding which Calendar each
 * step edits. The reminder and return-to-inbox rows share one dialog, told apart by type 1 or 2.
 * The Add button validates the input, builds a PostData, sends it through storage.createEvent and,
 * once that succeeds, leaves the screen.
 */
package com.zalroria.boomerang.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.EmailThreadActivity;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.enums.CalendarPermission;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.DatePickerFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.TimePickerFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements Parcelable, but only analyticsCategory goes through the parcel.
 */
public class CreateEventFragment extends Fragment implements Parcelable {
    public static String createEventFragment = "CreateEventFragment";
    private StorageFacade storage;
    private SwitchCompat switchCompatReturnToInbox, switchCompatRemindGuests;
    private TextView tvReturnToInbox, tvRemindGuests, tvCalendarValue, tvTimeZoneValue, tvGuestValue, tvStartsValue, tvEndsValue;
    private EditText tvAddLocation;
    /**
     * These are the calendars chosen for the event, but only the first entry's calendarId is sent
     * on Add. When the list is empty, the settings load fills it with one synced writable
     * calendar.
     */
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();
    private EmailThreadActivity emailThreadActivity;
    /**
     * Holds only calendars with owner or writer permission. It stays null until the settings load
     * succeeds, so the calendar row does nothing before then.
     */
    private List<CalendarSettings.Calendar> calendars;
    private CalendarSettings calendarSettings;
    private ChoiceCalendarsDialog choiceCalendarsDialog;
    private AddGuestDialog addGuestDialog;
    private ReturnToInboxDialog returnToInboxDialog;
    private TimeZonesDialog timeZonesDialog;
    /**
     * Stays null until the settings load picks a zone. Its ID is sent as "timezone" on Add.
     */
    private TimeZone selectedTimeZone;
    /**
     * The guest dialog callback sets this count, the display string and the array, and
     * setGuestsData builds the guest label from them.
     */
    private int recipientsCount = 0;
    private String recipients = "";
    /**
     * Stays false until the reminder dialog first returns a choice. After that, turning the switch
     * on reuses the stored label instead of opening the dialog again.
     */
    private boolean isRemindOptionSetFirstTime = false;
    private String link = "";
    /**
     * Both are created fresh each time the view is created, with the end one hour after the start.
     */
    private Calendar startDate, endDate;
    /**
     * Chooses which of startDate or endDate the next setDate and setTime calls edit. The start or
     * end row sets it before the picker opens.
     */
    private boolean isStartedTime;
    private AddLocationDialog addLocationDialog;
    /**
     * These times are picked in the shared dialog. Each is sent only while its switch is on.
     */
    private Date remindTime, returnLater;
    private boolean isReturnInboxOptionSetFirstTime = false;
    /**
     * The row label text. Once a choice is made, it holds the HTML built by setRemindTime or
     * setReturnToInbox.
     */
    private String remindOption, returnLaterOption;
    private String[] recipientsArray;
    /**
     * Set in onStart and used as the category for every tracker event sent from this screen.
     */
    private String analyticsCategory;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CreateEventFragment() {
    }

    @Override
    public void onStart() {
        // Filled on every start, before the user can tap anything, so click handlers always have a
        // category.
        analyticsCategory = getString(R.string.create_event);
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_event, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The storage facade serves both the settings load at the end of this method and the
        // createEvent call in the Add handler.
        storage = Locator.getStorageFacade();
        view.findViewById(R.id.createEvent).setBackgroundResource(ThemeManager.getCurrentBackground());
        remindOption = getString(R.string.remind_guests_by_email);
        returnLaterOption = getString(R.string.return_to_my_inbox);
        view.findViewById(R.id.compose_close).setOnClickListener(v -> {
            requireActivity().onBackPressed();
            App.getTracker().sendEvent(analyticsCategory, "Click close");
        });

        EditText etTitle = view.findViewById(R.id.etTitle);
        tvCalendarValue = view.findViewById(R.id.tvCalendarValue);
        // Before the settings load, this shows the select-calendar prompt unless selectedCalendars
        // kept entries from an earlier view.
        tvCalendarValue.setText(setCalendar(selectedCalendars));
        // The dialog is built once and then reused. Its callback replaces selectedCalendars with
        // the dialog's selection and refreshes the label.
        view.findViewById(R.id.layoutCalendar).setOnClickListener(v -> {
            if (calendars != null) {
                if (choiceCalendarsDialog == null) {
                    choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars, selectedCalendars1 -> {
                        selectedCalendars = selectedCalendars1;
                        tvCalendarValue.setText(setCalendar(selectedCalendars1));
                        choiceCalendarsDialog.dismiss();
                    }, getString(R.string.include_availability_from));
                } else choiceCalendarsDialog.updateData(calendars);
                // Runs after the dialog receives the list, and keeps every calendar at the
                // CreateEvent type on each opening, as set when the settings loaded.
                for (CalendarSettings.Calendar calendar : calendars)
                    calendar.calendarSelectionType = Enums.CalendarSelectionType.CreateEvent;
                choiceCalendarsDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
            }
        });

        ConstraintLayout layoutSendInvites = view.findViewById(R.id.layoutSendInvitesToGuests);
        SwitchCompat switchCompatSendInvites = view.findViewById(R.id.switchCompatSendInvites);
        switchCompatSendInvites.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        // Tapping anywhere on the row flips the switch, which fires the listener below.
        layoutSendInvites.setOnClickListener(v -> switchCompatSendInvites.setChecked(!switchCompatSendInvites.isChecked()));

        ConstraintLayout layoutGuest = view.findViewById(R.id.layoutGuest);
        // The guest row fades in only while sending invites is on.
        switchCompatSendInvites.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                CosmeticUtil.fadeIn(layoutGuest);
                return;
            }
            CosmeticUtil.fadeOut(layoutGuest);
        });

        tvGuestValue = view.findViewById(R.id.tvGuestValue);
        tvGuestValue.setText(setGuestsData());
        // The guest dialog is created once and reused. Each opening resets its arguments to the
        // current recipientsArray, which is null before any guests are chosen.
        layoutGuest.setOnClickListener(v -> {
            if (addGuestDialog == null)
                addGuestDialog = new AddGuestDialog((recipients, recipientsCount, recipientsArray) -> {
                    CreateEventFragment.this.recipientsArray = recipientsArray;
                    CreateEventFragment.this.recipientsCount = recipientsCount;
                    CreateEventFragment.this.recipients = recipients;
                    tvGuestValue.setText(setGuestsData());
                });
            Bundle args = new Bundle();
            args.putStringArray("recipients", recipientsArray);
            addGuestDialog.setArguments(args);
            addGuestDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
        });

        ConstraintLayout layoutRemindGuests = view.findViewById(R.id.layoutRemindGuests);
        switchCompatRemindGuests = view.findViewById(R.id.switchCompatRemindGuests);
        switchCompatRemindGuests.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        tvRemindGuests = view.findViewById(R.id.tvRemindGuests);
        // Shows remindOption in the row. On a first view this is the plain remind_guests_by_email
        // string set above.
        setRemindTime(isRemindOptionSetFirstTime);
        // Tapping the row always opens the shared dialog in reminder mode (type 1).
        layoutRemindGuests.setOnClickListener(view1 -> showReturnToInboxDialog(1));

        // Switching on opens the dialog only before the first choice. After that,
        // setRemindTime(false) redisplays the stored label without wrapping it again. Switching
        // off restores the plain label but keeps remindTime, which Add ignores while the switch is
        // off.
        switchCompatRemindGuests.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!isRemindOptionSetFirstTime) showReturnToInboxDialog(1);
                else setRemindTime(false);
            } else tvRemindGuests.setText(getString(R.string.remind_guests_by_email));
        });

        ConstraintLayout layoutAllDay = view.findViewById(R.id.layoutAllDay);
        SwitchCompat switchCompatAllDay = view.findViewById(R.id.switchCompatAllDay);
        switchCompatAllDay.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        layoutAllDay.setOnClickListener(v -> switchCompatAllDay.setChecked(!switchCompatAllDay.isChecked()));

        ConstraintLayout layoutStarts = view.findViewById(R.id.layoutStarts);
        ConstraintLayout layoutEnds = view.findViewById(R.id.layoutEnds);
        tvStartsValue = view.findViewById(R.id.tvStartsValue);
        tvEndsValue = view.findViewById(R.id.tvEndsValue);
        // Example: opened at 23:30, start is 23:30 today and end is 00:30 tomorrow, because
        // Calendar.add rolls the date. Each setTime call formats its label and also sends a
        // change-time tracker event.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        endDate.add(Calendar.HOUR_OF_DAY, 1);
        isStartedTime = true;
        setTime(startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE));
        isStartedTime = false;
        setTime(endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE));
        // Opens the date picker first. setDate then chains to the time picker, and both edit
        // startDate because of the flag.
        layoutStarts.setOnClickListener(v -> {
            isStartedTime = true;
            showDatePickerDialog();
        });
        layoutEnds.setOnClickListener(v -> {
            isStartedTime = false;
            showDatePickerDialog();
        });

        tvTimeZoneValue = view.findViewById(R.id.tvTimeZoneValue);
        tvTimeZoneValue.setText(setTimeZone());
        // Tapping does nothing until settings with time zones load. The first opening sorts the
        // list in place by offset and builds the dialog around the current selection. Later
        // openings only pass the list again.
        view.findViewById(R.id.layoutTimeZone).setOnClickListener(v -> {
            if (calendarSettings != null && calendarSettings.timezones != null) {
                if (timeZonesDialog == null) {
                    Collections.sort(calendarSettings.timezones, CalendarSettings.Timezone.BY_OFFSET);
                    timeZonesDialog = new TimeZonesDialog(calendarSettings.timezones, timezone -> {
                        selectedTimeZone = TimeZone.getTimeZone(timezone.id);
                        tvTimeZoneValue.setText(setTimeZone());
                    }, selectedTimeZone);
                } else timeZonesDialog.updateData(calendarSettings.timezones);
                timeZonesDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
            }
        });

        tvAddLocation = view.findViewById(R.id.etAddLocation);
        // Restores the last location chosen through the dialog when the view is recreated.
        tvAddLocation.setText(link);
        ConstraintLayout layoutAddLocation = view.findViewById(R.id.layoutAddLocation);
        // The dialog is created once. Its callback updates both link and the field, so the two
        // stay equal.
        layoutAddLocation.setOnClickListener(v -> {
            if (addLocationDialog == null)
                addLocationDialog = new AddLocationDialog(link1 -> {
                    link = link1;
                    tvAddLocation.setText(link1);
                });
            addLocationDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
        });

        // Clicks and focus on the field both redirect to the location dialog, so the text is
        // normally set through that dialog's callback.
        tvAddLocation.setOnClickListener(v -> layoutAddLocation.performClick());
        tvAddLocation.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) layoutAddLocation.performClick();
        });

        EditText etDescription = view.findViewById(R.id.etAddDescription);
        ConstraintLayout layoutReturnToInbox = view.findViewById(R.id.layoutReturnToInbox);
        switchCompatReturnToInbox = view.findViewById(R.id.switchCompatReturnToInbox);
        switchCompatReturnToInbox.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        switchCompatReturnToInbox.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        tvReturnToInbox = view.findViewById(R.id.tvReturnToInbox);
        setReturnToInbox(isReturnInboxOptionSetFirstTime);
        // Same flow as the reminder row, but opens the dialog in return-to-inbox mode (type 2).
        layoutReturnToInbox.setOnClickListener(view1 -> showReturnToInboxDialog(2));

        // Mirrors the reminder switch, using isReturnInboxOptionSetFirstTime and returnLater.
        switchCompatReturnToInbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!isReturnInboxOptionSetFirstTime) showReturnToInboxDialog(2);
                else setReturnToInbox(false);
            } else tvReturnToInbox.setText(getString(R.string.return_to_my_inbox));
        });

        Button btnAdd = view.findViewById(R.id.btnAdd);
        btnAdd.setBackgroundResource(ThemeManager.getCurrentSendLaterResId());
        // Checks run in order, and the first failure shows a toast and stops. At least one
        // calendar is required, the end must be strictly after the start (equal times are
        // rejected), and a return time must be chosen if that switch is on.
        btnAdd.setOnClickListener(view1 -> {
            if (selectedCalendars.isEmpty()) {
                InAppNotification.showToast("Please select a calendar to add this event");
                return;
            }
            if (endDate.getTimeInMillis() <= startDate.getTimeInMillis()) {
                InAppNotification.showToast("Please select an end time later than the start time");
                return;
            }
            if (switchCompatReturnToInbox.isChecked() && returnLater == null) {
                InAppNotification.showToast("Please select ");
                return;
            }
            PostData data = new PostData();
            data.put("title", etTitle.getText().toString());
            data.put("location", tvAddLocation.getText().toString());
            // Builds "attendees" as a bracketed list of quoted "name<address>" entries from the
            // guest dialog's pill list. Example: two guests n1/a1 and n2/a2 give
            // ["n1<a1>","n2<a2>"]. With no dialog or no guests, it sends "[]".
            if (switchCompatSendInvites.isChecked()) {
                StringBuilder event_invitation = new StringBuilder("[");
                // The guest dialog only exists once it has been opened
                if (addGuestDialog != null) {
                    // With several guests, commas go between entries. A single guest is appended
                    // without a comma.
                    if (addGuestDialog.toPillboxList.getEmailAddressesAsList().size() > 1)
                        for (int i = 0; i < addGuestDialog.toPillboxList.getEmailAddressesAsList().size(); i++) {
                            if (i != 0)
                                event_invitation.append(",");
                            event_invitation.append("\"").append(((EmailAddress) addGuestDialog.toPillboxList.getEmailAddressesAsList().get(i)).name).append("<").append(((EmailAddress) addGuestDialog.toPillboxList.getEmailAddressesAsList().get(i)).address).append(">").append("\"");
                        }
                    else if (addGuestDialog.toPillboxList.getEmailAddressesAsList().size() == 1)
                        event_invitation.append("\"").append(((EmailAddress) addGuestDialog.toPillboxList.getEmailAddressesAsList().get(0)).name).append("<").append(((EmailAddress) addGuestDialog.toPillboxList.getEmailAddressesAsList().get(0)).address).append(">").append("\"");
                }
                event_invitation.append("]");
                data.put("attendees", event_invitation.toString());
            } else if (!recipients.isEmpty() && switchCompatSendInvites.isChecked())
                data.put("attendees", "[]");
            else data.put("attendees", "[]");
            // Start and end are sent as epoch milliseconds, taken from the device-local Calendar
            // objects.
            data.put("start", startDate.getTimeInMillis());
            data.put("end", endDate.getTimeInMillis());
            data.put("allDay", switchCompatAllDay.isChecked());
            data.put("description", etDescription.getText().toString());
            // Only the first selected calendar receives the event.
            data.put("calendarId", selectedCalendars.get(0).calendarId);
            // Relies on the settings load having set selectedTimeZone.
            data.put("timezone", selectedTimeZone.getID());
            data.put("sendInvites", switchCompatSendInvites.isChecked());
            if (switchCompatRemindGuests.isChecked() && remindTime != null)
                data.put("reminderTime", remindTime.getTime());
            if (switchCompatReturnToInbox.isChecked() && returnLater != null)
                data.put("boomerangTime", returnLater.getTime());
            // emailThreadActivity is assigned in onResume, so this relies on the fragment having
            // resumed inside an EmailThreadActivity.
            data.put("gmailId", emailThreadActivity.getDisplayedThreadId());
            // On the result, shows a toast and goes back. The getActivity check covers a fragment
            // that has already been detached when the callback runs.
            storage.createEvent(data, requestResult -> {
                InAppNotification.showToast("Event created");
                if (getActivity() != null) getActivity().onBackPressed();
            });
        });
        // Settings load once per fragment instance. A recreated view reuses calendarSettings and
        // the fields derived from it.
        if (calendarSettings != null) return;
        storage.calendarSettings(result -> {
            // A null or failed result leaves calendarSettings and calendars null, so the calendar
            // and time zone rows stay inert.
            if (result == null || result.hasError()) return;
            calendarSettings = new Gson().fromJson(result.getResult().toString(), CalendarSettings.class);

            calendars = new ArrayList<>();
            // Keeps calendars whose permission is "owner" or "writer", ignoring case, or equals
            // the enum values. Only the first synced one is preselected, and only while nothing is
            // selected yet.
            for (CalendarSettings.Calendar calendar : calendarSettings.settings.calendars) {
                if (calendar.permission.equalsIgnoreCase("owner") ||
                        calendar.permission.equalsIgnoreCase("writer") ||
                        calendar.permission.equals(CalendarPermission.OWNER.getValue()) ||
                        calendar.permission.equals(CalendarPermission.WRITER.getValue())) {
                    calendar.calendarSelectionType = Enums.CalendarSelectionType.CreateEvent;
                    if (calendar.isSynced && selectedCalendars.isEmpty()) {
                        calendar.isSelected = true;
                        selectedCalendars.add(calendar);
                    }
                    calendars.add(calendar);
                }
            }
            tvCalendarValue.setText(setCalendar(selectedCalendars));

            // Prefers the last-used zone ID. An empty saved value falls back to the device default
            // ID.
            String timeZoneName = Preferences.getLastUsedCalendarTimeZoneID();
            if (timeZoneName.isEmpty()) timeZoneName = TimeZone.getDefault().getID();

            for (CalendarSettings.Timezone timezone : calendarSettings.timezones) {
                // Entries are checked in list order. A match on the saved zone wins; the device
                // default is kept only when the saved zone is not in the list.
                if (timezone.id.equals(timeZoneName)) {
                    selectedTimeZone = TimeZone.getTimeZone(timeZoneName);
                    break;
                } else if (timezone.id.equals(TimeZone.getDefault().getID())) {
                    selectedTimeZone = TimeZone.getDefault();
                }
            }

            // Neither ID is in the list, so this falls back to matching by offset. An unknown ID
            // gives GMT from TimeZone.getTimeZone, which yields "+00:00".
            if (selectedTimeZone == null) {
                TimeZone tz = TimeZone.getTimeZone(timeZoneName);
                if (tz == null) tz = TimeZone.getDefault();
                long offsetInSeconds = tz.getOffset(15L) / 1000;
                long hours = offsetInSeconds / 3600;
                long minutes = Math.abs(offsetInSeconds / 60) % 60;
                // Builds the "+HH:MM" (or "-HH:MM") key matched against utcOffset. Example:
                // 19,800,000 ms gives 19,800 s, hours 5, minutes 30, so "+05:30".
                String timeZone = String.format(Locale.ENGLISH, "%s%02d:%02d", offsetInSeconds < 0 ? "-" : "+", Math.abs(hours), minutes);
                // The first entry whose utcOffset equals the built string wins. If none matches,
                // the device default is kept.
                for (CalendarSettings.Timezone timeZone1 : calendarSettings.timezones)
                    if (timeZone1.utcOffset.equals(timeZone)) {
                        selectedTimeZone = TimeZone.getTimeZone(timeZone1.id);
                        break;
                    }
                if (selectedTimeZone == null) selectedTimeZone = TimeZone.getDefault();
            }
            // Refreshes the label now that the zone is chosen, since the row was filled before the
            // load finished.
            tvTimeZoneValue.setText(setTimeZone());
        });
    }

    /**
     * Builds the calendar row label. Example: 3 calendars give "3 " plus the calendars string, one
     * gives that calendar's title, and none gives the select-calendar prompt.
     */
    private String setCalendar(List<CalendarSettings.Calendar> calendars) {
        if (calendars.size() > 1)
            return calendars.size() + " " + getString(R.string.calendars);
        else if (!calendars.isEmpty())
            return calendars.get(0).title;
        return getString(R.string.select_calendar);
    }

    /**
     * Builds the guest label. One guest shows the recipients string, none shows the add-guest
     * prompt, and any other count shows, for example, "4 guests".
     */
    private String setGuestsData() {
        if (recipientsCount == 1)
            return recipients;
        else if (recipientsCount == 0) return getString(R.string.add_guest);
        return recipientsCount + " guests";
    }

    /**
     * Returns an empty label while no zone has been chosen.
     */
    private String setTimeZone() {
        return selectedTimeZone != null ? selectedTimeZone.getDisplayName() : "";
    }

    /**
     * With true, wraps the current option as the remind_guests text plus ": " plus the option in
     * underlined, coloured HTML, and stores the result back. A later false call therefore shows
     * that wrapped text unchanged.
     */
    private void setRemindTime(boolean isTitleEnabled) {
        if (isTitleEnabled)
            remindOption = getString(R.string.remind_guests) + ": " + "<u><font color=#0983FE>" + remindOption + "</font></u>";
        tvRemindGuests.setText(Html.fromHtml(remindOption));
    }

    /**
     * Same as setRemindTime, using the return_to_inbox text and returnLaterOption.
     */
    private void setReturnToInbox(boolean isTitleEnabled) {
        if (isTitleEnabled)
            returnLaterOption = getString(R.string.return_to_inbox) + ": " + "<u><font color=#0983FE>" + returnLaterOption + "</font></u>";
        tvReturnToInbox.setText(Html.fromHtml(returnLaterOption));
    }

    /**
     * Builds a new dialog on every call, passing startDate and a screen title. Type 1 updates the
     * reminder fields and any other value updates the return-to-inbox fields. The flag is set
     * before setChecked(true), so the switch listener it may fire redisplays the label instead of
     * reopening the dialog.
     */
    private void showReturnToInboxDialog(int type) {
        returnToInboxDialog = new ReturnToInboxDialog((time, reminderOption) -> {
            if (type == 1) {
                remindTime = time;
                remindOption = reminderOption;
                setRemindTime(true);
                isRemindOptionSetFirstTime = true;
                switchCompatRemindGuests.setChecked(true);
            } else {
                returnLater = time;
                returnLaterOption = reminderOption;
                setReturnToInbox(true);
                isReturnInboxOptionSetFirstTime = true;
                switchCompatReturnToInbox.setChecked(true);
            }
            returnToInboxDialog.dismiss();
        });
        Bundle args = new Bundle();
        args.putSerializable("StartDate", startDate);
        args.putString("ScreenType", type == 1 ? getString(R.string.remind_guests) : getString(R.string.return_to_inbox));
        returnToInboxDialog.setArguments(args);
        returnToInboxDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
    }

    public void returnLater(ReturnLater returnLater) {
    }

    /**
     * Uses the parent fragment manager. Picking a date calls setDate, which then opens the time
     * picker.
     */
    private void showDatePickerDialog() {
        DatePickerFragment datePicker = new DatePickerFragment((year, month, day) -> setDate(year, month, day));
        datePicker.show(getParentFragmentManager(), "datePicker");
    }

    private void showTimePickerDialog() {
        TimePickerFragment timePicker = new TimePickerFragment((hour, minute) -> setTime(hour, minute));
        timePicker.show(getParentFragmentManager(), "timePicker");
    }

    /**
     * Sets the date on the Calendar chosen by isStartedTime and updates its label at once, then
     * opens the time picker for the same Calendar.
     */
    private void setDate(int year, int month, int day) {
        if (isStartedTime) {
            startDate.set(year, month, day);
            tvStartsValue.setText(Dates.createEventDateTimeFormat.format(startDate.getTime()));
        } else {
            endDate.set(year, month, day);
            tvEndsValue.setText(Dates.createEventDateTimeFormat.format(endDate.getTime()));
        }
        showTimePickerDialog();
        App.getTracker().sendEvent(analyticsCategory, "change date");
    }

    /**
     * Changes only the hour and minute, so the seconds and milliseconds captured by
     * Calendar.getInstance stay in both times.
     */
    private void setTime(int hour, int min) {
        if (isStartedTime) {
            startDate.set(Calendar.HOUR_OF_DAY, hour);
            startDate.set(Calendar.MINUTE, min);
            tvStartsValue.setText(Dates.createEventDateTimeFormat.format(startDate.getTime()));
        } else {
            endDate.set(Calendar.HOUR_OF_DAY, hour);
            endDate.set(Calendar.MINUTE, min);
            tvEndsValue.setText(Dates.createEventDateTimeFormat.format(endDate.getTime()));
        }
        App.getTracker().sendEvent(analyticsCategory, "change time");
    }

    /**
     * Shows the host's action bar again when leaving. onResume hides it, and both cast the host to
     * EmailThreadActivity and cache it.
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            if (emailThreadActivity == null)
                emailThreadActivity = ((EmailThreadActivity) getActivity());
            emailThreadActivity.actionBar.show();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (emailThreadActivity == null)
                emailThreadActivity = ((EmailThreadActivity) getActivity());
            emailThreadActivity.actionBar.hide();
        }
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only analyticsCategory, which must match what the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(analyticsCategory);
    }

    protected CreateEventFragment(Parcel in) {
        analyticsCategory = in.readString();
    }

    /**
     * Parcelable requires this CREATOR. It rebuilds instances through the Parcel constructor.
     */
    public static final Creator<CreateEventFragment> CREATOR = new Creator<CreateEventFragment>() {
        @Override
        public CreateEventFragment createFromParcel(Parcel in) {
            return new CreateEventFragment(in);
        }

        @Override
        public CreateEventFragment[] newArray(int size) {
            return new CreateEventFragment[size];
        }
    };
}
