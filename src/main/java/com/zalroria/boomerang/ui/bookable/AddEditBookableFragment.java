/*
 * Lets the user create a new bookable schedule or edit an existing one, and posts it to the
 * server. The form collects a title, URL slug, duration, target calendar, location, guests, an
 * optional start and end date, advanced options and a set of available times. Available times come
 * either from a BookableAvailabilitySet or from three raw slot lists (recurring, individual and
 * removed). prepareSuggestedEvents flattens whichever source applies into the list shown by the
 * suggested-times adapter. The selected time zone, selected calendars and cached availability sets
 * live in the BookableSingleton instance, which several methods read and overwrite. When Done is
 * tapped without a chosen set, a new availability set is saved first, and the schedule is created
 * from the server's response.
 */
package com.zalroria.boomerang.ui.bookable;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventType;
import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.callbacks.AvailabilitySelector;
import com.zalroria.boomerang.callbacks.BookableSchedulesSelector;
import com.zalroria.boomerang.callbacks.DateSelectedListener;
import com.zalroria.boomerang.callbacks.ListItemInteractionListener;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.enums.CalendarPermission;
import com.zalroria.boomerang.models.BookableAdvanceOptions;
import com.zalroria.boomerang.models.BookableEmailContact;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.models.Events;
import com.zalroria.boomerang.models.NewBookableSchedule;
import com.zalroria.boomerang.models.SuggestCalendarEvent;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.BookableSchedule;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.ui.AddLocationDialog;
import com.zalroria.boomerang.ui.ChoiceCalendarsDialog;
import com.zalroria.boomerang.ui.EmailMeHowDialog;
import com.zalroria.boomerang.ui.SelectDurationDialog;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.ui.bookable.adapter.BookableSuggestedTimesAdapter;
import com.zalroria.boomerang.ui.bookable.availabilityset.ChooseAvailabilityFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.MetaDataHelper;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.SuggestedEventsHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

/**
 * As a Parcelable, the fragment writes and reads only analyticsCategory. The listener is not
 * carried over, so a fragment rebuilt from a parcel has a null listener.
 */
public class AddEditBookableFragment extends BaseFragment implements Parcelable {
    public static final String TAG = "CreateBookableScheduleFragment";
    /**
     * The adapter keeps this exact list instance. prepareSuggestedEvents therefore clears and
     * refills it in place rather than assigning a new list; a new list would leave the adapter
     * showing stale rows.
     */
    private final ArrayList<WeekViewEvent> suggestedCalendarEvents = new ArrayList<>();
    /**
     * Set only by the one-argument constructor. Both success callbacks in createBookable
     * dereference it, and onCreate closes the screen when it is null.
     */
    private Listener listener;
    private String analyticsCategory;
    private EditText etTitle, etUrl;
    private TextView tvDurationValue;
    private TextView tvAvailableTimesValue;
    private TextView tvCalendarValue;
    private TextView tvClearAll, tvGuestValue;
    private TextView tvScheduleStarts, tvScheduleEnds;
    private EditText etAddDescription;
    private List<CalendarSettings.Calendar> calendars;
    /**
     * Holds the calendar that bookings are added to. createBookable sends the first entry as
     * calendarId, and isInputDataValidated rejects an empty list. The calendar-settings callback
     * fills this same list object, and the calendar dialog replaces it.
     */
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();
    private SelectDurationDialog selectDurationDialog;
    private ChoiceCalendarsDialog choiceCalendarsDialog;
    private CalendarSettings calendarSettings;
    /**
     * Meeting length in minutes, starting at 60. onCreate overwrites it from an existing schedule
     * and the duration dialog overwrites it later. It is sent as a string and passed to the slot
     * editor.
     */
    private int duration = 60;
    private List<WeekViewEvent> weekViewEvents = new ArrayList<>();
    private LinearLayout childLayoutAdvanceOptions;
    private HeaderView headerView;
    private String suggestedTimes = "";
    /**
     * Mirrors the live-calendar switch. Turning this off also forces includeFreeBusy off and
     * disables that switch. The fields are re-applied to the switches whenever the view is
     * rebuilt.
     */
    private boolean includeLiveCalendar = true;
    private String recipients = "";
    /**
     * Kept in step with recipients and recipientsArray by onCreate and by the attendee dialog
     * callback. setGuestsData branches on it.
     */
    private int recipientsCount = 0;
    private boolean isOutlook = false;
    private String email = "";
    private ArrayList<BookableEmailContact> recipientsArray = new ArrayList<>();
    private ScrollView scrollView;
    private ChooseAvailabilityFragment chooseAvailabilityFragment;
    /**
     * Non-null means edit mode. That choice decides hasAvailabilitySupport, whether
     * loadExistingData runs, and whether createBookable calls the edit endpoint or the create
     * endpoint.
     */
    private BookableSchedule existingBookableSchedule;
    /**
     * Weekly slots. Together with individualEvents (one-off dated slots) and removedSlots
     * (excluded occurrences), these are the raw availability. When availabilitySet is non-null,
     * prepareSuggestedEvents regenerates all three from the set.
     */
    private ArrayList<WeekViewEvent> recurringEvents = new ArrayList<>();
    private ArrayList<WeekViewEvent> individualEvents = new ArrayList<>();
    private ArrayList<WeekViewEvent> removedSlots = new ArrayList<>();
    /**
     * Filled in onCreate from the singleton's cached sets with addAll. onAvailabilityUpdated later
     * replaces it with the list returned by the singleton.
     */
    private ArrayList<BookableAvailabilitySet> availabilitySets = new ArrayList<>();
    /**
     * The set currently in use. Null means the raw slot lists are the source of availability, and
     * for new schedules it also means Done must create a set first.
     */
    private BookableAvailabilitySet availabilitySet = null;
    /**
     * Null means the picker's "today" option or no choice at all; createBookable then sends
     * "None". Otherwise the date is sent as whole seconds since the epoch. customEndDate follows
     * the same rule.
     */
    private Date customStartDate;
    private Date customEndDate;
    private BookableAdvanceOptions advanceOptions = new BookableAdvanceOptions();
    private StorageFacade storage;
    private FrameLayout progressBarLayout;
    private BookableSuggestedTimesAdapter suggestedTimesAdapter;
    /**
     * Goes true once the URL has been auto-filled from the title, so the auto-fill happens at most
     * once per fragment instance.
     */
    private boolean isEtUrlChanged = false;
    /**
     * Holds every calendar from the settings response, whatever its permission. The calendars
     * field holds only the owner or writer calendars.
     */
    private List<CalendarSettings.Calendar> allCalendars;
    private SwitchCompat switchCompatIncludeMagicLiveCalendar;
    private boolean includeFreeBusy = true;
    private boolean blockTimes = false;
    private boolean preventDoubleBooking = true;
    private TextView tvLink;
    private TextView tvGuestLabel;
    private EditText tvAddLocation;
    /**
     * The last location returned by the location dialog. It is written back into the location
     * field each time the view is created.
     */
    private String link = "";
    private ConstraintLayout viewScheduleStarts, viewScheduleEnds;
    private LinearLayout viewScheduleStartEnd;
    private ConstraintLayout layoutAcceptNewBookings;
    private SwitchCompat switchAcceptNewBookings;
    private Events events;
    private AddLocationDialog addLocationDialog;
    /**
     * Reads fields in the same order writeToParcel writes them, which is only analyticsCategory.
     * The listener stays null, so onCreate will pop this fragment.
     */
    protected AddEditBookableFragment(Parcel in) {
        analyticsCategory = in.readString();
    }

    /**
     * Used when the framework recreates the fragment. The listener is then null and onCreate
     * leaves the screen.
     */
    public AddEditBookableFragment() {
    }

    public AddEditBookableFragment(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the screen, the listener is gone, so the screen closes.
        if (listener == null) {
            // popBackStack does not stop this method. The rest of onCreate still runs on the
            // closing fragment.
            getParentFragmentManager().popBackStack();
        }
        // Resets the time zone to the device default first. An existing schedule's timezone, or
        // the chosen availability set's zone, can then override it below.
        BookableSingleton.getInstance().setSelectedTimeZone(TimeZone.getDefault());
        if(BookableSingleton.getInstance().getBookableAvailabilitySets() !=null) {
            availabilitySets.addAll(BookableSingleton.getInstance().getBookableAvailabilitySets());
        }
        if (getArguments() != null && getArguments().containsKey(BundleConstants.KEY_DATA)) {
            existingBookableSchedule = getArguments().getParcelable(BundleConstants.KEY_DATA);
            if (existingBookableSchedule != null) {
                if (existingBookableSchedule.availabilitySet != null) {
                    // Links the edited schedule to the cached set with the same id. If no cached
                    // set matches, availabilitySet stays null and the schedule's own slot lists
                    // are used instead.
                    for (BookableAvailabilitySet set : availabilitySets) {
                        if (set.getId().equals(existingBookableSchedule.availabilitySet.getId())) {
                            availabilitySet = set;
                            break;
                        }
                    }
                }
                // Raw slots are copied from the schedule only when no set was matched. With a set,
                // prepareSuggestedEvents derives them from the set.
                if (availabilitySet == null) {
                    recurringEvents = existingBookableSchedule.getRecurringSlots();
                    individualEvents = existingBookableSchedule.getIndividualSlots();
                    removedSlots = existingBookableSchedule.getExcludedSlots();
                }
                advanceOptions = existingBookableSchedule.getAdvanceOptions();
                recipientsArray = existingBookableSchedule.getAdditionalRecipients();
                recipientsCount = recipientsArray.size();
                recipients = MetaDataHelper.getStringRecipients(recipientsArray);
                duration = existingBookableSchedule.duration;
                if(existingBookableSchedule.timezone != null){
                    BookableSingleton.getInstance().setSelectedTimeZone(TimeZone.getTimeZone(existingBookableSchedule.timezone));
                }
                // The sort is ascending by start time. The delete handler in onViewCreated maps
                // recurring rows to recurringEvents indexes, and that mapping depends on this list
                // keeping the order it is shown in.
                sortIndividualEvents();
                sortRecurringEvents();
            }
        } else if (!availabilitySets.isEmpty()) {
            for (BookableAvailabilitySet set : availabilitySets) {
                if (set.isDefault()) {
                    availabilitySet = set;
                    break;
                }
            }
        }
        // The chosen set's time zone takes precedence over both the device zone and the edited
        // schedule's timezone.
        if (availabilitySet != null && !availabilitySet.getTimeZone().equals(BookableSingleton.getInstance().getSelectedTimeZone().getID())) {
            BookableSingleton.getInstance().setSelectedTimeZone(TimeZone.getTimeZone(availabilitySet.getTimeZone()));
        }
        // At this point selectedCalendars is still empty. The calendar-settings callback in
        // onViewCreated adds to this same list later.
        BookableSingleton.getInstance().setSelectedCalendars(selectedCalendars);
    }

    /**
     * Ascending by start millis. Collections.sort is stable, so slots with equal starts keep their
     * relative order. An empty list returns at once.
     */
    private void sortIndividualEvents() {
        if (individualEvents.isEmpty()) return;
        Collections.sort(individualEvents, new Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent o1, WeekViewEvent o2) {
                return Long.compare(o1.getStartTime().getTimeInMillis(), o2.getStartTime().getTimeInMillis());
            }
        });
    }

    /**
     * Uses the same ordering as sortIndividualEvents. Recurring slots are compared by their stored
     * absolute start, not by weekday alone.
     */
    private void sortRecurringEvents() {
        if (recurringEvents.isEmpty()) return;
        Collections.sort(recurringEvents, new Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent o1, WeekViewEvent o2) {
                return Long.compare(o1.getStartTime().getTimeInMillis(), o2.getStartTime().getTimeInMillis());
            }
        });
    }

    @Override
    public void onStart() {
        // The category is assigned before super.onStart, so anything the base class does on start
        // already sees TAG.
        analyticsCategory =TAG;
        super.onStart();
    }

    /**
     * With 1 recipient it returns the recipient string, with 0 it returns the add_guest text, and
     * otherwise a count. For example, 3 gives "3 guests".
     */
    private String setGuestsData(){
        if (recipientsCount == 1) return recipients;
        else if (recipientsCount == 0) return getString(R.string.add_guest);
        else return recipientsCount + " guests";
    }

    /**
     * Builds the duration label, for example 45 gives "45 minutes".
     */
    private String setDuration(int duration) {
        return duration + " minutes";
    }

    private void clearSuggestedTimesData() {
        weekViewEvents.clear();
        tvClearAll.setVisibility(View.GONE);
        suggestedTimes = getString(R.string.select_times);
        tvAvailableTimesValue.setText(suggestedTimes);
    }

    /**
     * Binds the views used throughout the fragment and reads the account email. The email feeds
     * the link preview here and the plan checks in onViewCreated and onDoneClicked.
     */
    @Override
    protected void initUI() {
        email = Locator.getStorageFacade().getEmailAddress().getAddress();
        scrollView = view.findViewById(R.id.scrollView);
        etTitle = view.findViewById(R.id.etTitle);
        etUrl = view.findViewById(R.id.etLink);
        tvClearAll = view.findViewById(R.id.tvClearAll);
        tvAvailableTimesValue = view.findViewById(R.id.tvAvailableTimesValue);
        tvAddLocation = view.findViewById(R.id.etAddLocation);
        tvGuestValue = view.findViewById(R.id.tvGuestValue);
        tvLink = view.findViewById(R.id.tvLink);
        storage = Locator.getStorageFacade();
        headerView = view.findViewById(R.id.headerView);
        applyThemeToHeaderView();
        viewScheduleStarts = view.findViewById(R.id.viewScheduleStarts);
        viewScheduleEnds = view.findViewById(R.id.viewScheduleEnds);
        viewScheduleStartEnd = view.findViewById(R.id.viewScheduleStartEnd);
        tvScheduleStarts = view.findViewById(R.id.tvScheduleStarts);
        tvScheduleEnds = view.findViewById(R.id.tvScheduleEnds);
        layoutAcceptNewBookings = view.findViewById(R.id.layoutAcceptNewBookings);
        switchAcceptNewBookings = view.findViewById(R.id.switchAcceptNewBooking);
        tvGuestLabel = view.findViewById(R.id.tvGuest);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        tvLink.setText(getString(R.string.https_schedule_meet_link,email));
    }

    /**
     * Styles the header as a transparent bar with white text, a close icon, and a Done button
     * background taken from the current theme.
     */
    private void applyThemeToHeaderView() {
        headerView.setBackgroundColor(Color.TRANSPARENT);
        headerView.setTextColor(Color.WHITE);
        headerView.setBackNavIconResource(R.drawable.close);
        headerView.getDoneButton().setBackgroundResource(ThemeManager.getCurrentSendLaterResId());
    }

    @Override
    protected void registerUiEvents() {
        headerView.setListener(new TitleBarActionListener() {
                @Override
                public void onClickedCancel() {
                    clearCurrentViewFocus();
                    hideKeyboard();
                    // Closing is delegated to the activity's back handling after focus and the
                    // keyboard are cleared.
                    requireActivity().onBackPressed();
                    App.getTracker().sendEvent(analyticsCategory, "Click close");
        }

        @Override
        public void onClickedDone() {
            onDoneClicked();
        }
    });

        // Tapping the combined date row hides it and shows the separate start and end rows, each
        // of which opens its own picker.
        viewScheduleStartEnd.setOnClickListener(view -> {
            viewScheduleStartEnd.setVisibility(View.GONE);
            viewScheduleStarts.setVisibility(View.VISIBLE);
            viewScheduleEnds.setVisibility(View.VISIBLE);
        });
        viewScheduleStarts.setOnClickListener(v -> navigateToStartDatePicker());
        viewScheduleEnds.setOnClickListener(v -> navigateToEndDatePicker());

        // Fills the URL slug from the title on the first touch, but only when the slug is empty
        // and the title is not. Spaces become hyphens, then each run of other non-alphanumeric
        // characters becomes one hyphen. For example, "Team Sync: Q&A" becomes "Team-Sync-Q-A".
        etUrl.setOnTouchListener((view, motionEvent) -> {
            if(!isEtUrlChanged && etUrl.getText().length() == 0){
                if(etTitle.getText().length() > 0) {
                    String orgAddress = etTitle.getText().toString();
                    orgAddress = orgAddress.replace(" ","-");
                    orgAddress = orgAddress.replaceAll("[^0-9a-zA-Z]+", "-");

                    // A slug longer than 150 characters is replaced with "meeting" plus a number
                    // from 10000 to 18999, because the random int in 0..8999 is offset by 10000.
                    if(orgAddress.length() > 150){
                        orgAddress = "meeting" + ((int) (Math.random() * 9000) + 10000);
                    }

                    etUrl.setText(orgAddress);
                    isEtUrlChanged = true;
                }
            }
            // Returning false lets the EditText still handle the touch normally, so focus and the
            // cursor work as usual.
            return false;
        });
    }

    private void scrollToLast() {
        new Handler().postDelayed(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 500);
    }

    /**
     * With more than one calendar it returns the count plus the calendars text, with one it
     * returns that calendar's title, and with none it returns the select_calendar prompt.
     */
    private String setCalendar(List<CalendarSettings.Calendar> calendars) {
        return calendars.size() > 1 ? calendars.size() + " " + getString(R.string.calendars)
                : !calendars.isEmpty() ? calendars.get(0).title : getString(R.string.select_calendar);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.create_fragment_bookable_schedule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(analyticsCategory);
    }

    public static final Creator<AddEditBookableFragment> CREATOR = new Creator<AddEditBookableFragment>() {
        @Override
        public AddEditBookableFragment createFromParcel(Parcel in) {
            return new AddEditBookableFragment(in);
        }

        @Override
        public AddEditBookableFragment[] newArray(int size) {
            return new AddEditBookableFragment[size];
        }
    };

    /**
     * Does nothing before the view exists or after it is gone.
     */
    private void hideKeyboard() {
        if (getView() != null)
            Helper.hideKeyboard(requireActivity(), getView());
    }

    /**
     * createBookable calls these only with true, after the server reports no error.
     */
    public interface Listener {
        void onBookableCreated(boolean isSuccess);
        void onBookableUpdated(boolean isSuccess);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View root = view.findViewById(R.id.rootView);
        root.setBackgroundResource(ThemeManager.getCurrentBackground());
        ColorStateList drawableColor = ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor());
        // Tints the drawables on the available-times value with the theme's multi-select colour.
        // The guest value gets the same tint further down.
        TextViewCompat.setCompoundDrawableTintList(tvAvailableTimesValue, drawableColor);

        // The list is a field, so it is already filled when the view is rebuilt for an existing
        // fragment. In that case the chosen set's name is shown in gray instead of the prompt.
        if(suggestedCalendarEvents.isEmpty()){
            suggestedTimes = getString(R.string.set_availability);
        } else {
            suggestedTimes = availabilitySet != null ? availabilitySet.getName() : "";
            tvAvailableTimesValue.setTextColor(Color.GRAY);
        }
        tvAvailableTimesValue.setText(suggestedTimes);

        RecyclerView recyclerView = view.findViewById(R.id.rViewSuggestedEvents);

        // Created once per fragment and bound to the same list whenever the view is rebuilt. It
        // receives !hasAvailabilitySupport(), which is the same condition under which the delete
        // handler below acts.
        if (suggestedTimesAdapter == null){
        suggestedTimesAdapter = new BookableSuggestedTimesAdapter(suggestedCalendarEvents, !hasAvailabilitySupport(),new ListItemInteractionListener() {
                @Override
                public void onSelectedItem(int position) {

                }

                @Override
                public void onSelectedDeleteItem(int position) {
                    // Deletes apply only to schedules without set support. With a set,
                    // prepareSuggestedEvents rebuilds every row from the set, so any local removal
                    // would be undone.
                    if(!hasAvailabilitySupport()) {
                        WeekViewEvent selectedEvent = suggestedCalendarEvents.get(position);
                        if (selectedEvent.getEventType() == WeekViewEventType.RECURRING) {
                            ArrayList<WeekViewEvent> tempRemoveEvent = new ArrayList<>();
                            for (WeekViewEvent removedItem : removedSlots) {
                                // Excluded occurrences tied to the deleted weekly slot are dropped
                                // with it. A match is made on either the recurringId or the server
                                // id of the slot.
                                if (selectedEvent.getRecurringId() == removedItem.getRecurringId() || selectedEvent.getEventServerId() == removedItem.getRecurringId()) {
                                    tempRemoveEvent.add(removedItem);
                                }
                            }
                            if (!tempRemoveEvent.isEmpty()) {
                                for (WeekViewEvent item : tempRemoveEvent) {
                                    removedSlots.remove(item);
                                }
                            }
                            // Row 0 is the WEEKLY header and the recurring rows follow in
                            // recurringEvents order, so row position minus one is the list index.
                            // For example, row 3 removes recurringEvents[2].
                            recurringEvents.remove(position - 1);
                            if (recurringEvents.isEmpty()) {
                                // Drops the WEEKLY header once no weekly slots remain.
                                // prepareSuggestedEvents below rebuilds the list anyway.
                                suggestedCalendarEvents.remove(0);
                            }
                        } else if (selectedEvent.getEventType() == WeekViewEventType.INDIVIDUAL) {
                            int index = -1;
                            // Individual rows are interleaved with removed and available rows and
                            // sorted by time, so they are found by id rather than by position.
                            for (int i = 0; i < individualEvents.size(); i++) {
                                if (selectedEvent.getId() == individualEvents.get(i).getId()) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                individualEvents.remove(index);
                            }
                        } else if (selectedEvent.getEventType() == WeekViewEventType.AVAILABLE_SLOT) {
                            // Deleting a weekly occurrence that is still open on an override date
                            // turns it into one more excluded slot for that date.
                            WeekViewEvent removedSlot = selectedEvent.clone();
                            removedSlot.setEventType(WeekViewEventType.REMOVED_SLOT);
                            removedSlots.add(removedSlot);
                        } else if (selectedEvent.getEventType() == WeekViewEventType.REMOVED_SLOT) {
                            // Deleting an excluded-day row clears every exclusion on that calendar
                            // date, which makes all of the weekday's recurring slots available on
                            // that date again.
                            ArrayList<WeekViewEvent> temp = new ArrayList<>();
                            for (int i = 0; i < removedSlots.size(); i++) {
                                if (!Dates.isSameDate(selectedEvent.getStartTime(), removedSlots.get(i).getStartTime())) {
                                    temp.add(removedSlots.get(i));
                                }
                            }
                            removedSlots = temp;
                        }
                        prepareSuggestedEvents();
                        tvAvailableTimesValue.setText(!suggestedCalendarEvents.isEmpty() ? "" : getString(R.string.set_availability));
                        suggestedTimesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        recyclerView.setAdapter(suggestedTimesAdapter);

        // Restores the last chosen location whenever the view is rebuilt.
        tvAddLocation.setText(link);
        ConstraintLayout constraintLayoutAddLocation = view.findViewById(R.id.layoutAddLocation);
        // If the field is not focused, the first tap only focuses it, and the focus listener below
        // then opens the location dialog. If it is already focused, the dialog opens directly.
        constraintLayoutAddLocation.setOnClickListener(view1 -> {
            if(tvAddLocation.hasFocus()){
                navigateToAddMeetLocation();
            } else {
                tvAddLocation.requestFocus();
            }
            Helper.showKeyboard(requireActivity(), tvAddLocation);
        });
        tvAddLocation.setOnClickListener(view1 -> constraintLayoutAddLocation.performClick());

        // Focus alone opens the dialog. navigateToAddMeetLocation returns without action until the
        // calendar settings have loaded.
        tvAddLocation.setOnFocusChangeListener((view12, hasFocus) -> {
            if(hasFocus){
                navigateToAddMeetLocation();
            }
        });
        tvAddLocation.setOnClickListener(view13 ->
                navigateToAddMeetLocation());

        ConstraintLayout constraintLayoutAddDescription = view.findViewById(R.id.layoutAddDescription);
        etAddDescription = view.findViewById(R.id.etAddDescription);
        // Unless the advanced options block is visible, the view scrolls 200dp further down after
        // half a second.
        constraintLayoutAddDescription.setOnClickListener(view14 -> {
            if(childLayoutAdvanceOptions.getVisibility()!= View.VISIBLE) {
                new Handler().postDelayed(() -> scrollView.smoothScrollTo(0,scrollView.getScrollY()+ ConfigUtils.dpToPx(200)), 500L);
            }
        });

        etAddDescription.setOnFocusChangeListener((view15, hasFocus) -> {
            if (hasFocus){
                constraintLayoutAddDescription.performClick();
            }
        });
        setAdditionGuests();
        TextViewCompat.setCompoundDrawableTintList(tvGuestValue, drawableColor);
        ConstraintLayout layoutAddGuest = view.findViewById(R.id.layoutGuest);
        layoutAddGuest.setOnClickListener(v -> navigateToAddRecipient());

        Button btnDone = headerView.getDoneButton();
        isOutlook = Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK;
        // For an isOutlook account whose plan does not pass allowsInboxPausePro, Done is
        // relabelled as an upgrade button with a lock icon. onDoneClicked checks the same
        // condition and shows a dialog instead of saving.
        if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(email)) && isOutlook) {
            btnDone.setText(getString(R.string.upgrade));
            btnDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
            btnDone.setCompoundDrawablePadding(15);
            btnDone.setPadding(35, 0, 35, 0);
        }
        tvCalendarValue = view.findViewById(R.id.tvCalendarValue);
        // On first creation no calendars are selected yet, so this shows the select_calendar
        // prompt until the settings callback updates it.
        tvCalendarValue.setText(setCalendar(selectedCalendars));
        view.findViewById(R.id.layoutCalendar).setOnClickListener(v -> {
            hideKeyboard();
            navigateToCalendarSelector();
        });

        tvDurationValue = view.findViewById(R.id.tvDurationValue);
        tvDurationValue.setText(setDuration(duration));

        view.findViewById(R.id.layoutSuggestTime).setOnClickListener(v -> {
            // The set chooser opens only when sets are supported and at least one exists.
            // Otherwise the raw slot editor opens, and on Done a new set is built from its slots.
            if (hasAvailabilitySupport() && !availabilitySets.isEmpty()) {
                navigateToSelectedAvailability();
            } else {
                navigateToSuggestedTimes();
            }
        });

        view.findViewById(R.id.layoutDuration).setOnClickListener(v -> {
            hideKeyboard();
            // The dialog is built once, but its arguments are reset on every tap so it opens with
            // the current duration.
            if (selectDurationDialog == null) {
                selectDurationDialog = new SelectDurationDialog(dur -> {
                    duration = dur;
                    tvDurationValue.setText(setDuration(duration));
                });
            }
            Bundle args = new Bundle();
            args.putInt("duration", duration);
            selectDurationDialog.setArguments(args);
            selectDurationDialog.show(getChildFragmentManager(), "SelectDurationDialog");
        });

        ConstraintLayout layoutAdvancedOption = view.findViewById(R.id.layoutAdvanceOptions);
        childLayoutAdvanceOptions = view.findViewById(R.id.childLayoutAdvanceOptions);
        layoutAdvancedOption.setOnClickListener(v -> {
            clearCurrentViewFocus();
            hideKeyboard();
            navigateToAdvanceOptions();
        });

        ConstraintLayout includeMagicLiveCalendarLayout = view.findViewById(R.id.includeMagicLiveCalendarLayout);
        ConstraintLayout includeMyFreeBusyAvailabilityLayout = view.findViewById(R.id.includeMyFreeBusyAvailabilityLayout);
        ConstraintLayout reserveTheseTimesOnMyCalendarLayout = view.findViewById(R.id.reserveTheseTimesOnMyCalendarLayout);
        ConstraintLayout preventDoubleBookingLayout = view.findViewById(R.id.preventDoubleBookingLayout);
        switchCompatIncludeMagicLiveCalendar = view.findViewById(R.id.switchCompatIncludeMagicLiveCalendar);
        SwitchCompat switchCompatIncludeMyFreeBusyAvailability = view.findViewById(R.id.switchCompatIncludeMyFreeBusyAvailability);
        SwitchCompat switchCompatReserveTheseTimesOnMyCalendar = view.findViewById(R.id.switchCompatReserveTheseTimesOnMyCalendar);
        SwitchCompat switchCompatPreventDoubleBooking = view.findViewById(R.id.switchCompatPreventDoubleBooking);

        // The switches are seeded from the fields so their state survives a rebuilt view. Each row
        // tap toggles its switch, and the checked listener copies the value back.
        switchCompatIncludeMagicLiveCalendar.setChecked(includeLiveCalendar);
        switchCompatIncludeMyFreeBusyAvailability.setChecked(includeFreeBusy);
        switchCompatReserveTheseTimesOnMyCalendar.setChecked(blockTimes);
        switchCompatPreventDoubleBooking.setChecked(preventDoubleBooking);

        includeMagicLiveCalendarLayout.setOnClickListener(view13 ->
                switchCompatIncludeMagicLiveCalendar.setChecked(!switchCompatIncludeMagicLiveCalendar.isChecked()));
        // Turning the live calendar off unchecks and disables the free/busy switch. Turning it
        // back on only re-enables that switch and leaves it unchecked.
        switchCompatIncludeMagicLiveCalendar.setOnCheckedChangeListener((compoundButton, isLiveCalendar) -> {
                includeLiveCalendar = isLiveCalendar;
            if(isLiveCalendar){
                switchCompatIncludeMyFreeBusyAvailability.setEnabled(true);
            }else{
                switchCompatIncludeMyFreeBusyAvailability.setChecked(false);
                includeFreeBusy = false;
                switchCompatIncludeMyFreeBusyAvailability.setEnabled(false);
            }
        });

        includeMyFreeBusyAvailabilityLayout.setOnClickListener(view12 ->
                switchCompatIncludeMyFreeBusyAvailability.setChecked(!switchCompatIncludeMyFreeBusyAvailability.isChecked()));
        switchCompatIncludeMyFreeBusyAvailability.setOnCheckedChangeListener((compoundButton, isIncludeFreeBusy) ->
                includeFreeBusy = isIncludeFreeBusy);

        reserveTheseTimesOnMyCalendarLayout.setOnClickListener(view1 ->
                switchCompatReserveTheseTimesOnMyCalendar.setChecked(!switchCompatReserveTheseTimesOnMyCalendar.isChecked()));
        switchCompatReserveTheseTimesOnMyCalendar.setOnCheckedChangeListener((compoundButton, isBlockTimes) ->
                blockTimes = isBlockTimes);
        preventDoubleBookingLayout.setOnClickListener(view1 ->
                switchCompatPreventDoubleBooking.setChecked(!switchCompatPreventDoubleBooking.isChecked()));
        switchCompatPreventDoubleBooking.setOnCheckedChangeListener((compoundButton, isPreventDoubleBooking) ->
                preventDoubleBooking = isPreventDoubleBooking);

        // Calendar settings are fetched once per fragment. When the view is rebuilt they are
        // already set, so this also skips loadExistingData and prepareSuggestedEvents below.
        if(calendarSettings!=null) return;

        showProgressBar();
         storage.calendarSettings(requestResult -> {
                    if (requestResult != null && !requestResult.hasError() && getActivity() != null) {
                        // The response is parsed with Gson. The guard drops error responses and
                        // results that arrive after the fragment has left its activity; the
                        // progress bar is still hidden either way.
                        calendarSettings = new Gson().fromJson(requestResult.getResult().toString(), CalendarSettings.class);
                        allCalendars = new ArrayList<>();
                        calendars = new ArrayList<>();
                        for (CalendarSettings.Calendar cal : calendarSettings.settings.calendars) {
                            // Only calendars with owner or writer permission can be chosen as the
                            // booking calendar. The string comparison is case-insensitive, plus an
                            // exact match on the enum values.
                            if (cal.permission.equalsIgnoreCase("owner")
                                    || cal.permission.equalsIgnoreCase("writer")
                                    || cal.permission.equals(CalendarPermission.WRITER.getValue())
                                    || cal.permission.equals(CalendarPermission.OWNER.getValue())) {
                                cal.calendarSelectionType = Enums.CalendarSelectionType.SuggestTimes;
                                calendars.add(cal);
                                // Calendars the server already marks as selected start out
                                // selected.
                                if (cal.isSelected) {
                                    selectedCalendars.add(cal);
                                }
                            }
                            allCalendars.add(cal);
                        }
                        // Fallback when no writable calendar was selected: the first synced
                        // calendar in the full list is selected. It need not be writable. Once one
                        // is added the list is non-empty, so no further calendars are added.
                        for (CalendarSettings.Calendar cal : calendarSettings.settings.calendars) {
                            if (selectedCalendars.isEmpty() && cal.isSynced) {
                                cal.isSelected = true;
                                selectedCalendars.add(cal);
                            }
                        }
                        // Builds the label with the same rules as setCalendar.
                        String selectedOneCalendar = selectedCalendars.size() > 1 ? selectedCalendars.size() + " "
                                + getString(R.string.calendars) : !selectedCalendars.isEmpty() ?
                                selectedCalendars.get(0).title : getString(R.string.select_calendar);
                        tvCalendarValue.setText(selectedOneCalendar);

                        if (existingBookableSchedule != null) {
                            if (allCalendars != null) {
                                // In edit mode, each calendar's isSynced flag is reset to whether
                                // its id appears in the schedule's syncedCalendars.
                                for (CalendarSettings.Calendar cal : allCalendars) {
                                    cal.isSynced = false;
                                    for (String calId : existingBookableSchedule.syncedCalendars) {
                                        if (cal.calendarId.equals(calId)) {
                                            cal.isSynced = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The schedule's calendarToAddTo replaces the selection with a
                            // selected clone of the matching writable calendar. If no writable
                            // calendar matches, the selection is left empty and the label keeps
                            // its earlier text.
                            if (existingBookableSchedule.calendarToAddTo != null && !existingBookableSchedule.calendarToAddTo.isEmpty()) {
                                selectedCalendars.clear();
                                for (CalendarSettings.Calendar cal : calendars) {
                                    cal.isSelected = false;
                                    if (cal.calendarId.equals(existingBookableSchedule.calendarToAddTo)) {
                                        CalendarSettings.Calendar calendarClone = cal.clone();
                                        calendarClone.isSelected = true;
                                        cal.isSelected = true;
                                        selectedCalendars.add(calendarClone);
                                        tvCalendarValue.setText(setCalendar(selectedCalendars));
                                    }
                                }
                            }
                            // Needs allCalendars and calendars to be filled, which is why it runs
                            // inside this callback.
                            extractSyncedCalendarsFromExisting();
                        }
                    }
                    hideProgressBar();
                });
        // This runs right after the settings request is issued and uses only the schedule and the
        // views, not the calendar data.
        if (existingBookableSchedule != null) {
            loadExistingData();
        }
        prepareSuggestedEvents();
    }

    /**
     * Chooses the synced calendars to publish to the singleton. The ids come from the chosen set
     * when sets are supported, otherwise from the schedule's syncedCalendars. Each id found in
     * allCalendars adds a selected clone, and unknown ids are skipped. If nothing matches, the
     * default writable calendar is used, then the first writable calendar. If calendars is empty
     * too, an empty list is published.
     */
    private void extractSyncedCalendarsFromExisting() {
        ArrayList<CalendarSettings.Calendar> calendarsToSave = new ArrayList<>();
        ArrayList<String> syncedCalendarIds = new ArrayList<>();
        if (hasAvailabilitySupport() && availabilitySet != null) {
            syncedCalendarIds = availabilitySet.getSyncCalendars();
        } else if (existingBookableSchedule.syncedCalendars != null && existingBookableSchedule.syncedCalendars.length > 0) {
            for (String id : existingBookableSchedule.syncedCalendars) {
                syncedCalendarIds.add(id);
            }
        }
        for (String id : syncedCalendarIds) {
            for (CalendarSettings.Calendar calSetting : allCalendars) {
                if (calSetting.calendarId.equals(id)) {
                    CalendarSettings.Calendar clone = calSetting.clone();
                    clone.isSelected = true;
                    calendarsToSave.add(clone);
                    break;
                }
            }
        }
        if (calendarsToSave.isEmpty()) {
            for (CalendarSettings.Calendar cal : calendars) {
                if (cal.isDefault) {
                    CalendarSettings.Calendar clone = cal.clone();
                    clone.isSelected = true;
                    calendarsToSave.add(clone);
                    break;
                }
            }
            if (calendarsToSave.isEmpty() && !calendars.isEmpty()) {
                CalendarSettings.Calendar clone = calendars.get(0).clone();
                clone.isSelected = true;
                calendarsToSave.add(clone);
            }
        }
        BookableSingleton.getInstance().setSelectedCalendars(calendarsToSave);
    }

    /**
     * Copies the edited schedule into the form and relabels the header title and Done button for
     * editing. The schedule's time zone is applied again here.
     */
    private void loadExistingData() {
        etUrl.setText(Helper.nullSafeValue(existingBookableSchedule.url));
        etTitle.setText(Helper.nullSafeValue(existingBookableSchedule.title));
        tvDurationValue.setText(getString(R.string._minutes, duration));
        tvDurationValue.setText(Helper.nullSafeValue(existingBookableSchedule.description));
        headerView.getDoneButton().setText(getString(R.string.save));
        layoutAcceptNewBookings.setVisibility(View.VISIBLE);
        tvAddLocation.setText(Helper.nullSafeValue(existingBookableSchedule.location));
        // A numeric customStart is passed to Date as milliseconds and shown as a short date. Any
        // other text is shown as stored. customEnd is handled the same way below.
        if (existingBookableSchedule.customStart != null && !existingBookableSchedule.customStart.isEmpty()) {
            viewScheduleStartEnd.setVisibility(View.VISIBLE);
            if (Helper.isNumber(existingBookableSchedule.customStart)) {
                Date startDate = new Date(Helper.parseToLong(existingBookableSchedule.customStart));
                tvScheduleStarts.setText(Dates.toCustomFormat(startDate, "EEE, MM/dd/yy", Locale.getDefault()));
            }else {
                tvScheduleStarts.setText(existingBookableSchedule.customStart);
            }
        }
        if (existingBookableSchedule.customEnd != null && !existingBookableSchedule.customEnd.isEmpty()) {
            viewScheduleStartEnd.setVisibility(View.VISIBLE);
            if (Helper.isNumber(existingBookableSchedule.customEnd)) {
                Date endDate = new Date(Helper.parseToLong(existingBookableSchedule.customEnd));
                tvScheduleEnds.setText(Dates.toCustomFormat(endDate, "EEE, MM/dd/yy", Locale.getDefault()));
            } else {
                tvScheduleEnds.setText(existingBookableSchedule.customEnd);
            }
        }
        etAddDescription.setText(Helper.nullSafeValue(existingBookableSchedule.description));

        headerView.setTitleText(getString(R.string.edit_bookable_schedule));
        // The accept-new-bookings switch, shown only in edit mode, starts from the schedule's
        // active flag. createBookable sends it as isActive.
        switchAcceptNewBookings.setChecked(existingBookableSchedule.active);
        tvDurationValue.setText(getString(R.string._minutes, duration));
        if(existingBookableSchedule.timezone!= null && !existingBookableSchedule.timezone.isEmpty()){
            BookableSingleton.getInstance().setSelectedTimeZone(TimeZone.getTimeZone(existingBookableSchedule.timezone));
        }
    }

    /**
     * The listener is attached after show and replaces advanceOptions with whatever object the
     * sheet returns.
     */
    private void navigateToAdvanceOptions() {
        BookableAdvanceOptionsFragment advanceOptionsFragment = BookableAdvanceOptionsFragment.getNewInstance(advanceOptions);
        advanceOptionsFragment.show(getParentFragmentManager(), "advance_options");
        advanceOptionsFragment.setAdvanceOptionsListener(options -> advanceOptions = options);
    }

    private void navigateToSuggestedTimes() {
        clearCurrentViewFocus();
        hideKeyboard();
        // The editor receives clones of every calendar. The originals' isSelected flags are
        // cleared first, and that change stays on the fragment's own calendar objects.
        ArrayList<CalendarSettings.Calendar> calendarClones = calendars != null ? new ArrayList<>(calendars.size()) : new ArrayList<>();
        if (allCalendars != null) {
            for (CalendarSettings.Calendar cal : allCalendars) {
                cal.isSelected = false;
                calendarClones.add(cal.clone());
            }
        }
        // The current raw lists go to the editor with no set. On return, the three lists are
        // replaced wholesale and the rows are rebuilt.
        BookableTimesFragment timesSelectorFragment = BookableTimesFragment.getNewInstance(duration, individualEvents, recurringEvents, removedSlots, calendarClones, null, hasAvailabilitySupport());
        timesSelectorFragment.show(getParentFragmentManager(), "bookable_times");
        timesSelectorFragment.setBookableSchedulesSelector(new BookableSchedulesSelector() {
            @Override
            public void onSelectedEvents(ArrayList<WeekViewEvent> recurring, ArrayList<WeekViewEvent> individual, ArrayList<WeekViewEvent> removed) {
                recurringEvents = recurring;
                individualEvents = individual;
                removedSlots = removed;
                prepareSuggestedEvents();
            }
        });
    }

    private void navigateToStartDatePicker() {
        clearCurrentViewFocus();
        hideKeyboard();
        // Choosing the picker's "today" option clears customStartDate, so the request then carries
        // "None" for the start.
        ScheduleDatePicker scheduleDatePicker = ScheduleDatePicker.getNewInstance(getString(R.string.schedule_starts),
                getString(R.string.today), null);
        scheduleDatePicker.show(getParentFragmentManager(), "Schedule_DatePicker");
        scheduleDatePicker.setDateSelectedListener(new DateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                tvScheduleStarts.setText(Dates.toCustomFormat(date, "EEE, MM/dd/yy", Locale.getDefault()));
                customStartDate = date;
            }

            @Override
            public void onSelectedOtherOption(String option) {
                customStartDate = null;
                tvScheduleStarts.setText(option);
            }
        });
    }

    private void navigateToEndDatePicker() {
        clearCurrentViewFocus();
        hideKeyboard();
        // Choosing "never" clears customEndDate, so the request then carries "None" for the end.
        ScheduleDatePicker scheduleDatePicker = ScheduleDatePicker.getNewInstance(getString(R.string.schedule_ends),
                getString(R.string.never), null);
        scheduleDatePicker.show(getParentFragmentManager(), "Schedule_DatePicker");
        scheduleDatePicker.setDateSelectedListener(new DateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                customEndDate = date;
                tvScheduleEnds.setText(Dates.toCustomFormat(date, "EEE, MM/dd/yy", Locale.getDefault()));
            }

            @Override
            public void onSelectedOtherOption(String option) {
                customEndDate = null;
                tvScheduleEnds.setText(option);
            }
        });
    }

    private void navigateToAddRecipient() {
        clearCurrentViewFocus();
        hideKeyboard();
        // The dialog returns all three guest values at once, keeping recipients, recipientsCount
        // and recipientsArray consistent before the labels are refreshed.
        AddAttendeesDialog addAttendeesDialog = AddAttendeesDialog.getNewInstance(recipientsArray, (recipients, recipientsCount, recipientsArray) -> {
            this.recipientsArray = recipientsArray;
            this.recipientsCount = recipientsCount;
            this.recipients = MetaDataHelper.getStringRecipients(recipientsArray);
            setAdditionGuests();
            hideKeyboard();
        });
        addAttendeesDialog.show(getParentFragmentManager(), "add_recipients");
    }

    /**
     * Does nothing until the calendar settings have loaded. Before showing, each writable
     * calendar's isSelected flag is synced by id with the current selection.
     */
    private void navigateToCalendarSelector() {
        hideKeyboard();
        if (calendars != null) {
            if (!selectedCalendars.isEmpty()) {
                for (CalendarSettings.Calendar calendarSetting : calendars) {
                    calendarSetting.isSelected = false;
                    for (CalendarSettings.Calendar selectedCal : selectedCalendars) {
                        if (calendarSetting.calendarId.equals(selectedCal.calendarId)) {
                            calendarSetting.isSelected = true;
                            break;
                        }
                    }
                }
            }
            // The dialog is built once and refreshed with updateData afterwards. Its callback
            // swaps in the new selection list and dismisses the dialog.
            if (choiceCalendarsDialog == null) {
                choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars, calenders -> {
                    selectedCalendars = calenders;
                    tvCalendarValue.setText(setCalendar(selectedCalendars));
                    choiceCalendarsDialog.dismiss();
                }, getString(R.string.choose_calendar));
            } else {
                choiceCalendarsDialog.updateData(calendars);
            }
            for (CalendarSettings.Calendar calendar : calendars) {
                calendar.calendarSelectionType = Enums.CalendarSelectionType.SuggestTimes;
            }
            choiceCalendarsDialog.show(getChildFragmentManager(), "calendar_selector");
        }
    }
    /**
     * Requires the calendar settings. The dialog appears when hasZoomCredentials is set or the
     * account is not isOutlook. Because the dialog is built once, its has_zoom argument keeps the
     * value from the first call.
     */
    private void navigateToAddMeetLocation() {
        if (calendarSettings == null) return;
        if (calendarSettings.hasZoomCredentials || !isOutlook) {
            if (addLocationDialog == null) {
                addLocationDialog = new AddLocationDialog(meetLink -> {
                    link = meetLink;
                    tvAddLocation.setText(meetLink);
                });
                Bundle args = new Bundle();
                args.putBoolean("has_zoom", calendarSettings.hasZoomCredentials);
                addLocationDialog.setArguments(args);
            }
            addLocationDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
        }
    }
    /**
     * Picking a set makes it current and rebuilds the rows. Asking to edit a set opens the slot
     * editor for that set.
     */
    private void navigateToSelectedAvailability() {
        clearCurrentViewFocus();
        hideKeyboard();
        chooseAvailabilityFragment = ChooseAvailabilityFragment.getNewInstance(availabilitySet, new AvailabilitySelector() {
            @Override
            public void onSelectedItem(BookableAvailabilitySet set) {
                availabilitySet = set;
                prepareSuggestedEvents();
            }

            @Override
            public void onSelectedItemToEdit(BookableAvailabilitySet availabilitySet) {
                navigateToSuggestedTimes(availabilitySet, chooseAvailabilityFragment);
            }
        });
        chooseAvailabilityFragment.show(getChildFragmentManager(), "choose_availability");
    }

    /**
     * Switches the singleton time zone to the set's zone and converts the set's slots into editor
     * events in that zone. The editor then opens in set mode. The zone is not restored afterwards.
     */
    private void navigateToSuggestedTimes(BookableAvailabilitySet set, ChooseAvailabilityFragment chooseAvailabilityFragment) {
        TimeZone timeZone = TimeZone.getTimeZone(set.getTimeZone());
        BookableSingleton.getInstance().setSelectedTimeZone(timeZone);
        ArrayList<CalendarSettings.Calendar> calendarClones = calendars != null ? new ArrayList<>(calendars.size()) : new ArrayList<>();
        if (allCalendars != null) {
            for (CalendarSettings.Calendar cal : allCalendars) {
                cal.isSelected = false;
                calendarClones.add(cal.clone());
            }
        }
        ArrayList<WeekViewEvent> recurring = SuggestedEventsHelper.suggestedEventsToRecurringSlots(set.getRecurringSlots());
        ArrayList<WeekViewEvent> removed = SuggestedEventsHelper.suggestedEventsToExcludedSlots(set.getExcludedSlots(),
                timeZone.getID(), set.getRecurringSlots());
        ArrayList<WeekViewEvent> individual = SuggestedEventsHelper.suggestedEventsToIndividualSlots(set.getIndividualSlots(),
                timeZone.getID());
        BookableTimesFragment timesSelectorFragment = BookableTimesFragment.getNewInstance(duration,
                individual, recurring, removed, calendarClones, set, true);
        timesSelectorFragment.show(getParentFragmentManager(), "bookable_times");
        timesSelectorFragment.setBookableSchedulesSelector(new BookableSchedulesSelector() {
            // In set mode, changes come back through onAvailabilityUpdated, so the raw-slot
            // callback does nothing.
            @Override
            public void onSelectedEvents(ArrayList<WeekViewEvent> recurring, ArrayList<WeekViewEvent> individual,
                                         ArrayList<WeekViewEvent> removed) {

            }

            @Override
            public void onAvailabilityUpdated(BookableAvailabilitySet set) {
                // Only the set currently in use is swapped and redrawn. The cached list is
                // refreshed from the singleton either way, and the chooser is told to resume so it
                // reloads its rows.
                if (availabilitySet != null && availabilitySet.getId().equals(set.getId())) {
                    availabilitySet = set;
                    prepareSuggestedEvents();
                }
                availabilitySets = BookableSingleton.getInstance().getBookableAvailabilitySets();
                if (chooseAvailabilityFragment != null) {
                    chooseAvailabilityFragment.onResume();
                }
            }
        });
    }

    /**
     * The value shows the guest summary, and the label switches to the additional_guest text once
     * any guest exists.
     */
    private void setAdditionGuests() {
        tvGuestValue.setText(setGuestsData());
        tvGuestLabel.setText(getString(recipientsArray.size() != 0 ? R.string.additional_guest : R.string.add_guest));
    }

    /**
     * Rebuilds the displayed rows: a WEEKLY header and the recurring slots in list order, then an
     * overrides header, then individual, excluded and still-available slots sorted by start. With
     * a set, the set's zone is applied and the three slot lists are regenerated from the set
     * first.
     */
    private void prepareSuggestedEvents() {
        if (availabilitySet != null) {
            BookableSingleton.getInstance().setSelectedTimeZone(TimeZone.getTimeZone(availabilitySet.getTimeZone()));
            recurringEvents = SuggestedEventsHelper.suggestedEventsToRecurringSlots(availabilitySet.getRecurringSlots());
            removedSlots = SuggestedEventsHelper.suggestedEventsToExcludedSlots(availabilitySet.getExcludedSlots(),
                    BookableSingleton.getInstance().getSelectedTimeZone().getID(), availabilitySet.getRecurringSlots());
            individualEvents = SuggestedEventsHelper.suggestedEventsToIndividualSlots(availabilitySet.getIndividualSlots(),
                    BookableSingleton.getInstance().getSelectedTimeZone().getID());
            sortIndividualEvents();
            sortRecurringEvents();
        }
        suggestedCalendarEvents.clear();
        // Groups weekly slots by Calendar.DAY_OF_WEEK (Sunday is 1), so the slots open on an
        // excluded date's weekday can be found below.
        HashMap<Integer, ArrayList<WeekViewEvent>> allRecurringByDay = new HashMap<>();
        if (!recurringEvents.isEmpty()) {
            WeekViewEvent weeklyEvent = new WeekViewEvent();
            weeklyEvent.setEventType(WeekViewEventType.RECURRING);
            weeklyEvent.setName(getString(R.string.weekly).toUpperCase(Locale.ROOT));
            suggestedCalendarEvents.add(weeklyEvent);
            for (WeekViewEvent event : recurringEvents) {
                int currentDay = event.getStartTime().get(Calendar.DAY_OF_WEEK);
                if (allRecurringByDay.containsKey(currentDay)) {
                    ArrayList<WeekViewEvent> tempEvents = allRecurringByDay.get(currentDay);
                    tempEvents.add(event);
                } else {
                    ArrayList<WeekViewEvent> tempEvents = new ArrayList<>();
                    tempEvents.add(event);
                    allRecurringByDay.put(currentDay, tempEvents);
                }
                event.setEventType(WeekViewEventType.RECURRING);
            }
        }
        suggestedCalendarEvents.addAll(recurringEvents);
        // The overrides header is added even when only excluded slots exist. Unlike the WEEKLY
        // header, it gets no event type.
        if (!individualEvents.isEmpty() || !removedSlots.isEmpty()){
            WeekViewEvent individualEvent = new WeekViewEvent();
            individualEvent.setName(getString(R.string.specific_date_overrides).toUpperCase(Locale.ROOT));
            suggestedCalendarEvents.add(individualEvent);
        }
        ArrayList<WeekViewEvent> allEvents = new ArrayList<>();
        HashMap<String, ArrayList<WeekViewEvent>> allIndividualByDay = new HashMap<>();
        if (!individualEvents.isEmpty()){
            for (WeekViewEvent event : individualEvents) {
                // Individual slots are keyed by their formatted start date, so an override date
                // that also has individual slots is handled differently when exclusions are
                // grouped below.
                String key = Dates.suggestedEventDateFormat.format(event.getStartTime().getTime());
                event.setEventType(WeekViewEventType.INDIVIDUAL);
                if (allIndividualByDay.containsKey(key)) {
                    ArrayList<WeekViewEvent> tempEvents = allIndividualByDay.get(key);
                    tempEvents.add(event);
                } else {
                    ArrayList<WeekViewEvent> tempEvents = new ArrayList<>();
                    tempEvents.add(event);
                    allIndividualByDay.put(key, tempEvents);
                }
            }
            allEvents.addAll(individualEvents);
        }
        // Exclusions are retyped as REMOVED_SLOT and grouped by the same date key as individual
        // slots.
        if (!removedSlots.isEmpty()) {
            HashMap<String, ArrayList<WeekViewEvent>> removedSlotsHashMap = new HashMap<>();
            for (WeekViewEvent removedRecurring : removedSlots) {
                removedRecurring.setEventType(WeekViewEventType.REMOVED_SLOT);
                String key = Dates.suggestedEventDateFormat.format(removedRecurring.getStartTime().getTime());
                if (removedSlotsHashMap.containsKey(key)) {
                    ArrayList<WeekViewEvent> tempEvents = removedSlotsHashMap.get(key);
                    tempEvents.add(removedRecurring);
                } else {
                    ArrayList<WeekViewEvent> tempEvents = new ArrayList<>();
                    tempEvents.add(removedRecurring);
                    removedSlotsHashMap.put(key, tempEvents);
                }
            }
            for (HashMap.Entry<String, ArrayList<WeekViewEvent>> removedSlotEntry : removedSlotsHashMap.entrySet()) {
                int currentDay = removedSlotEntry.getValue().get(0).getStartTime().get(Calendar.DAY_OF_WEEK);
                WeekViewEvent firstRemovedSlot = removedSlotEntry.getValue().get(0).clone();
                ArrayList<WeekViewEvent> availableSlots = allRecurringByDay.get(currentDay);
                // A date with no individual slots, where the exclusions cover at least as many
                // slots as its weekday has (or the weekday has none), shows as a single excluded
                // row. A date with individual slots and full coverage adds no row for its
                // exclusions.
                if (!allIndividualByDay.containsKey(removedSlotEntry.getKey())
                        && (availableSlots == null || removedSlotEntry.getValue().size() >= availableSlots.size())) {
                    allEvents.add(removedSlotEntry.getValue().get(0));
                } else if (availableSlots != null && removedSlotEntry.getValue().size() < availableSlots.size()) {
                    // Recurring slots of that weekday that were not removed stay available on this date
                    for (WeekViewEvent item : availableSlots) {
                        boolean isExist = false;
                        for (WeekViewEvent removedSlotItem : removedSlotEntry.getValue()) {
                            // Surviving slots are matched against exclusions by recurringId.
                            if (removedSlotItem.getRecurringId() == item.getRecurringId()) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            WeekViewEvent available = item.clone();
                            // Places the surviving weekly slot on the excluded date, keeping its
                            // own hour, minute and second. The end is start plus the slot's
                            // length. For example, 14:00 to 14:45 gives 2700 seconds and an end of
                            // 14:45.
                            Calendar availableStart = Calendar.getInstance();
                            availableStart.setTimeInMillis(firstRemovedSlot.getStartTime().getTimeInMillis());
                            availableStart.set(Calendar.HOUR_OF_DAY, item.getStartTime().get(Calendar.HOUR_OF_DAY));
                            availableStart.set(Calendar.MINUTE, item.getStartTime().get(Calendar.MINUTE));
                            availableStart.set(Calendar.SECOND, item.getStartTime().get(Calendar.SECOND));
                            available.setStartTime(availableStart);
                            long seconds = (item.getEndTime().getTimeInMillis() - item.getStartTime().getTimeInMillis()) / 1000;
                            Calendar availableEnd = Calendar.getInstance();
                            availableEnd.setTimeInMillis(availableStart.getTimeInMillis());
                            availableEnd.add(Calendar.SECOND, (int) seconds);
                            available.setEndTime(availableEnd);
                            available.setEventType(WeekViewEventType.AVAILABLE_SLOT);
                            allEvents.add(available);
                        }
                    }
                }
            }
        }
        // Only the override rows are sorted here. The recurring rows above them keep
        // recurringEvents order, which the delete handler depends on.
        Collections.sort(allEvents, new Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent o1, WeekViewEvent o2) {
                return Long.compare(o1.getStartTime().getTimeInMillis(), o2.getStartTime().getTimeInMillis());
            }
        });
        suggestedCalendarEvents.addAll(allEvents);
        // Shows the set's name when there are rows and a set is chosen, an empty label when there
        // are rows but no set, and the prompt when there are no rows.
        tvAvailableTimesValue.setText(suggestedCalendarEvents.size() > 0 ? availabilitySet != null ? availabilitySet.getName() : "" : getString(R.string.set_availability));
        suggestedTimesAdapter.notifyDataSetChanged();
        }

    private void onDoneClicked() {
        hideKeyboard();
        // Uses the same plan gate as the Done button's label: nothing is saved and a dialog
        // explains the upgrade.
        if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(email)) && isOutlook) {
            EmailMeHowDialog emailMeHowDialog = new EmailMeHowDialog(email, getString(R.string.upgrade_your_boomerang_in_our_desktop_suggest_times));
            emailMeHowDialog.show(getParentFragmentManager(), "EmailMeHowDialog");
            return;
        }
        // A new schedule, or an edited one linked to a set, needs a set. Without one, a set named
        // "Available hours" is saved first, and its response callback then calls createBookable.
        if (hasAvailabilitySupport() && availabilitySet == null) {
            createNewAvailability("Available hours");
        } else {
            createBookable();
        }
    }

    /**
     * Builds the request from the form, validates it, then posts to the edit or create endpoint.
     * On success it goes back and notifies the listener. Errors leave the screen open with no
     * message.
     */
    private void createBookable() {
        NewBookableSchedule newBookableSchedule = new NewBookableSchedule();
        newBookableSchedule.title = etTitle.getText().toString();
        // With set support this dereferences availabilitySet. onDoneClicked only arrives here with
        // a set, and the save callback assigns one before calling.
        newBookableSchedule.timeZoneId = hasAvailabilitySupport() ? availabilitySet.getTimeZone() : BookableSingleton.getInstance().getSelectedTimeZone().getID();
        newBookableSchedule.url = "" + etUrl.getText().toString();
        newBookableSchedule.duration = "" + duration;
        // The raw slot lists are sent only for schedules without set support. Otherwise the
        // availability travels inside selectedAvailability.
        if (!hasAvailabilitySupport()) {
            newBookableSchedule.recurringEvents = recurringEvents;
            newBookableSchedule.individualEvents = individualEvents;
            newBookableSchedule.removedRecurringEvents = removedSlots;
        }
        newBookableSchedule.calendarId = selectedCalendars.size() > 0 ? selectedCalendars.get(0).calendarId : "";
        if (!hasAvailabilitySupport()) {
            StringBuilder syncedCalendars = new StringBuilder();
            List<CalendarSettings.Calendar> calenders = BookableSingleton.getInstance().getSelectedCalendars();
            // Without a set, two or more selected calendars are all sent, joined with commas (for
            // example, ids a and b give "a,b"). A single calendar is sent only when it is marked
            // synced.
            if (calenders.size() > 1) {
                for (int i = 0; i < calenders.size(); i++) {
                    if (i != 0) {
                        syncedCalendars.append(",");
                    }
                    syncedCalendars.append(calenders.get(i).calendarId);
                }
            } else if (!calenders.isEmpty()) {
                if (calenders.get(0).isSynced) {
                    syncedCalendars.append(calenders.get(0).calendarId);
                }
            }
            newBookableSchedule.syncedCalendarIds = syncedCalendars.toString();
        } else {
            if (availabilitySet != null) {
                newBookableSchedule.syncedCalendarIds = StringUtil.join(availabilitySet.getSyncCalendars(), ",");
            }
        }
        newBookableSchedule.additionalRecipients = recipientsArray;
        // The dates are converted from milliseconds to whole seconds. For example, 90000 ms gives
        // "90". An unset date gives "None".
        newBookableSchedule.customStartDate = customStartDate == null ? "None" : "" + (customStartDate.getTime() / 1000);
        newBookableSchedule.customEndDate = customEndDate != null ? "" + (customEndDate.getTime() / 1000) : "None";
        // An empty field, or one still showing the add_location text, sends no location.
        if (!(tvAddLocation.getText().toString().isEmpty() || tvAddLocation.getText().toString().equals(getString(R.string.add_location)))) {
            newBookableSchedule.location = tvAddLocation.getText().toString();
        }
        newBookableSchedule.maxDays = advanceOptions.getFutureBookings();
        newBookableSchedule.maxMeetings = advanceOptions.getMaxMeetingsPerDay();
        newBookableSchedule.maxMeetingsUnit = advanceOptions.maxMeetingsUnit;
        newBookableSchedule.minNotice = advanceOptions.getMinNotice();
        newBookableSchedule.reminderMinutes = advanceOptions.getReminder();
        newBookableSchedule.bufferBetween = advanceOptions.getBufferBetween();
        newBookableSchedule.startTimeIncrement = advanceOptions.getStartIncrements();
        if (!etAddDescription.getText().toString().isEmpty()) {
            newBookableSchedule.description = etAddDescription.getText().toString();
        }

        // Validation runs after the payload is built but before any progress bar or request, so a
        // rejected form only shows a toast.
        if (!isInputDataValidated()) return;
        if (existingBookableSchedule != null) {
            // For edits, the schedule's existing url serves as the request id.
            newBookableSchedule.id = existingBookableSchedule.url;
            newBookableSchedule.isActive = switchAcceptNewBookings.isChecked();
        }
        if (availabilitySet != null) {
            newBookableSchedule.selectedAvailability = availabilitySet;
        }
        PostData postData = newBookableSchedule.getPostData();
        showProgressBar();
        if (existingBookableSchedule != null) {
            storage.saveEditBookableSchedules(postData, requestResult -> {
                        if (requestResult != null && !requestResult.hasError()) {
                            if (getActivity() != null) {
                                Helper.hideKeyboard(getActivity(), etTitle);
                                getActivity().onBackPressed();
                            }
                            listener.onBookableUpdated(true);
                        }
                        // The progress bar is hidden whether the save succeeded or failed.
                        hideProgressBar();
            });
        } else {
            storage.createBookableSchedules(postData, result -> {
                        if (result != null && !result.hasError()) {
                            if (getActivity() != null) {
                                Helper.hideKeyboard(getActivity(), etTitle);
                                getActivity().onBackPressed();
                            }
                            listener.onBookableCreated(true);
                        }
                        hideProgressBar();
            });
        }
    }

    /**
     * Checks, in order: title, booking calendar, at least one weekly or individual slot, start not
     * after end, and a non-empty URL. The first failure shows its toast and returns false.
     * Exclusions alone do not count as slots.
     */
    private boolean isInputDataValidated() {
        String link = etUrl.getText().toString();
        if (etTitle.getText().toString().isEmpty()) {
            InAppNotification.showToast(getString(R.string.please_enter_title_for_event));
            return false;
        }
        if (selectedCalendars.isEmpty()) {
            InAppNotification.showToast(getString(R.string.please_select_calendar_for_suggest_times));
            return false;
        }
        if (recurringEvents.isEmpty() && individualEvents.isEmpty()) {
            InAppNotification.showToast(getString(R.string.please_select_time_slot));
            return false;
        }
        if (customStartDate != null && customEndDate != null && customStartDate.getTime() > customEndDate.getTime()) {
            InAppNotification.showToast(getString(R.string.please_select_correct_start_end_date));
            return false;
        }
        if (link.isEmpty()) {
            InAppNotification.showToast(getString(R.string.please_enter_url_for_schedule));
            return false;
        }
        return true;
    }

    /**
     * A full overlay that is shown during the settings fetch and each save.
     */
    @Override
    protected void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
        }

        /**
         * False only when editing a schedule that has no availability set. New schedules always
         * use sets.
         */
        private boolean hasAvailabilitySupport() {
        return existingBookableSchedule == null || existingBookableSchedule.availabilitySet != null;
        }

        /**
         * Builds a set from the current raw slots and saves it.
         */
        private void createNewAvailability(String title) {
        BookableAvailabilitySet availabilitySet = preparedAvailability(title, true);
        requestSaveAvailability(availabilitySet);
        }

        /**
         * Converts the three slot lists into the set's slot form, flagging exclusions as excluded
         * and cloning individual slots first. The zone and synced calendars come from the
         * singleton. The set is marked default when no set is current.
         */
        private BookableAvailabilitySet preparedAvailability(String title, boolean availabilityIsSaved) {
        BookableAvailabilitySet newSet = new BookableAvailabilitySet();
        newSet.setTimeZone(BookableSingleton.getInstance().getSelectedTimeZone().getID());
        newSet.setName(title);
        ArrayList<SuggestCalendarEvent> recurringSlots = new ArrayList<>();
        ArrayList<SuggestCalendarEvent> excludedSlots = new ArrayList<>();
        ArrayList<SuggestCalendarEvent> individualSlots = new ArrayList<>();
        for (WeekViewEvent recurring : recurringEvents) {
            recurringSlots.add(SuggestCalendarEvent.WeekViewEventToThis(recurring, false, availabilityIsSaved));
        }
        for (WeekViewEvent excluded : removedSlots) {
            excludedSlots.add(SuggestCalendarEvent.WeekViewEventToThis(excluded, true, availabilityIsSaved));
        }
        for (WeekViewEvent individual : individualEvents) {
            individualSlots.add(SuggestCalendarEvent.IndividualWeekViewEventToThis(individual.clone(), availabilityIsSaved));
        }
        newSet.setRecurringSlots(recurringSlots);
        newSet.setIndividualSlots(individualSlots);
        newSet.setExcludedSlots(excludedSlots);
        newSet.setSyncedCalendars(BookableSingleton.getInstance().getSelectedCalendars());
        newSet.convertSyncedCalendarsToStringArr();
        if (availabilitySet == null) {
            newSet.setDefault(true);
        }
        return newSet;
        }

        private void requestSaveAvailability(BookableAvailabilitySet availabilitySet) {
        // A set with no synced calendars falls back to the default writable calendar, which also
        // replaces the singleton's selection. This needs calendars to be loaded. Without a default
        // calendar the set stays empty.
        if (availabilitySet.getSyncCalendars() == null || availabilitySet.getSyncCalendars().isEmpty()) {
            for (CalendarSettings.Calendar calendar : calendars) {
                if (calendar.isDefault) {
                    ArrayList<CalendarSettings.Calendar> calendarArrays = new ArrayList<>();
                    calendarArrays.add(calendar);
                    BookableSingleton.getInstance().setSelectedCalendars(calendarArrays);
                    availabilitySet.setSyncedCalendars(calendarArrays);
                    availabilitySet.convertSyncedCalendarsToStringArr();
                    break;
                }
            }
        }
        PostData postData = availabilitySet.getPostData();
        Locator.getStorageFacade().saveAvailabilitySet(postData, new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // The response's "availabilitySet" object replaces the matching cached set when
                // the request carried an id. Otherwise it is appended, adopted as the current set,
                // and, while the screen is still open, the schedule is created from it. A JSON
                // failure leaves everything unchanged.
                if (!result.hasError()) {
                    try {
                        JSONObject json = new JSONObject(result.getResult().toString());
                        // Gson reads the "availabilitySet" object from the response, and its
                        // synced calendars are converted the same way as for locally built sets.
                        BookableAvailabilitySet added = new Gson().fromJson(json.get("availabilitySet").toString(), BookableAvailabilitySet.class);
                        added.convertSyncedCalendarsToStringArr();
                        if (availabilitySet.getId() != null) {
                            ArrayList<BookableAvailabilitySet> allAvailabilities = BookableSingleton.getInstance().getBookableAvailabilitySets();
                            for (int i = 0; i < allAvailabilities.size(); i++) {
                                if (allAvailabilities.get(i).getId().equals(added.getId())) {
                                    allAvailabilities.set(i, added);
                                    BookableSingleton.getInstance().setBookableAvailabilitySets(allAvailabilities);
                                    break;
                                }
                            }
                        } else {
                            BookableSingleton.getInstance().getBookableAvailabilitySets().add(added);
                            AddEditBookableFragment.this.availabilitySet = added;
                            // The field is set before this call, so createBookable finds a set and
                            // uses its time zone and synced calendars.
                            if (getActivity() != null) createBookable();
                        }
                      } catch (JSONException ignore) {
                    }
                }
            }
        });
    }
}
