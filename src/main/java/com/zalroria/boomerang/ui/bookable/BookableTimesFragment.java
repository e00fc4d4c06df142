/*
 * Dialog screen for choosing bookable time slots: tabbed pages in a ViewPager2, plus pickers for
 * time zone and for the calendars to check for conflicts. onCreate reads the arguments built by
 * getNewInstance into three event lists (individual, recurring, removed). It syncs the calendar
 * and time zone choice with BookableSingleton, which serves as the store shared with other
 * screens. The page that calls setCurrentChild reads and writes these lists through the
 * BookableTimesCallback methods and is told when the zone or calendars change. Done either hands
 * the lists to bookableSchedulesSelector or, when an availability set is being edited, saves an
 * updated or new set through the storage facade and refreshes the singleton's set list.
 */
package com.zalroria.boomerang.ui.bookable;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewUtil;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.callbacks.BookableSchedulesSelector;
import com.zalroria.boomerang.callbacks.BookableTimesCallback;
import com.zalroria.boomerang.callbacks.BookableTimesDataChangeListener;
import com.zalroria.boomerang.callbacks.NewAvailabilityTitleAddListener;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.UpdateAvailabilityActionListener;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.models.SuggestCalendarEvent;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.ui.ChoiceCalendarsDialog;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.bookable.availabilityset.AddAvailabilitySetTitleDialog;
import com.zalroria.boomerang.ui.bookable.availabilityset.UpdateAvailabilityConfirmationDialog;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the data owner for its pages: the pager adapter receives this fragment, and pages reach
 * the event lists, duration and calendars through the BookableTimesCallback methods below.
 */
public class BookableTimesFragment extends BaseDialogFragment implements BookableTimesCallback {

    /**
     * Used as is only when the fragment has no arguments; otherwise onCreate replaces it with the
     * "duration" argument, which itself falls back to 60.
     */
    int defaultDuration = 60;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private HeaderView headerView;
    private TextView tvTimeZones;
    private LinearLayout viewTimeZone;
    private ImageView imvTimeZone;

    private SelectTimesPagerAdapter adapter;

    /**
     * Must be set through setCurrentChild before a time zone or calendar change completes, because
     * both of those paths call it without a null check.
     */
    private BookableTimesDataChangeListener currentFocusChild;
    private BookableSchedulesSelector bookableSchedulesSelector;
    private ChoiceCalendarsDialog choiceCalendarsDialog;
    private TextView tvCalendars;
    /**
     * Non-null only when an existing availability set is being edited; this switches Done to the
     * update-or-create flow and makes onCreate take the zone and calendars from the set.
     */
    private BookableAvailabilitySet availabilitySet;
    private ArrayList<CalendarSettings.Calendar> calendars;
    private ArrayList<WeekViewEvent> recurringEvents = new ArrayList<>();
    private ArrayList<WeekViewEvent> individualEvents = new ArrayList<>();
    private ArrayList<WeekViewEvent> removedEvents =  new ArrayList<>();
    /**
     * May end up as the very list held by BookableSingleton (onCreate, calendar dialog), so
     * changes to it can show through the singleton.
     */
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();
    private boolean isEnabledAvailability = false;

    /**
     * Only a starting value; onCreate always overwrites it with the singleton's selected zone.
     */
    private TimeZone selectedTimeZone = TimeZone.getDefault();

    public BookableTimesFragment() {
        //default public constructor required for fragments rebuild
    }

    /**
     * Packs every input into the argument bundle so the fragment can be rebuilt by the system; the
     * event lists should not be null, because onCreate copies each one with the ArrayList copy
     * constructor.
     */
    public static BookableTimesFragment getNewInstance(int duration,
                                                       ArrayList<WeekViewEvent> individualEvents,
                                                       ArrayList<WeekViewEvent> recurringEvents,
                                                       ArrayList<WeekViewEvent> removedEvents,
                                                       List<CalendarSettings.Calendar> calendars,
                                                       BookableAvailabilitySet availabilitySet,
                                                       boolean isAvailabilityEnabled) {
        BookableTimesFragment fragment = new BookableTimesFragment();
        Bundle args = new Bundle();
        args.putInt("duration", duration);
        args.putParcelableArrayList("individual_events", individualEvents);
        args.putParcelableArrayList("recurring_events", recurringEvents);
        args.putParcelableArrayList("removed_slots", removedEvents);
        // The cast means the caller must pass an actual ArrayList of calendars, or a
        // ClassCastException is thrown here.
        args.putParcelableArrayList("calendars", (ArrayList<? extends Parcelable>) calendars);
        // The key is written only for a non-null set, so onCreate's containsKey check is what
        // tells editing apart from creating.
        if (availabilitySet != null) {
            args.putParcelable("availability", availabilitySet);
        }
        args.putBoolean("is_availability_enabled", isAvailabilityEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the event lists stay empty, calendars stays null and only the time
        // zone is read from the singleton.
        if (getArguments() != null) {
            defaultDuration = getArguments().getInt("duration", 60);
            calendars = getArguments().getParcelableArrayList("calendars");
            // Copying into a new list gives the fragment its own list to sort and change in place;
            // the setters sort individual and recurring events right away.
            setIndividualEvents(new ArrayList<>(getArguments().getParcelableArrayList("individual_events")));
            setRecurringEvents(new ArrayList<>(getArguments().getParcelableArrayList("recurring_events")));
            setRemovedEvents(new ArrayList<>(getArguments().getParcelableArrayList("removed_slots")));
            if (getArguments().containsKey("availability")) {
                availabilitySet = getArguments().getParcelable("availability");
            }
            this.isEnabledAvailability = getArguments().getBoolean("is_availability_enabled");
            // New selection: reuse calendars already chosen in the singleton. Editing: take time
            // zone and calendars from the set and store them in the singleton.
            if (availabilitySet == null) {
                // If the singleton has no selection, selectedCalendars stays the empty list from
                // its field initializer.
                if (BookableSingleton.getInstance().getSelectedCalendars().size() > 0) {
                    selectedCalendars = BookableSingleton.getInstance().getSelectedCalendars();
                    for (CalendarSettings.Calendar calendar : calendars) {
                        for (CalendarSettings.Calendar selectedCalendar : selectedCalendars) {
                            if (calendar.calendarId.equals(selectedCalendar.calendarId)) {
                                selectedCalendar.isSelected = true;
                                calendar.isSelected = true;
                                // Stops at the first selected entry with the same calendarId, so
                                // each calendar is matched once.
                                break;
                            }
                        }
                    }
                }
            } else {
                // Written to the singleton so that the read at the end of onCreate picks up the
                // set's zone.
                BookableSingleton.getInstance().setSelectedTimeZone(TimeZone.getTimeZone(availabilitySet.getTimeZone()));
                for (CalendarSettings.Calendar calendar : calendars) {
                    for (String availableCalendarId : availabilitySet.getSyncCalendars()) {
                        if (calendar.calendarId.equals(availableCalendarId)) {
                            // A clone is added to selectedCalendars, and both the clone and the
                            // original carry isSelected; with no break here, an ID that appears
                            // twice in the sync list adds two clones.
                            CalendarSettings.Calendar selectedCalendar = calendar.clone();
                            selectedCalendar.isSelected = true;
                            calendar.isSelected = true;
                            selectedCalendars.add(selectedCalendar);
                        }
                    }
                }
                BookableSingleton.getInstance().setSelectedCalendars(selectedCalendars);
            }
        }
        // Covers both branches: for a new selection this is whatever zone the singleton held
        // before.
        selectedTimeZone = BookableSingleton.getInstance().getSelectedTimeZone();

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_bookable_select_times;
    }

    @Override
    protected void initUI() {
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);

        headerView = view.findViewById(R.id.headerView);

        viewPager.setNestedScrollingEnabled(true);
        // Swiping is turned off, so pages change only through the tab listener calling
        // setCurrentItem.
        viewPager.setUserInputEnabled(false);
        adapter = new SelectTimesPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Tints the tab selected at start, since the tab listener fires only on later changes.
        appTabSelectedThemeColor(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));

        tvTimeZones = view.findViewById(R.id.tvTimeZones);
        viewTimeZone = view.findViewById(R.id.viewTimeZone);
        imvTimeZone = view.findViewById(R.id.imvTimeZone);
        ImageView imvCalendars = view.findViewById(R.id.imvCalendars);
        // Concatenation with an empty string turns the zone's display name into the label text.
        tvTimeZones.setText("" + selectedTimeZone.getDisplayName());

        tvTimeZones.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        imvTimeZone.setImageTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        imvCalendars.setImageTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        tvCalendars = view.findViewById(R.id.calendars);
        tvCalendars.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        // Shows count and plural word, e.g. two selected calendars give "2 " followed by the
        // plural_calendar form for quantity 2.
        tvCalendars.setText(
                selectedCalendars.size()
                        + " " + getResources().getQuantityString(R.plurals.plural_calendar, selectedCalendars.size())

        );
    }

    @Override
    protected void registerUiEvents() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                appTabSelectedThemeColor(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselected tabs go back to a white background; the selected one gets the tinted
                // drawable from appTabSelectedThemeColor.
                tab.view.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            // Three cases: editing a set needs at least one recurring or individual slot, then
            // asks whether to update or create; availability enabled without a set needs the same
            // check, then passes the lists back; otherwise the lists are passed back without a
            // check. Removed events never count toward the check.
            @Override
            public void onClickedDone() {
                if (availabilitySet != null) {
                    if (recurringEvents.size() <= 0 && individualEvents.size() <= 0) {
                        InAppNotification.showToast(getString(R.string.availability_validation_error));
                    } else {
                        navigateToConfirmSaveOrCreate(availabilitySet.getName());
                    }
                } else {
                    if (isEnabledAvailability) {
                        if (recurringEvents.size() <= 0 && individualEvents.size() <= 0) {
                            InAppNotification.showToast(getString(R.string.availability_validation_error));
                        } else {
                            if (bookableSchedulesSelector != null) {
                                bookableSchedulesSelector.onSelectedEvents(
                                        recurringEvents,
                                        individualEvents,
                                        removedEvents);
                            }
                            dismiss();
                        }
                    } else {
                        if (bookableSchedulesSelector != null) {
                            bookableSchedulesSelector.onSelectedEvents(
                                    recurringEvents,
                                    individualEvents,
                                    removedEvents);
                        }
                        dismiss();
                    }
                }
            }
        });

        viewTimeZone.setOnClickListener(view -> {
            navigateToTimeZoneDialog();
        });

        tvCalendars.setOnClickListener(view -> {
            // calendars is null when the arguments had no "calendars" list, so the picker would
            // have nothing to show.
            if (calendars != null) {
                navigateToCalenderSelection();
            } else {
                InAppNotification.showToast(R.string.no_calenders_available);
            }
        });
    }

    /**
     * The dialog reports its result in onDismiss. The selection replaces the field and the
     * singleton entry, the current page is notified, and the label is recounted.
     */
    private void navigateToCalenderSelection() {
        choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars,
                new ChoiceCalendarsDialog.Listener() {
                    @Override
                    public void onDismiss(List<CalendarSettings.Calendar> selectedCalendars) {
                        BookableTimesFragment.this.selectedCalendars = selectedCalendars;
                        BookableSingleton.getInstance().setSelectedCalendars(BookableTimesFragment.this.selectedCalendars);
                        currentFocusChild.onUpdatedSelectedCalendars();
                        tvCalendars.setText(
                                BookableTimesFragment.this.selectedCalendars.size()
                                        + " " + getResources().getQuantityString(
                                        R.plurals.plural_calendar, BookableTimesFragment.this.selectedCalendars.size())

                        );
                    }

                    @Override
                    public void setSelectedCalendars(List<CalendarSettings.Calendar> calendars) {

                    }
                },
                getString(R.string.check_for_conflicts)
        );
        // Every calendar is set to ShareFreeBusy before the dialog is shown.
        for (CalendarSettings.Calendar calendar : calendars) {
            calendar.calendarSelectionType = Enums.CalendarSelectionType.ShareFreeBusy;
        }
        choiceCalendarsDialog.show(getParentFragmentManager(), "ChoiceCalendarsDialog");
    }

    /**
     * Loads bg_tab_selected, wraps it so a tint can be applied, tints it with the theme color and
     * sets it as the tab's background.
     */
    private void appTabSelectedThemeColor(TabLayout.Tab tab) {
        Drawable d = DrawableCompat.wrap(ResourcesCompat.getDrawable(this.requireContext().getResources(),
                R.drawable.bg_tab_selected, null));

        int color = ThemeManager.getCurrentMultiSelectDrawerColor();
        DrawableCompat.setTint(d, color);
        tab.view.setBackground(d);
    }

    public void setBookableSchedulesSelector(BookableSchedulesSelector bookableSchedulesSelector) {
        this.bookableSchedulesSelector = bookableSchedulesSelector;
    }

    /**
     * Keeps the given list itself, not a copy, and sorts it in place, so the caller's list is
     * reordered too.
     */
    @Override
    public void setIndividualEvents(ArrayList<WeekViewEvent> events) {
        this.individualEvents = events;
        sortIndividualEvents();
    }

    @Override
    public ArrayList<WeekViewEvent> getIndividualEvents() {
        return individualEvents;
    }

    /**
     * Same as above, but recurring events are ordered by their place in the week, not by full
     * date.
     */
    @Override
    public void setRecurringEvents(ArrayList<WeekViewEvent> events) {
        this.recurringEvents = events;
        sortRecurring();
    }

    /**
     * Removed events are kept in the given order; no sort is applied.
     */
    @Override
    public void setRemovedEvents(ArrayList<WeekViewEvent> events) {
        this.removedEvents = events;
    }

    @Override
    public ArrayList<WeekViewEvent> getRemovedEvents() {
        return removedEvents;
    }

    /**
     * Sort key is minutes from the start of the week: DAY_OF_WEEK*1440 + hour*60 + minute, with
     * the date ignored. Monday (2) 09:30 gives 2880+540+30 = 3450 and Sunday (1) 23:00 gives
     * 1440+1380 = 2820, so the Sunday slot sorts first. The largest key is 7*1440+1439, so int
     * arithmetic cannot overflow.
     */
    private void sortRecurring() {
        Collections.sort(recurringEvents, new Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent o1, WeekViewEvent o2) {
                long day1 = (o1.getStartTime().get(Calendar.DAY_OF_WEEK) * 24 * 60)
                        + (o1.getStartTime().get(Calendar.HOUR_OF_DAY) * 60)
                        + (o1.getStartTime().get(Calendar.MINUTE));
                long day2 = (o2.getStartTime().get(Calendar.DAY_OF_WEEK) * 24 * 60)
                        + (o2.getStartTime().get(Calendar.HOUR_OF_DAY) * 60)
                        + (o2.getStartTime().get(Calendar.MINUTE));
                return Long.compare(day1, day2);
            }
        });
    }

    /**
     * Ordered by absolute start instant in milliseconds, so slots on different dates sort
     * chronologically.
     */
    private void sortIndividualEvents() {
        Collections.sort(individualEvents, new Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent o1, WeekViewEvent o2) {
                long time1 = o1.getStartTime().getTimeInMillis();
                long time2 = o2.getStartTime().getTimeInMillis();
                return Long.compare(time1, time2);
            }
        });
    }

    /**
     * Passes the current zone to the selector. The listener is set after show, which is fine
     * because it only fires later when the user picks a zone.
     */
    private void navigateToTimeZoneDialog() {
        TimeZoneSelectorFragment selectorFragment = new TimeZoneSelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable("time_zone", selectedTimeZone);
        selectorFragment.setArguments(args);
        selectorFragment.show(getParentFragmentManager(), "tz_fragment");
        selectorFragment.setTimeZoneSelectedListener(timeZone -> {
            // Picking the zone that is already active does nothing, so events are not shifted by
            // zero and renamed.
            if (!timeZone.getID().equals(selectedTimeZone.getID())) {
                setNewTimeZone(timeZone);
            }
        });
    }

    /**
     * Moves every slot in all three lists by the zone offset in place, rebuilds each name from the
     * shifted hours and tells the current page to redraw.
     */
    private void setNewTimeZone(TimeZone newTimeZone) {
        // The difference is taken at the current instant and before selectedTimeZone is
        // overwritten; after the assignment both arguments would be the same zone.
        int minutesDiff = Dates.getTimeDifference(selectedTimeZone, newTimeZone, System.currentTimeMillis());
        selectedTimeZone = newTimeZone;
        tvTimeZones.setText("" + selectedTimeZone.getDisplayName());
        BookableSingleton.getInstance().setSelectedTimeZone(newTimeZone);
        //Convert existing events to new timezone
        for (int i = 0; i < individualEvents.size(); i++) {
            // Calendar.add rolls past midnight, e.g. 23:30 plus 60 minutes becomes 00:30 on the
            // next day, which for a recurring slot also changes its weekday.
            individualEvents.get(i).getStartTime().add(Calendar.MINUTE, minutesDiff);
            individualEvents.get(i).getEndTime().add(Calendar.MINUTE, minutesDiff);

            String startTime = WeekViewUtil.getHourFormatter().format(individualEvents.get(i).getStartTime().getTime());
            String endTime = WeekViewUtil.getHourFormatter().format(individualEvents.get(i).getEndTime().getTime());

            // The name is rebuilt from the shifted times, so the label matches the new zone.
            individualEvents.get(i).setName("Suggested " + startTime + " - " + endTime);
        }
        for (int i = 0; i < recurringEvents.size(); i++) {
            recurringEvents.get(i).getStartTime().add(Calendar.MINUTE, minutesDiff);
            recurringEvents.get(i).getEndTime().add(Calendar.MINUTE, minutesDiff);

            String startTime = WeekViewUtil.getHourFormatter().format(recurringEvents.get(i).getStartTime().getTime());
            String endTime = WeekViewUtil.getHourFormatter().format(recurringEvents.get(i).getEndTime().getTime());

            recurringEvents.get(i).setName("Suggested " + startTime + " - " + endTime);
        }
        // Removed slots are shifted and renamed the same way, so they still line up with the slots
        // they exclude.
        for (int i = 0; i < removedEvents.size(); i++) {
            removedEvents.get(i).getStartTime().add(Calendar.MINUTE, minutesDiff);
            removedEvents.get(i).getEndTime().add(Calendar.MINUTE, minutesDiff);

            String startTime = WeekViewUtil.getHourFormatter().format(removedEvents.get(i).getStartTime().getTime());
            String endTime = WeekViewUtil.getHourFormatter().format(removedEvents.get(i).getEndTime().getTime());

            removedEvents.get(i).setName("Suggested " + startTime + " - " + endTime);
        }

        // The lists are not re-sorted after the shift; the current page is only told that the zone
        // changed.
        currentFocusChild.onUpdatedTimeZone();
    }

    @Override
    public ArrayList<WeekViewEvent> getRecurringEvents() {
        return recurringEvents;
    }

    @Override
    public ArrayList<CalendarSettings.Calendar> getCalenders() {
        return calendars;
    }


    /**
     * Does nothing: the duration comes only from the "duration" argument.
     */
    @Override
    public void setDuration() {

    }

    @Override
    public int getDuration() {
        return defaultDuration;
    }


    /**
     * Only one page is tracked; each call replaces the one notified on zone and calendar changes.
     */
    @Override
    public void setCurrentChild(BookableTimesDataChangeListener currentFocusChild) {
        this.currentFocusChild = currentFocusChild;
    }

    /**
     * Update saves over the edited set under its name and ID; create asks for a new title first.
     */
    private void navigateToConfirmSaveOrCreate(String availabilitySetName) {
        UpdateAvailabilityConfirmationDialog dialog = UpdateAvailabilityConfirmationDialog.newInstance(
                availabilitySetName,
                new UpdateAvailabilityActionListener() {
                    @Override
                    public void onSelectedUpdate() {
                        updateAvailability();
                    }

                    @Override
                    public void onSelectedCreateNew() {
                        navigateToCreateNewAlert();
                    }
                });
        dialog.show(getParentFragmentManager(), "availability_confirmation");
    }

    private void navigateToCreateNewAlert() {
        AddAvailabilitySetTitleDialog dialog = new AddAvailabilitySetTitleDialog(new NewAvailabilityTitleAddListener() {
            @Override
            public void onTitleAdded(String title) {
                createNewAvailability(title);
            }
        });
        dialog.show(getChildFragmentManager(), "availability_title");
    }

    /**
     * No ID is set on the new set, so requestSaveAvailability appends the server's result to the
     * singleton list instead of replacing an entry.
     */
    private void createNewAvailability(String title) {
        BookableAvailabilitySet availabilitySet = preparedAvailability(title, true);
        requestSaveAvailability(availabilitySet);
    }

    /**
     * Keeps the edited set's name and copies its ID, which makes the save replace the matching
     * entry in the singleton list.
     */
    private void updateAvailability() {
        BookableAvailabilitySet updateAvailabilitySet = preparedAvailability(availabilitySet.getName(), false);
        updateAvailabilitySet.setId(availabilitySet.getId());
        requestSaveAvailability(updateAvailabilitySet);
    }

    /**
     * Builds the payload from the current lists: recurring and removed events go through
     * WeekViewEventToThis with the excluded flag false and true, and individual events through
     * their own converter. The zone ID and synced calendars come from the singleton, not from the
     * fields.
     */
    private BookableAvailabilitySet preparedAvailability(String title, boolean isNew) {
        BookableAvailabilitySet newAvailabilitySet = new BookableAvailabilitySet();
        newAvailabilitySet.setTimeZone(BookableSingleton.getInstance().getSelectedTimeZone().getID());
        newAvailabilitySet.setName(title);
        ArrayList<SuggestCalendarEvent> recurringSlots = new ArrayList<>();
        ArrayList<SuggestCalendarEvent> excludedSlots = new ArrayList<>();
        ArrayList<SuggestCalendarEvent> individualSlots = new ArrayList<>();

        for (WeekViewEvent event : recurringEvents) {
            recurringSlots.add(SuggestCalendarEvent.WeekViewEventToThis(event, false, isNew));
        }
        for (WeekViewEvent event : removedEvents) {
            excludedSlots.add(SuggestCalendarEvent.WeekViewEventToThis(event, true, isNew));
        }
        for (WeekViewEvent event : individualEvents) {
            individualSlots.add(SuggestCalendarEvent.IndividualWeekViewEventToThis(event, isNew));
        }

        newAvailabilitySet.setRecurringSlots(recurringSlots);
        newAvailabilitySet.setIndividualSlots(individualSlots);
        newAvailabilitySet.setExcludedSlots(excludedSlots);
        newAvailabilitySet.setSyncedCalendars(BookableSingleton.getInstance().getSelectedCalendars());
        // Derives the string ID array from the calendar objects just set; the fallback in
        // requestSaveAvailability reads that array.
        newAvailabilitySet.convertSyncedCalendarsToStringArr();

        // Tests the edited set field, not the local: a set is marked default only when none was
        // being edited, so creating a new set while editing leaves it non-default.
        if (availabilitySet == null) {
            newAvailabilitySet.setDefault(true);
        }
        return newAvailabilitySet;
    }

    /**
     * The parameter hides the availabilitySet field, so every use in this method refers to the set
     * being sent.
     */
    private void requestSaveAvailability(BookableAvailabilitySet availabilitySet) {
        // Fall back to the first default calendar when no calendar is synced
        if (availabilitySet.getSyncCalendars() == null || availabilitySet.getSyncCalendars().isEmpty()) {
            for (CalendarSettings.Calendar calendar : calendars) {
                if (calendar.isDefault) {
                    ArrayList<CalendarSettings.Calendar> defaultCalendars = new ArrayList<CalendarSettings.Calendar>();
                    defaultCalendars.add(calendar);
                    BookableSingleton.getInstance().setSelectedCalendars(defaultCalendars);
                    availabilitySet.setSyncedCalendars(defaultCalendars);
                    availabilitySet.convertSyncedCalendarsToStringArr();
                    break;
                }
            }
        }

        PostData postData = availabilitySet.getPostData();
        Locator.getStorageFacade().saveAvailabilitySet(postData, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult requestResult) {
                // On an error result nothing happens and the dialog stays open.
                if (!requestResult.hasError()) {
                    try {
                        JSONObject jObj = new JSONObject(requestResult.getResult().toString());
                        // The saved set is read from the "availabilitySet" field of the response
                        // JSON and converted with Gson.
                        BookableAvailabilitySet newAvailabilitySet = new Gson().fromJson(jObj.get("availabilitySet").toString(), BookableAvailabilitySet.class);
                        newAvailabilitySet.convertSyncedCalendarsToStringArr();
                        // A set with an ID was an update: the entry with the same ID in the
                        // singleton list is replaced. If none matches, the list stays unchanged.
                        if (availabilitySet.getId() != null) {
                            ArrayList<BookableAvailabilitySet> availabilitySets = BookableSingleton.getInstance().getBookableAvailabilitySets();
                            for (int i = 0; i < availabilitySets.size(); i++) {
                                if (availabilitySets.get(i).getId().equals(newAvailabilitySet.getId())) {
                                    availabilitySets.set(i, newAvailabilitySet);
                                    BookableSingleton.getInstance().setBookableAvailabilitySets(availabilitySets);
                                    break;
                                }
                            }
                        } else {
                            BookableSingleton.getInstance().getBookableAvailabilitySets().add(newAvailabilitySet);
                        }
                        // bookableSchedulesSelector must have been set, since it is called here
                        // without a null check.
                        bookableSchedulesSelector.onAvailabilityUpdated(newAvailabilitySet);

                    } catch (JSONException ignored) {
                    }
                    // Runs even when the JSONException above was ignored, so a response that fails
                    // to parse still closes the dialog without updating the singleton.
                    dismiss();
                }
            }
        });
    }
}
