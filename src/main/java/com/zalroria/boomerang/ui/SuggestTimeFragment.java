/*
 * Builds and sends a "suggest times" request. Calendar settings load once, and the writable
 * calendars and the user's picks are held in fields. The pick list is kept in step with the
 * week-view events that are passed to and from CalendarViewFragment. Guests, duration, location
 * and the option switches are edited through dialogs and switches. On submit the fields go into
 * one PostData, and the HTML the server returns is handed to the Listener. onCreate must find a
 * listener, or the fragment pops itself off the back stack. onViewCreated wires the view and
 * starts the settings load only while calendarSettings is still null.
 */
package com.zalroria.boomerang.ui;

import android.content.res.ColorStateList;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewUtil;
import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.enums.CalendarPermission;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.models.Events;
import com.zalroria.boomerang.models.ServerEvent;
import com.zalroria.boomerang.models.SuggestedCalendarEvent;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only analyticsCategory is written to and read from a Parcel. A fragment made by CREATOR starts
 * every other field at its default, including a null listener.
 */
public class SuggestTimeFragment extends BaseFragment implements Parcelable {
    public static final String TAG = "SuggestTimeFragment";

    private SuggestedTimesAdapter suggestedTimesAdapter;
    /**
     * Holds the time slots the user picked, which the adapter displays. It is final and is only
     * ever cleared and refilled in place, in setResults, so the reference given to the adapter
     * stays the one this class edits.
     */
    private final List<SuggestedCalendarEvent> suggestedCalendarEvents = new LinkedList<>();

    private AddGuestDialog addGuestDialog;

    private SelectDurationDialog selectDurationDialog;

    private AddLocationDialog addLocationDialog;

    private ChoiceCalendarsDialog choiceCalendarsDialog;

    private ScrollView scrollView;

    /**
     * calendars holds only the owner or writer calendars, and allCalendars holds every calendar
     * from settings. Both stay null until the settings callback runs, and the calendar and time
     * rows ignore taps until then.
     */
    private List<CalendarSettings.Calendar> calendars, allCalendars;

    /**
     * Seeded with the first synced writable calendar and replaced wholesale by the
     * ChoiceCalendarsDialog callback. On submit only the first entry's calendarId is sent.
     */
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();
    private EditText tvAddLocation;
    private CalendarSettings calendarSettings;
    private Events events;
    private TextView tvDurationValue, tvCalendarValue, tvClearAll, tvGuestValue, tvSuggestTimesValue;
    /**
     * Length of each suggested slot in minutes. It changes through SelectDurationDialog and
     * through results from CalendarViewFragment.
     */
    private int duration = 60;
    private String link = "";
    private String suggestedTimes = "";
    private StorageFacade storage;
    /**
     * The server field shareFreeBusy is true only when includeFreeBusy and includeLiveCalendar are
     * both true. Switching the live calendar off also forces includeFreeBusy to false.
     */
    private boolean includeLiveCalendar = true, includeFreeBusy = true, blockTimes = false, preventDoubleBooking = true;
    /**
     * The comma-joined guest addresses. It is kept together with recipientsArray and
     * recipientsCount, and all three are set from the "to" argument or from the AddGuestDialog
     * callback.
     */
    private String recipients = "";
    private String[] recipientsArray;
    private int recipientsCount = 0;
    /**
     * Every event shown in the calendar view, suggested slots included. Entries are matched to
     * suggestedCalendarEvents by id when a pick is removed.
     */
    private List<WeekViewEvent> weekViewEvents = new ArrayList<>();

    private String subject = "";
    private List<EmailAddress> to;

    private String analyticsCategory;

    private FrameLayout progressBarLayout;

    private Listener listener;

    private LinearLayout childLayoutAdvanceOptions;

    private SwitchCompat switchCompatIncludeMagicLiveCalendar;

    /**
     * Restores analyticsCategory only. With listener left null, onCreate then pops this fragment.
     */
    protected SuggestTimeFragment(Parcel in) {
        this.analyticsCategory = in.readString();
    }

    public SuggestTimeFragment() {
    }

    /**
     * The only constructor that sets listener, which receives the HTML after a successful submit.
     */
    public SuggestTimeFragment(Listener listener) {
        this.listener = listener;
    }

    public static final Creator<SuggestTimeFragment> CREATOR = new Creator<SuggestTimeFragment>() {
        @Override
        public SuggestTimeFragment createFromParcel(Parcel in) {
            return new SuggestTimeFragment(in);
        }

        @Override
        public SuggestTimeFragment[] newArray(int size) {
            return new SuggestTimeFragment[size];
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the screen, the listener is gone, so the screen closes.
        if (listener == null) {
            getParentFragmentManager().popBackStack();
        }
        // Empties the shared selection at each creation, so the settings callback can seed it with
        // the first selected calendar.
        BookableSingleton.getInstance().setSelectedCalendars(new ArrayList<>());
    }

    @Override
    public void onStart() {
        // Set on every start, replacing any value read from a Parcel. The close button's tracking
        // event uses this category.
        analyticsCategory = getString(R.string.bookable_schedule);
        super.onStart();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_suggest_time;
    }

    /**
     * Example: a count of 1 returns the single address itself, 0 returns the add_guest text, and 3
     * returns "3 guests".
     */
    private String setGuestsData() {
        if (recipientsCount == 1) {
            return recipients;
        } else if (recipientsCount == 0) {
            return getString(R.string.add_guest);
        } else {
            return recipientsCount + " guests";
        }
    }

    /**
     * Example: 45 gives "45 minutes".
     */
    private String setDuration(int duration) {
        return duration + " minutes";
    }

    @Override
    protected void initUI() {
        // showProgressBar and hideProgressBar dereference this field, so it has to be found before
        // the settings load starts.
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
    }

    @Override
    protected void registerUiEvents() {
    }

    /**
     * Runs from the clear-all tap and when the last pick is removed. It resets the label to
     * select_times and hides clear-all again.
     */
    private void clearSuggestedTimesData() {
        weekViewEvents.clear();
        suggestedTimesAdapter.clearData();
        tvClearAll.setVisibility(View.GONE);

        suggestedTimes = getString(R.string.select_times);

        tvSuggestTimesValue.setText(suggestedTimes);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.scrollView);
        storage = Locator.getStorageFacade();
        // Arguments are read on every view creation. "to" is optional, and "subject" fills the
        // title field.
        if (getArguments() != null) {
            if (getArguments().containsKey("to")) {
                to = (List<EmailAddress>) getArguments().get("to");
            }
            subject = getArguments().getString("subject");
        }

        view.findViewById(R.id.suggestTime).setBackgroundResource(ThemeManager.getCurrentBackground());

        view.findViewById(R.id.compose_close).setOnClickListener(v -> {
            requireActivity().onBackPressed();
            App.getTracker().sendEvent(analyticsCategory, "Click close");
        });

        ColorStateList iconTint = ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor());
        tvSuggestTimesValue = view.findViewById(R.id.tvSuggestTimesValue);
        tvSuggestTimesValue.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        TextViewCompat.setCompoundDrawableTintList(tvSuggestTimesValue, iconTint);
        // The label is blanked while picks exist because the list below shows them instead.
        if (suggestedCalendarEvents.isEmpty()) {
            suggestedTimes = getString(R.string.select_times);
        } else {
            suggestedTimes = "";
        }
        tvSuggestTimesValue.setText(suggestedTimes);

        tvClearAll = view.findViewById(R.id.tvClearAll);
        if (suggestedCalendarEvents.isEmpty()) {
            tvClearAll.setVisibility(View.GONE);
        } else {
            tvClearAll.setVisibility(View.VISIBLE);
        }

        tvClearAll.setOnClickListener(v -> clearSuggestedTimesData());

        RecyclerView rViewSuggestedEvents = view.findViewById(R.id.rViewSuggestedEvents);
        // The adapter is built once and kept for the fragment's life. When the view is rebuilt,
        // for example after returning from the calendar view, the same adapter is refreshed with
        // the current picks.
        if (suggestedTimesAdapter == null) {
            // The removal callback drops the pick and the week-view event with the same id, so the
            // calendar view no longer shows it next time. Removing the last pick resets the whole
            // section.
            suggestedTimesAdapter = new SuggestedTimesAdapter(this.suggestedCalendarEvents, event -> {
                suggestedCalendarEvents.remove(event);

                WeekViewEvent matchingEvent = null;
                for (WeekViewEvent weekViewEvent : weekViewEvents) {
                    if (weekViewEvent.getId() == event.getId()) {
                        matchingEvent = weekViewEvent;
                        break;
                    }
                }

                if (matchingEvent != null) {
                    weekViewEvents.remove(matchingEvent);
                }

                if (suggestedCalendarEvents.size() == 0) {
                    clearSuggestedTimesData();
                }
            });
        } else {
            suggestedTimesAdapter.updateData(suggestedCalendarEvents);
        }
        rViewSuggestedEvents.setAdapter(suggestedTimesAdapter);

        EditText etTitle = view.findViewById(R.id.etTitle);
        etTitle.setText(subject);
        tvAddLocation = view.findViewById(R.id.etAddLocation);
        tvAddLocation.setText(link);

        ConstraintLayout layoutAddLocation = view.findViewById(R.id.layoutAddLocation);
        // The first tap on the row only focuses the field, and that focus change opens the
        // location dialog through the focus listener. A tap while the field is already focused
        // opens the dialog directly. The keyboard is shown in both cases.
        layoutAddLocation.setOnClickListener(view1 -> {
            if (tvAddLocation.hasFocus()) {
                navigateToAddMeetLocation();
            } else {
                tvAddLocation.requestFocus();
            }

            Helper.showKeyboard(requireActivity(), tvAddLocation);
        });

        tvAddLocation.setOnClickListener(view1 -> layoutAddLocation.performClick());

        tvAddLocation.setOnFocusChangeListener((view1, b) -> {
            if (b) {
                navigateToAddMeetLocation();
            }
        });

        // This listener replaces the one set just above, because a view keeps only one click
        // listener. A tap on the field itself therefore opens the location dialog directly.
        tvAddLocation.setOnClickListener(view1 -> navigateToAddMeetLocation());

        ConstraintLayout layoutAddDescription = view.findViewById(R.id.layoutAddDescription);
        EditText tvAddDescription = view.findViewById(R.id.etAddDescription);

        // Only while the advanced options are hidden, this waits 500 ms and then scrolls down a
        // further 200 dp from the current position.
        layoutAddDescription.setOnClickListener(view1 -> {
            if (childLayoutAdvanceOptions.getVisibility() != View.VISIBLE) {
                new Handler().postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getScrollY() + ConfigUtils.dpToPx(200)), 500);
            }
        });

        // Focusing the description runs the row's click handler, so it gets the same delayed
        // scroll.
        tvAddDescription.setOnFocusChangeListener((view1, b) -> {
            if (b) {
                layoutAddDescription.performClick();
            }
        });

        tvGuestValue = view.findViewById(R.id.tvGuestValue);
        // At this point recipientsCount is still the stored value. The "to" block below sets the
        // label again after it counts the new guests.
        tvGuestValue.setText(setGuestsData());
        tvGuestValue.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        TextViewCompat.setCompoundDrawableTintList(tvGuestValue, iconTint);

        ConstraintLayout layoutGuest = view.findViewById(R.id.layoutGuest);

        // Seeds the guests from the arguments. Example: the addresses a and b build "a,b," and the
        // substring drops the trailing comma to give "a,b". Emptying the list afterwards means a
        // rebuilt view that reads the same list skips this block and keeps guests chosen in the
        // dialog.
        if (to != null && !to.isEmpty()) {
            recipientsCount = to.size();
            StringBuilder strToEmails = new StringBuilder();
            recipientsArray = new String[recipientsCount];
            for (int i = 0; i < recipientsCount; i++) {
                String address = to.get(i).address;
                recipientsArray[i] = address;
                strToEmails.append(address).append(",");
            }
            String recipientsStr = strToEmails.substring(0, strToEmails.length() - 1);
            recipients = recipientsStr;
            tvGuestValue.setText(setGuestsData());
            to.clear();
        }
        layoutGuest.setOnClickListener(view1 -> {
            Bundle bundle = new Bundle();
            // The dialog is created once, and its callback updates the three guest fields
            // together. Each time it is shown, it gets the current recipientsArray as its
            // argument.
            if (addGuestDialog == null) {
                addGuestDialog = new AddGuestDialog((recipients, recipientsCount, recipientsArray) -> {
                    this.recipientsArray = recipientsArray;
                    this.recipientsCount = recipientsCount;
                    this.recipients = recipients;
                    tvGuestValue.setText(setGuestsData());
                });
            }
            bundle.putStringArray("recipients", recipientsArray);
            addGuestDialog.setArguments(bundle);
            addGuestDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
        });

        Button btnInsertAvailableTime = view.findViewById(R.id.insert);
        String userEmail = Locator.getStorageFacade().getEmailAddress().getAddress();

        btnInsertAvailableTime.setBackgroundResource(ThemeManager.getCurrentSendLaterResId());
        // For accounts of type AccountType.OUTLOOK whose plan fails allowsInboxPausePro, the
        // button becomes an upgrade button with a lock icon. A tap then opens EmailMeHowDialog
        // instead of submitting.
        boolean isOverview = Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK;
        if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(userEmail)) && isOverview) {
            btnInsertAvailableTime.setText(getString(R.string.upgrade));
            btnInsertAvailableTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
            btnInsertAvailableTime.setCompoundDrawablePadding(15);
            btnInsertAvailableTime.setPadding(35, 0, 35, 0);
        }

        btnInsertAvailableTime.setOnClickListener(view1 -> {
            Helper.hideKeyboard(requireActivity(), view);
            if (!Enums.PlanType.allowsInboxPausePro(Preferences.getPlanType(userEmail)) && isOverview) {
                new EmailMeHowDialog(userEmail, getString(R.string.upgrade_your_boomerang_in_our_desktop_suggest_times))
                        .show(getParentFragmentManager(), "EmailMeHowDialog");
            } else {
                // Checks run in order: calendar, then guest, then time slot. The first one that
                // fails shows its toast and nothing is sent.
                if (selectedCalendars.isEmpty()) {
                    InAppNotification.showToast(getString(R.string.please_select_calendar_for_suggest_times));
                } else {
                    if (recipients.isEmpty()) {
                        InAppNotification.showToast(getString(R.string.please_add_a_guest));
                    } else {
                        if (suggestedCalendarEvents.isEmpty()) {
                            InAppNotification.showToast(getString(R.string.please_select_time_slot));
                        } else {
                            PostData postData = new PostData();
                            // Title, description and location are sent only when non-empty.
                            // Location is also skipped when it equals the add_location placeholder
                            // text.
                            if (!etTitle.getText().toString().isEmpty()) {
                                postData.put("title", etTitle.getText().toString());
                            }

                            if (!tvAddDescription.getText().toString().isEmpty()) {
                                postData.put("description", tvAddDescription.getText().toString());
                            }

                            if (!tvAddLocation.getText().toString().isEmpty() && !tvAddLocation.getText().toString().equals(getString(R.string.add_location))) {
                                postData.put("location", tvAddLocation.getText().toString());
                            }
                            postData.put("blockTimes", blockTimes);
                            postData.put("preventDoubleBooking", preventDoubleBooking);
                            postData.put("shareFreeBusy", includeFreeBusy && includeLiveCalendar);
                            postData.put("visualCalendar", includeLiveCalendar);
                            postData.put("userTimeZone", TimeZone.getDefault().getID());
                            // Only the first selected calendar is sent as calendarId, even when
                            // several are selected.
                            postData.put("calendarId", selectedCalendars.get(0).calendarId);

                            List<ServerEvent> postEvents = new LinkedList<>();

                            for (SuggestedCalendarEvent event : suggestedCalendarEvents) {
                                ServerEvent evt = new ServerEvent();
                                // The end is cloned so the pick's own Calendar is left unchanged.
                                // Example for an all-day pick ending Mon 10:00: it becomes Mon
                                // 23:59:00, and adding one minute gives Tue 00:00:00.
                                Calendar end = (Calendar) event.getEnd().clone();
                                // All-day events are sent as ending at midnight of the following day
                                if (event.isAllDay()) {
                                    if (end.get(Calendar.HOUR_OF_DAY) != 23) {
                                        end.set(Calendar.HOUR_OF_DAY, 23);
                                        end.set(Calendar.MINUTE, 59);
                                        end.set(Calendar.SECOND, 0);
                                    }
                                }
                                if (event.isAllDay()) {
                                    end.add(Calendar.MINUTE, 1);
                                }
                                // Times are sent as whole seconds since the epoch. The integer
                                // division drops the milliseconds.
                                evt.start = event.getStart().getTimeInMillis() / 1000;
                                evt.end = end.getTimeInMillis() / 1000;
                                evt.allDay = event.isAllDay();
                                postEvents.add(evt);
                            }

                            // The slot list goes out as one JSON string inside the events field.
                            postData.put("events", new Gson().toJson(postEvents));

                            // The availability window starts at local midnight of the earliest pick's
                            // day. MILLISECOND is not reset, but the division by 1000 drops it
                            // anyway. The value is sent as a string with a ".0" suffix, e.g.
                            // "1700000000.0".
                            SuggestedCalendarEvent earliest = suggestedCalendarEvents.get(0);
                            // Both searches start from the first pick and may end on different
                            // picks. The comparisons are strict, so on a tie the pick listed first
                            // is kept.
                            SuggestedCalendarEvent latest = earliest;
                            for (SuggestedCalendarEvent pick : suggestedCalendarEvents) {
                                if (pick.getStart().before(earliest.getStart())) {
                                    earliest = pick;
                                }
                                if (pick.getEnd().after(latest.getEnd())) {
                                    latest = pick;
                                }
                            }
                            // The clone leaves the pick untouched. Example: an earliest start of
                            // Mon 14:30 gives Mon 00:00 in the device's default zone.
                            Calendar startAvailability = (Calendar) earliest.getStart().clone();
                            startAvailability.set(Calendar.HOUR_OF_DAY, 0);
                            startAvailability.set(Calendar.MINUTE, 0);
                            startAvailability.set(Calendar.SECOND, 0);

                            postData.put("startAvailability", startAvailability.getTimeInMillis() / 1000 + ".0");

                            // The window ends at the midnight after the latest pick's end day.
                            // Example: a latest pick ending Tue 15:00 gives Wed 00:00. The latest
                            // end is found across all picks, whatever their list order.
                            Calendar endAvailability = (Calendar) latest.getEnd().clone();
                            // The day is added before the time fields are cleared. Example: a
                            // latest end of Tue 00:00 also gives Wed 00:00.
                            endAvailability.add(Calendar.DATE, 1);
                            endAvailability.set(Calendar.HOUR_OF_DAY, 0);
                            endAvailability.set(Calendar.MINUTE, 0);
                            endAvailability.set(Calendar.SECOND, 0);

                            postData.put("endAvailability", endAvailability.getTimeInMillis() / 1000 + ".0");

                            // The ids come from every synced writable calendar, not from the
                            // selected ones. Example: for calendars A, B and C where A and C are
                            // synced, the result is "A,C". Both branches give the same text for a
                            // single calendar.
                            StringBuilder strSyncedCalendarIds = new StringBuilder();
                            if (calendars.size() > 1) {
                                for (int i = 0; i < calendars.size(); i++) {
                                    if (calendars.get(i).isSynced) {
                                        if (strSyncedCalendarIds.length() > 0) {
                                            strSyncedCalendarIds.append(",");
                                        }
                                        strSyncedCalendarIds.append(calendars.get(i).calendarId);
                                    }
                                }
                            } else {
                                if (calendars.get(0).isSynced) {
                                    strSyncedCalendarIds.append(calendars.get(0).calendarId);
                                }
                            }
                            postData.put("syncedCalendarIds", strSyncedCalendarIds.toString());

                            StringBuilder strToEmail = new StringBuilder();

                            String recipientsStr;
                            // Once the guest dialog has been created, the recipient is rebuilt
                            // from its pillbox as normalized headers joined by commas, with the
                            // trailing comma cut off. Otherwise the recipients string taken from
                            // the arguments is sent.
                            if (addGuestDialog != null) {
                                for (EmailAddress email : addGuestDialog.toPillboxList.getEmailAddressesAsList()) {
                                    strToEmail.append(email.getNormalizedHeader()).append(",");
                                }
                                recipientsStr = strToEmail.substring(0, strToEmail.length() - 1);
                            } else {
                                recipientsStr = recipients;
                            }

                            postData.put("recipient", recipientsStr);

                            // On success the HTML is explanationHtml followed by mapHtml, or by
                            // tableHtml when mapHtml is empty. A missing key causes a
                            // JSONException and nothing happens. An error result or a detached
                            // fragment also produces no call and no message.
                            storage.createSuggestTimes(postData, result -> {
                                if (result != null && !result.hasError()) {
                                    boolean isSuccess = true;
                                    JSONObject jsonObject = null;
                                    String suggestedTimesHtml = null;
                                    try {
                                        jsonObject = new JSONObject(result.getResult().toString());
                                        String explanationHtml = jsonObject.getString("explanationHtml");
                                        String mapHtml = jsonObject.getString("mapHtml");

                                        suggestedTimesHtml = explanationHtml;
                                        if (!mapHtml.isEmpty()) {
                                            suggestedTimesHtml += mapHtml;
                                        } else {
                                            suggestedTimesHtml += jsonObject.getString("tableHtml");
                                        }
                                    } catch (JSONException e) {
                                        isSuccess = false;
                                    }

                                    if (isSuccess && getActivity() != null) {
                                        Helper.hideKeyboard(requireActivity(), etTitle);
                                        // Passes the field recipients, not the recipient value
                                        // that was posted, together with includeLiveCalendar and
                                        // recipientsArray.
                                        listener.didCreateSuggestTimes(suggestedTimesHtml, etTitle.getText().toString(),
                                                recipients, includeLiveCalendar, recipientsArray);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        tvCalendarValue = view.findViewById(R.id.tvCalendarValue);
        // Shows select_calendar until the settings callback seeds a selection.
        tvCalendarValue.setText(setCalendar(selectedCalendars));
        View layoutCalendar = view.findViewById(R.id.layoutCalendar);
        layoutCalendar.setOnClickListener(view1 -> {
            hideKeyboard();

            // Ignored until settings load. The dialog is created once with the writable calendars
            // and later refreshed with updateData. Each calendar is marked with the SuggestTimes
            // selection type before the dialog shows.
            if (calendars != null) {
                if (choiceCalendarsDialog == null) {
                    // Replaces the whole selection with the dialog's list, updates the label and
                    // closes the dialog.
                    choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars, calendars -> {
                        selectedCalendars = calendars;
                        tvCalendarValue.setText(setCalendar(selectedCalendars));
                        choiceCalendarsDialog.dismiss();
                    }, getString(R.string.choose_calendar));
                } else {
                    choiceCalendarsDialog.updateData(calendars);
                }
                for (CalendarSettings.Calendar calendar : calendars) {
                    calendar.calendarSelectionType = Enums.CalendarSelectionType.SuggestTimes;
                }
                choiceCalendarsDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
            }
        });

        tvDurationValue = view.findViewById(R.id.tvDurationValue);
        tvDurationValue.setText(setDuration(duration));
        View layoutSuggestTime = view.findViewById(R.id.layoutSuggestTime);

        layoutSuggestTime.setOnClickListener(view1 -> {
            hideKeyboard();
            if (calendars == null) {
                return;
            }

            CalendarViewFragment calendarViewFragment = new CalendarViewFragment(new CalendarViewFragment.Listener() {
                @Override
                public void setResults(Events events, List<WeekViewEvent> weekViewEvents, int duration) {
                    requireActivity().runOnUiThread(() -> {
                        SuggestTimeFragment.this.events = events;
                        SuggestTimeFragment.this.weekViewEvents = weekViewEvents;
                        SuggestTimeFragment.this.duration = duration;
                        suggestedCalendarEvents.clear();
                        for (WeekViewEvent event : weekViewEvents) {
                            if (event.getName() != null) {
                                if (event.getName().contains("Suggested") || event.getName().contains("Suggested ")) {
                                    SuggestedCalendarEvent suggestedCalendarEvent = new SuggestedCalendarEvent();
                                    suggestedCalendarEvent.setId(event.getId());
                                    suggestedCalendarEvent.setName(event.getName());
                                    suggestedCalendarEvent.setStart(event.getStartTime());
                                    suggestedCalendarEvent.setEnd(event.getEndTime());
                                    suggestedCalendarEvent.setAllDay(event.isAllDay());
                                    suggestedCalendarEvents.add(suggestedCalendarEvent);
                                }
                            }
                        }
                        tvDurationValue.setText(setDuration(duration));
                        suggestedTimesAdapter.updateData(suggestedCalendarEvents);

                        // With picks present the label is blanked, as on view creation. Otherwise
                        // it goes back to select_times.
                        if (suggestedCalendarEvents.size() > 0) {
                            tvSuggestTimesValue.setText("");
                        } else {
                            tvSuggestTimesValue.setText(getString(R.string.select_times));
                        }
                    });
                }

                @Override
                public void setMagicLiveCalendar(boolean isIncludeMagicLiveCalendar) {

                }
            });

            Bundle bundle = new Bundle();
            // The cast relies on weekViewEvents being an ArrayList, as its initial value is. The
            // events bundle is left out while events is still null.
            bundle.putParcelableArrayList("weekViewEvents", (ArrayList<? extends Parcelable>) weekViewEvents);
            if (events != null) {
                bundle.putParcelable("events", events);
            }
            // Clones of every calendar, not just the writable ones, are passed, so the calendar
            // view works on its own copies. The size argument is only a capacity hint. Calendar
            // settings are loaded here, since the click returns early otherwise.
            ArrayList<CalendarSettings.Calendar> calendarClones = new ArrayList<>(calendars.size());

            for (CalendarSettings.Calendar calendar : allCalendars) {
                calendarClones.add(calendar.clone());
            }
            bundle.putParcelableArrayList("calendars", calendarClones);

            // The calendar view receives the current duration so its new slots use that length.
            // Results come back only through the listener above.
            bundle.putInt("duration", duration);
            calendarViewFragment.setArguments(bundle);

            FragmentHandler.replace(getParentFragmentManager(), R.id.composeEmailContainer, calendarViewFragment,
                    "CalendarViewFragment", true, false);
        });

        View layoutDuration = view.findViewById(R.id.layoutDuration);
        layoutDuration.setOnClickListener(view1 -> {
            hideKeyboard();
            if (selectDurationDialog == null) {
                // Each pick's end is recomputed as start plus the new duration. Example: a 14:00
                // start with 30 minutes gives 14:30. Week-view events whose names contain
                // "Suggested " are rebuilt with the same start, id and color. The no-argument
                // updateData then refreshes the list.
                selectDurationDialog = new SelectDurationDialog(duration -> {
                    this.duration = duration;
                    for (int i = 0; i < suggestedCalendarEvents.size(); i++) {
                        SuggestedCalendarEvent event = suggestedCalendarEvents.get(i);
                        Calendar end = (Calendar) event.getStart().clone();
                        end.add(Calendar.MINUTE, duration);
                        event.setEnd(end);
                    }
                    for (int i = 0; i < weekViewEvents.size(); i++) {
                        WeekViewEvent weekViewEvent = weekViewEvents.get(i);
                        if (weekViewEvent.getName() != null && weekViewEvent.getName().contains("Suggested ")) {
                            WeekViewEvent suggestedEvent = WeekViewUtil.createSuggestedEvent(weekViewEvent.getStartTime(), (int) weekViewEvent.getId(), weekViewEvent.getColor(), duration);
                            weekViewEvents.set(i, suggestedEvent);
                        }
                    }
                    tvDurationValue.setText(setDuration(duration));
                    suggestedTimesAdapter.updateData();
                });
            }
            Bundle bundle = new Bundle();
            bundle.putInt("duration", duration);
            selectDurationDialog.setArguments(bundle);
            selectDurationDialog.show(getChildFragmentManager(), "SelectDurationDialog");
        });
        ConstraintLayout layoutAdvanceOptions = view.findViewById(R.id.layoutAdvanceOptions);
        childLayoutAdvanceOptions = view.findViewById(R.id.childLayoutAdvanceOptions);

        layoutAdvanceOptions.setOnClickListener(view1 -> {
            hideKeyboard();
            // Opening the advanced options fades them in and then scrolls to the bottom. Closing
            // them only fades them out.
            if (childLayoutAdvanceOptions.getVisibility() == View.GONE) {
                CosmeticUtil.fadeIn(childLayoutAdvanceOptions);
                scrollToLast();
            } else {
                CosmeticUtil.fadeOut(childLayoutAdvanceOptions);
            }
        });

        ConstraintLayout includeMagicLiveCalendarLayout = view.findViewById(R.id.includeMagicLiveCalendarLayout);
        ConstraintLayout includeMyFreeBusyAvailabilityLayout = view.findViewById(R.id.includeMyFreeBusyAvailabilityLayout);
        ConstraintLayout reserveTheseTimesOnMyCalendarLayout = view.findViewById(R.id.reserveTheseTimesOnMyCalendarLayout);
        ConstraintLayout preventDoubleBookingLayout = view.findViewById(R.id.preventDoubleBookingLayout);
        switchCompatIncludeMagicLiveCalendar = view.findViewById(R.id.switchCompatIncludeMagicLiveCalendar);
        SwitchCompat switchCompatIncludeMyFreeBusyAvailability = view.findViewById(R.id.switchCompatIncludeMyFreeBusyAvailability);
        SwitchCompat switchCompatReserveTheseTimesOnMyCalendar = view.findViewById(R.id.switchCompatReserveTheseTimesOnMyCalendar);
        SwitchCompat switchCompatPreventDoubleBooking = view.findViewById(R.id.switchCompatPreventDoubleBooking);
        switchCompatIncludeMagicLiveCalendar.setChecked(includeLiveCalendar);
        switchCompatIncludeMyFreeBusyAvailability.setChecked(includeFreeBusy);
        switchCompatReserveTheseTimesOnMyCalendar.setChecked(blockTimes);
        switchCompatPreventDoubleBooking.setChecked(preventDoubleBooking);

        // Tapping a row flips its switch, and the flip runs that switch's change listener.
        includeMagicLiveCalendarLayout.setOnClickListener(view1 -> switchCompatIncludeMagicLiveCalendar.setChecked(!switchCompatIncludeMagicLiveCalendar.isChecked()));
        // Turning the live calendar off unchecks and disables free/busy, and includeFreeBusy ends
        // up false. Turning it back on only re-enables the switch and does not check it.
        switchCompatIncludeMagicLiveCalendar.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            includeLiveCalendar = isChecked;
            if (includeLiveCalendar) {
                switchCompatIncludeMyFreeBusyAvailability.setEnabled(true);
            } else {
                switchCompatIncludeMyFreeBusyAvailability.setChecked(false);
                includeFreeBusy = false;
                switchCompatIncludeMyFreeBusyAvailability.setEnabled(false);
            }
        });
        includeMyFreeBusyAvailabilityLayout.setOnClickListener(view1 -> switchCompatIncludeMyFreeBusyAvailability.setChecked(!switchCompatIncludeMyFreeBusyAvailability.isChecked()));
        switchCompatIncludeMyFreeBusyAvailability.setOnCheckedChangeListener((compoundButton, isChecked) -> includeFreeBusy = isChecked);
        reserveTheseTimesOnMyCalendarLayout.setOnClickListener(view1 -> switchCompatReserveTheseTimesOnMyCalendar.setChecked(!switchCompatReserveTheseTimesOnMyCalendar.isChecked()));
        switchCompatReserveTheseTimesOnMyCalendar.setOnCheckedChangeListener((compoundButton, isChecked) -> blockTimes = isChecked);
        preventDoubleBookingLayout.setOnClickListener(view1 -> switchCompatPreventDoubleBooking.setChecked(!switchCompatPreventDoubleBooking.isChecked()));
        switchCompatPreventDoubleBooking.setOnCheckedChangeListener((compoundButton, isChecked) -> preventDoubleBooking = isChecked);

        // Settings load once per fragment instance. A rebuilt view keeps the calendars, selection
        // and events it already has.
        if (calendarSettings != null) {
            return;
        }

        showProgressBar();
        // In the settings callback, a calendar counts as writable when its permission matches
        // owner or writer, case-insensitively, or matches the CalendarPermission values. Only the
        // first synced writable calendar is preselected, because the empty check stops any later
        // ones. Every calendar, writable or not, goes into allCalendars.
        storage.calendarSettings(result -> {
            if (result != null && !result.hasError() && getActivity() != null) {
                calendarSettings = new Gson().fromJson(result.getResult().toString(), CalendarSettings.class);
                allCalendars = new ArrayList<>();
                calendars = new ArrayList<>();
                for (CalendarSettings.Calendar calendar : calendarSettings.settings.calendars) {
                    if (calendar.permission.equalsIgnoreCase("owner") || calendar.permission.equalsIgnoreCase("writer")
                            || calendar.permission.equals(CalendarPermission.WRITER.getValue()) || calendar.permission.equalsIgnoreCase(CalendarPermission.OWNER.getValue())) {
                        calendar.calendarSelectionType = Enums.CalendarSelectionType.SuggestTimes;
                        if (calendar.isSynced && selectedCalendars.isEmpty()) {
                            calendar.isSelected = true;
                            selectedCalendars.add(calendar);
                        }
                        calendars.add(calendar);
                    }
                    allCalendars.add(calendar);
                }

                // Seeds the shared singleton selection only when it is still empty, which onCreate
                // ensures on each creation.
                if (BookableSingleton.getInstance().getSelectedCalendars().isEmpty() && !selectedCalendars.isEmpty()) {
                    BookableSingleton.getInstance().getSelectedCalendars().add(selectedCalendars.get(0));
                }

                String txtCalendar;
                if (selectedCalendars.size() > 1) {
                    txtCalendar = selectedCalendars.size() + " " + getString(R.string.calendars);
                } else if (selectedCalendars.size() == 1) {
                    txtCalendar = selectedCalendars.get(0).title;
                } else {
                    txtCalendar = getString(R.string.select_calendar);
                }
                tvCalendarValue.setText(txtCalendar);

                PostData postData = new PostData();
                // The event window runs from today's local midnight to the same time 7 days later.
                // Example: Mon 00:00 to the next Mon 00:00. Selected calendar ids are sent
                // comma-joined, for example "A,B".
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                postData.put("start", calendar.getTimeInMillis() / 1000);
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                postData.put("end", calendar.getTimeInMillis() / 1000);

                StringBuilder strCalendarIds = new StringBuilder();
                if (selectedCalendars.size() > 1) {
                    for (int i = 0; i < selectedCalendars.size(); i++) {
                        if (i != 0) {
                            strCalendarIds.append(",");
                        }
                        strCalendarIds.append(selectedCalendars.get(i).calendarId);
                    }
                } else if (selectedCalendars.size() == 1) {
                    strCalendarIds.append(selectedCalendars.get(0).calendarId);
                }
                postData.put("calendarIds", strCalendarIds.toString());

                // A successful reply is stored in events and passed to the calendar view on its
                // next open. An error leaves events unchanged.
                storage.getCalendarEvents(postData, result1 -> {
                    if (result1 != null && !result1.hasError()) {
                        Events events = new Gson().fromJson(result1.getResult().toString(), Events.class);
                        SuggestTimeFragment.this.events = events;
                    }
                });
            }
            // Runs on every settings reply, failed or not, so the spinner never stays up after the
            // request returns.
            hideProgressBar();
        });
    }

    private void scrollToLast() {
        // The scroll waits 500 ms, letting the options that have just faded in be laid out before
        // it moves to the bottom.
        new Handler().postDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 500);
    }

    /**
     * Example: three calendars give "3 " followed by the calendars text, one gives that calendar's
     * title, and none gives select_calendar.
     */
    private String setCalendar(List<CalendarSettings.Calendar> calendars) {
        String txtCalendar;
        if (calendars.size() > 1) {
            txtCalendar = calendars.size() + " " + getString(R.string.calendars);
        } else if (calendars.size() == 1) {
            txtCalendar = calendars.get(0).title;
        } else {
            txtCalendar = getString(R.string.select_calendar);
        }
        return txtCalendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.analyticsCategory);
    }

    private void hideKeyboard() {
        if (getView() != null) {
            // Skipped when there is no view, which also avoids requireActivity in that case.
            Helper.hideKeyboard(requireActivity(), getView());
        }
    }

    @Override
    protected void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * The message is the HTML built from the server reply. Title, guests, the live-calendar flag
     * and the attendee array are taken from the fragment's fields at submit time.
     */
    public interface Listener {
        void didCreateSuggestTimes(@NonNull String message, @Nullable String title, @Nullable String strInviteEmails, boolean addLiveCalendar, String[] attendees);
    }

    private void navigateToAddMeetLocation() {
        // The location dialog opens only for non-Outlook accounts or when Zoom credentials exist;
        // otherwise the tap does nothing. It reads calendarSettings, so it does nothing until
        // settings are loaded.
        if (calendarSettings == null) {
            return;
        }
        if (calendarSettings.hasZoomCredentials || Locator.getStorageFacade().getAccountType() != AccountType.OUTLOOK) {
            // The dialog is created once, so its has_zoom argument reflects the settings from the
            // first open. Its callback stores link, which is put back into the field when the view
            // is rebuilt.
            if (addLocationDialog == null) {
                addLocationDialog = new AddLocationDialog(link -> {
                    this.link = link;
                    tvAddLocation.setText(link);
                });
                Bundle bundle = new Bundle();
                bundle.putBoolean("has_zoom", calendarSettings.hasZoomCredentials);
                addLocationDialog.setArguments(bundle);
            }
            addLocationDialog.show(getChildFragmentManager(), "ChoiceCalendarsDialog");
        }
    }
}
