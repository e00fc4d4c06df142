/*
 * Fetches the account's scheduling links, its teams' links and the availability sets in one
 * request, and lists the links as rows. Each row hands its link to the BookableScheduleListener
 * either as a plain link or as live-calendar HTML. loadSchedules parses the JSON into the
 * schedules and teams fields and stores the sets in BookableSingleton, then showSchedules builds
 * the rows: the account's own links first, then a header and rows for each team that has links.
 * Inserting a live calendar chains two requests, first the picture and then the free slots, before
 * buildLiveCalendarHtml assembles the markup. Create and edit open AddEditBookableFragment over
 * the outermost parent fragment's container, and a save reloads the list.
 */
package com.zalroria.boomerang.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;
import com.zalroria.boomerang.models.bookable.Team;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.storage.BookableSchedule;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.ui.bookable.AddEditBookableFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.Dates;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The account's scheduling links and its teams' links, for compose. A link goes into the message
 * as a plain link or as a live calendar (the link's picture and its next free times, each time a
 * link to book it). Links are created and edited from here too. The availability sets fetched
 * with the links are kept in BookableSingleton for the create and edit screen.
 */
public class BookableScheduleFragment extends BaseFragment implements Parcelable {
    public static final String TAG = "BookableScheduleFragment";
    /**
     * How many days of free times the live calendar offers, and how many times of a day it lists.
     */
    private static final int LIVE_CALENDAR_DAYS = 7;
    private static final int LIVE_CALENDAR_TIMES_PER_DAY = 4;

    /**
     * The link chosen: the schedule, and its booking name (the url) or, for a team's schedule, its
     * full link. For a live calendar, the calendar's HTML and the booking name.
     */
    public interface BookableScheduleListener {
        void onBookableScheduleSelected(BookableSchedule bookableSchedule, String bookableScheduleUrl);

        void onMagicLiveCalendarHtml(String calendarHtml, String bookableScheduleUrl);
    }

    /**
     * Set only by the listener constructor. It is null after Parcel or no-argument construction,
     * which is why every call through it is guarded.
     */
    private BookableScheduleListener listener;
    private HeaderView headerView;
    private LinearLayout scheduleContainer;
    private TextView tvEmpty;
    private FrameLayout progressBarLayout;
    /**
     * Refilled on each load and cleared first, so a reload after a save does not duplicate rows.
     */
    private final ArrayList<BookableSchedule> schedules = new ArrayList<>();
    private final ArrayList<Team> teams = new ArrayList<>();

    /**
     * The listener is not parcelled; a fragment built from a Parcel has none.
     */
    protected BookableScheduleFragment(Parcel in) {
    }

    public BookableScheduleFragment() {
    }

    public BookableScheduleFragment(BookableScheduleListener listener) {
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

    /**
     * Lets the fragment be passed as a Parcelable, as the calendar options screen receives it in
     * its arguments. Nothing is written, so a fragment rebuilt from a Parcel has no listener and
     * empty lists.
     */
    public static final Creator<BookableScheduleFragment> CREATOR = new Creator<BookableScheduleFragment>() {
        @Override
        public BookableScheduleFragment createFromParcel(Parcel in) {
            return new BookableScheduleFragment(in);
        }

        @Override
        public BookableScheduleFragment[] newArray(int size) {
            return new BookableScheduleFragment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing: the lists are refetched by loadSchedules, and the listener is not kept.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_bookable_schedule;
    }

    @Override
    protected void initUI() {
        headerView = view.findViewById(R.id.headerView);
        scheduleContainer = view.findViewById(R.id.scheduleContainer);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
    }

    @Override
    protected void registerUiEvents() {
        // Cancel acts as back. The header's done action creates a new link, passed on as a null
        // schedule.
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                requireActivity().onBackPressed();
            }

            @Override
            public void onClickedDone() {
                navigateToAddEdit(null);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, so the list is fetched anew whenever the screen's
        // view is rebuilt.
        loadSchedules();
    }

    @Override
    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        // The null check lets this run even when the layout was never looked up.
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads key as a list of the given type. A missing key, a JSON null or a null parse all give
     * an empty list, so callers can addAll and iterate without checks; e.g. {"teams":null} gives
     * an empty list of Team.
     */
    private static <T> ArrayList<T> listOf(JsonObject json, String key, Type type) {
        JsonElement element = json.get(key);
        ArrayList<T> list = element == null || element.isJsonNull() ? null : new Gson().fromJson(element, type);
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Fetches the links, the teams' links and the availability sets, then lists them.
     */
    private void loadSchedules() {
        showProgressBar();
        Locator.getStorageFacade().getBookableSchedule(result -> {
            // The response can arrive after the view is gone, when there is no container for rows,
            // so it is dropped.
            if (getView() == null) {
                return;
            }
            hideProgressBar();
            // An error, or a result that is not a JSON object, leaves the previous lists and rows
            // as they were.
            if (result == null || result.hasError() || !(result.getResult() instanceof JsonObject)) {
                return;
            }
            JsonObject json = (JsonObject) result.getResult();
            schedules.clear();
            schedules.addAll(listOf(json, "bookableSchedules", new TypeToken<ArrayList<BookableSchedule>>() {}.getType()));
            teams.clear();
            teams.addAll(listOf(json, "teams", new TypeToken<ArrayList<Team>>() {}.getType()));
            ArrayList<BookableAvailabilitySet> sets = listOf(json, "availabilitySets",
                    new TypeToken<ArrayList<BookableAvailabilitySet>>() {}.getType());
            // Converted before storing, so anything reading the sets from BookableSingleton gets
            // them already in that form.
            for (BookableAvailabilitySet set : sets) {
                set.convertSyncedCalendarsToStringArr();
            }
            BookableSingleton.getInstance().setBookableAvailabilitySets(sets);
            showSchedules();
        });
    }

    private void showSchedules() {
        // Rows are rebuilt from scratch on every call, so a reload replaces the list rather than
        // appending to it.
        scheduleContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (BookableSchedule schedule : schedules) {
            addScheduleRow(inflater, schedule, null);
        }
        for (Team team : teams) {
            // A team without links gets no header at all, so it adds no child and cannot hide the
            // empty text.
            if (team.getBookableSchedules() == null || team.getBookableSchedules().isEmpty()) {
                continue;
            }
            TextView header = (TextView) inflater.inflate(R.layout.item_bookable_schedule_header, scheduleContainer, false);
            header.setText(team.getName());
            scheduleContainer.addView(header);
            for (BookableSchedule schedule : team.getBookableSchedules()) {
                addScheduleRow(inflater, schedule, team);
            }
        }
        // Headers and rows are counted together: with no own links and no team that has links, the
        // container is empty and the empty text shows.
        tvEmpty.setVisibility(scheduleContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void addScheduleRow(LayoutInflater inflater, BookableSchedule schedule, Team team) {
        View row = inflater.inflate(R.layout.item_bookable_schedule, scheduleContainer, false);
        ((TextView) row.findViewById(R.id.tvScheduleTitle)).setText(schedule.title);
        // The details hold the duration and the full booking link. A paused link (active false)
        // has that text wrapped in the paused string.
        String details = getString(R.string.bookable_schedule_details, schedule.duration, getLink(schedule, team));
        if (!schedule.active) {
            details = getString(R.string.bookable_schedule_paused, details);
        }
        ((TextView) row.findViewById(R.id.tvScheduleDetails)).setText(details);
        TextView insertLink = row.findViewById(R.id.tvInsertLink);
        TextView insertCalendar = row.findViewById(R.id.tvInsertLiveCalendar);
        TextView edit = row.findViewById(R.id.tvEditSchedule);
        insertLink.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        insertCalendar.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        edit.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        insertLink.setOnClickListener(v -> {
            if (listener != null) {
                // The second argument depends on the source: an own link with url "demo" passes
                // "demo", while a team link passes the team's schedule URL followed by "/demo".
                listener.onBookableScheduleSelected(schedule, team == null ? schedule.url : getLink(schedule, team));
            }
        });
        insertCalendar.setOnClickListener(v -> insertLiveCalendar(schedule, team));
        // Team links are managed by the team, so only the account's own links can be edited.
        edit.setVisibility(team == null ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(v -> navigateToAddEdit(schedule));
        scheduleContainer.addView(row);
    }

    /**
     * The booking page of a link: a team's page under the team's link, the account's own under
     * the booking host of its account type.
     */
    private String getLink(BookableSchedule schedule, Team team) {
        // For a team, the team's schedule URL and the link's url are joined with a slash; e.g. url
        // "demo" becomes the team URL plus "/demo".
        if (team != null) {
            return team.getScheduleURL() + "/" + schedule.url;
        }
        // Only the account type picks the host. Each host string already ends in a slash, so url
        // is appended directly.
        boolean isOutlook = Locator.getStorageFacade().getAccountType() == AccountType.OUTLOOK;
        return (isOutlook ? "https://meeting.boomerangapp.com/" : "https://meet.boomerangapp.com/") + schedule.url;
    }

    /**
     * Fetches the link's picture, then its free times over the next days, and hands the listener
     * the calendar built from both. A failed request leaves the message unchanged.
     */
    private void insertLiveCalendar(BookableSchedule schedule, Team team) {
        showProgressBar();
        // The slot request is made only inside the picture callback, so the calendar is built from
        // both answers in that order. A failed picture stops the chain before any slot request.
        AsyncResult<RequestResult> onImage = imageResult -> {
            if (imageResult == null || imageResult.hasError()) {
                hideProgressBar();
                return;
            }
            // The response's "image" string becomes the img src in the calendar.
            String image = ((JsonObject) imageResult.getResult()).get("image").getAsString();
            PostData post = new PostData();
            // An own link is identified by its url; a team link by teamBookableCalendarId plus the
            // team's encoded id, sent as teamId.
            post.put("bookableCalendarId", team == null ? schedule.url : schedule.teamBookableCalendarId);
            if (team != null) {
                post.put("teamId", team.getEncodedTeamId());
            }
            // The device's time zone id and LIVE_CALENDAR_DAYS (7) are sent with the request.
            post.put("timezone", TimeZone.getDefault().getID());
            post.put("days", LIVE_CALENDAR_DAYS);
            Locator.getStorageFacade().getBookableScheduleSlots(post, slotsResult -> {
                // If the view is gone by the time the slots arrive, nothing is inserted.
                if (getView() == null) {
                    return;
                }
                if (slotsResult == null || slotsResult.hasError()) {
                    hideProgressBar();
                    return;
                }
                String html = buildLiveCalendarHtml(schedule, getLink(schedule, team), image,
                        ((JsonObject) slotsResult.getResult()).getAsJsonArray("slots"));
                if (listener != null) {
                    listener.onMagicLiveCalendarHtml(html, team == null ? schedule.url : getLink(schedule, team));
                }
            });
        };
        // The picture comes from a different request for a team link, which also needs the team's
        // encoded id.
        if (team == null) {
            Locator.getStorageFacade().getBookableScheduleImage(schedule.url, onImage);
        } else {
            Locator.getStorageFacade().getTeamBookableScheduleImage(schedule.teamBookableCalendarId, team.getEncodedTeamId(), onImage);
        }
    }

    /**
     * The title, the picture linking to the booking page, then per day the first free times, each
     * linking to the page with that time ("t", epoch seconds), and a link to all times.
     */
    private String buildLiveCalendarHtml(BookableSchedule schedule, String link, String image, Iterable<JsonElement> slots) {
        // Slots are grouped by formatted day. LinkedHashMap keeps first-seen order, so the days
        // appear in the order the slots arrived.
        Map<String, List<Long>> byDay = new LinkedHashMap<>();
        if (slots != null) {
            for (JsonElement slot : slots) {
                // start is in epoch seconds and is multiplied by 1000 for Date; e.g. 3600 becomes
                // 3600000 ms.
                long start = slot.getAsJsonObject().get("start").getAsLong();
                String day = Dates.suggestedEventDateFormat.format(new Date(start * 1000));
                byDay.computeIfAbsent(day, key -> new ArrayList<>()).add(start);
            }
        }
        String title = escape(schedule.title);
        StringBuilder html = new StringBuilder();
        html.append("<div style=\"font-family:sans-serif\">")
                .append("<p><b>").append(title).append("</b> (")
                .append(getString(R.string.bookable_duration_minutes, schedule.duration)).append(")</p>")
                .append("<a href=\"").append(link).append("\"><img src=\"").append(image)
                .append("\" alt=\"").append(title).append("\" style=\"max-width:100%\"></a>");
        // No slots, or a null array, gives the no-free-times line and no day rows.
        if (byDay.isEmpty()) {
            html.append("<p>").append(getString(R.string.bookable_no_free_times)).append("</p>");
        }
        for (Map.Entry<String, List<Long>> day : byDay.entrySet()) {
            html.append("<p>").append(day.getKey()).append(": ");
            List<Long> starts = day.getValue();
            // A day shows at most LIVE_CALENDAR_TIMES_PER_DAY (4) times, joined by " | "; a day
            // with 6 slots shows its first 4. The see-all link below covers the rest.
            for (int i = 0; i < starts.size() && i < LIVE_CALENDAR_TIMES_PER_DAY; i++) {
                if (i > 0) {
                    html.append(" | ");
                }
                // Each time links to the booking page with "?t=" and the slot's start in seconds,
                // and shows that start in the time format.
                html.append("<a href=\"").append(link).append("?t=").append(starts.get(i)).append("\">")
                        .append(Dates.suggestedEventTimeFormat.format(new Date(starts.get(i) * 1000))).append("</a>");
            }
            html.append("</p>");
        }
        html.append("<p><a href=\"").append(link).append("\">").append(getString(R.string.bookable_see_all_times))
                .append("</a></p></div>");
        return html.toString();
    }

    private static String escape(String text) {
        // "&" is replaced first, so the entities added by the later replaces are not escaped
        // again; e.g. a<b becomes a&lt;b, and a null title becomes an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Opens the create screen, or the edit screen for the given link, over the whole screen this
     * list is part of; the list reloads once a link is saved.
     */
    private void navigateToAddEdit(BookableSchedule schedule) {
        // Both callbacks reload whatever isSuccess is, but only while this fragment still has a
        // view.
        AddEditBookableFragment fragment = new AddEditBookableFragment(new AddEditBookableFragment.Listener() {
            @Override
            public void onBookableCreated(boolean isSuccess) {
                if (getView() != null) {
                    loadSchedules();
                }
            }

            @Override
            public void onBookableUpdated(boolean isSuccess) {
                if (getView() != null) {
                    loadSchedules();
                }
            }
        });
        if (schedule != null) {
            Bundle args = new Bundle();
            args.putParcelable(BundleConstants.KEY_DATA, schedule);
            fragment.setArguments(args);
        }
        // Climbs to the outermost parent fragment, so the create screen replaces the whole screen
        // this list sits in, not just the list's own container.
        Fragment top = this;
        while (top.getParentFragment() != null) {
            top = top.getParentFragment();
        }
        // The container id comes from the parent of that top fragment's view. This needs the view
        // to be attached and its parent to carry an id.
        int containerId = ((View) top.requireView().getParent()).getId();
        // Added to the back stack, so back from the create or edit screen returns to this screen.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, AddEditBookableFragment.TAG)
                .addToBackStack(AddEditBookableFragment.TAG)
                .commit();
    }
}
