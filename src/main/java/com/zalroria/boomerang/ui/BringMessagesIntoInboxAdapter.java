/*
 * Backs a list of times of day shown as 12-hour labels, and highlights any two that lie within 15
 * minutes of each other, including pairs that straddle midnight. Loading from a JSON array,
 * adding, replacing and removing all end in checkErrorInTimesList. That method sorts the list,
 * sets the highlight flags, hands the list to the Listener and refreshes every row. The list can
 * be written back out as a JSON array of millisecond values.
 */
package com.zalroria.boomerang.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.BringMessagesIntoInboxTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class BringMessagesIntoInboxAdapter extends RecyclerView.Adapter<BringMessagesIntoInboxAdapter.BringMessagesIntoInboxViewHolder> {
    /**
     * Held by reference, so sorting, additions and removals made here act on the caller's list
     * too.
     */
    private List<BringMessagesIntoInboxTime> times;
    private final Listener listener;
    /**
     * Uses a 12-hour clock with an AM/PM marker in the device locale. For example, 13:05 formats
     * as 01:05 PM in an English locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    public BringMessagesIntoInboxAdapter(List<BringMessagesIntoInboxTime> times, Listener listener) {
        this.times = times;
        this.listener = listener;
    }

    /**
     * Replaces the list and reports the re-check result through onItemRemove, the same callback
     * that runs after a row is removed.
     */
    public void updateData(List<BringMessagesIntoInboxTime> times) {
        this.times = times;
        listener.onItemRemove(checkErrorInTimesList());
    }

    /**
     * Each entry is a millisecond timestamp string, parsed through a double. Only its hour and
     * minute in the default time zone are kept, placed on today's date with zero seconds, and
     * appended to the current list. A JSONException stops the loop, keeps the entries already
     * added and skips the check. A null array changes nothing.
     */
    public void setDataFirstTimeFromServer(JSONArray preloadTimes) {
        if (preloadTimes != null) {
            try {
                for (int i = 0; i < preloadTimes.length(); i++) {
                    String timeFromServer = preloadTimes.getString(i);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Double.valueOf(timeFromServer).longValue());

                    Calendar renderCalendar = Calendar.getInstance();
                    renderCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    renderCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    renderCalendar.set(Calendar.SECOND, 0);
                    renderCalendar.set(Calendar.MILLISECOND, 0);

                    times.add(new BringMessagesIntoInboxTime(getFormattedTimeLabel(renderCalendar.getTimeInMillis()), renderCalendar.getTimeInMillis()));
                }
                checkErrorInTimesList();
            } catch (JSONException ignore) {}
        }
    }

    /**
     * Appends the calendar's full instant as given, without moving it onto today's date, and
     * returns whether any pair is now too close.
     */
    public boolean addTimeIndividually(Calendar newCalendar) {
        times.add(new BringMessagesIntoInboxTime(getFormattedTimeLabel(newCalendar.getTimeInMillis()), newCalendar.getTimeInMillis()));
        return checkErrorInTimesList();
    }

    public String getFormattedTimeLabel(long timeInMillis) {
        return sdf.format(timeInMillis);
    }

    /**
     * Sorts ascending first, so the pair loops and the highlighted indexes refer to sorted
     * positions. Every pair is compared, both members of a close pair are highlighted, and all
     * other items are cleared. With zero or one item nothing can clash and false is returned.
     */
    public boolean checkErrorInTimesList() {
        Collections.sort(times, (item1, item2) -> Long.compare(item1.getTime(), item2.getTime()));

        boolean haveError = false;
        List<Integer> alertIndexPositionList = new LinkedList<Integer>();

        if (times.size() > 1) {
            for (int topIndex = 0; topIndex < (times.size() - 1); topIndex++) {

                for (int lastIndex = topIndex + 1; lastIndex < times.size(); lastIndex++) {
                    boolean startCircle = true;
                    Long timeBefore = 16l;
                    BringMessagesIntoInboxTime topTimeObject = times.get(topIndex);
                    BringMessagesIntoInboxTime lastTimeObject = times.get(lastIndex);
                    // Times about a day apart may still be too close once wrapped around midnight
                    if (TimeUnit.MILLISECONDS.toHours(lastTimeObject.getTime() - topTimeObject.getTime()) == 23) {
                        // When the gap is 23 whole hours, subtracting 23 h and then 45 min leaves
                        // last minus 23 h 45 min. The pair clashes if that falls less than 15 min
                        // after top, which means the gap is over 23 h 45 min. Example: top 00:10
                        // and last 23:58 give 00:58, which is 48 min after top and over 45. That
                        // becomes 00:13, 3 min after top, so the pair is an error, matching their
                        // 12-minute gap across midnight.
                        timeBefore = lastTimeObject.getTime() - TimeUnit.HOURS.toMillis(23);

                        // toMinutes truncates, so a remainder of 45 minutes plus some seconds does
                        // not count as more than 45 and the pair is not flagged by this branch.
                        if (TimeUnit.MILLISECONDS.toMinutes((timeBefore - topTimeObject.getTime())) > 45) {
                            startCircle = true;
                            timeBefore = timeBefore - TimeUnit.MINUTES.toMillis(45);
                        } else {
                            startCircle = false;
                        }

                    } else {
                        startCircle = false;
                    }

                    // The second operand is the direct case. For example, 08:00 and 08:10 differ
                    // by 600000 ms, which is under 900000, so both are flagged.
                    if ((startCircle && timeBefore != 16l && TimeUnit.MILLISECONDS.toMinutes(timeBefore - topTimeObject.getTime()) < 15) ||
                            Math.abs(lastTimeObject.getTime() - topTimeObject.getTime()) < 15 * 60 * 1000) {

                        haveError = true;
                        if (!alertIndexPositionList.contains(topIndex)) {
                            alertIndexPositionList.add(topIndex);
                        }
                        if (!alertIndexPositionList.contains(lastIndex)) {
                            alertIndexPositionList.add(lastIndex);
                        }
                    }
                }
            }
        } else {
            if (times.size() == 1) {
                times.get(0).setHighlight(false);
            }
        }

        if (haveError) {
            for (int index = 0; index < times.size(); index++) {

                BringMessagesIntoInboxTime time = times.get(index);
                // Items outside every clashing pair are explicitly cleared, so a highlight from an
                // earlier check does not linger.
                time.setHighlight(alertIndexPositionList.contains(index));
            }
        } else {
            for (BringMessagesIntoInboxTime t : times) {
                t.setHighlight(false);
            }
        }
        // The listener receives the sorted list before the rows are redrawn.
        listener.updateData(times);
        notifyDataSetChanged();
        return haveError;
    }

    /**
     * Reads the flags left by the last check without running it again.
     */
    public boolean hasError() {
        for (BringMessagesIntoInboxTime calendarItem : times) {
            if (calendarItem.isHighlight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the final entry, which is the latest time once checkErrorInTimesList has sorted the
     * list. Returns 0 when the list is null or empty.
     */
    public long getLastTime() {
        if (times == null || times.isEmpty()) return 0;
        return times.get(times.size() - 1).getTime();
    }

    @Override
    public BringMessagesIntoInboxViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new BringMessagesIntoInboxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bring_messages_time_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final BringMessagesIntoInboxViewHolder holder, final int position) {
        BringMessagesIntoInboxTime item = times.get(position);
        holder.tvTime.setText(item.getTimeLabel());
        // The first row has no remove button, so the earliest time cannot be removed from the list
        // here. Removal uses the bound position, and the following check re-sorts the list and
        // calls notifyDataSetChanged, which rebinds every row with fresh positions.
        if (position > 0) {
            holder.ivClose.setVisibility(View.VISIBLE);
            holder.ivClose.setOnClickListener(view -> {
                times.remove(position);
                listener.onItemRemove(checkErrorInTimesList());
            });
        } else {
            holder.ivClose.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(view -> listener.onItemClick(item));

        Context context = holder.itemView.getContext();
        int colorWhite = getColor(context, R.color.white);
        // The background colour is set on every bind, so a recycled row does not keep the
        // highlight of the item it showed before.
        int backgroundColor = item.isHighlight() ? getColor(context, R.color.holoTextHighlight) : colorWhite;
        holder.itemView.setBackgroundColor(backgroundColor);
    }

    private int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    @Override
    public int getItemCount() {
        return times.size();
    }

    /**
     * Writes the times as millisecond values in their current list order. If building the
     * JSONArray throws, the prefTime passed in is returned unchanged. Otherwise that argument is
     * overwritten with the JSON text.
     */
    public String getJSONArrayFromTimesList(String prefTime) {
        JSONArray jsonArray = null;
        Long[] longArray = new Long[times.size()];
        for (int i = 0; i < times.size(); i++) {
            longArray[i] = times.get(i).getTime();
        }

        try {
            jsonArray = new JSONArray(longArray);
            prefTime = jsonArray.toString();
            return prefTime;
        } catch (JSONException e) {
        }
        return prefTime;
    }

    protected static class BringMessagesIntoInboxViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        ImageView ivClose;

        public BringMessagesIntoInboxViewHolder(View itemView) {
            super(itemView);
            this.tvTime = itemView.findViewById(R.id.tvTime);
            this.ivClose = itemView.findViewById(R.id.ivClose);
        }
    }

    /**
     * updateData receives the sorted list after every check. onItemRemove receives the check
     * result after a row is removed or the list is replaced.
     */
    public interface Listener {
        void onItemClick(BringMessagesIntoInboxTime item);

        void onItemRemove(boolean haveError);

        public void updateData(List<BringMessagesIntoInboxTime> times);
    }
}
