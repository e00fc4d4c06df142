/*
 * Runs the email-list search screen: a custom SearchView holding filter tags, a row of tag chips,
 * a recent-searches list, a suggestion list and an inline date picker. The SearchView listener is
 * the hub: each query change re-syncs chip selection with searchView.tagIndices, and a focused
 * filter term is routed to showFilterSuggestion for contact, option or date suggestions. Picking a
 * suggestion or a date writes text back into the query through onSelectedFilterSuggestedOption,
 * using searchQueryPart, the partial term last handed to showFilterSuggestion. Submitting clears
 * cached search labels and passes the trimmed query and its parsed parts to EmailListActivity,
 * which must host this fragment.
 */
package com.zalroria.boomerang;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.callbacks.SearchQueryListener;
import com.zalroria.boomerang.callbacks.SearchSuggestionSelectionListener;
import com.zalroria.boomerang.contacts.EmailContact;
import com.zalroria.boomerang.contacts.EmailContactsManager;
import com.zalroria.boomerang.enums.BaseFilter;
import com.zalroria.boomerang.enums.BeforeFilter;
import com.zalroria.boomerang.enums.FilterContact;
import com.zalroria.boomerang.models.MessageSearchTag;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.ui.AlertsAdapter;
import com.zalroria.boomerang.ui.MessageSearchTagAdapter;
import com.zalroria.boomerang.ui.RecentSearchesAdapter;
import com.zalroria.boomerang.ui.SearchView;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.ConfigUtils;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.EmailSearchTag;
import com.zalroria.boomerang.util.FilterHelper;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.SearchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EmailSearchFragment extends Fragment {

    public static String TAG = "EmailSearchFragment";

    /**
     * Inflated layout kept from onCreateView so onStart can recolour it.
     */
    private View view;
    private ActionBar actionBar;
    private SearchView searchView;
    private RecyclerView rvTags;
    private RecyclerView rvRecentSearches;
    private RecyclerView rViewAlerts;

    LinearLayout datePickerContainer;
    private Button btnCancelDatePicker;
    private Button btnDateSelected;
    private DatePicker datePicker;

    private RecentSearchesAdapter recentSearchesAdapter;
    private MessageSearchTagAdapter messageSearchTagAdapter;
    private AlertsAdapter alertsAdapter;
    private FrameLayout suggestionContainerView;

    /**
     * Key for the recent-search history; stays "" when no arguments are given.
     */
    private String emailAddress = "";
    /**
     * Partial term from the last showFilterSuggestion call; setDate replaces it in the query with
     * the chosen date.
     */
    private String searchQueryPart = null;
    /**
     * Tag reported by the previous showSuggestion call; it decides whether a suggestion is read as
     * a relative date and whether leaving a date term reopens the keyboard.
     */
    private EmailSearchTag lastSelectedFilter = null;

    /**
     * Callbacks from the recent-searches list: tapping reruns a saved query, removing deletes it
     * from the history.
     */
    public interface Listener {
        void onTap(String items);

        void onRemove(String items);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize lets the suggestion list and picker sit above the keyboard; onDestroy switches
        // back to pan.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Safe to use view here because onCreateView always runs before onStart.
        view.findViewById(R.id.mainLayout).setBackgroundColor(ThemeManager.getCurrentMultiSelectDrawerColor());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_email_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            emailAddress = getArguments().getString("emailAddress");
        }
        searchView = view.findViewById(R.id.searchView);
        rvTags = view.findViewById(R.id.rvTags);
        rvRecentSearches = view.findViewById(R.id.rvRecentSearch);
        suggestionContainerView = view.findViewById(R.id.suggestionContainerView);
        rViewAlerts = view.findViewById(R.id.rViewAlerts);

        datePickerContainer = view.findViewById(R.id.datePickerContainer);
        datePicker = view.findViewById(R.id.datePicker);
        btnCancelDatePicker = view.findViewById(R.id.btnCancel);
        btnDateSelected = view.findViewById(R.id.btnDone);

        btnCancelDatePicker.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        btnDateSelected.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        // Adapters are built before the listener is attached, since its callbacks use them
        // immediately.
        initTagsAdapter();
        initRecentSearchAdapter();
        initAlertsAdapter();

        searchView.setOnQueryChangeListener(new SearchQueryListener() {
            @Override
            public void onQueryChange(String apiFilterCommand, EmailSearchTag emailSearchTag) {
                // Clearing then reselecting each tag still in the text keeps the chips in step
                // when a tag is typed or deleted by hand.
                messageSearchTagAdapter.desellectAllTags();
                if (searchView.tagIndices.size() > 0) {
                    for (SearchView.TagIndex tagIndex : searchView.tagIndices) {
                        messageSearchTagAdapter.onSelectedTag(tagIndex.searchTag);
                    }
                }

                // An empty filter command means no term is focused, so the picker and suggestions
                // close.
                if (apiFilterCommand.isEmpty()) {
                    showDatePickerDialog(false, null);
                    showAlertsView(false);
                }
            }

            @Override
            public void onSearchCancel() {
                Helper.hideKeyboard(requireActivity(), searchView);
                // Cancel is treated as a back press, so the host activity pops this fragment.
                requireActivity().onBackPressed();
            }

            @Override
            public void onQuerySubmit(String searchQuery) {
                // Empty submissions are ignored and the keyboard stays up.
                if (!searchQuery.isEmpty()) {
                    Helper.hideKeyboard(requireActivity(), searchView);
                    submit(searchQuery);
                }
            }

            @Override
            public void showSuggestion(String searchQuery, EmailSearchTag searchTerm) {
                if (searchTerm != EmailSearchTag.NONE) {
                    showFilterSuggestion(searchQuery, searchTerm);
                } else {
                    showAlertsView(false);
                    showDatePickerDialog(false, null);

                    // Leaving a date term reopens the keyboard that showDatePickerDialog hid.
                    if (lastSelectedFilter == EmailSearchTag.AFTER || lastSelectedFilter == EmailSearchTag.BEFORE)
                        Helper.showKeyboard(requireActivity(), searchView.getEditField());
                }
                // Stored last so the checks above compare against the previous tag.
                lastSelectedFilter = searchTerm;
            }

            @Override
            public void onTextClear() {
                showAlertsView(false);
                showDatePickerDialog(false, null);
            }
        });

        // DatePicker months are zero-based, matching Calendar.set inside setDate, so no adjustment
        // is needed.
        btnDateSelected.setOnClickListener(v -> {
            int day = datePicker.getDayOfMonth();
            int month = datePicker.getMonth();
            int year = datePicker.getYear();
            setDate(year, month, day);
            showDatePickerDialog(false, null);
            showAlertsView(false);
        });

        btnCancelDatePicker.setOnClickListener(v -> {
            showDatePickerDialog(false, null);
            showAlertsView(false);
            // Cancelling drops the date tag that opened the picker.
            searchView.removeTagFromQuery(lastSelectedFilter);
        });

        // Tapping the dimmed area outside the suggestions dismisses them and lets the SearchView
        // leave the current term.
        suggestionContainerView.setOnClickListener(v -> {
            showAlertsView(false);
            searchView.onClickedOutSideArea();
        });

        // The search field opens focused with the keyboard shown.
        searchView.requestFocus();
        Helper.showKeyboard(requireActivity(), searchView.getEditField());
    }

    private void showFilterSuggestion(String searchQuery, EmailSearchTag searchTag) {
        searchQueryPart = searchQuery;

        List<BaseFilter> list = getParsedData(searchTag, searchQuery);
        // updateData returns the row count; the list is shown only when at least one suggestion
        // remains.
        boolean isVisible = alertsAdapter.updateData(list, searchTag, searchQuery) > 0;
        showAlertsView(isVisible);

        // Date terms open the picker seeded from the typed date instead of relying on the
        // keyboard.
        if (searchTag == EmailSearchTag.AFTER || searchTag == EmailSearchTag.BEFORE) {
            showDatePickerDialog(true, searchQuery);
        } else {
            showDatePickerDialog(false, null);
            if (lastSelectedFilter == EmailSearchTag.AFTER || lastSelectedFilter == EmailSearchTag.BEFORE)
                Helper.showKeyboard(requireActivity(), searchView.getEditField());
        }
    }

    private List<BaseFilter> getParsedData(EmailSearchTag searchTag, String searchQuery) {
        List<BaseFilter> list;
        // TO and FROM match contacts; AFTER and BEFORE both use the BEFORE option list, read later
        // as relative dates by onSelectedDateOption.
        if (searchTag == EmailSearchTag.TO || searchTag == EmailSearchTag.FROM) {
            list = populateAutocomplete(searchQuery);
        } else if (searchTag == EmailSearchTag.AFTER || searchTag == EmailSearchTag.BEFORE) {
            showDatePickerDialog(true, searchQuery);
            list = FilterHelper.getFilterSuggestionList(EmailSearchTag.BEFORE);
        } else {
            list = FilterHelper.getFilterSuggestionList(searchTag);
        }
        return list;
    }

    private List<BaseFilter> populateAutocomplete(String mQuery) {
        List<BaseFilter> autocompleteAddresses = new ArrayList<>();
        // Without contacts permission the request is fired and not awaited, so this call returns
        // only the extra addresses.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[] { Manifest.permission.READ_CONTACTS }, 0);
        } else {
            Locator.getEmailContactsManager().asynchronouslyLoadContacts();
            Locator.getEmailContactsManager().getContacts(list -> {
                for (EmailContact contact : list) {
                    // Matching is a case-sensitive substring test; each entry encodes
                    // "name@AV@address".
                    if (contact.getName().contains(mQuery) || contact.getAddress().contains(mQuery)) {
                        autocompleteAddresses.add(new FilterContact(contact.getName() + "@AV@" + contact.getAddress()));
                    }
                }
            });
        }
        autocompleteAddresses.addAll(getExtraAutocompleteAddresses(mQuery));
        return autocompleteAddresses;
    }

    private List<BaseFilter> getExtraAutocompleteAddresses(String mQuery) {
        List<BaseFilter> extraAutocompleteAddresses = new ArrayList<>();
        EmailContactsManager emailContactsManager = Locator.getEmailContactsManager();
        for (EmailAddress address : emailContactsManager.getExtraAutocompleteAddresses()) {
            // Addresses already known as contacts are skipped so they are not listed twice.
            if (emailContactsManager.getContactFromEmailAddress(address.getAddress()) == null) {
                if (address.getName().contains(mQuery) || address.getAddress().contains(mQuery)) {
                    extraAutocompleteAddresses.add(new FilterContact(address.getName() + (address.getAddress().equalsIgnoreCase(address.getName()) ? "" : "@AV@" + address.getAddress())));
                }
            }
        }
        return extraAutocompleteAddresses;
    }

    private void showDatePickerDialog(boolean shouldShow, String searchTerm) {
        // While the picker shows, keyboard input to the edit field is disabled; hiding it
        // re-enables input.
        datePickerContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        if (shouldShow) {
            SearchHelper.disableKeyboard(searchView.getEditField());
        } else {
            SearchHelper.enableKeyboard(searchView.getEditField());
        }

        if (shouldShow) {
            Calendar calendar = Calendar.getInstance();
            if (searchTerm != null) {
                try {
                    // Text split on '-' into year, one-based month and day, e.g. "A-03-15" sets
                    // month index 2 and day 15; fewer than three parts keeps today, and a parse
                    // failure keeps whatever fields were set before it.
                    String[] calendarParse = searchTerm.split("-");
                    if (calendarParse.length > 2) {
                        calendar.set(Calendar.YEAR, Integer.parseInt(calendarParse[0]));
                        calendar.set(Calendar.MONTH, Integer.parseInt(calendarParse[1]) - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(calendarParse[2]));
                    }
                } catch (Exception ignored) {
                }
            }
            // init replaces the listener on each show, so every change uses the searchTerm
            // captured by this call.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (searchTerm != null) {
                        SearchView.TagIndex tagIndex = searchView.getCurrentFocusedSearchTerm();
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, monthOfYear, dayOfMonth);
                        String dateText = Dates.searchDateFormat.format(cal.getTime());
                        // The date sits right after the tag's prefix: a tag at index 5 with a
                        // 7-character prefix replaces characters 12 up to 12 plus the length of
                        // searchTerm, the text as it was when the picker opened.
                        int startIndex = tagIndex.startIndex + (tagIndex.searchTag.value.length());

                        searchView.getEditField().getText().replace(startIndex, startIndex + searchTerm.length(), dateText);
                    }
                }
            });
        }
        if (shouldShow)
            Helper.hideKeyboard(requireActivity(), searchView);
    }

    private void onSelectedDateOption(EmailSearchTag searchTag, String selectedOption) {
        // Case-insensitive match against the option labels; an unmatched option falls back to
        // LAST_WEEK.
        BeforeFilter beforeFilter = BeforeFilter.LAST_WEEK;
        for (BeforeFilter filter : BeforeFilter.values()) {
            if (filter.getValue().toLowerCase(Locale.ROOT).equals(selectedOption.toLowerCase(Locale.ROOT))) {
                beforeFilter = filter;
                break;
            }
        }

        Calendar calendar = Calendar.getInstance();
        // Each case subtracts from today, e.g. LAST_WEEK is today minus 7 days; other enum values
        // set no date.
        switch (beforeFilter) {
            case LAST_WEEK:
                calendar.add(Calendar.DATE, -7);
                setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                break;
            case LAST_MONTH:
                calendar.add(Calendar.MONTH, -1);
                setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                break;
            case LAST_YEAR:
                calendar.add(Calendar.YEAR, -1);
                setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                break;
        }
    }

    private void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // The trailing space ends the term so typing continues with a new one.
        searchView.onSelectedFilterSuggestedOption(searchQueryPart, Dates.searchDateFormat.format(calendar.getTime()) + " ");
        Helper.showKeyboard(requireActivity(), searchView.getEditField());
    }

    private void initTagsAdapter() {
        if (messageSearchTagAdapter == null) {
            // Selecting a BEFORE chip prefills today's date, AFTER prefills yesterday's; other
            // chips add just their prefix.
            messageSearchTagAdapter = new MessageSearchTagAdapter(MessageSearchTag.getTags(), (isSelected, emailSearchTag) -> {
                if (isSelected) {
                    if (emailSearchTag == EmailSearchTag.BEFORE || emailSearchTag == EmailSearchTag.AFTER) {
                        Date dayDate = new Date();

                        if (emailSearchTag == EmailSearchTag.AFTER) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(dayDate);
                            calendar.add(Calendar.DATE, -1);
                            dayDate = calendar.getTime();
                        }
                        String time = Dates.searchDateFormat.format(dayDate);
                        searchView.addTag(emailSearchTag.value + time);
                    } else {
                        searchView.addTag(emailSearchTag.value);
                    }
                } else {
                    // Deselecting a chip removes its tag from the text and closes any open picker
                    // or suggestions.
                    searchView.removeTagFromQuery(emailSearchTag);
                    showAlertsView(false);
                    showDatePickerDialog(false, null);
                }
            });
        }

        rvTags.setAdapter(messageSearchTagAdapter);
    }

    private void initAlertsAdapter() {
        if (alertsAdapter == null) {
            alertsAdapter = new AlertsAdapter(new LinkedList<>(), new SearchSuggestionSelectionListener() {
                @Override
                public void onOptionSelection(String searchQuery, String selectedOption) {
                    // Under a date filter, options such as last week are turned into a concrete
                    // date rather than inserted as text.
                    if (lastSelectedFilter == EmailSearchTag.AFTER || lastSelectedFilter == EmailSearchTag.BEFORE) {
                        onSelectedDateOption(lastSelectedFilter, selectedOption);
                        showDatePickerDialog(false, null);
                    } else {
                        searchView.onSelectedFilterSuggestedOption(searchQuery, selectedOption);
                    }
                    showAlertsView(false);
                }
            });
        }

        rViewAlerts.setAdapter(alertsAdapter);
    }

    private void initRecentSearchAdapter() {
        if (recentSearchesAdapter == null) {
            // Built once, but updateData below reloads the history every time the view is created.
            recentSearchesAdapter = new RecentSearchesAdapter(Preferences.getRecentSearches(emailAddress), new Listener() {
                @Override
                public void onTap(String items) {
                    if (!items.isEmpty()) {
                        // Ensures one trailing space, e.g. "from:x" becomes "from:x ", matching
                        // how typed terms end.
                        items += (items.charAt(items.length() - 1) == ' ') ? "" : " ";
                        searchView.setSearchText(items);
                        submit(items);
                    }
                }

                @Override
                public void onRemove(String items) {
                    Preferences.removeItemFromRecentSearches(emailAddress, items);
                }
            });
        }

        recentSearchesAdapter.updateData(Preferences.getRecentSearches(emailAddress));
        rvRecentSearches.setAdapter(recentSearchesAdapter);
    }

    private void showAlertsView(boolean shouldShow) {
        if (shouldShow) {
            rViewAlerts.setVisibility(View.VISIBLE);
            suggestionContainerView.setVisibility(View.VISIBLE);
        } else {
            rViewAlerts.setVisibility(View.GONE);
            suggestionContainerView.setVisibility(View.GONE);
        }
    }

    private void submit(String query) {
        Helper.hideKeyboard(requireActivity(), searchView);

        // In the unified inbox the "\Search" label is cleared in every storage cache, otherwise
        // only in the current account.
        if (Locator.isUnifiedInbox()) {
            for (StorageFacade storageFacade : Locator.getStorageInstances()) {
                storageFacade.getCache().deleteLabel("\\Search");
            }
        } else {
            Locator.getStorageFacade().deleteSearchLabel();
        }
        ((EmailListActivity) requireActivity()).submitSearch(query.trim(), SearchHelper.getSearchParts(query, searchView.tagIndices));
    }

    @Override
    public void onResume() {
        // On phones the action bar is hidden while this screen is resumed and shown again in
        // onPause; tablets keep it.
        if (!ConfigUtils.isTablet()) {
            if (actionBar == null) {
                EmailListActivity activity = (EmailListActivity) requireActivity();
                actionBar = activity.getSupportActionBar();
            }
            actionBar.hide();
        }
        showAlertsView(false);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (!ConfigUtils.isTablet()) {
            if (actionBar != null) {
                actionBar.show();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Restores the pan mode replaced in onCreate.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onDestroy();
    }
}
